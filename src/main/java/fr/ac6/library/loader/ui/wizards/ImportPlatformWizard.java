package fr.ac6.library.loader.ui.wizards;

import fr.ac6.library.loader.ui.wizards.operations.LibraryPlatformOperation;
import fr.ac6.library.loader.ui.wizards.pages.ImportPlatformWizardPage;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * <p>
 * This wizard is the root class of the Wizard
 * </p>
 * 
 */
public class ImportPlatformWizard extends Wizard implements IImportWizard {
	private ImportPlatformWizardPage fImportPlatformWizardPage;
	
	public ImportPlatformWizard() {
		
		
	}
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		
		setNeedsProgressMonitor(true);
	}
	
	@Override
	public void addPages() {
		// Always called by the framework in charge to initialize the wizard
		super.addPages();
		
		fImportPlatformWizardPage = new ImportPlatformWizardPage();
		addPage(fImportPlatformWizardPage);
	}
	
	@SuppressWarnings("restriction")
	@Override
	public boolean performFinish() {
		
		try {
			// Page data is read here on the UI thread, before the operation is forked. The
			// operation thread only sees this map.
			Map<String, Object> mapInfo = fImportPlatformWizardPage.getPageData();
			
			// Indicates the progress of the operation is to be shown to the
			// user.
			getContainer().run(true, true, new LibraryPlatformOperation(mapInfo));
			
			return true;
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Throwable cause = e.getTargetException();
			fImportPlatformWizardPage.setErrorMessage("The platform could not be imported: " + Objects.toString(cause.getMessage(), cause.toString()));
		} catch (InterruptedException e) {
			e.printStackTrace();
			fImportPlatformWizardPage.setErrorMessage("The import of the platform was cancelled");
		}
		
		// Reached only when the operation failed or was interrupted. Returning false keeps the
		// wizard open, with the reason shown on the page.
		return false;
	}
	
	@Override
	public boolean performCancel() {
		super.performCancel();
		
		return true;
	}
	
}
