/*
 * Authenticates a user by posting their credentials to an intranet login form over HTTPS, and
 * treats a reply page that still shows the sign-in prompt as a failed login. On success it builds
 * AuthDetails whose id and email are the login name. It then fills in the full name by parsing a
 * directory search page with the nested parser. Finally it tries to register the user with
 * UserAdminAuthenticator, whose store the group membership checks then query.
 */
package com.ibm.ut.help.common.security;

import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Security;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class IntranetAuthenticator implements IAuthenticator{
	
	static{
		// Runs once at class load, so these JVM-wide JSSE socket factory providers are set before
		// this class opens its first HTTPS connection.
		Security.setProperty("ssl.SocketFactory.provider","com.ibm.jsse2.SSLSocketFactoryImpl");
		Security.setProperty("ssl.ServerSocketFactory.provider","com.ibm.jsse2.SSLServerSocketFactoryImpl");
	}
	
	private final String loginURL = "https://intranet.example/pkmslogin.form";
	
	public class BluePageParser extends TagAdapter{
		private String fullName;

		/**
		 * Keeps the trimmed text of a value element whose parent tag is named cn; a later match
		 * overwrites an earlier one, and without a match the name stays null.
		 */
		public void characters(TagElement element, String chars){
			if(element.getTag().equals("value") && parser.getParentTag().getProperty("name").equals("cn")){
				fullName = chars.trim();
			}
		}
		
		public String getFullName(){
			return fullName;
		}
	}
	

	@Override
	public AuthDetails authenticate(String user, String password) throws AuthException {
		// A null user or password fails at once, without any network call.
		if(user != null && password != null){
			try {
				URL url = new URL(loginURL);
				Properties props = new Properties();
				props.setProperty("username", user);
				props.setProperty("login-form-type", "pwd");
				props.setProperty("password", password);
				props.setProperty("ibm-submit", "Submit");
				props.setProperty("name",user);
				props.setProperty("email", user);
				Properties reqHeaders = new Properties();
				reqHeaders.setProperty("host","intranet.example");
				
				HttpsURLConnection c = (HttpsURLConnection) URLUtil.postConnection(url,props, reqHeaders);
				
				InputStream in = c.getInputStream();
				String content = "";
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line;
				while((line = br.readLine()) != null)content+=line+"\n";
				br.close();
				
				// Only this prompt text marks a rejected login; any other page counts as success.
				if(content.contains("Please sign in using your Internet address")) throw new AuthException("Invalid Authentication");
				
				AuthDetails details = new AuthDetails(user);
				
				details.setEmail(user);
				
				in = URLUtil.getStream(new URL("https://intranet.example/jct03019wt/bluepages/simpleSearch.wss?searchBy=Internet+address&location=All+locations&searchFor="+URLEncoder.encode(user, "UTF-8")));
				BluePageParser bp = new BluePageParser();
				bp.parse(in);
				details.setUser(bp.getFullName());
				
				// Any exception from registration is swallowed, so login still returns the
				// details.
				try{UserAdminAuthenticator.createUser(user, user, password, new String[]{});}catch(Exception e){};
				
				return details;
			} catch (IOException e) {
				// I/O failures from either request are rethrown as AuthException with their
				// message.
				throw new AuthException(e.getLocalizedMessage());
			}
		}else throw new AuthException("Invalid Authentication");
	}
	

	@Override
	public boolean isMember(AuthDetails user, String group) {
		// Membership is looked up in the UserAdminAuthenticator store under the login name used at
		// registration.
		return UserAdminAuthenticator.isMember(user.getId(), group);
	}
	
}
