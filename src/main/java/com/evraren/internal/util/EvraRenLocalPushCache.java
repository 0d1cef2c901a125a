/*
 * Stores local push payloads in a private preferences file, keyed by random alarm IDs. getAlarmId
 * picks an unused ID and saves the payload under it. The other methods test, list or read IDs,
 * optionally removing them. Without an application context, nothing is written and null or false
 * is returned.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;

import java.util.Map;
import java.util.Random;
import java.util.Set;

public enum EvraRenLocalPushCache {

	INSTANCE;

	private static final String SHARED_PREF = "ALARM_ID";

	private SharedPreferences getSharedPreference(Context context) {
		return context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
	}
	
	public String getAlarmId(String info) {
		Context context = InternalContext.getInstance().getApplicationContext();
		String alarmId;
		if(context != null) {
			Random randomGen = new Random();
			// nextInt(10000)+10000 gives 10000 to 19999, e.g. 537 becomes "10537"; the loop below
			// redraws until the key is not yet stored.
			alarmId = String.valueOf(randomGen.nextInt(10000) + 10000);

			SharedPreferences sharedPreference = getSharedPreference(context);
			while (sharedPreference.contains(alarmId)) {
				alarmId = String.valueOf(randomGen.nextInt(10000) + 10000);
			}

			// apply writes to disk in the background but updates the in-memory map at once, so a
			// later contains check sees the new ID straight away.
			sharedPreference.edit().putString(alarmId, info).apply();
			
		} else {
			alarmId = null;
		}
		
		return alarmId;
	}
	
	public boolean isDuplicateAlarmId(String alarmId, boolean isRemove) {
		Context context = InternalContext.getInstance().getApplicationContext();
		boolean isContains;
		
		if(context != null) {
			SharedPreferences sharedPreference = getSharedPreference(context);
			// Presence is read before the optional removal, so true still means the ID existed.
			isContains = sharedPreference.contains(alarmId);
			if(isRemove) {
				sharedPreference.edit().remove(alarmId).apply();
			}
		} else {
			isContains = false;
		}
		
		return isContains;
	}
	
	public Set<String> getAllAlarmId(boolean isClear) {
		Context context = InternalContext.getInstance().getApplicationContext();
		Set<String> allSet;
		
		if(context != null) {
			SharedPreferences sharedPreference = getSharedPreference(context);
			// Only the keys, which are the alarm IDs, are kept; the payload values are dropped.
			Map<String, ?> tAllSet = sharedPreference.getAll();
			allSet = tAllSet.keySet();
			if(isClear) {
				sharedPreference.edit().clear().apply();				
			}
		} else {
			allSet = null;
		}
		
		return allSet;
	}
	
	public String getLocalPushInfo(String alarmId, boolean isRemove) {
		//1. Get Context
		Context context = InternalContext.getInstance().getApplicationContext();
		
		
		String pushInfo = null;
		if(context != null) {
			//2. Get Shared Preference
			SharedPreferences sharedPreference = getSharedPreference(context);
			
			//3. Get && Remove
			pushInfo = sharedPreference.getString(alarmId, null);
			if(isRemove) {
				sharedPreference.edit().remove(alarmId).apply();				
			}
		}
		
		return pushInfo;
	}
}
