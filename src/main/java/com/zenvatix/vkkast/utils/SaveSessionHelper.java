/*
 * Stores and reads two group identifiers, one per network key, in one private preferences file.
 * The getters return null until the matching save method has stored a value.
 */
package com.zenvatix.vkkast.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveSessionHelper
{
	//
	//	Sessions
	//
	private static final String PREF_SESSION = "PREF_SESSION";
	public static final String PREF_VK_NETWORK_KEY = "PREF_VK_NETWORK_KEY";
	public static final String PREF_OK_NETWORK_KEY = "PREF_OK_NETWORK_KEY";

	public static String getSavedVkGroup(final Context appContext)
	{
		return appContext.getSharedPreferences(PREF_SESSION, Context.MODE_PRIVATE).getString(PREF_VK_NETWORK_KEY, null);
	}

	public static String getSavedOkGroup(final Context appContext)
	{
		return appContext.getSharedPreferences(PREF_SESSION, Context.MODE_PRIVATE).getString(PREF_OK_NETWORK_KEY, null);
	}

	public static void saveVkGroup(final Context appContext, final String groupId)
	{
		final SharedPreferences prefs = appContext.getSharedPreferences(PREF_SESSION, Context.MODE_PRIVATE);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a getter called right afterwards already sees the new id; passing a null groupId
		// removes the key.
		prefs.edit().putString(PREF_VK_NETWORK_KEY, groupId).apply();
	}

	public static void saveOkGroup(final Context appContext, final String groupId)
	{
		final SharedPreferences prefs = appContext.getSharedPreferences(PREF_SESSION, Context.MODE_PRIVATE);
		prefs.edit().putString(PREF_OK_NETWORK_KEY, groupId).apply();
	}

}
