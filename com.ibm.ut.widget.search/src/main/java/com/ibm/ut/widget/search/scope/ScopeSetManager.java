/*
 * Seeds and replaces help search scopes. On first run, initializeScopes reads the scope extension
 * contributions, turns each one into a scope through addScope, and then stores a preference flag
 * so later runs skip seeding. addScope drops any existing set with the same name, writes a new
 * Scope file, can make that scope active, and queues observer notification and a scope menu reset
 * on the UI thread.
 */
package com.ibm.ut.widget.search.scope;

import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.widget.search.ScopeMenuControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.ui.internal.HelpUIPlugin;
import org.eclipse.help.ui.internal.views.ScopeSet;
import org.eclipse.help.ui.internal.views.ScopeState;
import org.eclipse.ui.PlatformUI;

public class ScopeSetManager {
	/**
	 * This is the directory under the help UI plugin's state location where Scope writes its .pref
	 * files. It is resolved once, when the class loads.
	 */
	public static File SCOPE_STORE;
	static {
		SCOPE_STORE = HelpUIPlugin.getDefault().
			getStateLocation().
			append("scope_sets").
			toFile();
	}
	
	public static void initializeScopes() {
		
		// Seeding repeats on every call until the flag reads exactly "true".
		if(!Preferences.get("com.ibm.ut.widget.search", "scopesInitialized").equals("true")) {

			IConfigurationElement[] configs = Platform.getExtensionRegistry().
					getConfigurationElementsFor("com.ibm.ut.widget.search.scope");
			for(int i = 0; i < configs.length; i++) { 
				// If no default is specified its true
				boolean isDefault = configs[i].getAttribute("isDefault") != null?Boolean.parseBoolean(configs[i].getAttribute("isDefault")):true;
				// The disabledEngines attribute is split on commas and each piece is trimmed in
				// addScope, so "a, b" disables "a" and "b". Contributed scopes start with no
				// products.
				addScope(configs[i].getAttribute("name"), 
						 configs[i].getAttribute("disabledEngines").split(","),
						 isDefault,
						 new ArrayList<String>());
			}
			
			Preferences.set("com.ibm.ut.widget.search", "scopesInitialized", "true");
		}
	}
	
	public static boolean isScope(String name) {
		org.eclipse.help.ui.internal.views.ScopeSetManager manager = ScopeState.getInstance().getScopeSetManager();
		ScopeSet[] sets = manager.getScopeSets(false);
		for(int i = 0; i < sets.length; i++) {
			if(sets[i].getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	public static void addScope(String name,  String[] disabledEngines, boolean isDefault, List<String> products) {
		final org.eclipse.help.ui.internal.views.ScopeSetManager manager = ScopeState.getInstance().getScopeSetManager();
		ScopeSet[] sets = manager.getScopeSets(false);
		// Removing every set with the same name keeps at most one set per name; the name match is
		// exact and case-sensitive.
		for(int i = 0; i < sets.length; i++) {
			if(sets[i].getName().equals(name)) {
				manager.remove(sets[i]);
			}
		}
		Scope scope = new Scope(name);
		scope.setProducts(products);
		for(int i = 0; i < disabledEngines.length; i++) {
			scope.setEngineEnabled(disabledEngines[i].trim(), false);
		}
		scope.writeScope();
		// Each default scope replaces the active set, so when several contributions are defaults,
		// the last one processed stays active.
		if(isDefault)
			manager.setActiveSet(scope.getScopeSet());
		
		Runnable runnable = new Runnable() {
		     public void run() {
					manager.notifyObservers();
					ScopeMenuControl.resetMenu();
		     }
		};
		
		// asyncExec runs the runnable later on the display thread, so observers and the menu are
		// refreshed after addScope has returned.
		PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);		
	}
}
