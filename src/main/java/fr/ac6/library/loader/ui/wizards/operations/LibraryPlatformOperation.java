package fr.ac6.library.loader.ui.wizards.operations;

import fr.ac6.library.LibraryPlugin;
import fr.ac6.library.core.LibraryProject;
import fr.ac6.library.loader.core.LoaderCore;
import fr.ac6.platform.core.PlatformCore;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.parsers.PlatformDefinitionParser;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * <p>
 * Operation importing a platform of a library into the workspace
 * </p>
 * 
 */
public class LibraryPlatformOperation implements IRunnableWithProgress {
	
	private String sourceLibPath;
	private String platformId;
	private String machineName;
	
	public LibraryPlatformOperation(String sourceLibPath, String platformId) {
		this.sourceLibPath = sourceLibPath;
		this.platformId = platformId;
	}
	
	/**
	 * Keys match those written by ImportPlatformWizardPage.getPageData. "machine" is present only
	 * when the Machine target type was chosen; otherwise machineName stays null.
	 */
	public LibraryPlatformOperation(Map<String, Object> mapInfo) {
		this.sourceLibPath = (String) mapInfo.get("src");
		this.platformId = (String) mapInfo.get("platform_id");
		if (mapInfo.get("machine") != null) {
			this.machineName = (String) mapInfo.get("machine");
		}
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		Map<String, String> targetInfo = null;
		
		// Add the source folder
		File selectedLibFolder = new File(this.sourceLibPath);
		// Add the source platforms folder
		File platformsFolder = new File(selectedLibFolder, "platforms");
		
		LibraryProject selectedLib = LibraryPlugin.getLibProject(selectedLibFolder);
		
		// A null target type takes the single-target path. An empty one takes the multi-target
		// path but skips the compatibility search, so only the selected library is passed and
		// targetInfo stays null.
		if (selectedLib.getTargetType() == null) {
			// SINGLE TARGET LIBRARY
			
			if (selectedLibFolder.exists() && platformsFolder.exists()) {
				LoaderCore.importPlatform(selectedLibFolder, new File(platformsFolder, this.platformId), monitor);
			}
		} else {
			// MULTI TARGET LIBRARY
			// Build the list of all libraries compatible with the selection
			// in case the platform need some files from other libraries
			Map<LibraryProject, File> listLibs = new HashMap<LibraryProject, File>();
			
			// The selected library is always included, whether or not isTargetCompatible would
			// accept it.
			listLibs.put(selectedLib, selectedLibFolder);
			
			// If this library is restricted to a target type
			if (selectedLib.getTargetType() != null && !selectedLib.getTargetType().isEmpty()) {
				// Retrieve the target compatible with this library
				String targetType = selectedLib.getTargetType();
				String targetValue = selectedLib.getTargetValue();
				
				// Get a target information map
				targetInfo = PlatformCore.getDefault().getTargetInfo(targetType, targetValue);
				
				// If the resulting target information is empty then set it to the current
				// selected target. Otherwise it is a generic target?
				if (targetInfo.isEmpty()) {
					// Fallback so the compatibility test below still matches on the chosen type
					// and value pair when no target information is known.
					targetInfo.put(targetType, targetValue);
				}
				
				for (File libFolder : LibraryPlugin.getDefault().getAllLibrariesFolder()) {
					LibraryProject libProj = LibraryPlugin.getLibProject(libFolder);
					
					if (libProj.isTargetCompatible(targetInfo)) {
						listLibs.put(libProj, libFolder);
					}
				}
			}
			
			if (selectedLibFolder.exists() && platformsFolder.exists()) {
				IProject newProject = LoaderCore.importPlatform(listLibs, selectedLibFolder, new File(platformsFolder, this.platformId), targetInfo, monitor);
				
				PlatformProject newPlatform = PlatformDefinitionParser.parse(newProject);
				
				// Update of the machine name if selected (and if not already defined within the new platform)
				ISetting machineSetting = newPlatform.getConfiguration("fr.ac6.platform.arch.target.settings").getSettingStore().getSettingOrNull("machine");
				// A machine setting already present in the imported platform is kept. The wizard
				// value only fills a missing one.
				if (machineSetting == null && this.machineName != null) {
					newPlatform.getConfiguration("fr.ac6.platform.arch.target.settings").getSettingStore().addNewSetting("machine", "machine", machineName);
				}
				
				PlatformDefinitionParser.write(newPlatform);
				
			}
		}
		
	}
}
