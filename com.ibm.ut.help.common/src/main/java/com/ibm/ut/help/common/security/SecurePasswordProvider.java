package com.ibm.ut.help.common.security;

import com.ibm.ut.help.common.prefs.Preferences;

import java.util.UUID;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.equinox.security.storage.provider.IPreferencesContainer;
import org.eclipse.equinox.security.storage.provider.PasswordProvider;

/**
 * Secure password provider for the secure storage, keeping its master password
 * in the preferences.
 */
public class SecurePasswordProvider extends PasswordProvider {

	/**
	 * Preferences for storing the master password
	 */
	private static Preferences prefs = new Preferences("com.ibm.ut.help.common");
	
	/**
	 * Get the password specified in the master password preference.  If it
	 * doesn't exist, generate one.
	 */
	@Override
	public PBEKeySpec getPassword(IPreferencesContainer container, int passwordType) {
		try {
			
			// Gets the master password
			String masterPassword = prefs.get("spp");
			if (masterPassword.equals("")) {
				masterPassword = Crypto.encrypt(UUID.randomUUID().toString());
				prefs.set("spp", masterPassword);
			}
			
			// The stored encrypted form itself serves as the password
			Crypto.decrypt(masterPassword);
			return new PBEKeySpec(masterPassword.toCharArray());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
