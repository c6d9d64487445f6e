/*
 * Looks up the device's accounts of the "com.google" type and returns the first one's name, or an
 * empty string when there is none.
 */
package net.pellaro.android.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

/**
 * Reads the device's Google account, used to prefill the registration e-mail. Kept in its own
 * class so a platform without the account API fails only when this class loads.
 */
public class GoogleAccount {

	private Activity act;

	/**
	 * Calling this loads the class; it throws where the account API is missing.
	 */
	public static void checkAvailable() {
	}

	public GoogleAccount(Activity act) {
		this.act = act;
	}

	/**
	 * Name (an e-mail address) of the first Google account, or "" when there is none.
	 */
	public String getName() {
		// With several Google accounts, only the first entry of the returned array is used.
		Account[] accounts = AccountManager.get(act).getAccountsByType("com.google");
		if (accounts.length > 0) {
			return accounts[0].name;
		}
		return "";
	}
}
