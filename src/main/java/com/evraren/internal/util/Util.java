/*
 * Stateless static helpers for the SDK: hashing, a display-width estimate, contact lookup by phone
 * number, building URL-encoded query strings from a JSON object, sorting JSON arrays, deciding
 * whether a popup may be shown, reading manifest meta-data, parsing server date strings, toasts,
 * closing streams and reporting fixed error responses to a listener. The popup decision combines
 * the screen state with foreground checks that all go through isForegroundPackage. When no
 * activity is given, toast falls back to the application context held by InternalContext.
 */
package com.evraren.internal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class Util {

	/**
	 * 
	 * @Method Name : getMD5HashValue
	 * @return
	 * @param message
	 */
	public static String getMD5HashValue(String message) {
		// Returns null for null input. Each digest byte becomes two lowercase hex digits, giving
		// 32 characters. The bytes come from the platform default charset, so the hash of
		// non-ASCII text depends on that charset.
		String result = null;

		if (message != null) {

			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
				byte[] array = md.digest(message.getBytes());
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < array.length; ++i) {
					// Masking with 0xff turns a negative byte such as -1 into 255, which prints as
					// ff.
					String md5 = String.format("%02x", array[i] & 0xff);
					sb.append(md5);
				}
				result = sb.toString();

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 문자열의 바이트 사이즈값
	 * 
	 * @Method Name : getByteSize
	 * @return
	 * @param str
	 */
	public static int getByteSize(String str) {
		int eachCharByteSize = 0;
		int korCharCnt = 2;
		int engCharCnt = 1;
		int byteSize = 0;

		StringCharacterIterator iterator = new StringCharacterIterator(str);

		for (char ch = iterator.current(); ch != CharacterIterator.DONE; ch = iterator.next()) {
			// Characters in the Hangul syllables block count as 2 and everything else as 1, so two
			// Hangul syllables plus one Latin letter give 5. The result is a width estimate, not
			// an encoded byte length.
			if (ch >= 0xAC00 && ch <= 0xD7A3) {
				// 한글일 시
				eachCharByteSize = korCharCnt;
			} else {
				// 영어일 시
				eachCharByteSize = engCharCnt;
			}

			byteSize += eachCharByteSize;
		}

		return byteSize;
	}

	public static boolean checkIsInstalledApp(Context context, String packageName) {
		// A package that is installed but has no launcher activity also yields null here, so it is
		// reported as not installed.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		return launchIntent != null;
	}
	
	/**
	 * @Method Name : getContactNameViaNumber
	 * @return
	 * @param context
	 * @param sPhoneNum
	 */
	public static String getContactNameViaNumber(Context context, String sPhoneNum)
    {
        Uri uriPhoneNum = null;
        String sContactName = "";
 
        // A null or empty number returns the empty string without querying contacts.
        if(null==sPhoneNum
                ||0==sPhoneNum.compareTo(""))
        {
            return sContactName;
        }
 
        // 번호를 가진 데이터를 URI에서 가져옴.
        uriPhoneNum =  Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
                Uri.encode(sPhoneNum));
 
        if(null!=uriPhoneNum)
        {
            // Only the display name column is requested, so column 0 read below is that name.
            Cursor curPhone = context.getContentResolver().query(uriPhoneNum,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, 
                    null, 
                    null, 
                    null);
            // When no contact matches, moveToFirst leaves the cursor with no row and getString
            // throws. The empty catch swallows this, so sContactName stays empty.
            try
            {
                // 데이터 읽기 시작.
            	curPhone.moveToFirst(); 
                // 번호에 대한 이름을 얻어옴
            	sContactName = curPhone.getString(0);
 
            }catch(Exception e)
            {
 
            }finally
            {
                //프로세스 종료
                if(null!=curPhone)
                {
                	curPhone.close();
                }
            }
 
            // 검색되는 이름이 없다면.
            if(null==sContactName ){
            	sContactName = "";
            }
         }
        return sContactName;
    }
	
	/**
	 * @Method Name : escapeUrlString
	 * @param access_token
	 * @param jObject
	 */
	public static String escapeUrlString(String access_token, JSONObject jObject){
		StringBuilder sb = null;
		// The token, when given, always comes first and is not URL-encoded. JSON pairs follow in
		// the object's key order, with keys and values encoded as UTF-8. For token abc and {"q":"a
		// b"}, the result is access_token=abc&q=a+b. Returns null when there is neither a token
		// nor any key.
		if(access_token != null){
			sb = new StringBuilder();
			sb.append("access_token=");
			sb.append(access_token);
		}
		
		String tempUrl = null;
		if(jObject == null) {
			if(sb!= null){ tempUrl = sb.toString(); }
			return tempUrl;
		}
		Iterator<String> keys = jObject.keys();

		while (keys.hasNext()){
			// An ampersand is added only before pairs that follow existing content, so the string
			// never starts with one.
			if(sb == null){
				sb = new StringBuilder();
			}else{
				sb.append('&');
			}
			String key = keys.next();

			try {
				sb.append(URLEncoder.encode(key, "UTF-8"));
				sb.append('=');
				if(jObject.getString(key) != null){
					sb.append(URLEncoder.encode(jObject.getString(key), "UTF-8") );					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(sb!= null){ tempUrl = sb.toString(); }
		return tempUrl;
	}
	
	/**
	 * Copies the elements into a list, sorts them with the caller's comparator and builds a new
	 * array, leaving the input unchanged. The comparator receives elements as stored, for example
	 * JSONObject or String.
	 */
	public static JSONArray sortJSONArray(JSONArray array, Comparator c) {  
	    List asList = new ArrayList(array.length());  
	    for (int i = 0; i < array.length(); i++) {  
	        asList.add(array.opt(i));  
	    }  
	    Collections.sort(asList, c);  
	    JSONArray res = new JSONArray();  
	    Iterator it = asList.iterator();  
	    while(it.hasNext()) {  
	        res.put(it.next());  
	    }  
	    return res;  
	}
	
	/**
	 * 팝업 동작 상태 구분
	 */
	public static boolean isLaunchPopupActivity(Context context){
		// True when the screen is off, this app is in the foreground, or any home app is in the
		// foreground. Evaluation stops at the first check that returns true.
		return isSCreenOFF(context) || isRunningApp(context) || isHomeScreen(context);
	}

	@SuppressLint("NewApi")
	public static boolean isSCreenOFF(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOff = false;
		// isInteractive is used above API 19, and isScreenOn otherwise.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
			if (!powerManager.isInteractive()) {
				isScreenOff = true;
			}
		} else {
			if (!powerManager.isScreenOn()) {
				isScreenOff = true;
			}
		}

		return isScreenOff;
	}

	public static boolean isRunningApp(Context context) {
		return isForegroundPackage(context, context.getPackageName()) ? true : false;
	}

	public static boolean isHomeScreen(Context context) {
		boolean isHomeScreen = false;

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Every activity that can handle the home intent is checked, so any installed launcher in
		// the foreground counts.
		List<ResolveInfo> fullList = context.getPackageManager().queryIntentActivities(intent, 0);

		for (ResolveInfo resolve : fullList){
			if(isForegroundPackage(context, resolve.activityInfo.packageName)) {
				isHomeScreen = true;
				break;
			}
		}

		return isHomeScreen;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static boolean isForegroundPackage(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// Above API 20, foreground-importance processes are scanned and each one's package list is
		// matched. Older versions compare only the base activity package of the top task.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
			List<ActivityManager.RunningAppProcessInfo> listRunningAppProcess = am.getRunningAppProcesses();
			if (listRunningAppProcess != null) {
				for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : listRunningAppProcess) {
					if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						for (String activeProcess : runningAppProcessInfo.pkgList) {
							if (activeProcess.equals(packageName)) {
								return true;
							}
						}
					}
				}
			}
		} else {
			List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
			ComponentName componentInfo = runningTaskInfo.get(0).baseActivity;

			if (componentInfo.getPackageName().equals(packageName)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Return Resource ID
	 * 
	 * @param context
	 *            Context
	 * @param resString
	 *            Resource Name(Without Extension)
	 * @param type
	 *            type . "drawable"/"raw"/...
	 * 
	 * @return 
	 *            Resource ID
	 */
	public static int getResId(Context context, String resString, String type) {
	    // Returns 0 when no resource with that name and type exists in this package.
	    return context.getResources().getIdentifier(resString, type, context.getPackageName());
	}
	
	public static String getMetatStringData(Context context, String metaKey) {
		ApplicationInfo ai = null;
		try   {
		 // If the package lookup fails, ai stays null and the method returns null. A missing key
		 // also yields null.
		 ai =  context.getPackageManager().getApplicationInfo(context.getPackageName(),  PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e)  {
		}
		String strValue = null;
		if(ai != null && ai.metaData != null) {
			strValue = ai.metaData.getString(metaKey);
		}
		return strValue;
	}
	
	public static boolean getMetatBoolData(Context context, String metaKey, boolean defaultValue) {
		
		ApplicationInfo ai = null;
		try   {
			ai =  context.getPackageManager().getApplicationInfo(context.getPackageName(),  PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return defaultValue;
		}
		
		boolean returnValue = defaultValue;
		if(ai != null && ai.metaData != null) {
			// The default comes back when the package lookup fails, meta-data is absent or the key
			// is missing.
			returnValue = ai.metaData.getBoolean(metaKey, defaultValue);
		}
		return returnValue;
	}
	
	public static long getServerTime(String codeTime) {

		// -1 marks failure. Each fallback pattern is tried only while the value is still -1 or
		// lower, so a string the first pattern parses never reaches the others. If no pattern
		// matches, -1 is returned.
		long codeMillies = -1L;

		try {
			// The first pattern expects an abbreviated day, a comma and a zone field. The second
			// expects a full day name, a dashed date and a two-digit year. The third has no zone,
			// so it is read in the default time zone.
			String codePattern = "EEE, dd MMM yyyy HH:mm:ss Z";
			SimpleDateFormat localTime = new SimpleDateFormat(codePattern, Locale.ENGLISH);
			Date localDate = localTime.parse(codeTime);
			codeMillies = localDate.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (codeMillies <= -1L) {
			try {
				String codePattern = "EEEE',' dd'-'MMM'-'yy HH':'mm':'ss z";
				SimpleDateFormat localTime = new SimpleDateFormat(codePattern, Locale.ENGLISH);
				Date localDate = localTime.parse(codeTime);
				codeMillies = localDate.getTime();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (codeMillies <= -1L) {
				try {
					String codePattern = "EEE MMM d HH':'mm':'ss yyyy";
					SimpleDateFormat localTime = new SimpleDateFormat(codePattern, Locale.ENGLISH);
					Date localDate = localTime.parse(codeTime);
					codeMillies = localDate.getTime();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return codeMillies;
	}
	
	public static void toast(final Activity activity, final String msg) {
		// Without an activity, the toast is shown on the application context from the calling
		// thread. With one, it is posted to the UI thread.
		if(activity == null) {
			Context context = InternalContext.getInstance().getApplicationContext();
			if( context != null ){
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
		
	}

	public static void close(Closeable c) {
		try {
			if (c != null) {
				// Null is ignored and IOException is only logged, so callers can use this
				// unconditionally in finally blocks.
				c.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 파라미터 에러
	public static void sendInvalidParameterCallback( final Selvas.SelvasResponseListener listener) {
		// The message text comes from SelvasString, and the listener receives the fixed codes 200
		// and 902 with that JSON. The listener must not be null.
		JSONObject json = new JSONObject();
		try {
			json.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER) );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onError(200, 902,  json);
	}
	
	public static void sendJsonParseErrorCallback( final Selvas.SelvasResponseListener listener) {
		// Same shape as the invalid-parameter callback but with a different message and codes. A
		// JSONException is silently ignored, which leaves an empty object.
		JSONObject json = new JSONObject();
		try {
			json.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR) );
		} catch (JSONException e) {
			
		}
		listener.onError(200, 40, json);
	}

}
