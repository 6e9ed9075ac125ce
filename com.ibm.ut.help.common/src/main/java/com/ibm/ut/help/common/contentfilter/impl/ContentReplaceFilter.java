/*
 * Help webapp filter that wraps the response stream in a ReplacerOutputStream and registers regex
 * replacements from two extension points. contentReplace entries supply either a literal string or
 * an IContentReplacer class; contentReplaceDeliverable entries build a DeliverableReplacer from
 * their RCP, IDE and IC attributes. Rules are registered with general rules first and deliverable
 * rules after them. The stream is returned untouched when neither point has entries.
 */
package com.ibm.ut.help.common.contentfilter.impl;

import com.ibm.ut.help.common.IContentReplacer;
import com.ibm.ut.help.common.contentreplace.impl.DeliverableReplacer;
import com.ibm.ut.help.common.web.LocaleUtil;
import com.ibm.ut.help.common.web.ReplacerOutputStream;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.webapp.IFilter;

public class ContentReplaceFilter implements IFilter {

	/**
	 * Both arrays stay null until the first filter call and are then reused for the life of the
	 * filter.
	 */
	private IConfigurationElement[] replaceConfigs, replaceDeliverableConfigs;

	public IConfigurationElement[] loadReplaceConfigs() {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(
				"com.ibm.ut.help.common.contentReplace");
	}

	public IConfigurationElement[] loadReplaceDeliverableConfigs() {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(
				"com.ibm.ut.help.common.contentReplaceDeliverable");
	}

	public OutputStream filter(HttpServletRequest req, OutputStream out) {
		if (replaceConfigs == null) {
			replaceConfigs = loadReplaceConfigs();
		}
		if (replaceDeliverableConfigs == null) {
			replaceDeliverableConfigs = loadReplaceDeliverableConfigs();
		}
		// With no rules at all, the response stream is passed through unwrapped.
		if (replaceConfigs.length == 0 && replaceDeliverableConfigs.length == 0) {
			return out;
		}
		ReplacerOutputStream newStream = new ReplacerOutputStream(out);
		for (int r = 0; r < replaceConfigs.length; r++) {
			String regex = replaceConfigs[r].getAttribute("regex");
			
			// Only the first child of each element is read. A newString child gives a literal
			// replacement, and any other child is instantiated through its class attribute.
			if (replaceConfigs[r].getChildren()[0].getName().equals("newString")){
				//Replace regex with the given string in the extension point
				newStream.replaceAll(regex, replaceConfigs[r].getChildren()[0].getAttribute("string"));
			}
			else{
				try {
					// A new replacer is created for every request, so the locale set here applies
					// to this request only. If creation fails, the error is printed and the rule
					// is skipped, while the remaining rules are still applied.
					IContentReplacer replacer = (IContentReplacer) replaceConfigs[r].getChildren()[0].createExecutableExtension("class");
					replacer.setLocale(LocaleUtil.getLocale(req));
					newStream.replaceAll(regex, replacer);
				} catch (InvalidRegistryObjectException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
		for (int r = 0; r < replaceDeliverableConfigs.length; r++) {
			String regex = replaceDeliverableConfigs[r].getAttribute("regex");
			// The three attribute values are passed straight to the replacer, which also gets this
			// request's locale.
			DeliverableReplacer replacer = new DeliverableReplacer(replaceDeliverableConfigs[r].getAttribute("RCP"),
					replaceDeliverableConfigs[r].getAttribute("IDE"),
					replaceDeliverableConfigs[r].getAttribute("IC"));
			replacer.setLocale(LocaleUtil.getLocale(req));
			newStream.replaceAll(regex, replacer);
		}
		return newStream;
	}

	/**
	 * Replaces every literal occurrence of find, left to right. The index moves past the inserted
	 * text, so a replacement containing find is not scanned again. For example, "aXbX" with X
	 * replaced by YY becomes "aYYbX" at index 1, then "aYYbYY" at index 4.
	 */
	public String replaceAll(String s, String find, String replace) {
		String tmp = s;
		int index = 0;
		while ((index = tmp.indexOf(find, index)) > -1) {
			tmp = tmp.substring(0, index) + replace
					+ tmp.substring(index + find.length());
			index += replace.length();
		}
		return tmp;
	}
}
