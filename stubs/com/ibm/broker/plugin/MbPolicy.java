// Stand-in for the IBM App Connect Enterprise runtime class: in ACE the runtime provides it.
package com.ibm.broker.plugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A policy read from {@code <folder>/<PROJECT>/<name>.policyxml}, where the folder is the
 * environment variable ACE_POLICY_DIR, or "policies" under the working directory.
 */
public class MbPolicy {

	private final Map<String, String> properties = new HashMap<>();

	/**
	 * @param name
	 *            "{PROJECT}:name"
	 * @return the policy, or null when there is no such file or policy in it
	 */
	public static MbPolicy getPolicy(String type, String name) throws MbException {
		int ix = name.indexOf("}:");
		if (!name.startsWith("{") || ix < 0) {
			throw new MbException("Invalid policy name: " + name);
		}
		String folder = System.getenv("ACE_POLICY_DIR");
		String policyName = name.substring(ix + 2);
		// Reads a file on each call, unlike ACE, where getPolicy looks the policy up among the
		// policy projects deployed to the integration server.
		File file = new File(folder != null ? folder : "policies", name.substring(1, ix) + File.separator
				+ policyName + ".policyxml");
		if (!file.isFile()) {
			return null;
		}
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("policy");
			for (int i = 0; i < list.getLength(); i++) {
				Element policy = (Element) list.item(i);
				if (type.equals(policy.getAttribute("policyType"))
						&& policyName.equals(policy.getAttribute("policyName"))) {
					MbPolicy result = new MbPolicy();
					for (Node n = policy.getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							result.properties.put(n.getNodeName(), n.getTextContent().trim());
						}
					}
					return result;
				}
			}
		} catch (Exception e) {
			throw new MbException("Cannot read policy " + file + ": " + e.getMessage());
		}
		return null;
	}

	public String getPropertyValueAsString(String name) {
		return properties.get(name);
	}

	public int getIntegerPropertyValue(String name) {
		return Integer.parseInt(properties.get(name));
	}
}
