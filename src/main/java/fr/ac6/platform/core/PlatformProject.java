package fr.ac6.platform.core;

import fr.ac6.platform.core.settings.SettingStore;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * A platform, as described by the platform.xml of its folder
 * </p>
 * 
 */
public class PlatformProject {
	private File rootDir;
	private String name;
	private String version;
	private String description;
	private Map<String, Configuration> configurations = new LinkedHashMap<String, Configuration>();
	
	public PlatformProject(File rootDir, String name, String version, String description) {
		this.rootDir = rootDir;
		this.name = name;
		this.version = version;
		this.description = description;
	}
	
	/**
	 * The id of a platform is the name of its folder
	 */
	public String getId() {
		return this.rootDir.getName();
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
	
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Returns the configuration of the given id, made on first use
	 */
	public Configuration getConfiguration(String id) {
		return this.configurations.computeIfAbsent(id, Configuration::new);
	}
	
	public Iterable<Configuration> getConfigurations() {
		return this.configurations.values();
	}
	
	/**
	 * <p>
	 * A named group of settings of the platform
	 * </p>
	 * 
	 */
	public static class Configuration {
		private String id;
		private SettingStore settingStore = new SettingStore();
		
		public Configuration(String id) {
			this.id = id;
		}
		
		public String getId() {
			return this.id;
		}
		
		public SettingStore getSettingStore() {
			return this.settingStore;
		}
	}
}
