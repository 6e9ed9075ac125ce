/*
 * Copies the posted form fields into a Properties object and uses the "op" field to pick a row of
 * a fixed table. It then builds a fresh operation object by reflection for each call and writes
 * any reply back as JSON. exec is static, so queued operations can also be run directly without a
 * request.
 */
package com.ibm.ut.help.common.connector;

import com.ibm.ut.help.common.connector.impl.QueueConnector;
import com.ibm.ut.help.common.event.ContentChangeEventManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives the operations that PlatformConnector.send posts (the form fields, with the operation
 * in "op") and runs the IConnectorOperation registered for that operation.
 */
public class ConnectorServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Each row pairs an operation name with a class that implements IConnectorOperation, and the
	 * first row whose name matches is used.
	 */
	private static final Object[][] OPERATIONS = {
			{ "contentChanged", ContentChangeEventManager.class },
			{ "checkQueue", QueueConnector.class } };

	/**
	 * Runs the operation op with the request's fields and body; null for an unknown operation or
	 * one with no reply.
	 */
	public static String exec(String op, Properties props, InputStream body) throws NumberFormatException,
			MalformedURLException {
		for (int o = 0; o < OPERATIONS.length; o++) {
			if (OPERATIONS[o][0].equals(op)) {
				IConnectorOperation operation;
				try {
					Constructor cons = ((Class) OPERATIONS[o][1]).getDeclaredConstructor();
					// This lets private constructors work, such as the one in
					// ContentChangeEventManager.
					cons.setAccessible(true);
					operation = (IConnectorOperation) cons.newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return operation.exec(props, body);
			}
		}
		return null;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Properties props = new Properties();
		Enumeration names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// If a parameter is repeated, only its first value is kept.
			props.setProperty(name, req.getParameter(name));
		}
		String result;
		try {
			// If "op" is missing, no row matches, and the response has no body.
			result = exec(props.getProperty("op"), props, req.getInputStream());
		} catch (NumberFormatException e) {
			// A non-numeric "action" for contentChanged ends up here as a 400 response.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		resp.setContentType("application/json; charset=UTF-8");
		if (result != null) {
			resp.getWriter().write(result);
		}
	}
}
