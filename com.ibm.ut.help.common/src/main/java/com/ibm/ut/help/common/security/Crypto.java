package com.ibm.ut.help.common.security;

import com.ibm.ut.help.common.prefs.Preferences;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Crypto {

	private static String[] allowedClasses = {	
	"com.ibm.ut.help.common.security.UserAdminAuthenticator",
	"com.ibm.ut.help.common.security.SecurePasswordProvider",
	"com.ibm.team.widget.timer.Activator"
	};
	
	/**
	 * This method is used to encrypt password 
	 * @param password 
	 * @return encrypted password
	 * @throws Exception 
	 */
	public static String encrypt(String password) throws Exception {

		// Check that the caller is allowed to do this
		StackTraceElement[] stack = new Exception ().getStackTrace();
		boolean allowed = false;
		for (int s=0; s<allowedClasses.length; s++) {
			if (stack[1].getClassName().contains(allowedClasses[s])) {
				allowed = true;
			}
		}
		if (!allowed) {
			return null;
		}
		
		//Create a simple encryption of password field
		if(null == password){
			return null;
		}
		try
		{
			String KEY = Preferences.get("com.ibm.ut.help.common", "key");
			if (KEY.equals("")) { 
				KEY = UUID.randomUUID().toString();
				Preferences.set("com.ibm.ut.help.common", "key", KEY);
			}
	        // Create a DES key from the key bytes
	        DESKeySpec keySpec = new DESKeySpec(KEY.getBytes("UTF8"));

	        // Create a Secret Key which depends on the algorithm
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	        SecretKey key = keyFactory.generateSecret(keySpec);

	        // Map the clear-text password
	        byte[] cleartext = password.getBytes("UTF8");      

	        // Get a Cipher, which will perform the encryption in this case
	        Cipher cipher = Cipher.getInstance("DES");
	        cipher.init(Cipher.ENCRYPT_MODE, key);

	        // Perform the encryption back to base64 format  
	        Base64 b64 = new Base64();
			
			return new String(b64.encode(cipher.doFinal(cleartext)), "UTF8");
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception("Problem in authenticating you, Contact Admministator");
			
		}		
		
	}



	/**
	 * To decrypt  the password
	 * @param password 
	 * @return decrypted password 
	 * @throws Exception 
	 */
	public static  String decrypt(String password) throws Exception{
		
		// Check that the caller is allowed to do this
		StackTraceElement[] stack = new Exception ().getStackTrace();
		boolean allowed = false;
		for (int s=0; s<allowedClasses.length; s++) {
			if (stack[1].getClassName().contains(allowedClasses[s])) {
				allowed = true;
			}
		}
		if (!allowed) {
			return null;
		}
		if(null == password){
			return null;
		}

		try
		{
			String KEY = Preferences.get("com.ibm.ut.help.common", "key");
			if (KEY.equals("")) { 
				KEY = UUID.randomUUID().toString();
				Preferences.set("com.ibm.ut.help.common", "key", KEY);
			}
	        // Create a DES key from the key bytes
	        DESKeySpec keySpec = new DESKeySpec(KEY.getBytes("UTF8"));

	        // Create a Secret Key which depends on the algorithm
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	        SecretKey key = keyFactory.generateSecret(keySpec);
			
			// Decode base64 to get bytes
			Base64 b64 = new Base64();
			byte[] encrypedPwdBytes = b64.decode(password.getBytes("UTF8"));
	        // Create a Cipher, which will perform the decryption in this case
	        Cipher cipher = Cipher.getInstance("DES");
	        cipher.init(Cipher.DECRYPT_MODE, key);

	        byte[] plainTextPwdBytes = cipher.doFinal(encrypedPwdBytes);
			return (new String(plainTextPwdBytes, "UTF8"));

			
		}
		catch (Exception e)
		{
			throw new Exception("Problem in authenticating you, Contact Admministator");
		}		

	}

	/**
	 * To encrypt a user-encoded password for at-rest data storage. This is a reversible
	 * encryption so that the value can be read back.
	 * 
	 * @param value the value to encrypt
	 * @return the encrypted value
	 */
	public static String encrypter(String value) {
        try {
			String keyPref = Preferences.get("com.ibm.ut.help.common", "key");
			if (keyPref.equals("")) { 
				keyPref = UUID.randomUUID().toString();
				Preferences.set("com.ibm.ut.help.common", "key", keyPref);
			}
	        // Create a DES key from the key bytes
	        DESKeySpec keySpec = new DESKeySpec(keyPref.getBytes("UTF8"));

	        // Create a Secret Key which depends on the algorithm
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	        SecretKey key = keyFactory.generateSecret(keySpec);

	        Cipher cipher = Cipher.getInstance("DES");
	        cipher.init(Cipher.ENCRYPT_MODE, key);
	        byte[] plainTxtBytes = value.getBytes("UTF8");
	        byte[] encBytes = cipher.doFinal(plainTxtBytes);
			return new String(Base64.encodeBase64(encBytes));
		}
        catch (Exception e) {
            return value;
		}
	}
	
	/**
	 * To decrypt a at-rest data-encrypted user-encoded password.
	 * @param value the value to decrypt
	 * @return the plain text value
	 */
	public static String decrypter(String value){
		try {
			String keyPref = Preferences.get("com.ibm.ut.help.common", "key");
			if (keyPref.equals("")) { 
				keyPref = UUID.randomUUID().toString();
				Preferences.set("com.ibm.ut.help.common", "key", keyPref);
			}
	        // Create a DES key from the key bytes
	        DESKeySpec keySpec = new DESKeySpec(keyPref.getBytes("UTF8"));

	        // Create a Secret Key which depends on the algorithm
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	        SecretKey key = keyFactory.generateSecret(keySpec);

	        Cipher cipher = Cipher.getInstance("DES");
	        cipher.init(Cipher.DECRYPT_MODE, key);
	        byte[] encBytes = Base64.decodeBase64(value.getBytes("UTF8"));
	        byte[] plainTxtBytes = cipher.doFinal(encBytes);
			return (new String(plainTxtBytes, "UTF8"));
		}
        catch (Exception e) {
            return value;
		}
	}

}
