package fr.ac6.library.loader.ui;

import org.eclipse.osgi.util.NLS;

/**
 * <p>
 * Messages of the library loader user interface, read from messages.properties
 * </p>
 * 
 */
public class LibraryLoaderUIMessages extends NLS {
	private static final String BUNDLE_NAME = "fr.ac6.library.loader.ui.messages";
	
	public static String LibraryLoader_WizardPage_title;
	public static String LibraryLoader_WizardPage_desc;
	
	static {
		NLS.initializeMessages(BUNDLE_NAME, LibraryLoaderUIMessages.class);
	}
}
