/*
 * Orders platforms by String.compareTo on their names, so the order is case-sensitive; every
 * element must be a PlatformProject.
 */
package fr.ac6.library.ui.viewer;

import fr.ac6.platform.core.PlatformProject;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * <p>
 * Sorts the platforms by name
 * </p>
 * 
 */
public class PlatformViewContentComparator extends ViewerComparator {
	
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return ((PlatformProject) e1).getName().compareTo(((PlatformProject) e2).getName());
	}
}
