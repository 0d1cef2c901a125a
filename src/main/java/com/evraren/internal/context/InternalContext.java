/*
 * Holds one process-wide instance, created on first request, that stores an application Context
 * set by a caller and hands it back unchanged.
 */
package com.evraren.internal.context;

import android.content.Context;

public class InternalContext {
	
	private static InternalContext mInstance = null;
	
	private Context mContext = null;
	
	public static InternalContext getInstance() {
		if (mInstance == null) {
			mInstance = new InternalContext();
		}
		return mInstance;
	}
	
	public Context getApplicationContext() {
		return mContext;
	}
	
	public void setApplicationContext(Context context) {
		mContext = context;
	}
}
