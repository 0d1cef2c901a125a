/*
 * Collects device facts for reporting: OS version, screen size, CPU cores and frequency, total
 * memory, network type, carrier codes, MAC address and identifiers. One lazily created instance
 * keeps each value in a field once it is read, so later calls return the stored string; some reads
 * also set a flag that stops retries after a failure. The constructor starts a background thread
 * that fetches the advertising ID. If the stored UDID digest is on the black list and compatible
 * mode is off, that ID replaces the Android ID, the UDID is recomputed and the session handler is
 * notified. The black-list test builds the digest itself when getUdid has not yet run. The UDID,
 * the Android ID and that replacement are read and written under the instance's lock.
 */
package com.evraren.internal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {


	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static DeviceUtils sInstance = null;

	private final String TAG = DeviceUtils.class.getSimpleName();

	/**
	 * OS_NAME is the prefix of getOsVersion; WIFI and MOBILE are the only non-null results of
	 * checkNetworkStatus.
	 */
	public static final String OS_NAME = "android";
	public static final String WIFI = "wifi";
	public static final String MOBILE = "mobile";

	/**
	 * Cached results: each stays null until its getter first fills it, and is then returned
	 * unchanged.
	 */
	private String mOsVersion = null;
	private String mAndroidId = null;
	private volatile String mAdid = null;
	private String mDisplayInfo = null;
	private String mMaxFreq = null;
	private String mTotalMem = null;
	private String mCpuCores = null;

	/**
	 * Digest built by getUdid; changeUDID may overwrite it once the advertising ID arrives.
	 */
	private String mUdid = null;

	/**
	 * Set when a read fails, so the matching getter stops retrying and keeps the "0" it stored.
	 */
	private boolean mIsCpuCoresException = false;
	private boolean mIsMaxFreqException = false;
	private boolean mIsTotalMemException = false;
	/**
	 * Boxed so that null means the Play Store check has not run yet.
	 */
	private Boolean mHasGooglePlayStore = null;
	/**
	 * Raised by checkAbnormalUDID and cleared by changeUDID after the UDID has been rebuilt.
	 */
	private Boolean mIsChangeAndroidID = false;

	/**
	 * Only containsKey is used on this map, so the value 1 merely marks presence; it is filled
	 * once, when the instance is constructed.
	 */
	private static HashMap<String, Integer> mUdidBlackList = new HashMap<String, Integer>();

	private void initBlackList() {
		String kitKatBlackListId = "cf95dc53f383f9a836fd749f3ef439cd";
		mUdidBlackList.put(kitKatBlackListId, 1);
		String incorrectAndroidId = "d41d8cd98f00b204e9800998ecf8427e";
		mUdidBlackList.put(incorrectAndroidId, 1);
	}

	/**
	 * The black list is filled first, so the background thread can compare against it. The
	 * advertising ID lookup blocks, so it runs off the caller's thread, and getAdid returns null
	 * until it finishes.
	 */
	private DeviceUtils() {
		initBlackList();

		new Thread(new Runnable() {
			@Override
			public void run() {
				setAdid();
			}
		}).start();
	}

	public static DeviceUtils getInstance() {
		if (sInstance == null) {
			sInstance = new DeviceUtils();
		}
		return sInstance;
	}

	/**
	 * Null until setDisplayInfo has run with an Activity.
	 */
	public String getDisplayInfo() {
		return mDisplayInfo;
	}

	/**
	 * 네트워크 사업자 코드(mcc, mnc) 확인
	 */
	public static OperatorData getMccCode(Context context) {
		// Data is returned only when the SIM is ready; any exception, including an operator string
		// shorter than three characters, ends in null.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String simOperatorName = tm.getSimOperator();
				if (simOperatorName != null) {
					// The first three characters become the MCC and the rest the MNC, e.g. "45005"
					// gives mcc "450", mnc "05".
					return new OperatorData(simOperatorName.substring(0,3), simOperatorName.substring(3));
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static String getDeviceCoutnry(Context context) {
		// Taken from the locale in the resource configuration, not from the SIM or the network.
		return context.getResources().getConfiguration().locale.getCountry();
	}

	/**
	 * 현재 단말의 Display 크기 가져오기
	 */
	@SuppressLint("NewApi")
	public void setDisplayInfo(Activity activity) {
		// Any Exception or Error leaves the previous value in place.
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();

			// From API 17 getRealMetrics gives the full physical size, including areas used by
			// system bars; below API 13 the older width/height calls are used, and between those
			// getSize. The result is "widthxheight", e.g. "1080x1920".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				DisplayMetrics metrics = new DisplayMetrics();
				display.getRealMetrics(metrics);

				mDisplayInfo = metrics.widthPixels + "x" + metrics.heightPixels;

			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				mDisplayInfo = String.valueOf(display.getWidth()) + "x" + display.getHeight();

			} else {
				Point size = new Point();
				display.getSize(size);
				mDisplayInfo = String.valueOf(size.x) + "x" + size.y;
			}
		} catch (Exception | Error e) {
		}
	}

	public String checkNetworkStatus() {

		String networkType = null;

		try {
			ConnectivityManager cm = (ConnectivityManager) InternalContext.getInstance().getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = cm.getActiveNetworkInfo();

			if (ni != null) {
				// Only the mobile type maps to MOBILE; every other active type, ethernet included,
				// reports WIFI. No active network or an exception returns null.
				if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
					SelvasLog.d(TAG, "[checkNetworkStatus] " + MOBILE);
					networkType = MOBILE;

				} else {
					SelvasLog.d(TAG, "[checkNetworkStatus] " + WIFI);
					networkType = WIFI;
				}
			}

		} catch (Exception e) {
		}

		return networkType;
	}

	public String getCpuCores() {
		// From API 17 the runtime processor count is used; older versions count CPU directories in
		// sysfs.
		if (mCpuCores == null && !mIsCpuCoresException) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mCpuCores = String.valueOf(Runtime.getRuntime().availableProcessors());
			} else {
				mCpuCores = getCpuCoresOldWay();
			}
		}
		return mCpuCores;
	}

	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires:
	 * Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 * 
	 * @return The number of cores, or "0" if failed to get result
	 */
	private String getCpuCoresOldWay() {
		String cpuCores = null;
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// The whole name must match, so only cpu0 through cpu9 count; cpufreq, cpuidle
					// and cpu10 or higher are skipped.
					if (Pattern.matches("cpu[0-9]", pathname.getName())) {
						return true;
					}
					return false;
				}
			});

			// Return the number of cores (virtual CPU devices)
			cpuCores = String.valueOf(files.length);
			Integer.parseInt(cpuCores);
		} catch (Exception e) {
			// Print exception
			mIsCpuCoresException = true;
			// If listFiles returns null, the length access throws and control lands here: the flag
			// blocks retries and "0" is returned.
			e.printStackTrace();
			cpuCores = "0";
		}
		return cpuCores;
	}

	public String getMaxFreq() {
		// A non-numeric first line stores "0" and sets the flag. A missing or unreadable file
		// leaves the field null and the flag clear, so the next call tries again.
		if (mMaxFreq == null && !mIsMaxFreqException) {
			RandomAccessFile reader = null;
			try {
				reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
				String maxFreq = reader.readLine();
				// Parsed only to check that it is numeric; the original string is what gets
				// stored.
				Integer.parseInt(maxFreq);
				mMaxFreq = maxFreq;
			} catch (NumberFormatException e) {
				mIsMaxFreqException = true;
				mMaxFreq = "0";
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				Util.close(reader);
			}
		}
		return mMaxFreq;
	}

	public String getTotalMem() {
		// From API 16, with a context available, ActivityManager is used; otherwise the first line
		// of /proc/meminfo is parsed.
		if (mTotalMem == null && !mIsTotalMemException) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Context context = InternalContext.getInstance().getApplicationContext();
				if (context == null) {
					mTotalMem = getMaxMemOldWay();
				} else {
					mTotalMem = getMaxMemNewWay(context);
				}
			} else {
				mTotalMem = getMaxMemOldWay();
			}
		}
		return mTotalMem;
	}

	@SuppressLint("NewApi")
	private String getMaxMemNewWay(Context context) {
		ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		// totalMem is in bytes, so dividing by 1000 gives thousands of bytes, e.g. 3000000000
		// becomes "3000000".
		return String.valueOf(memInfo.totalMem / 1000);
	}

	private String getMaxMemOldWay() {
		RandomAccessFile reader = null;
		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = reader.readLine();
			// Get the Number value from the string
			Pattern p = Pattern.compile("(\\d+)");
			// Only the first line is searched, and the loop keeps the last run of digits, e.g.
			// "MemTotal: 2048000 kB" yields "2048000".
			Matcher m = p.matcher(load);
			String value = null;
			while (m.find()) {
				value = m.group(1);
			}
			// Parsed only as a check. A line without digits, or a number too large for an int,
			// throws NumberFormatException out of this method; only IOException sets the flag and
			// falls through to "0".
			Integer.parseInt(value);

			return value;
		} catch (IOException ex) {
			mIsTotalMemException = true;
			ex.printStackTrace();
		} finally {
			Util.close(reader);
		}

		return "0";
	}

	public boolean isInstalledGooglePlayStore() {
		boolean hasGooglePlayStore;
		// The package check runs once, and its result is kept in the Boolean field for later
		// calls.
		if (mHasGooglePlayStore == null) {
			hasGooglePlayStore = Util.checkIsInstalledApp(InternalContext.getInstance().getApplicationContext(), "com.android.vending");
			mHasGooglePlayStore = hasGooglePlayStore;
		} else {
			hasGooglePlayStore = mHasGooglePlayStore;
		}
		return hasGooglePlayStore;
	}


	public boolean isWifiOnlyDevice() {
		try {
			TelephonyManager tManager = (TelephonyManager) InternalContext.getInstance().getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			// A device with no phone radio counts as wifi-only; an exception returns false.
			return tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public String getOsVersion() {
		if (mOsVersion == null) {
			// Built once, e.g. "android_9".
			mOsVersion = getOs() + "_" + getAndroidVersion();
		}
		return mOsVersion;
	}
	
	public String getOs() {
		return OS_NAME;
	}

	public String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDevice_model() {
		return Build.MODEL.toUpperCase();
	}

	public DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// getMetrics reports the area available to the app, which can be smaller than the real
		// size that setDisplayInfo records.
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics;
	}

	/**
	 * Each value keeps its default when its read fails: family "unknown", min and max "0".
	 */
	public JSONObject getProcessorInfo() {
		String family = "unknown";
		String min = "0";
		String max = "0";

		try {
			List<String> cpuInfo = cat("/proc/cpuinfo");
			for (String l : cpuInfo) {
				// only the first matching line is used
				if (l.startsWith("Processor\t")) {
					String[] processor = l.split(":");
					// Takes the trimmed text after the first colon, e.g. "Processor\t: ARMv7 rev
					// 3" gives "ARMv7 rev 3".
					family = processor[1].trim();
					break;
				}
			}
		} catch (Exception e) {

		}

		try {
			List<String> freqList = cat("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
			// cat returns an empty list when a file can't be read, so get(0) throws and the catch
			// keeps the default. If min fails, max is not attempted.
			min = freqList.get(0);

			freqList = cat("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			max = freqList.get(0);
		} catch (Exception e) {

		}


		JSONObject pInfo = new JSONObject();
		try {
			pInfo.put("family", family);
			pInfo.put("min", min);
			pInfo.put("max", max);
		} catch (JSONException e) {

		}
		return pInfo;
	}

	/**
	 * Returns every line read before any error, so a failure gives a partial or empty list instead
	 * of an exception.
	 */
	private List<String> cat(String filename) {
		FileInputStream f = null;

		List<String> rv = new ArrayList<String>();
		try {
			f = new FileInputStream(filename);

			BufferedReader br = new BufferedReader(new InputStreamReader(f), 8192);
			for(String line = br.readLine(); line != null; line = br.readLine()) {
				rv.add(line);
			}
			br.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed on every path, including when reading fails.
			Util.close(f);
		}

		return rv;
	}

	public synchronized String getUdid() {
		// In compatible mode the serial and the Android ID are concatenated and hashed; otherwise
		// only the Android ID is hashed. The digest is kept until changeUDID replaces it.
		if (mUdid == null) {
			SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();
			if (appInfoClass.isCompatible()) {
				mUdid = Util.getMD5HashValue(getSerial() + getAndroidId());
			} else {
				mUdid = Util.getMD5HashValue(getAndroidId());
			}
		}
		return mUdid;
	}

	public String getSerial() {
		return Build.SERIAL;
	}

	public synchronized String getAndroidId() {
		// Stored once it is non-null; after an exception it stays null and the next call retries.
		// checkAbnormalUDID may overwrite it with the advertising ID.
		if (mAndroidId == null) {
			try {
				Context context = InternalContext.getInstance().getApplicationContext();
				mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
			}
		}
		return mAndroidId;
	}


	private synchronized boolean checkAbnormalUDID() {
		boolean isAbnormal = false;

		SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();
		// Three conditions must all hold: the UDID is black-listed, compatible mode is off, and an
		// advertising ID was obtained. When they do, getAndroidId returns the advertising ID from
		// then on.
		if (mUdidBlackList.containsKey(getUdid()) && !appInfoClass.isCompatible() && mAdid != null) {
			isAbnormal = true;
			mIsChangeAndroidID = true;
			mAndroidId = mAdid;
		}

		return isAbnormal;
	}

	private synchronized void changeUDID() {
		SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();
		// The UDID is rehashed from the replaced Android ID and the session handler is notified.
		// The flag is then cleared, so this happens once per replacement.
		if (mIsChangeAndroidID && !appInfoClass.isCompatible()) {
			mUdid = Util.getMD5HashValue(getAndroidId());
			SelvasSessionHandler.getInstance().isSetSessionId(true);
			mIsChangeAndroidID = false;
		}
	}

	private void setAdid() {
		try {
			// Runs on the constructor's thread. Exceptions and Errors are printed and swallowed,
			// leaving mAdid null or the UDID unchanged.
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(InternalContext.getInstance().getApplicationContext());
			mAdid = adInfo.getId();

			if (checkAbnormalUDID()) {
				changeUDID();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null until the background fetch has succeeded.
	 */
	public String getAdid() {
		return mAdid;
	}

	public String getMACAddress(Context context) {
		String macAddr = null;

		// From API 23 the network interfaces are scanned for wlan0; older versions ask
		// WifiManager. No wlan0 or any exception yields null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface nif : all) {
					if (nif.getName().equalsIgnoreCase("wlan0")) {
						byte[] macBytes = nif.getHardwareAddress();

						// A wlan0 interface with no hardware address returns null at once.
						if (macBytes == null) {
							return macAddr;
						}

						StringBuilder buf = new StringBuilder();
						for (byte b : macBytes) {
							// Each byte becomes two upper-case hex digits plus a colon, e.g. 0x0A
							// and 0x1B give "0A:1B:". The trailing colon is then removed, giving
							// "0A:1B".
							buf.append(String.format("%02X:", b));
						}
						if (buf.length() > 0) {
							buf.deleteCharAt(buf.length() - 1);
						}
						macAddr = buf.toString();

						break;
					}
				}
			} catch (Exception e) {

			}
		} else {
			try {
				WifiManager mng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = mng.getConnectionInfo();
				macAddr = info.getMacAddress();
			} catch (Exception e) {

			}
		}

		return macAddr;
	}
}
