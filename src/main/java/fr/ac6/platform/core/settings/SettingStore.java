/*
 * Keeps a configuration's settings by id in insertion order, which is the order write puts them in
 * platform.xml.
 */
package fr.ac6.platform.core.settings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * The settings of a platform configuration, by id
 * </p>
 * 
 */
public class SettingStore {
	private Map<String, ISetting> settings = new LinkedHashMap<String, ISetting>();
	
	public ISetting getSettingOrNull(String id) {
		return this.settings.get(id);
	}
	
	public void addNewSetting(String id, String name, String value) {
		// A repeated id replaces the earlier setting but keeps its original position in the order.
		this.settings.put(id, new Setting(id, name, value));
	}
	
	public Collection<ISetting> getSettings() {
		return this.settings.values();
	}
	
	private static class Setting implements ISetting {
		private String id;
		private String name;
		private String value;
		
		Setting(String id, String name, String value) {
			this.id = id;
			this.name = name;
			this.value = value;
		}
		
		@Override
		public String getId() {
			return this.id;
		}
		
		@Override
		public String getName() {
			return this.name;
		}
		
		@Override
		public String getValue() {
			return this.value;
		}
	}
}
