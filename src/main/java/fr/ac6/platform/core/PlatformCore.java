package fr.ac6.platform.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <p>
 * Known targets (machine, SOC, CPU, architecture) and their parents, read from targets.properties
 * </p>
 * 
 */
public class PlatformCore {
	private static PlatformCore instance;
	
	/** type.value = parentType.parentValue (empty for an architecture) */
	private Properties targets = new Properties();
	
	private PlatformCore() {
		try (InputStream in = PlatformCore.class.getResourceAsStream("targets.properties")) {
			this.targets.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public static synchronized PlatformCore getDefault() {
		if (instance == null) {
			instance = new PlatformCore();
		}
		return instance;
	}
	
	/**
	 * Returns the sorted names of the known targets of the given type
	 */
	public List<String> getListTargetName(String targetType) {
		List<String> names = new ArrayList<String>();
		
		for (String key : this.targets.stringPropertyNames()) {
			if (key.startsWith(targetType + ".")) {
				names.add(key.substring(targetType.length() + 1));
			}
		}
		Collections.sort(names);
		
		return names;
	}
	
	/**
	 * Returns a new map of the given target and each of its parents (type to value), empty when
	 * the target is unknown
	 */
	public Map<String, String> getTargetInfo(String targetType, String targetValue) {
		Map<String, String> targetInfo = new HashMap<String, String>();
		String target = targetType + "." + targetValue;
		
		while (this.targets.containsKey(target)) {
			int dot = target.indexOf('.');
			targetInfo.put(target.substring(0, dot), target.substring(dot + 1));
			target = this.targets.getProperty(target);
		}
		
		return targetInfo;
	}
}
