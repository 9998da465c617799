package fr.ac6.library.loader.ui.wizards.pages;

import fr.ac6.library.LibraryPlugin;
import fr.ac6.library.core.LibraryProject;
import fr.ac6.library.loader.ui.LibraryLoaderUIMessages;
import fr.ac6.library.ui.viewer.PlatformViewContentComparator;
import fr.ac6.library.ui.viewer.PlatformViewContentProvider;
import fr.ac6.library.ui.viewer.PlatformViewLabelProvider;
import fr.ac6.library.ui.viewer.PlatformViewVersionProvider;
import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.PlatformCore;
import fr.ac6.platform.core.PlatformNature;
import fr.ac6.platform.core.PlatformProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * <p>
 * Wizard page letting the user choose a library, its version and one of its platforms
 * </p>
 * 
 */
@SuppressWarnings("restriction")
public class ImportPlatformWizardPage extends WizardPage {
	private Combo targetTypeCombo;
	private Combo targetValueCombo;
	
	private Combo libCombo;
	private Combo versionCombo;
	
	private TreeViewer platformsViewer;
	private Label descLabel;
	
	private List<LibraryProject> listAllLibs;
	
	public ImportPlatformWizardPage() {
		super(LibraryLoaderUIMessages.LibraryLoader_WizardPage_title);
		setTitle(LibraryLoaderUIMessages.LibraryLoader_WizardPage_title);
		setDescription(LibraryLoaderUIMessages.LibraryLoader_WizardPage_desc);
		
	}
	
	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createLibSelecterForm(container);
		createPlatformSelecterForm(container);
		
		// Sets the control to be the Dialog Page.
		setControl(container);
		
		initializeForm();
		
		validateWorkspace();
	}
	
	/**
	 * Method allowing to display a message if there is a problem with the project workspace
	 */
	protected void validateWorkspace() {
		IWorkspace workspace = PlatformPlugin.getWorkspace();
		
		for (IProject project : workspace.getRoot().getProjects()) {
			// The first accessible project with the platform nature triggers the warning. The
			// error message is cleared only when none is found.
			if (project.isAccessible() && PlatformNature.hasNature(project)) {
				// Warn the user that the workspace already contains a platform
				setMessage("Having multiple platforms is NOT recommended. Please switch workspace...", WARNING);
				return;
			}
		}
		
		setErrorMessage(null);
	}
	
	protected void initializeForm() {
		// Map each unique library name to its label
		Map<String, String> mapUniqueLibrary = new HashMap<String, String>();
		
		this.listAllLibs = new ArrayList<LibraryProject>();
		for (File libFolder : LibraryPlugin.getDefault().getAllLibrariesFolder()) {
			LibraryProject libProj = LibraryPlugin.getLibProject(libFolder);
			
			if (libProj != null) {
				if (hasPlatforms(libFolder)) {
					this.listAllLibs.add(libProj);
					
					// Add each libraries into the combo box to be selected by the user
					libCombo.setData(libProj.getName() + libProj.getVersion(), libProj);
				}
			}
		}
		
		// Arrange the list of found libraries
		Collections.sort(listAllLibs);
		
		// Retrieve all unique library names
		for (LibraryProject libProj : this.listAllLibs) {
			// Keyed by name, so several versions of one library collapse into a single combo
			// entry; versionCombo offers the versions instead.
			mapUniqueLibrary.put(libProj.getName(), libProj.getLabel());
		}
		
		String libLabel;
		// Create the list of items to be displayed in the combo box
		String[] libItems = new String[mapUniqueLibrary.size()];
		
		int i = 0;
		for (String libName : mapUniqueLibrary.keySet()) {
			libLabel = mapUniqueLibrary.get(libName);
			
			if (libLabel == null) {
				libLabel = libName;
			} else if (Collections.frequency(mapUniqueLibrary.values(), libLabel) > 1) {
				// Libraries of different names can share a label: the name tells them apart
				libLabel = libLabel + " (" + libName + ")";
			}
			
			// Second kind of libCombo data: the displayed label maps back to the library name. The
			// label is what getText returns, so listeners start from this lookup.
			libCombo.setData(libLabel, libName);
			libItems[i++] = libLabel;
		}
		
		// Sort the labels alphabetically
		Arrays.sort(libItems);
		
		// Add all elements in the combo box
		libCombo.setItems(libItems);
		
		// Select the first library of the list if the list
		// is not empty
		if (libCombo.getItemCount() > 0) {
			libCombo.select(0);
		}
	}
	
	private boolean hasPlatforms(File libRootDir) {
		File platformsFolder = new File(libRootDir, "platforms");
		
		if (!platformsFolder.exists()) {
			return false;
		} else if (platformsFolder.list().length > 0) {
			return true;
		}
		return false;
	}
	
	protected void createLibSelecterForm(Composite parent) {
		
		Composite filterComposite = new Composite(parent, SWT.NONE);
		GridLayout filterLayout = new GridLayout(3, false);
		filterComposite.setLayout(filterLayout);
		filterComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label filterLabel = new Label(filterComposite, SWT.NONE);
		filterLabel.setText("Display libraries compatible with:");
		
		// WIDGET: Combo box for the target to be selected by the user
		this.targetTypeCombo = new Combo(filterComposite, SWT.BORDER | SWT.READ_ONLY);
		this.targetTypeCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true, 1, 1));
		
		this.targetTypeCombo.add("Native", 0);
		// Display text maps to the target type key passed to PlatformCore. The "All" key is
		// matched literally in updateLibraryCombo to skip filtering. The indices tested in the
		// listener below must stay in step with these add positions.
		this.targetTypeCombo.setData("Native", "native");
		
		this.targetTypeCombo.add("Linux generic", 1);
		this.targetTypeCombo.setData("Linux generic", "linux");
		
		this.targetTypeCombo.add("Architecture", 2);
		this.targetTypeCombo.setData("Architecture", "arch");
		
		this.targetTypeCombo.add("CPU", 3);
		this.targetTypeCombo.setData("CPU", "cpu");
		
		this.targetTypeCombo.add("SOC", 4);
		this.targetTypeCombo.setData("SOC", "soc");
		
		this.targetTypeCombo.add("Machine", 5);
		this.targetTypeCombo.setData("Machine", "machine");
		
		this.targetTypeCombo.add("All", 6);
		this.targetTypeCombo.setData("All", "All");
		
		// By default choose the 'ALL' target
		this.targetTypeCombo.select(6);
		
		this.targetTypeCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				int selectedIdx = targetTypeCombo.getSelectionIndex();

				if (selectedIdx != 0 && selectedIdx != 1 && selectedIdx != 6) {
					// Enable the value combo unless the type is either:
					// - 0: native
					// - 1: linux generic
					// - 6: All
					targetValueCombo.setEnabled(true);
				} else {
					// Otherwise disable the second part of the target
					// since there is no match (and doesn't make sense to do so)
					targetValueCombo.setEnabled(false);
				}
				
				// Depending on the new target type update the target value combo
				updateTargetValueCombo((String) targetTypeCombo.getData(targetTypeCombo.getText()));
				
				// Update the libraries combo in order to restrict the list of libraries
				// the user can choose
				updateLibraryCombo();
				
				getContainer().updateButtons();
			}
		});
		
		// WIDGET: Combo box for the target value to be selected by the user
		this.targetValueCombo = new Combo(filterComposite, SWT.BORDER);
		this.targetValueCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		this.targetValueCombo.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Depending on the target value update the libraries combo in order
				// to restrict the list of libraries the user can choose
				updateLibraryCombo();
				
				getContainer().updateButtons();
			}
		});
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// WIDGET: Combo box for the library to be selected by the user
		this.libCombo = new Combo(composite, SWT.READ_ONLY);
		this.libCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.libCombo.setFont(composite.getFont());
		this.libCombo.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				String selection = libCombo.getText();
				
				if (selection == null) {
					versionCombo.removeAll();
					return;
				}
				
				// Label-to-name lookup. An empty name leaves the version list unchanged.
				String selectedLib = (String) libCombo.getData(selection);
				
				if (selectedLib == null) {
					versionCombo.removeAll();
				} else if (!selectedLib.isEmpty()) {
					versionCombo.removeAll();
					for (LibraryProject libProj : listAllLibs) {
						if (libProj.getName().equals(selectedLib)) {
							versionCombo.add(libProj.getVersion());
						}
					}
					
					// Selecting a version fires the version listener, which fills the platform
					// viewer.
					versionCombo.select(0);
				}
				
				getContainer().updateButtons();
			}
		});
		
		// WIDGET: Combo box for the library version to be selected by the user
		this.versionCombo = new Combo(composite, SWT.READ_ONLY);
		this.versionCombo.setFont(composite.getFont());
		this.versionCombo.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				String selection = libCombo.getText();
				
				if (selection == null || selection.isEmpty()) {
					return;
				}
				
				String selectedLib = (String) libCombo.getData(selection);
				String selectedVersion = versionCombo.getText();
				
				if (!selectedLib.isEmpty() && !selectedVersion.isEmpty()) {
					// Name plus version forms the key stored by initializeForm.
					updatePlatformsViewer((LibraryProject) libCombo.getData(selectedLib + selectedVersion));
				}
				
				getContainer().updateButtons();
			}
		});
		
	}
	
	protected void updateTargetValueCombo(String targetType) {
		// Remove all items to recompute the full list and
		// take into account the changes done into the target type
		this.targetValueCombo.removeAll();
		
		for (String targetName : PlatformCore.getDefault().getListTargetName(targetType)) {
			this.targetValueCombo.add(targetName);
		}
	}
	
	protected void updateLibraryCombo() {
		// Remove all items to recompute the full list and
		// take into account the changes done into the target type
		// (The target type is necessary to compute the list of libraries to be displayed)
		this.libCombo.removeAll();
		
		// Map each unique library name to its label
		Map<String, String> mapUniqueLibrary = new HashMap<String, String>();
		
		// Retrieve the target type to be used to filter the library list
		String targetType = (String) this.targetTypeCombo.getData(this.targetTypeCombo.getText());
		
		// Retrieve the target value
		String targetValue = this.targetValueCombo.getText();
		
		// Prepare the target information map
		Map<String, String> targetInfo = null;
		
		// Not used in case of target type = ALL
		if (targetType != null && !targetType.isEmpty()) {
			// Build the target information map
			targetInfo = PlatformCore.getDefault().getTargetInfo(targetType, targetValue);
			
			// If the resulting target information is empty then set it to the current
			// selected target. Otherwise it is a generic target?
			if (targetInfo.isEmpty()) {
				// Same fallback as the import operation, so filtering uses the chosen type and
				// value pair.
				targetInfo.put(targetType, targetValue);
			}
		}
		
		// Filter all libraries depending on the chosen target
		for (LibraryProject libProj : this.listAllLibs) {
			// If no target type is selected or the target type
			// is ALL then don't filter on target and take it
			if (targetType == null || targetType.equals("All")) {
				mapUniqueLibrary.put(libProj.getName(), libProj.getLabel());
				continue;
			}
			
			// If the target is compatible with the current library
			if (targetInfo != null && libProj.isTargetCompatible(targetInfo)) {
				// Use by default the ID because the labels can be the same
				mapUniqueLibrary.put(libProj.getName(), libProj.getLabel());
			}
		}
		
		String libLabel;
		// Create the list of items to be displayed in the combo box
		String[] libItems = new String[mapUniqueLibrary.size()];
		
		int i = 0;
		for (String libName : mapUniqueLibrary.keySet()) {
			libLabel = mapUniqueLibrary.get(libName);
			
			if (libLabel == null) {
				libLabel = libName;
			} else if (Collections.frequency(mapUniqueLibrary.values(), libLabel) > 1) {
				// Libraries of different names can share a label: the name tells them apart
				libLabel = libLabel + " (" + libName + ")";
			}
			
			libCombo.setData(libLabel, libName);
			libItems[i++] = libLabel;
		}
		
		// Sort the labels alphabetically
		Arrays.sort(libItems);
		
		// Add all elements in the combo box
		libCombo.setItems(libItems);
		
		// Select the first library of the list if the list
		// is not empty
		if (libCombo.getItemCount() > 0) {
			// Selecting fires the libCombo listener, which refills versionCombo.
			libCombo.select(0);
		}
	}
	
	protected void updatePlatformsViewer(LibraryProject libProject) {
		File libRootDir = libProject.getRootDir();
		
		// The viewer's input is the array of entries under the library's "platforms" folder,
		// handed to the content provider.
		this.platformsViewer.setInput(new File(libRootDir, "platforms").listFiles());
		
		// Refresh the content of the platform viewer
		this.platformsViewer.refresh(true);
		
		// The previous selection no longer applies, so its description is cleared.
		this.descLabel.setText("");
	}
	
	protected void createPlatformSelecterForm(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		this.platformsViewer = new TreeViewer(composite, SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.minimumWidth = 400;
		this.platformsViewer.getTree().setLayoutData(gd);
		this.platformsViewer.getTree().setHeaderVisible(true);
		
		this.platformsViewer.setComparator(new PlatformViewContentComparator());
		this.platformsViewer.setContentProvider(new PlatformViewContentProvider());
		
		TreeViewerColumn nameColumn = new TreeViewerColumn(platformsViewer, SWT.NONE);
		nameColumn.getColumn().setText("Name");
		nameColumn.getColumn().setWidth(250);
		nameColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new PlatformViewLabelProvider()));
		
		TreeViewerColumn versionColumn = new TreeViewerColumn(platformsViewer, SWT.NONE);
		versionColumn.getColumn().setText("Version");
		versionColumn.getColumn().setWidth(50);
		versionColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new PlatformViewVersionProvider()));
		
		platformsViewer.getTree().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDescription();
				
				getContainer().updateButtons();
				getContainer().updateMessage();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		Group group = new Group(composite, SWT.SHADOW_ETCHED_IN);
		group.setText("Details:");
		group.setLayout(new GridLayout());
		GridData dataGroup = new GridData(GridData.FILL_BOTH);
		dataGroup.minimumWidth = 150;
		group.setLayoutData(dataGroup);
		
		descLabel = new Label(group, SWT.WRAP);
		descLabel.computeSize(descLabel.getParent().getSize().x, SWT.DEFAULT);
		
		descLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	
	private void updateDescription() {
		if (isPageComplete()) {
			// isPageComplete guarantees at least one selected item, so index 0 exists. Each item's
			// data is expected to be a PlatformProject.
			this.descLabel.setText(((PlatformProject) this.platformsViewer.getTree().getSelection()[0].getData()).getDescription());
			this.descLabel.pack();
		} else {
			this.descLabel.setText("");
		}
		
		// Instruct to recompute the layout
		getShell().layout(true, true);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.WizardPage#isPageComplete()
	 */
	@Override
	public boolean isPageComplete() {
		// Finish is enabled only while a platform row is selected. updateDescription and
		// getPageData rely on this before reading selection index 0.
		if (this.platformsViewer.getTree().getSelectionCount() > 0) {
			return true;
		}
		return false;
	}
	
	public Map<String, Object> getPageData() {
		// Map allowing to collect information given by the page
		Map<String, Object> mapInfo = new HashMap<String, Object>();
		
		String libName = (String) this.libCombo.getData(this.libCombo.getText());
		String libVersion = this.versionCombo.getText();
		// Name plus version forms the key stored by initializeForm. The selected library's root
		// folder becomes the import source.
		LibraryProject selectedLib = (LibraryProject) this.libCombo.getData(libName + libVersion);
		
		// Set the source folder
		mapInfo.put("src", selectedLib.getRootDir().getAbsolutePath());
		
		// Retrieve the platform ID to be exported
		mapInfo.put("platform_id", ((PlatformProject) this.platformsViewer.getTree().getSelection()[0].getData()).getId());
		
		// Only the Machine type passes its value on; the operation uses it as the machine setting.
		if (this.targetTypeCombo.getText().equals("Machine")) {
			mapInfo.put("machine", this.targetValueCombo.getText());
		}
		
		return mapInfo;
	}
	
}
