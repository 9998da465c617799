package fr.ac6.library.core;

import java.io.File;
import java.util.Map;

/**
 * <p>
 * A library of the libraries folder, as described by its library.xml
 * </p>
 * 
 */
public class LibraryProject implements Comparable<LibraryProject> {
	private File rootDir;
	private String name;
	private String version;
	private String label;
	private String targetType;
	private String targetValue;
	
	public LibraryProject(File rootDir, String name, String version, String label, String targetType, String targetValue) {
		this.rootDir = rootDir;
		this.name = name;
		this.version = version;
		this.label = label;
		this.targetType = targetType;
		this.targetValue = targetValue;
	}
	
	public File getRootDir() {
		return this.rootDir;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public String getTargetType() {
		return this.targetType;
	}
	
	public String getTargetValue() {
		return this.targetValue;
	}
	
	/**
	 * A library without target type suits any target. Otherwise the target information must hold
	 * the library's target type with its target value (a missing value counts as "").
	 */
	public boolean isTargetCompatible(Map<String, String> targetInfo) {
		if (this.targetType == null || this.targetType.isEmpty()) {
			return true;
		}
		String value = this.targetValue == null ? "" : this.targetValue;
		
		return value.equals(targetInfo.get(this.targetType));
	}
	
	@Override
	public int compareTo(LibraryProject other) {
		int result = this.name.compareTo(other.name);
		
		return result != 0 ? result : this.version.compareTo(other.version);
	}
}
