package com.ibm.ut.widget.search;

/**
 * Operation for launching other actions from the top level menu.
 */
public interface IOperation {

    /**
     * Executes the operation (generally a button press).
     */
    public void exec();
    
}
