package com.ibm.ut.ic.server;

//Signals that a compatible server is already bound to the port returned by getPort
public class AlreadyBoundException extends Exception {
	private int port;
	
	/**
	 * Thrown by LocalServer.getServerPort when the probed port answers as a matching server.
	 */
	public AlreadyBoundException(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}
}
