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
			String mp_e = prefs.get("spp");
			if (mp_e.equals("")) {
				mp_e = Crypto.encrypt(UUID.randomUUID().toString());
				prefs.set("spp", mp_e);
			}
			
			// The stored encrypted form itself serves as the password
			Crypto.decrypt(mp_e);
			return new PBEKeySpec(mp_e.toCharArray());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
