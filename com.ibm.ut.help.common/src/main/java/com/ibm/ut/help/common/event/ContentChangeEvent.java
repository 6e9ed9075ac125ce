/*
 * Carries a content or connection change as an integer action code, with an optional category
 * string; isConnectionAction tells connection codes apart from content codes.
 */
package com.ibm.ut.help.common.event;

import java.net.URL;

public class ContentChangeEvent {
	public static final int CONTENT_ADDED 			=  1;
	public static final int CONTENT_REMOVED 		= -1;
	public static final int CONNECTION_EDITED 		=  0;
	public static final int CONNECTION_ADDED 		=  2;
	public static final int CONNECTION_REMOVED 		= -2;
	private int action;
	
	private URL ic;
	private String category;
	
	/**
	 * The category stays null when this constructor is used.
	 */
	public ContentChangeEvent(int action){
		this.action=action;
	}
	
	public ContentChangeEvent(int action, String category){
		this.action=action;
		this.category=category;
	}
	
	/**
	 * Returns true for 0, 2 and -2; CONTENT_ADDED (1), CONTENT_REMOVED (-1) and any other value
	 * reach default and return false.
	 */
	public boolean isConnectionAction(){
		switch (action){
			case CONNECTION_ADDED:
			case CONNECTION_REMOVED:
			case CONNECTION_EDITED:
				return true;
			default:
				return false;
		}
	}
	
	public int getAction(){
		return action;
	}
	
	public URL getIc(){
		return ic;
	}
	
	public String getCategory(){
		return category;
	}
}
