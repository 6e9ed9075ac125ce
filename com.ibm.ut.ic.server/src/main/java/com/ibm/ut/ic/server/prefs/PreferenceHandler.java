package com.ibm.ut.ic.server.prefs;

import org.eclipse.jface.preference.IPreferenceNode;

/**
 * Finds and moves preference page nodes of the workbench preference tree.
 */
public class PreferenceHandler {

	/**
	 * @return the node with the given id among the nodes and their descendants, or null
	 */
	public static IPreferenceNode getPageNode(String id, IPreferenceNode[] nodes) {
		for (int i = 0; i < nodes.length; i++) {
			IPreferenceNode node = nodes[i].getId().equals(id) ? nodes[i] : getPageNode(id, nodes[i].getSubNodes());
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	/**
	 * @return the node among the nodes and their descendants that holds the node with the given id, or null
	 */
	public static IPreferenceNode getPageParentNode(String id, IPreferenceNode[] nodes) {
		for (int i = 0; i < nodes.length; i++) {
			IPreferenceNode parent = nodes[i].findSubNode(id) != null ? nodes[i] : getPageParentNode(id, nodes[i].getSubNodes());
			if (parent != null) {
				return parent;
			}
		}
		return null;
	}

	/**
	 * Moves the child pages of one node under another.
	 */
	public static void adoptPageKids(IPreferenceNode from, IPreferenceNode to) {
		IPreferenceNode[] kids = from.getSubNodes();
		for (int i = 0; i < kids.length; i++) {
			from.remove(kids[i]);
			to.add(kids[i]);
		}
	}
}
