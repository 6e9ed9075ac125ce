/*
 * Builds one named help search scope. It collects the engine ids to disable and a product list,
 * then writeScope saves them as a key=value file in the shared scope store and registers the
 * ScopeSet with the help UI's scope set manager. Set the products and engine states before calling
 * writeScope, because the file holds only what is set at that moment.
 */
package com.ibm.ut.widget.search.scope;

import com.ibm.ut.help.common.Activator;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.help.ui.internal.views.ScopeSet;
import org.eclipse.help.ui.internal.views.ScopeState;

public class Scope {
	private ScopeSet set;
	private String name;
	private List<String> disabledEngines = new ArrayList<String>();
	private List<String> products = new ArrayList<String>();
	
	public Scope(String name) {
		this.name = name;
		set = new ScopeSet(name);
	}
	
	public void setProducts(List<String> products) {
		this.products = products;
	}
	
	public ScopeSet getScopeSet() {
		return set;
	}
	
	/**
	 * Keeps disabledEngines free of duplicates; enabling an id that is not in the list changes
	 * nothing.
	 */
	public void setEngineEnabled(String engineId, boolean enabled) {
		if(enabled) {
			disabledEngines.remove(engineId);
		} else if (!disabledEngines.contains(engineId)) {
			disabledEngines.add(engineId);
		}
	}
	
	public void writeScope() {
		try {
			org.eclipse.help.ui.internal.views.ScopeSetManager manager = ScopeState.getInstance().getScopeSetManager();
			// The file is named after the scope, so a scope "Docs" is written to Docs.pref inside
			// SCOPE_STORE.
			File file = new File(com.ibm.ut.widget.search.scope.ScopeSetManager.SCOPE_STORE, name + ".pref");
			file.getParentFile().mkdirs();
			// Deleting first means each call rewrites the file from scratch rather than appending
			// to it.
			file.delete();
			file.createNewFile();
			PrintWriter writer = new PrintWriter(new FileWriter(file));
			writer.println('#' + (new Date()).toString());
			for(int i = 0; i < disabledEngines.size(); i++) {
				writer.println(disabledEngines.get(i) + ".master=false");
			}
			if (!products.isEmpty()) 
				writer.println("ibm.products=" + products.toString().substring(1,products.toString().length()-1));
			writer.close();
			manager.add(set);
		} catch (Exception e) {
			Activator.logWarning("Could not save scope: " + name, e);
		}
	}
}
