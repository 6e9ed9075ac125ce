package com.ibm.ut.help.common.security;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.parser.json.JSONElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * Implementation of user authentication and authorization that uses OSGi
 * UserAdmin service
 */
public class UserAdminAuthenticator implements IAuthenticator {

	/** Group name for administrators */
	public static final String WAR_ADMINS = "waradmins";
	
	/** Status message for successful password change */
	public static final String CHNAGED_OK = "Password changed successfully";
	
	/** Error status */
	public static final String ERROR = "ERROR";

	private static UserAdmin service;
	
	private static List<Role> groups = loadGroups();

	/**
	 * Load the groups needed
	 * 
	 * @return groups
	 */
	private static List<Role> loadGroups() {
		UserAdmin service = getUserAdminService();
		List<Role> groups = new ArrayList<Role>();
		IConfigurationElement[] configs = Platform.getExtensionRegistry()
		.getConfigurationElementsFor("com.ibm.ut.help.common.security"); //$NON-NLS-1$
		for(int c=0; c<configs.length; c++){
			Role group = service.getRole(configs[c].getAttribute("name"));
			if(group==null) {
				group = service.createRole(configs[c].getAttribute("name"), Role.GROUP);
			}
			
			if(!groups.contains(group)) {
				groups.add(group);
			}
		}
		
		return groups;
	}
	
	public static List<Role> getGroups() {
		return groups;
	}

	/**
	 * Get handle to UserAdmin service
	 * 
	 * @return UserAdmin service
	 */
	public static UserAdmin getUserAdminService(){
		if(service!=null) { return service;}
		try {
			org.osgi.framework.Bundle bundle = Platform.getBundle("org.eclipse.equinox.useradmin"); //$NON-NLS-1$
			bundle.start();

			Bundle webAppBundle = Activator.getDefault().getBundle();
		    ServiceReference ref = webAppBundle.getBundleContext().getServiceReference("org.osgi.service.useradmin.UserAdmin"); //$NON-NLS-1$
			service = (UserAdmin)webAppBundle.getBundleContext().getService(ref);
			if(getUserAdminService().getRole(WAR_ADMINS)==null) { //$NON-NLS-1$
				service.createRole(WAR_ADMINS, Role.GROUP); //$NON-NLS-1$
			}	
			
			ensureAdmin();
			
			return service;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Ensure that there is at least one administrator
	 * 
	 * @throws Exception
	 */
	public static void addDefaultUser() throws Exception {
		UserAdmin service = getUserAdminService();
		User admin = (User)service.getRole("warupdateadmin"); //$NON-NLS-1$
		if(admin==null) {
			admin = createUser("warupdateadmin","warupdateadmin","warupdateadmin", new String[]{WAR_ADMINS});  //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
		}
		else {
			if(!isMember(admin, WAR_ADMINS)){
				makeMember(admin, WAR_ADMINS);
			}
		}
	}
	
	/**
	 * Add users from JSON element. Replaces existing
	 * 
	 * @param json json data used to create users
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void fromJSON(JSONElement json) throws Exception {
		UserAdmin service = getUserAdminService();
		ArrayList<JSONElement> users = (ArrayList<JSONElement>)json.get("items"); //$NON-NLS-1$
		for(int u=0; u<users.size(); u++) {
			JSONElement newUser = users.get(u);
			String xword = newUser.getProperty("xword"); //$NON-NLS-1$
			if(xword==null || xword.equals("")) { //$NON-NLS-1$
				User user = service.getUser("name", newUser.getProperty("title")); //$NON-NLS-1$ //$NON-NLS-2$
				if(user!=null && user.getCredentials().get("password")!=null) { //$NON-NLS-1$
					xword = Crypto.decrypt((String)user.getCredentials().get("password")); //$NON-NLS-1$
				}
				else {
					xword = ""; //$NON-NLS-1$ 
				}
				newUser.setProperty("xword", xword); //$NON-NLS-1$
			}
		}
		removeAllUsers();
		for(int u=0; u<users.size(); u++) {
			JSONElement newUser = users.get(u);
			String name = newUser.getProperty("title"); //$NON-NLS-1$
			String xword = newUser.getProperty("xword"); //$NON-NLS-1$
			String[] groups = newUser.getProperty("groups")==null?new String[0]:newUser.getProperty("groups").split(","); //$NON-NLS-1$ //$NON-NLS-2$
			UserAdminAuthenticator.createUser(newUser.getProperty("uid"), name, xword, groups); //$NON-NLS-1$
		}
		ensureAdmin();
	}
	
	/**
	 * Make sure there is at least one administrator
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static void ensureAdmin() throws Exception {
		boolean admin = false;
		List newUsers = getUsers();
		for(int n=0; n<newUsers.size(); n++){
			if(isMember((User)newUsers.get(n),WAR_ADMINS)) {
				admin = true;
				break;
			}
		}
		if(!admin && newUsers.size()>0) {
			makeAdmin((User)newUsers.get(0));
		}
		else if (!admin){
			addDefaultUser();
		}
	}
	
	/**
	 * Create a user
	 * 
	 * @param element user data
	 * @return user
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static User createUser(JSONElement element) throws Exception{
		if(element.get("items") != null) { //$NON-NLS-1$
			List<JSONElement> list = (List<JSONElement>)element.get("items"); //$NON-NLS-1$
			element = list.get(0);
		}
		return createUser(element.getProperty("uid"), element.getProperty("name"), element.getProperty("xword"), getGroups(element)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Create user with name and password
	 * 
	 * @param uid user ID string
	 * @param name user name
	 * @param pass password
	 * @param groups names of groups the user joins
	 * @return user
	 * @throws Exception
	 */
	public static User createUser(String uid, String name, String pass, String[] groups) throws Exception{
		UserAdmin service = getUserAdminService();
		User user = service.getUser("uid", uid); //$NON-NLS-1$
		if(user!=null || service.getRole(name)!=null){
			throw new AuthException("User already exist"); //$NON-NLS-1$
		}
		user = (User)service.createRole(name, Role.USER);
		user.getProperties().put("name", name); //$NON-NLS-1$
		user.getProperties().put("uid", uid); //$NON-NLS-1$
		if(pass!=null && !pass.equals("")){ //$NON-NLS-1$
			user.getCredentials().put("password", Crypto.encrypt(pass)); //$NON-NLS-1$
		}
		for(int g=0; g<groups.length; g++){
			UserAdminAuthenticator.makeMember(user, groups[g]);
		}
		return user;
	}
	
	/**
	 * Get array of group names
	 * 
	 * @param element group data
	 * @return group names
	 */
	@SuppressWarnings("unchecked")
	private static String[] getGroups(JSONElement element){
		List<String> groups = new ArrayList<String>();
		Enumeration keys = element.keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			if(key.endsWith("_group") && element.get(key).equals("true")){ //$NON-NLS-1$ //$NON-NLS-2$
				groups.add(key.substring(0, key.lastIndexOf("_group"))); //$NON-NLS-1$
			}
		}
		return groups.toArray(new String[groups.size()]);
	}
	
	/**
	 * Edit a user using JSON element
	 * 
	 * @param element user data
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void editUser(JSONElement element) throws Exception{
		if(element.get("items") != null) { //$NON-NLS-1$
			List<JSONElement> list = (List<JSONElement>)element.get("items"); //$NON-NLS-1$
			element = list.get(0);
		}
		User user  = service.getUser("uid",element.getProperty("uid")); //$NON-NLS-1$
		String xword = element.getProperty("xword").equals("") && user!=null?Crypto.decrypt((String)user.getCredentials().get("password")):element.getProperty("xword");  //$NON-NLS-1$ //$NON-NLS-2$
		String[] groups = getGroups(element);
		getUserAdminService().removeRole(getUser(element.getProperty("uid")).getName()); //$NON-NLS-1$
		UserAdminAuthenticator.createUser(element.getProperty("uid"), element.getProperty("name"), xword, groups); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ensureAdmin();
	}
	
	/**
	 * Edit a user
	 * 
	 * @param id user ID
	 * @param newName new user name
	 * @param groups names of groups the user joins
	 * @throws Exception
	 */
	public static void editUser(String id, String newName, String[] groups) throws Exception{
		editUser(id, newName, groups, Crypto.decrypt((String)((User)getUser(id)).getCredentials().get("password"))); //$NON-NLS-1$
	}
	
	/**
	 * Edit a user
	 * 
	 * @param id user ID
	 * @param newName new user name
	 * @param groups names of groups the user joins
	 * @param newPass new password
	 * @throws Exception
	 */
	public static void editUser(String id, String newName, String[] groups, String newPass) throws Exception{
		getUserAdminService().removeRole(getUser(id).getName());
		UserAdminAuthenticator.createUser(id, newName, newPass, groups);
		ensureAdmin();
	}

	/**
	 * Make a user an administrator
	 * 
	 * @param user user to make admin
	 */
	public static void makeAdmin(User user) {
		((Group)getUserAdminService().getRole(WAR_ADMINS)).addMember(user);
	}

	/**
	 * Remove all users from repository
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static void removeAllUsers() {
		List users = getUsers();
		for(int u=0; u<users.size(); u++) {
			getUserAdminService().removeRole((String)((User)users.get(u)).getProperties().get("name")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Remove a user
	 * 
	 * @param name username
	 */
	public static void removeUser(String name) {
		getUserAdminService().removeRole(name);
		try {
			ensureAdmin();
		} catch (Exception e) {}
	}
	
	/**
	 * Remove a user based on ID
	 * 
	 * @param id user id
	 */
	public static void removeUserById(String id){
		Role user = getUser(id);
		getUserAdminService().removeRole(user.getName());
		try {
			ensureAdmin();
		} catch (Exception e) {}
	}

	/**
	 * Check if user in the specified group
	 * 
	 * @param user user auth details
	 * @param group name
	 * @return true if this user is a member
	 */
	@Override
	public boolean isMember(AuthDetails user, String group) {
		return isMember(user.getUser(),group);
	}
	
	/**
	 * Check if user in the specified group
	 * 
	 * @param user username
	 * @param groupName group name
	 * @return true if this user is a member
	 */
	public static boolean isMember(String user, String groupName){
		if(user==null) {return false;}
		return isMember(getUserAdminService().getUser("name", user),groupName); //$NON-NLS-1$
	}
	
	/**
	 * Check if user in the specified group
	 * 
	 * @param user user
	 * @param groupName group name
	 * @return true if this user is a member
	 */
	public static boolean isMember(User user, String groupName){
		if(user == null) {
			return false;
		}
		if(getUserAdminService().getRole(groupName)==null) {
			return false;
		}
		return service.getAuthorization(user).hasRole(groupName);
	}
	
	/**
	 * Make a user a member of the specified group
	 * 
	 * @param user user to make member
	 * @param groupName name of group
	 */
	public static void makeMember(User user, String groupName){
		if(getUserAdminService().getRole(groupName)==null) {
			service.createRole(groupName, Role.GROUP);
		}
		((Group)getUserAdminService().getRole(groupName)).addMember(user);
	}
	
	/**
	 * Make a user a member of the specified group
	 * 
	 * @param userID ID of user to make member
	 * @param groupName name of group
	 */
	public static void makeMember(String userID, String groupName) {
		makeMember((User)getUser(userID),groupName);
	}
	
	/**
	 * Get a list of user roles from OSGi UserAdmin
	 * 
	 * @return users
	 */
	@SuppressWarnings("unchecked")
	public static List getUsers(){
		UserAdmin service = getUserAdminService();
		Role[] roles = new Role[0];
		try {
			roles = service.getRoles(null);
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
		List list = new ArrayList();
		for(int r=0; r<roles.length; r++){
			if(roles[r] instanceof Group){
				continue;
			}
			if(roles[r] instanceof User){
				list.add(roles[r]);
			}
		}
		return list;
	}
	
	/**
	 * Get a user by ID
	 * 
	 * @param uid user ID
	 * @return user
	 */
	@SuppressWarnings("unchecked")
	public static Role getUser(String uid){
		List users = getUsers();
		for(int u=0; u<users.size(); u++){
			Role user = (Role)users.get(u);
			String userID = (String)user.getProperties().get("uid"); //$NON-NLS-1$
			if(userID!=null && userID.equals(uid)){
				return user;
			}
		}
		return null;
	}
	
	/**
	 * Get all users as JSONElement
	 * 
	 * @return json user list
	 */
	@SuppressWarnings("unchecked")
	public static JSONElement serializeUsersJSON(){
		List<User> users = getUsers();
		List elements = new ArrayList();
		for(int u=0; u<users.size(); u++) {
			String name = (String)users.get(u).getProperties().get("name"); //$NON-NLS-1$
			String uid = (String)users.get(u).getProperties().get("uid"); //$NON-NLS-1$
			uid = uid==null?UUID.randomUUID().toString():uid;
			
			JSONElement element = new JSONElement();
			element.setProperty("name", name); //$NON-NLS-1$
			element.setProperty("uid", uid); //$NON-NLS-1$
			element.setProperty("xword", ""); //$NON-NLS-1$
			
			for(int g=0; g<groups.size(); g++){
				String group = groups.get(g).getName();
				element.put(group+"_group", new Boolean(""+isMember(users.get(u),group))); //$NON-NLS-1$
			}
			
			elements.add(element);
		}

		JSONElement root = new JSONElement();
		root.put("items", elements); //$NON-NLS-1$
		root.setProperty("identifier", "uid"); //$NON-NLS-1$ //$NON-NLS-2$
		root.setProperty("label", "name"); //$NON-NLS-1$ //$NON-NLS-2$
		
		return root;
	}
	
	/**
	 * Get the access type for this installation, "local" if none is set
	 * 
	 * @return access type
	 */
	public static String getAccessType() {
		String type = Preferences.get("com.ibm.ut.help.common", "help.war.security"); //$NON-NLS-1$ //$NON-NLS-2$
		if(type.equals("")){ //$NON-NLS-1$
			type = Activator.getDefault().getBundle().getBundleContext().getProperty("help.war.security"); //$NON-NLS-1$
		}
		
		if(type==null){
			type = "local"; //$NON-NLS-1$
		}
		return type;
	}
	
	/**
	 * Set the access type
	 * 
	 * @param type access type
	 */
	public static void setAccessType(String type) {
		Preferences.set("com.ibm.ut.help.common", "help.war.security", type); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * 
	 * @see com.ibm.ut.help.common.security.IAuthenticator#authenticate(java.lang.String, java.lang.String)
	 */
	@Override
	public AuthDetails authenticate(String user, String password) throws AuthException {
		try{
			org.osgi.framework.Bundle bundle = Platform.getBundle("org.eclipse.equinox.useradmin"); //$NON-NLS-1$
			bundle.start();
		}
		catch(BundleException bex){
			throw new AuthException(bex.getLocalizedMessage());
		}
		
		UserAdmin service = getUserAdminService();
		
		User regUser = service.getUser("name", user); //$NON-NLS-1$

		if(regUser==null) {
			throw new AuthException("Invalid Authentication"); //$NON-NLS-1$
		}
		
		try {
			String regPass = Crypto.decrypt((String)regUser.getCredentials().get("password")); //$NON-NLS-1$
			
			if(regPass == null || !regPass.equals(password)){
				throw new IOException("Invalid Authentication"); //$NON-NLS-1$
			}
		} catch (Exception e) {
			throw new AuthException("Invalid Authentication"); //$NON-NLS-1$
		}
		
		
		AuthDetails details = new AuthDetails(user);
		details.setUser(user);
		return details;
	}
}
