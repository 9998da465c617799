package fr.ac6.platform;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * <p>
 * Access to the platform's environment
 * </p>
 * 
 */
public class PlatformPlugin {
	
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}
}
