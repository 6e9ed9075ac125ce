/*
 * Logs users in through a pluggable IAuthenticator and remembers them in one cookie-keyed session
 * table shared across the JVM. A request is first matched by a cookie named after the
 * authenticator's class. Failing that, credentials come from request parameters, a form body or a
 * Basic Authorization header, and the authenticator checks them; a success is stored under a fresh
 * random token. On failure, login either forwards to the login page or writes a JSON error, and a
 * daemon thread purges old sessions every hour.
 */
package com.ibm.ut.help.common.security;

import com.ibm.ut.help.common.MessageLibrary;
import com.ibm.ut.help.common.error.ErrorStatus;
import com.ibm.ut.help.common.web.LocaleUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet provides a login service<br>
 */
public class AuthenticationService extends HttpServlet{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Maps a token (the cookie value) to the user's details; static, so every servlet instance and
	 * every static caller shares it.
	 */
	private static Hashtable<String,AuthDetails> sessions = new Hashtable<String, AuthDetails>();
	
	static{
		// Started once when the class loads: sleeps an hour (3,600,000 ms), purges, and repeats;
		// as a daemon it does not hold the JVM open, and an interrupted sleep is ignored.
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
	 * Drops each session whose tstamp, set in createToken, is more than 30 minutes (1,800,000 ms)
	 * old; every entry must hold a Long under that key. With the hourly sweep, a session stamped
	 * at minute 0 can survive a sweep at minute 29 and only go at about minute 89.
	 */
	private static void cleanSessions(){
		long time = new Date().getTime();
		Enumeration<String> keys = sessions.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			Properties props = sessions.get(key);
			long tstamp = (Long)props.get("tstamp");
			if(time - tstamp > (1000*60*30)) sessions.remove(key);
		}
	}
	
	public void init() throws ServletException {
		
	}
	
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");//Turn off all caching for HTTP 1.1 user agents
		resp.setCharacterEncoding("UTF-8");
	}


	/**
	 * The authenticator and description are read from the request attributes aux and description,
	 * so whatever forwards here must set them first.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		IAuthenticator auth = (IAuthenticator) req.getAttribute("aux");
		String desc = (String) req.getAttribute("description");
		login(auth, req, resp, desc);
	}
	
	/**
	 * Looks for a cookie named after the authenticator's fully qualified class name and returns
	 * the session its value points to; only the first such cookie counts. Returns null with no
	 * cookies, no match, or a token that is unknown or already purged.
	 */
	public static AuthDetails getAuthenticationDetails(IAuthenticator aut, HttpServletRequest req){
		
		Cookie[] cookies = req.getCookies();
		if(cookies == null) return null;
		
		for(int c=0;c<cookies.length;c++){
			if(cookies[c].getName().equals(aut.getClass().getName())){
				return sessions.get(cookies[c].getValue());
			}
		}
		return null;
	}
	
	
	/**
	 * Returns {user, password}, with empty strings for missing values, in rising priority. First
	 * come the user and password parameters; then, only without a user parameter, the first body
	 * line read as key=value pairs joined by &, with no URL decoding, so user=bob&password=x gives
	 * bob and x. A Basic Authorization header overrides both.
	 */
	public static String[] getCredentials(HttpServletRequest req){
		String username = (req.getParameter("user") != null)?req.getParameter("user"):"";
		String password = (req.getParameter("password") != null)?req.getParameter("password"):"";
		
		if(username.equals("")){
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(req.getInputStream()));
				String line = br.readLine();
				br.close();
				if(line != null){
					String[] split = line.split("&");
					Properties props = new Properties();
					for(int s=0;s<split.length;s++){
						props.setProperty(split[s].substring(0,split[s].indexOf("=")), split[s].substring(split[s].indexOf("=")+1));
					}
					
					username = (props.getProperty("user") != null)?props.getProperty("user"):"";
					password = (props.getProperty("password") != null)?props.getProperty("password"):"";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		String authHeader = req.getHeader("Authorization");
	    if (authHeader != null) {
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
	                // Splits at the first colon, so a decoded bob:a:b gives user bob and password
	                // a:b; with no colon, or if decoding fails, the earlier values stand.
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
	 * Returns the details, or null. On AuthException the description is passed on as an attribute;
	 * without a dispatch parameter the login page is shown, and with one a JSON error CRRHS0101I
	 * in the request's locale is written instead. An authenticator that returns null without
	 * throwing also gives null, with nothing written.
	 */
	public static AuthDetails login(IAuthenticator auth, HttpServletRequest req, HttpServletResponse resp, String description) throws IOException{
		try{
			return authenticate(auth, req,resp);
		}catch(AuthException e){
			req.setAttribute("description", description);
			if(req.getParameter("dispatch") == null){
				loginDialog(req,resp);
			}else{
				resp.setContentType("application/json; charset=UTF-8");
				resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
				ErrorStatus status = new ErrorStatus("CRRHS0101I",MessageLibrary.getError("CRRHS0101I", LocaleUtil.getLocale(req)),"com.ibm.ut.help.common");
				resp.getWriter().append(status.toJSON().toString());
				resp.flushBuffer();
				resp.getWriter().close();
			}
		}
		return null;
	}
	
	/**
	 * An existing session wins; credentials are read and checked only without one, and a
	 * successful check issues a new token cookie.
	 */
	public static AuthDetails authenticate(IAuthenticator aut, HttpServletRequest req, HttpServletResponse resp) throws AuthException{
		
		AuthDetails details = getAuthenticationDetails(aut, req);
		if(details != null) return details;
		else{
			String[] creds = getCredentials(req);
			details = aut.authenticate(creds[0], creds[1]);
			if(details != null) createToken(aut, req.getContextPath(), resp, details);
		}
		return details;	
	}
	
	/**
	 * The token is a random UUID, sent as a cookie named after the authenticator class. Its max
	 * age of -1 keeps it for the browser session only, and it is scoped to the web application's
	 * context path. The details get the current time for cleanSessions and the token before they
	 * are registered.
	 */
	private static String createToken(IAuthenticator aut, String path, HttpServletResponse resp, AuthDetails details){
		String token = UUID.randomUUID().toString();
		Cookie cookie = new Cookie(aut.getClass().getName(),token);
		cookie.setMaxAge(-1);
		cookie.setPath(path);
		resp.addCookie(cookie);
		details.put("tstamp", new Date().getTime());
		details.put("token",token);
		sessions.put(token,details);
		return token;
	}
	
	public static void loginDialog(HttpServletRequest req, HttpServletResponse resp){
		loginDialog(req,resp, null);
	}
	
	public static void loginDialog(HttpServletRequest req, HttpServletResponse resp, ErrorStatus error){
		// requester lets the login page send the user back to the page asked for, query included.
		req.setAttribute("requester", req.getRequestURL().toString()+"?"+req.getQueryString());
		if(error != null) req.setAttribute("error", error);
		try{
			RequestDispatcher rd = req.getRequestDispatcher("/com.ibm.ut.help.common/login.jsp");
			rd.forward(req, resp);
			resp.flushBuffer();
			resp.getWriter().close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void error(HttpServletRequest req, HttpServletResponse resp, ErrorStatus status){
		req.setAttribute("error", status);
		req.setAttribute("requester", req.getRequestURL().toString());
		try{
			RequestDispatcher rd = req.getRequestDispatcher("/com.ibm.ut.help.common/error.jsp");
			rd.forward(req, resp);
			resp.flushBuffer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void error(HttpServletRequest req, HttpServletResponse resp, ErrorStatus status, IAuthenticator auth){
		req.setAttribute("error", status);
		req.setAttribute("aux", auth);
		req.setAttribute("requester", req.getRequestURL().toString());
		try{
			RequestDispatcher rd = req.getRequestDispatcher("/com.ibm.ut.help.common/error.jsp");
			rd.forward(req, resp);
			resp.flushBuffer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends a Basic challenge header naming the realm and a short text body, then closes the
	 * writer.
	 */
	public static void fail(HttpServletResponse response){
	    response.setHeader("WWW-Authenticate", "Basic realm=\"Help System Login\"");
	    try{
	    	response.getWriter().println("Uh oh");
	    	response.getWriter().close();
	    } catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public static void logout(String key){
		sessions.remove(key);
	}
	
	/**
	 * Ends the session of the cookie named after the authenticator class; the cookie stays in the
	 * browser but no longer maps to a session.
	 */
	public static void logout(IAuthenticator auth,HttpServletRequest req, HttpServletResponse resp){
		Cookie[] cookies = req.getCookies();
		if(cookies == null) return;
		for(int c=0;c<cookies.length;c++){
			if(cookies[c].getName().equals(auth.getClass().getName())){
				logout(cookies[c].getValue());
				break;
			}
		}
	}
}
