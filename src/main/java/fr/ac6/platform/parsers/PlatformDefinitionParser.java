/*
 * Converts between a folder's platform.xml and a PlatformProject: parse builds the model from the
 * root attributes, the first description element and the settings grouped by configuration id, and
 * write rebuilds the whole file from the model. Both wrap any failure in IllegalStateException
 * naming the folder or file. Configurations and settings keep their insertion order, so parsing
 * then writing keeps the element order.
 */
package fr.ac6.platform.parsers;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.settings.ISetting;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Reads and writes the platform.xml of a platform folder
 * </p>
 * 
 */
public class PlatformDefinitionParser {
	public static final String PLATFORM_FILE = "platform.xml";
	
	public static PlatformProject parse(IProject project) {
		return parse(project.getLocation().toFile());
	}
	
	public static PlatformProject parse(File platformFolder) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(platformFolder, PLATFORM_FILE)).getDocumentElement();
			NodeList descriptions = root.getElementsByTagName("description");
			// getElementsByTagName searches all descendants, so the first description anywhere
			// under the root is used; with none the description is empty.
			String description = descriptions.getLength() > 0 ? descriptions.item(0).getTextContent().trim() : "";
			// Missing name or version attributes come back from the DOM as empty strings.
			PlatformProject platform = new PlatformProject(platformFolder, root.getAttribute("name"), root.getAttribute("version"), description);
			
			NodeList configurations = root.getElementsByTagName("configuration");
			for (int i = 0; i < configurations.getLength(); i++) {
				Element configuration = (Element) configurations.item(i);
				NodeList settings = configuration.getElementsByTagName("setting");
				
				for (int j = 0; j < settings.getLength(); j++) {
					Element setting = (Element) settings.item(j);
					// A configuration enters the model only with its first setting, so one with no
					// settings is dropped; configurations sharing an id are merged, and a repeated
					// setting id keeps the last value.
					platform.getConfiguration(configuration.getAttribute("id")).getSettingStore().addNewSetting(setting.getAttribute("id"),
							setting.getAttribute("name"), setting.getAttribute("value"));
				}
			}
			return platform;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the platform of " + platformFolder, e);
		}
	}
	
	/**
	 * Writes the platform.xml of the platform's folder, then refreshes the workspace files at
	 * that place
	 */
	public static void write(PlatformProject platform) {
		File platformFile = new File(platform.getRootDir(), PLATFORM_FILE);
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("platform");
			root.setAttribute("name", platform.getName());
			root.setAttribute("version", platform.getVersion());
			doc.appendChild(root);
			root.appendChild(doc.createElement("description")).setTextContent(platform.getDescription());
			
			for (PlatformProject.Configuration configuration : platform.getConfigurations()) {
				Element configElement = (Element) root.appendChild(doc.createElement("configuration"));
				configElement.setAttribute("id", configuration.getId());
				
				for (ISetting setting : configuration.getSettingStore().getSettings()) {
					Element settingElement = (Element) configElement.appendChild(doc.createElement("setting"));
					settingElement.setAttribute("id", setting.getId());
					settingElement.setAttribute("name", setting.getName());
					settingElement.setAttribute("value", setting.getValue());
				}
			}
			
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(platformFile));
			
			// The file was written straight to disk, so each workspace file at that location is
			// refreshed to keep the workspace in sync; a folder outside the workspace matches
			// none.
			for (IFile file : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(platformFile.toURI())) {
				file.refreshLocal(IResource.DEPTH_ZERO, null);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write " + platformFile, e);
		}
	}
}
