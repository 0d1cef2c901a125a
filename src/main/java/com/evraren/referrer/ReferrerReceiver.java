/*
 * Receives an install-referrer broadcast and decodes its referrer extra into key/value pairs. It
 * records utm_source, utm_campaign and fb_source on SelvasUserInfoClass, and may trigger
 * Selvas.checkRecommendCode for a recommend code. Afterwards the same intent is always handed to
 * every receiver class named in this receiver's manifest meta-data.
 */
package com.evraren.referrer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SelvasLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

public class ReferrerReceiver extends BroadcastReceiver {
	static final String TAG="ReferrerReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (InternalContext.getInstance().getApplicationContext() == null) {
			InternalContext.getInstance().setApplicationContext(context);
		}
		// intent.getExtras() can be null.
		Bundle bundle = intent.getExtras();

		@SuppressWarnings("rawtypes")
		HashMap utmMap = new HashMap();

		if (bundle != null && bundle.containsKey("referrer")) {
			String referrer = bundle.getString("referrer");

			// Check if the referrer string is not empty
			if (! TextUtils.isEmpty(referrer)) {

				SelvasLog.d(TAG, "bundle.getString : "+referrer);

				try {
					// The whole string is decoded before being split; for example,
					// utm_source=sh_abc&utm_campaign=R1 yields the two map entries
					// utm_source→sh_abc and utm_campaign→R1.
					referrer = URLDecoder.decode(referrer, "UTF-8");
					String[] entries = referrer.split("&");

					if (entries.length > 0) {
						for( String entry : entries ){
							// Entries without = are dropped, and for a=b=c only a→b is kept,
							// because parts after index 1 are ignored.
							String[] item = entry.split("=");
							if(item != null && item.length > 1)
							{
								SelvasLog.d(TAG, "key : "+item[0]+", value : "+item[1]);
								utmMap.put(item[0], item[1]);
							}
						}

					}

					// Any Exception or Error raised while storing values or checking the code is
					// swallowed, so the forwarding below still runs.
					try {
						if (utmMap.containsKey("utm_source"))
						{
							String utmSource = (String)utmMap.get("utm_source");
							SelvasUserInfoClass.getInstance().setUtmSource(utmSource);

							// The campaign is stored only for sources containing sh_. For example,
							// sh_abc with campaign R1 stores R1 and calls checkRecommendCode when
							// an access token exists.
							if (utmSource != null && utmSource.contains("sh_") )
							{
								if ( utmMap.containsKey("utm_campaign")) 
								{
									String recomcode = (String)utmMap.get("utm_campaign");
									SelvasUserInfoClass.getInstance().setUtmCampaign(recomcode);
									if (recomcode != null && recomcode.length() > 0)
									{
										String accesstoken = SelvasUserInfoClass.getInstance().getAccessToken();
										if (accesstoken != null)
										{
											Selvas selvas = Selvas.getInstance();
											if (selvas != null)
												selvas.checkRecommendCode();
										}
									}
								}
							}
						}

						if (utmMap.containsKey("fb_source"))
						{
							String fbSource = (String)utmMap.get("fb_source");
							SelvasUserInfoClass.getInstance().setFbSource(fbSource);
						}

					} catch (Exception | Error e) {
					}
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				}
			}
		}

		// Runs even when the intent has no extras or no referrer.
		passReferrerIntent(context,intent);
	}

	private void passReferrerIntent(Context context, Intent intent)
	{
		ComponentName receiver = new ComponentName(context, this.getClass());
		SelvasLog.d(TAG, "context : "+context.getPackageName());
		SelvasLog.d(TAG, "service.toShortString : "+receiver.toShortString());
		SelvasLog.d(TAG, "service.toString : "+receiver.toString());
		try {
			PackageManager pm = context.getPackageManager();
			// Reads the meta-data declared on this receiver's own manifest entry.
			ActivityInfo receiverInfo = pm.getReceiverInfo(receiver, PackageManager.GET_META_DATA);

			Bundle bundle = receiverInfo.metaData;
			if (bundle != null)
			{
				Iterator<String> ir = bundle.keySet().iterator();
				String key, value = null;
				// Each non-empty string value is treated as a BroadcastReceiver class name; the
				// class is created with its no-argument constructor and receives the same context
				// and intent. Bundle.getString gives null for non-string values, so those entries
				// are skipped.
				while(ir.hasNext()){

					key = ir.next();
					value = bundle.getString(key);

					if (value == null || value == null || value.isEmpty())
						continue;

					try
					{
						SelvasLog.d(TAG, "key : "+key+", value : "+value);
						BroadcastReceiver foward;
						foward = (BroadcastReceiver) (Class.forName(value).newInstance());
						foward.onReceive(context, intent);
					}
					catch (InstantiationException e)
					{
						SelvasLog.d(TAG, e.getMessage());
					}
					catch (IllegalAccessException e)
					{
						SelvasLog.d(TAG, e.getMessage());
					}
					catch (ClassNotFoundException e)
					{
						SelvasLog.d(TAG, e.getMessage());
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			SelvasLog.d(TAG, e.getMessage());
		}
	}
}
