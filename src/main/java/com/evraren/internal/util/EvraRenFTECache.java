/*
 * Records which FTE time strings have been seen, storing each as a key in a private preferences
 * file. setFTE saves the key and isDuplicateFTE checks for it. Without an application context,
 * setFTE writes nothing and isDuplicateFTE reports false.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;

public enum EvraRenFTECache {
	
	INSTANCE;
	

	private static final String SHARED_PREF = "EVRAREN_FTE_CACHE";
	
	public void setFTE(String fteTime) {
		Context context = InternalContext.getInstance().getApplicationContext();
		if(context == null) return;
		
		getSharedPreference(context)
			.edit()
			.putBoolean(fteTime, true)
			.apply();
	}
	
	public boolean isDuplicateFTE(String fteTime) {
		Context context = InternalContext.getInstance().getApplicationContext();
		if(context == null) return false;
		
		return getSharedPreference(context).contains(fteTime);
	}

	private SharedPreferences getSharedPreference(Context context) {
		return context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
	}
}
