package fr.ac6.platform.core.settings;

/**
 * <p>
 * A setting of a platform configuration
 * </p>
 * 
 */
public interface ISetting {
	
	String getId();
	
	String getName();
	
	String getValue();
}
