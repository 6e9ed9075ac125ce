/*
 * Servlet that serves IC settings as JSON and replaces them from a posted JSON body. On GET, the
 * path segment after the servlet's canonical class name picks the result: empty gives every
 * configured IC, "DEFAULTS" gives the default list, and anything else is matched against
 * configured IC names. On POST, the parsed body goes to ConnectionManager.setICs, and parse or
 * duplicate errors are turned into responses.
 */
package com.ibm.ut.help.common.ic;

import com.ibm.ut.help.common.MessageLibrary;
import com.ibm.ut.help.common.error.ErrorStatus;
import com.ibm.ut.help.common.io.DuplicateDataException;
import com.ibm.ut.help.common.prefs.ICPreferences;
import com.ibm.ut.help.common.web.LocaleUtil;
import com.ibm.ut.help.parser.json.JSONElement;
import com.ibm.ut.help.parser.json.JSONParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectionService extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public void init() throws ServletException {
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		String service = "/"+getClass().getCanonicalName();
		String uri = req.getRequestURL().toString();
		// For a request URL ending in "/com.ibm.ut.help.common.ic.ConnectionService/docs", id
		// becomes "/docs", and the next line strips it to "docs".
		String id = uri.substring(uri.indexOf(service)+service.length());
		if(id.startsWith("/")) id = id.substring(1);
		
		resp.setContentType("application/json; charset=UTF-8");
		resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		
		LocaleUtil.getLocale(req);
		
		if(id.equals("")){
			JSONElement json = ConnectionManager.serializeICsJSON();
			resp.getWriter().println(json.toString());
			return;
		}else if(id.equals("DEFAULTS")){
			JSONElement json = ConnectionManager.serializeDefaultICsJSON();
			resp.getWriter().println(json.toString());
			return;
		}
		
		List ics = ICPreferences.getICs();
		
		// Each IC with a matching name is written. With no match the body stays empty and the
		// status is unchanged.
		for(int i=0; i<ics.size(); i++){
			if(((IC)ics.get(i)).getName().equals(id)){
				JSONElement json = ConnectionManager.serializeICJson((IC)ics.get(i));
				resp.getWriter().println(json.toString());
			}
		}
		
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		try{
			InputStream in = req.getInputStream();
			JSONParser parser = new JSONParser();
			JSONElement json = parser.parse(in);
			
			if (json == null) {
				// A null parse result is answered with 415 Unsupported Media Type.
				resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
				return;
			}
			
			ConnectionManager.setICs(json);
			// On success the only output is a location header pointing back at this request URL.
			resp.setHeader("location", req.getRequestURL().toString());
		}catch(IOException e){
			// An IOException while reading or parsing the body also gives 415, with the
			// exception's message.
			resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, e.getLocalizedMessage());
		}catch(DuplicateDataException e){
			
			// A duplicate is reported as a JSON error status in the body, coded CRRHS0102I and
			// formatted for the request locale. It is also logged, and no error status code is
			// set.
			ErrorStatus status = new ErrorStatus(
					"CRRHS0102I",
					MessageLibrary.getErrorFormat(
							"CRRHS0102I",
							e.getMessage(),
							LocaleUtil.getLocale(req)
							),
						"com.ibm.ut.help.common",
						e);
			resp.getWriter().print(status.toJSON());
			status.logError();
		}
	}
}
