package com.ibm.ut.help.common.web;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.Platform;

/**
 * Utilities used to determine locale.
 */
public class LocaleUtil {

	/**
	 * Returns the locale from the lang parameter, the lang cookie or the request, in that order.
	 * @param req request to read the locale from
	 * @return requested locale
	 */
	public static Locale getLocale(HttpServletRequest req){

		String lang = req.getParameter("lang");
		if(lang != null){
			if(lang.length() >= 5){
				lang = lang.substring(0, 2) + "_" + lang.substring(3, 5);
			}else if(lang.length() >= 2){
				lang = lang.substring(0, 2);
			}
			return Locale.forLanguageTag(lang.replace('_', '-'));
		}

		Cookie[] cookies = req.getCookies();
		if(cookies != null){
			String cookie = null;
			for(int c=0;c<cookies.length;c++){
				if(cookies[c].getName().equals("lang")) cookie = cookies[c].getValue();
			}
			if(cookie != null) return Locale.forLanguageTag(cookie.replace('_', '-'));
		}

		return req.getLocale();
	}
	
	/**
	 * Returns the locale of the platform's NL setting, or the default locale.
	 * @return platform locale
	 */
	public static Locale getPlatformLocale(){
		
		Locale locale = null;
		String nl = Platform.getNL();

		if(nl != null){
			String[] nls = nl.split("_");
			if(nls.length == 1){
				locale = new Locale(nls[0]);
			}else if(nls.length == 2){
				locale = new Locale(nls[0],nls[1]);
			}else if(nls.length == 3){
				locale = new Locale(nls[0],nls[1],nls[2]);
			}
		}

		if(locale == null) locale = Locale.getDefault();
		return locale;
		
	}

	
	
}
