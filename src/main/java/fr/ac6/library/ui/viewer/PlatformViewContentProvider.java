/*
 * Turns an array of folders into a flat list of parsed platforms, one per folder holding a
 * platform.xml. No element has children or a parent.
 */
package fr.ac6.library.ui.viewer;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.parsers.PlatformDefinitionParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * <p>
 * Gives a platform for each folder of the input (the entries of a platforms folder) holding a
 * platform.xml
 * </p>
 * 
 */
public class PlatformViewContentProvider implements ITreeContentProvider {
	
	@Override
	public Object[] getElements(Object inputElement) {
		List<PlatformProject> platforms = new ArrayList<PlatformProject>();
		
		// Any input other than a File array gives an empty list.
		if (inputElement instanceof File[]) {
			for (File platformFolder : (File[]) inputElement) {
				if (new File(platformFolder, PlatformDefinitionParser.PLATFORM_FILE).isFile()) {
					// An unreadable platform.xml makes parse throw IllegalStateException, which
					// ends the whole listing.
					platforms.add(PlatformDefinitionParser.parse(platformFolder));
				}
			}
		}
		return platforms.toArray();
	}
	
	@Override
	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}
	
	@Override
	public Object getParent(Object element) {
		return null;
	}
	
	@Override
	public boolean hasChildren(Object element) {
		return false;
	}
}
