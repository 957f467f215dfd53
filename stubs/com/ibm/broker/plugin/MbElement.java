// Stand-in for the IBM App Connect Enterprise runtime class: in ACE the runtime provides it.
package com.ibm.broker.plugin;

/**
 * One element of a message tree: a name, an optional namespace, a value and ordered children.
 */
public class MbElement {

	private final String name;
	private final Object value;
	private String namespace = "";
	private MbElement firstChild;
	private MbElement lastChild;
	private MbElement nextSibling;

	public MbElement(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Takes just a name and a value, unlike ACE, whose name-and-value form of
	 * createElementAsLastChild also takes an element type first.
	 */
	public MbElement createElementAsLastChild(String name, Object value) {
		MbElement child = new MbElement(name, value);
		if (lastChild == null) {
			firstChild = child;
		} else {
			lastChild.nextSibling = child;
		}
		lastChild = child;
		return child;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public Object getValue() {
		return value;
	}

	public MbElement getFirstChild() {
		return firstChild;
	}

	public MbElement getNextSibling() {
		return nextSibling;
	}
}
