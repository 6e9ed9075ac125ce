/*
 * Keeps one cookie-based session table per IAuthenticator class, reached through getInstance, so
 * repeated lookups share the same sessions. authenticate reuses the session named by the request's
 * cookie, or checks credentials from parameters or a Basic header and issues a fresh token.
 * isAuthenticated and getAuthenticationDetails only read the table, and removeToken ends a
 * session. Each instance runs its own hourly daemon thread that drops sessions older than 30
 * minutes.
 */
package com.ibm.ut.help.common.security;

import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionAuthenticator{

	/**
	 * Instances are keyed by the authenticator's canonical class name; getInstance is synchronized
	 * so concurrent first calls build only one instance and one cleanup thread.
	 */
	private static Hashtable<String,SessionAuthenticator> map = new Hashtable<String,SessionAuthenticator>();
	
	public static synchronized SessionAuthenticator getInstance(IAuthenticator authenticator){
		SessionAuthenticator s = map.get(authenticator.getClass().getCanonicalName());
		if(s == null){
			// The cookie name uses getName, the binary class name, while the map key uses the
			// canonical name; for a nested class the two differ ($ versus .).
			s = new SessionAuthenticator(authenticator,authenticator.getClass().getName());
			map.put(authenticator.getClass().getCanonicalName(), s);
		}
		return s;
	}
	
	protected String sessionName;	
	protected Hashtable<String,AuthDetails> sessions = new Hashtable<String, AuthDetails>();
	private IAuthenticator authenticator;
	
	private SessionAuthenticator(IAuthenticator authenticator, String sessionName) {
		super();
		this.authenticator = authenticator;
		this.sessionName = sessionName;
		
		
		Thread t = new Thread(){

			@Override
			public void run() {
				while(true){
					try{
						Thread.sleep(1000L*60L*60L);
					}catch(Exception e){}
					cleanSessions();
				}
			}
			
			
		};
		t.setDaemon(true);
		t.start();
		
	}
	
	/**
	 * Removes sessions more than 30 minutes (1,800,000 ms) past the tstamp set by createToken;
	 * swept hourly, a session can outlive that limit by up to an hour.
	 */
	protected void cleanSessions(){
		long time = new Date().getTime();
		Enumeration<String> keys = sessions.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			Properties props = sessions.get(key);
			long tstamp = (Long)props.get("tstamp");
			if(time - tstamp > (1000*60*30)) sessions.remove(key);
		}
	}
	
	public void removeToken(String key){
		sessions.remove(key);
	}
	
	public void removeToken(HttpServletRequest req, HttpServletResponse resp){
		Cookie[] cookies = req.getCookies();
		if(cookies == null) return;
		for(int c=0;c<cookies.length;c++){
			if(cookies[c].getName().equals(sessionName)){
				removeToken(cookies[c].getValue());
				break;
			}
		}
	}
	
	public AuthDetails authenticate(HttpServletRequest req, HttpServletResponse resp) throws AuthException{
		
		AuthDetails details = getAuthenticationDetails(req);
		if(details != null) return details;
		else{
			String[] creds = getCredentials(req);
			details = authenticator.authenticate(creds[0], creds[1]);
			if(details != null) createToken(resp, details);
		}
		return details;	
	}
	
	public boolean isAuthenticated(HttpServletRequest req){
		if(getAuthenticationDetails(req) != null) return true;
		return false;
	}
	
	public IAuthenticator getAuthenticator(){
		return authenticator;
	}
	
	public AuthDetails getAuthenticationDetails(HttpServletRequest req){
		Cookie[] cookies = req.getCookies();
		if(cookies == null) return null;
		for(int c=0;c<cookies.length;c++){
			if(cookies[c].getName().equals(sessionName)){
				return sessions.get(cookies[c].getValue());
			}
		}
		return null;
	}
	
	/**
	 * Reads no request body: the parameters give the starting values, and a Basic header, split at
	 * its first colon, overrides them.
	 */
	public static String[] getCredentials(HttpServletRequest req){
		String username = (req.getParameter("user") != null)?req.getParameter("user"):"";
		String password = (req.getParameter("password") != null)?req.getParameter("password"):"";
		String authHeader = req.getHeader("Authorization");
		if(authHeader != null) {
	        StringTokenizer st = new StringTokenizer(authHeader);
	        if (st.hasMoreTokens()) {
	            String basic = st.nextToken();
	            String userPass = "";
	            if (basic.equalsIgnoreCase("Basic")) {
	                String credentials = st.nextToken();
	                try {
	                	userPass = new String(Base64.getMimeDecoder().decode(credentials));
	                } catch (Exception e) {
	                	return new String[] {username, password};
	                }
	                int p = userPass.indexOf(":");
	                if (p != -1) {
	                	username = userPass.substring(0, p);
	                	password = userPass.substring(p+1);
	                }
	            }
	        }
	    }
		
		return new String[] {username, password};
	}
	
	/**
	 * The cookie path is fixed to /help, not taken from the request, and only tstamp is added to
	 * the details, not the token.
	 */
	public String createToken(HttpServletResponse resp, AuthDetails details){
		String token = UUID.randomUUID().toString();
		Cookie cookie = new Cookie(sessionName,token);
		cookie.setMaxAge(-1);
		cookie.setPath("/help");
		resp.addCookie(cookie);
		details.put("tstamp", new Date().getTime());
		sessions.put(token,details);
		return token;
	}
	
}
