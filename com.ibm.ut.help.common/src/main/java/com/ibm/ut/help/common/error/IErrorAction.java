package com.ibm.ut.help.common.error;

/**
 * An action that can be associated with an error. IErrorAction includes
 * the representation of the javascript that will execute on the client
 * to represent this error action.
 * 
 */
public interface IErrorAction {
	/**
	 * Return the label of this action
	 * @return
	 */
	public String getLabel();
	
	/**
	 * Return the name of the javascript function that will be called
	 * when this action is executed on the client
	 * @return
	 */
	public String getJSFunctionName();
	
	/**
	 * Return the body of the javascript function called when
	 * this action is executed on the client
	 * @return
	 */
	public String getJSFunctionBody();

	/**
	 * Execute something when this error action is called 
	 */
	public void execute();
}
