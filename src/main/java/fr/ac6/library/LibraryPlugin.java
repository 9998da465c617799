package fr.ac6.library;

import fr.ac6.library.core.LibraryProject;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Plugin;
import org.w3c.dom.Element;

/**
 * <p>
 * Activator of the plug-in, giving access to the libraries folder
 * </p>
 * 
 */
public class LibraryPlugin extends Plugin {
	/** System property naming the folder holding the libraries (-D in eclipse.ini) */
	public static final String LIBRARIES_FOLDER_PROPERTY = "fr.ac6.library.folder";
	public static final String LIBRARY_FILE = "library.xml";
	
	private static LibraryPlugin plugin;
	
	public LibraryPlugin() {
		plugin = this;
	}
	
	public static LibraryPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Returns the folders of the libraries folder holding a library.xml
	 */
	public File[] getAllLibrariesFolder() {
		String path = System.getProperty(LIBRARIES_FOLDER_PROPERTY);
		File[] libFolders = path == null ? null : new File(path).listFiles(f -> new File(f, LIBRARY_FILE).isFile());
		
		return libFolders == null ? new File[0] : libFolders;
	}
	
	/**
	 * Returns the library of the given folder, null when it has no readable library.xml
	 */
	public static LibraryProject getLibProject(File libFolder) {
		File libFile = new File(libFolder, LIBRARY_FILE);
		
		if (!libFile.isFile()) {
			return null;
		}
		try {
			Element library = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(libFile).getDocumentElement();
			
			return new LibraryProject(libFolder, library.getAttribute("name"), library.getAttribute("version"), attributeOrNull(library, "label"),
					attributeOrNull(library, "targetType"), attributeOrNull(library, "targetValue"));
		} catch (Exception e) {
			getDefault().getLog().error("Cannot read " + libFile, e);
			return null;
		}
	}
	
	private static String attributeOrNull(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
