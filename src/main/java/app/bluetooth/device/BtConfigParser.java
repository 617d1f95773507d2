/*
 * Reads an XML asset and adds to the caller's list one BtConfigBean for each top-level mobile
 * element whose model attribute matches the running phone's Build.MODEL, ignoring case.
 * loadConfigs walks the root's direct children and fills each bean from its deviceType, factory
 * and connType child elements through getNodeText. Parser setup, SAX and IO exceptions are printed
 * and swallowed; all of them come before any bean is added, so the list is left as it was.
 */
package app.bluetooth.device;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 解析蓝牙匹配配置文件
 *@ClassName: BtConfigParser 
 */
public class BtConfigParser {
	
	/**
	 * The list is only appended to and never cleared, so several matching mobile entries each add
	 * their own bean.
	 */
	public static void loadConfigs(Context context, List<BtConfigBean> BtConfigBeans, String fileName) {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = builderFactory.newDocumentBuilder();
			AssetManager assetManager = context.getAssets();
			InputStream inputStream = null;
			try {
				inputStream = assetManager.open(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Document document;
			// The try-with-resources closes the asset stream whether parsing succeeds or throws.
			try (InputStream opened = inputStream) {
				document = builder.parse(opened);
			}
			Element element = document.getDocumentElement();
			NodeList configNodes = element.getChildNodes();
			for(int i = 0; i < configNodes.getLength(); i ++) {
				Node node = configNodes.item(i);
				String nodeName = node.getNodeName();
				// Only direct children of the root are examined; whitespace text nodes and
				// elements with other names are passed over here.
				if(nodeName != null && nodeName.equals("mobile")) {
					NodeList modelNodes = node.getChildNodes();
					NamedNodeMap attrs = node.getAttributes();
				
					Node modelNode = attrs.getNamedItem("model");
					// Example: a model attribute of ABC-1 matches a Build.MODEL of abc-1; a mobile
					// element with no model attribute is skipped.
					if(modelNode != null && modelNode.getNodeValue().equalsIgnoreCase(Build.MODEL)) {
						BtConfigBean bean = new BtConfigBean();
						// The attribute's own spelling is stored, not Build.MODEL's.
						bean.model = modelNode.getNodeValue();
						for(int j = 0; j < modelNodes.getLength(); j++) {
							Node sonNode = modelNodes.item(j);
							String sonNodeName = sonNode.getNodeName();
							// Whitespace text between child elements is skipped, unknown element
							// names are ignored, and a repeated child overwrites the earlier
							// value.
							if(sonNodeName.equals("#text"))
								continue;
							else if(sonNodeName.equals("deviceType"))
								bean.deviceType = getNodeText(sonNode);
							else if(sonNodeName.equals("factory"))
								bean.factory = getNodeText(sonNode);
							else if(sonNodeName.equals("connType"))
								bean.connType = getNodeText(sonNode);
						}
						BtConfigBeans.add(bean);
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first text child's value with every space character removed, or null when there
	 * is no text child; for example, " U 8 " becomes "U8". Tabs and newlines are kept.
	 */
	public static String getNodeText(Node node) {
		NodeList children = node.getChildNodes();
		if(children != null)
			for(int i = 0; i < children.getLength(); i ++) {
				Node child = children.item(i);
				if("#text".equals(child.getNodeName()))
					return child.getNodeValue().replace(" ", "");
			}
		return null;
	}

}
