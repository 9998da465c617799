/*
 * Creates a workspace project named after a platform folder, fills it from that folder and then
 * from the same-named platform folder of each other library, never overwriting a file already
 * present. After a workspace refresh it can merge a target map into the target configuration of
 * the copied platform.xml, and it finally appends the platform nature. Workspace and file failures
 * reach the caller wrapped in InvocationTargetException.
 */
package fr.ac6.library.loader.core;

import fr.ac6.library.LibraryPlugin;
import fr.ac6.library.core.LibraryProject;
import fr.ac6.platform.core.PlatformNature;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.settings.SettingStore;
import fr.ac6.platform.parsers.PlatformDefinitionParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * <p>
 * Imports a platform of a library into the workspace as a new project
 * </p>
 * 
 */
public class LoaderCore {
	/**
	 * Id of the platform configuration that receives the target information; each added setting
	 * uses the target type as both id and name.
	 */
	public static final String TARGET_SETTINGS = "fr.ac6.platform.arch.target.settings";
	
	/**
	 * Imports the platform of a single-target library
	 */
	public static IProject importPlatform(File libFolder, File platformFolder, IProgressMonitor monitor) throws InvocationTargetException {
		// The one library is also the selected folder, so the merge loop copies nothing more, and
		// with no target map platform.xml stays as copied.
		return importPlatform(Collections.singletonMap(LibraryPlugin.getLibProject(libFolder), libFolder), libFolder, platformFolder, null, monitor);
	}
	
	/**
	 * Creates the project of the platform, copies the platform folder into it, then the files it
	 * lacks from the same platform of the other libraries, records the target information missing
	 * from the target settings and adds the platform nature
	 */
	public static IProject importPlatform(Map<LibraryProject, File> libs, File selectedLibFolder, File platformFolder, Map<String, String> targetInfo,
			IProgressMonitor monitor) throws InvocationTargetException {
		// One work unit each for create, open, refresh and setDescription plus one per library, so
		// two libraries give 6.
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Importing the platform " + platformFolder.getName(), libs.size() + 4);
		
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(platformFolder.getName());
			// Throws a CoreException when a project of that name already exists, which ends the
			// import before any file is copied.
			project.create(subMonitor.split(1));
			project.open(subMonitor.split(1));
			Path projectPath = project.getLocation().toFile().toPath();
			
			// The chosen folder is copied first so its files win; each later library only fills
			// free paths, and among them the one the map iterates first wins.
			copyMissingFiles(platformFolder.toPath(), projectPath);
			for (File libFolder : libs.values()) {
				subMonitor.split(1);
				if (!libFolder.equals(selectedLibFolder)) {
					copyMissingFiles(new File(new File(libFolder, "platforms"), platformFolder.getName()).toPath(), projectPath);
				}
			}
			project.refreshLocal(IResource.DEPTH_INFINITE, subMonitor.split(1));
			
			if (targetInfo != null) {
				PlatformProject platform = PlatformDefinitionParser.parse(project);
				SettingStore targetSettings = platform.getConfiguration(TARGET_SETTINGS).getSettingStore();
				
				for (Map.Entry<String, String> entry : targetInfo.entrySet()) {
					// A setting already present keeps its value; only target types missing from
					// the configuration are added.
					if (targetSettings.getSettingOrNull(entry.getKey()) == null) {
						targetSettings.addNewSetting(entry.getKey(), entry.getKey(), entry.getValue());
					}
				}
				PlatformDefinitionParser.write(platform);
			}
			
			IProjectDescription description = project.getDescription();
			String[] natureIds = description.getNatureIds();
			String[] natures = Arrays.copyOf(natureIds, natureIds.length + 1);
			natures[natures.length - 1] = PlatformNature.NATURE_ID;
			description.setNatureIds(natures);
			project.setDescription(description, subMonitor.split(1));
			
			return project;
		} catch (CoreException | IOException e) {
			throw new InvocationTargetException(e);
		}
	}
	
	/**
	 * Walks the source in pre-order, so each directory exists before its files are copied; a
	 * source that is not a directory, such as a library without this platform, adds nothing.
	 */
	private static void copyMissingFiles(Path source, Path target) throws IOException {
		if (!Files.isDirectory(source)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path destination = target.resolve(source.relativize(path).toString());
				
				if (Files.isDirectory(path)) {
					Files.createDirectories(destination);
				} else if (!Files.exists(destination)) {
					Files.copy(path, destination);
				}
			}
		}
	}
}
