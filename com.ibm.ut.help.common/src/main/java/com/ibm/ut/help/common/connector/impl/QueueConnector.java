package com.ibm.ut.help.common.connector.impl;

import com.ibm.ut.help.common.connector.IConnectorOperation;
import com.ibm.ut.help.parser.json.JSONElement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Keeps the requests that PlatformConnector could not send; the checkQueue operation hands them
 * out as {"items":[{"op":...},...]} and forgets them.
 */
public class QueueConnector implements IConnectorOperation {

	private static List queue = new ArrayList();

	public static synchronized void add(Properties props) {
		queue.add(props);
	}

	@Override
	public String exec(Properties properties, InputStream body) {
		JSONElement root = new JSONElement();
		synchronized (QueueConnector.class) {
			root.put("items", new ArrayList(queue));
			queue.clear();
		}
		return root.toJSON(0);
	}
}
