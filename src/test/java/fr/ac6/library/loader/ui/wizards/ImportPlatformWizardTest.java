/*
 * Drives the import wizard through its widgets against a libraries folder built in a temporary
 * directory, checking the listed libraries, versions and platforms, the target filter, the
 * imported projects and the core helpers. The folder is built once for all tests and named through
 * the system property, while each test opens its own dialog and the workspace is emptied
 * afterwards. Every platform gets a marker file named after its library, so an imported project
 * shows which libraries supplied its files.
 */
package fr.ac6.library.loader.ui.wizards;

import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.library.LibraryPlugin;
import fr.ac6.library.core.LibraryProject;
import fr.ac6.library.loader.core.LoaderCore;
import fr.ac6.library.loader.ui.wizards.operations.LibraryPlatformOperation;
import fr.ac6.platform.core.PlatformCore;
import fr.ac6.platform.core.PlatformNature;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.parsers.PlatformDefinitionParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * <p>
 * The wizard as the workbench opens it, on a libraries folder of several libraries
 * </p>
 * 
 */
public class ImportPlatformWizardTest {
	/**
	 * Static so that every test shares the folder filled once in createLibraries.
	 */
	@TempDir
	static File libs;
	
	private IWorkbenchWizard wizard;
	private WizardDialog dialog;
	private Combo typeCombo, valueCombo, libCombo, versionCombo;
	private Tree tree;
	
	@BeforeAll
	static void createLibraries() throws Exception {
		// LibraryPlugin reads the libraries folder from this property, so it must be set before
		// any wizard opens.
		System.setProperty(LibraryPlugin.LIBRARIES_FOLDER_PROPERTY, libs.getPath());
		library("base-1.0", "name='base' version='1.0' label='Base support'", "zeta", "alpha");
		library("base-2.0", "name='base' version='2.0' label='Base support'", "board-a");
		library("bsp64", "name='bsp64' version='1.0' targetType='arch' targetValue='arm64'", "board-a");
		library("bsp32", "name='bsp32' version='1.0' label='BSP arm' targetType='arch' targetValue='arm'", "board-a");
		// docs has no platform and junk has no library.xml; neither is expected in the library
		// combo.
		library("docs", "name='docs' version='1.0'");
		// extra shares the label of base, which is why the combo lists both with their names
		// appended.
		library("extra", "name='extra' version='3.0' label='Base support' targetType='arch' targetValue='arm'", "board-c");
		write("junk/platforms/x/platform.xml", "<platform name='X'/>");
		// board-b of bsp64 starts with a machine setting in the target configuration, so an import
		// can be shown to keep it.
		platform("bsp64", "board-b", "<configuration id='" + LoaderCore.TARGET_SETTINGS + "'><setting id='machine' name='machine' value='imx8mq-evk'/></configuration>");
	}
	
	private static void library(String folder, String attributes, String... platforms) throws Exception {
		write(folder + "/library.xml", "<library " + attributes + "/>");
		for (String id : platforms) {
			platform(folder, id, "");
		}
	}
	
	private static void platform(String lib, String id, String content) throws Exception {
		write(lib + "/platforms/" + id + "/platform.xml", "<platform name='" + id.toUpperCase() + "' version='1.0'><description>About " + id + "</description>" + content + "</platform>");
		// Marker file named after the library, found in an imported project only when that library
		// supplied files.
		write(lib + "/platforms/" + id + "/" + lib + ".txt", lib);
	}
	
	private static void write(String path, String content) throws Exception {
		File file = new File(libs, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}
	
	private void openWizard() throws Exception {
		this.wizard = PlatformUI.getWorkbench().getImportWizardRegistry().findWizard(ImportPlatformWizard.class.getName()).createWizard();
		this.wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		this.dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), this.wizard);
		this.dialog.setBlockOnOpen(false);
		this.dialog.open();
		// Combos are taken in widget-tree order, so this relies on the page laying out the type,
		// value, library and version combos in that order.
		List<Combo> combos = find(this.dialog.getShell(), Combo.class, new ArrayList<>());
		this.typeCombo = combos.get(0);
		this.valueCombo = combos.get(1);
		this.libCombo = combos.get(2);
		this.versionCombo = combos.get(3);
		this.tree = find(this.dialog.getShell(), Tree.class, new ArrayList<>()).get(0);
	}
	
	/**
	 * Depth-first pre-order walk collecting every control of the type, the given control included.
	 */
	private static <T> List<T> find(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				find(child, type, found);
			}
		}
		return found;
	}
	
	private void selectRow(int index) {
		this.tree.setSelection(this.tree.getItem(index));
		// Setting the selection from code sends no selection event in SWT, so the listeners are
		// notified by hand.
		this.tree.notifyListeners(SWT.Selection, null);
	}
	
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (TreeItem item : this.tree.getItems()) {
			// Column 0 holds the platform name and column 1 its version, giving rows such as
			// "ALPHA 1.0".
			rows.add(item.getText(0) + " " + item.getText(1));
		}
		return rows;
	}
	
	/** Machine filter on raspberrypi3, then the library bsp64 */
	private void chooseMachineLibrary() {
		this.typeCombo.select(5);
		this.valueCombo.select(this.valueCombo.indexOf("raspberrypi3"));
		this.libCombo.select(this.libCombo.indexOf("bsp64"));
	}
	
	private static IProject project(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}
	
	private static String targetSetting(IProject project, String id) {
		return PlatformDefinitionParser.parse(project).getConfiguration(LoaderCore.TARGET_SETTINGS).getSettingStore().getSettingOrNull(id).getValue();
	}
	
	@AfterEach
	void cleanUp() throws Exception {
		if (this.dialog != null) {
			this.dialog.close();
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			// Deleting every project with its contents lets the next test import the same platform
			// names, since creating an existing project fails.
			project.delete(true, true, null);
		}
	}
	
	@Test
	void listsLibrariesOnceByLabelWithTheirVersions() throws Exception {
		openWizard();
		// Sorting is case-sensitive, so "BSP arm" precedes "Base support"; bsp64 has no label and
		// shows its name, and base-1.0 and base-2.0 appear once.
		assertEquals(Arrays.asList("BSP arm", "Base support (base)", "Base support (extra)", "bsp64"), Arrays.asList(this.libCombo.getItems()));
		this.libCombo.select(1);
		// base offers both its versions, while extra has only 3.0.
		assertEquals(Arrays.asList("1.0", "2.0"), Arrays.asList(this.versionCombo.getItems()));
		this.libCombo.select(2);
		assertEquals(Arrays.asList("3.0"), Arrays.asList(this.versionCombo.getItems()));
	}
	
	@Test
	void machineFilterKeepsCompatibleLibraries() throws Exception {
		openWizard();
		chooseMachineLibrary();
		assertTrue(this.valueCombo.isEnabled());
		assertTrue(Arrays.asList(this.valueCombo.getItems()).containsAll(Arrays.asList("beaglebone-black", "raspberrypi3")));
		// raspberrypi3 resolves to arch arm64, so bsp32 and extra, both on arm, are filtered out,
		// and with extra gone the base label no longer needs its name.
		assertEquals(Arrays.asList("Base support", "bsp64"), Arrays.asList(this.libCombo.getItems()));
		this.typeCombo.select(6);
		// With this other type selected, all four libraries are listed again.
		assertEquals(4, this.libCombo.getItemCount());
	}
	
	@Test
	void showsPlatformsSortedWithTheirDescription() throws Exception {
		openWizard();
		this.libCombo.select(1);
		// Version 1.0 of base is shown first; its platforms zeta and alpha are listed sorted by
		// name.
		assertEquals(Arrays.asList("ALPHA 1.0", "ZETA 1.0"), rows());
		assertFalse(this.wizard.canFinish());
		selectRow(1);
		Label description = (Label) find(this.dialog.getShell(), Group.class, new ArrayList<>()).get(0).getChildren()[0];
		assertEquals("About zeta", description.getText());
		assertTrue(this.wizard.canFinish());
		this.versionCombo.select(1);
		// Changing the version reloads the platforms of base-2.0 and clears the description of the
		// former selection.
		assertEquals(Arrays.asList("BOARD-A 1.0"), rows());
		assertEquals("", description.getText());
	}
	
	@Test
	void warnsWhenTheWorkspaceHoldsAPlatform() throws Exception {
		openWizard();
		// With no platform project in the workspace the page shows no message.
		assertNull(((WizardPage) this.dialog.getCurrentPage()).getMessage());
		this.dialog.close();
		IProject platform = project("other");
		platform.create(null);
		platform.open(null);
		IProjectDescription description = platform.getDescription();
		// A project whose only nature is the platform nature is enough to make the page warn on
		// the next opening.
		description.setNatureIds(new String[] { PlatformNature.NATURE_ID });
		platform.setDescription(description, null);
		openWizard();
		assertEquals(IMessageProvider.WARNING, ((WizardPage) this.dialog.getCurrentPage()).getMessageType());
	}
	
	@Test
	void finishImportsSingleTargetPlatformOnce() throws Exception {
		openWizard();
		this.libCombo.select(1);
		selectRow(0);
		assertTrue(this.wizard.performFinish());
		IProject alpha = project("alpha");
		// The project is named after the platform folder and holds the files of base-1.0.
		assertTrue(alpha.getFile("base-1.0.txt").exists());
		assertTrue(PlatformNature.hasNature(alpha));
		// A second import of the same platform fails and keeps the wizard open with the reason
		selectRow(0);
		// Importing alpha again fails at project creation; the wizard must report it, and the
		// first project must remain.
		assertFalse(this.wizard.performFinish());
		assertTrue(((WizardPage) this.dialog.getCurrentPage()).getErrorMessage().contains("already exists"));
		assertTrue(alpha.getFile("platform.xml").exists());
	}
	
	@Test
	void finishImportsMultiTargetPlatformWithTheMachine() throws Exception {
		openWizard();
		chooseMachineLibrary();
		assertEquals(Arrays.asList("BOARD-A 1.0", "BOARD-B 1.0"), rows());
		selectRow(0);
		assertTrue(this.wizard.performFinish());
		IProject boardA = project("board-a");
		assertTrue(boardA.getFile("bsp64.txt").exists());
		// base-2.0 also has a board-a and, having no target type, suits any target, so its marker
		// is expected; bsp32 targets arm and is left out.
		assertTrue(boardA.getFile("base-2.0.txt").exists());
		assertFalse(boardA.getFile("bsp32.txt").exists());
		assertTrue(PlatformNature.hasNature(boardA));
		// Both settings come from the target information of raspberrypi3, which board-a did not
		// hold.
		assertEquals("arm64", targetSetting(boardA, "arch"));
		assertEquals("raspberrypi3", targetSetting(boardA, "machine"));
		// An existing machine setting is kept
		selectRow(1);
		assertTrue(this.wizard.performFinish());
		// board-b already set machine, so the import leaves that value in place.
		assertEquals("imx8mq-evk", targetSetting(project("board-b"), "machine"));
	}
	
	@Test
	void operationImportsWithoutTheWizard() throws Exception {
		// Imports board-a of bsp32 with a null monitor and no dialog; only bsp32 is expected to
		// contribute, and its arch value arm is recorded.
		new LibraryPlatformOperation(new File(libs, "bsp32").getPath(), "board-a").run(null);
		IProject boardA = project("board-a");
		assertTrue(boardA.getFile("bsp32.txt").exists());
		assertFalse(boardA.getFile("bsp64.txt").exists());
		assertEquals("arm", targetSetting(boardA, "arch"));
	}
	
	@Test
	void targetCompatibilityAndTargetInformation() {
		Map<String, String> raspberry = PlatformCore.getDefault().getTargetInfo("machine", "raspberrypi3");
		// getTargetInfo follows the parent chain from the machine up to its architecture.
		assertEquals(Map.of("machine", "raspberrypi3", "soc", "bcm2837", "cpu", "cortex-a53", "arch", "arm64"), raspberry);
		assertTrue(new LibraryProject(libs, "a", "1", null, null, null).isTargetCompatible(Map.of()));
		assertTrue(new LibraryProject(libs, "a", "1", null, "", null).isTargetCompatible(raspberry));
		assertTrue(new LibraryProject(libs, "a", "1", null, "cpu", "cortex-a53").isTargetCompatible(raspberry));
		assertFalse(new LibraryProject(libs, "a", "1", null, "arch", "arm").isTargetCompatible(raspberry));
		// A missing target value counts as an empty string, which matches an empty entry.
		assertTrue(new LibraryProject(libs, "a", "1", null, "linux", null).isTargetCompatible(Map.of("linux", "")));
		Map<String, String> unknown = PlatformCore.getDefault().getTargetInfo("machine", "nothing");
		assertTrue(unknown.isEmpty());
		// The returned map is a new HashMap, so the caller may change it.
		unknown.put("machine", "nothing");
		assertTrue(PlatformCore.getDefault().getListTargetName("native").isEmpty());
		List<String> cpus = PlatformCore.getDefault().getListTargetName("cpu");
		assertEquals(cpus.stream().sorted().toList(), cpus);
		assertTrue(cpus.contains("cortex-a53"));
	}
	
	@Test
	void platformDefinitionRoundTrip(@TempDir File folder) {
		PlatformProject platform = new PlatformProject(folder, "Board", "2.1", "A board");
		platform.getConfiguration("conf").getSettingStore().addNewSetting("id", "Name", "value");
		PlatformDefinitionParser.write(platform);
		PlatformProject read = PlatformDefinitionParser.parse(folder);
		// The id is the folder name, not the name attribute.
		assertEquals(Arrays.asList(folder.getName(), "Board", "2.1", "A board"), Arrays.asList(read.getId(), read.getName(), read.getVersion(), read.getDescription()));
		ISetting setting = read.getConfiguration("conf").getSettingStore().getSettingOrNull("id");
		assertEquals(Arrays.asList("Name", "value"), Arrays.asList(setting.getName(), setting.getValue()));
	}
}
