/*
 * Supplies the styled name of a PlatformProject for a viewer column; any other element fails the
 * cast.
 */
package fr.ac6.library.ui.viewer;

import fr.ac6.platform.core.PlatformProject;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;

/**
 * <p>
 * Shows the name of a platform
 * </p>
 * 
 */
public class PlatformViewLabelProvider extends LabelProvider implements IStyledLabelProvider {
	
	@Override
	public StyledString getStyledText(Object element) {
		return new StyledString(((PlatformProject) element).getName());
	}
}
