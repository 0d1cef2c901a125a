/*
 * Picks which event banners to show, creates one list page or popup page per banner on the UI
 * thread, and counts their callbacks to decide when to reveal them and when the sequence ends. The
 * constructor filters banners by the per-banner "do not show today" date kept in SharedUtil and
 * sorts them by priority, and show() then builds the pages. Pages report back through onLoad and
 * onFinish: popups are revealed once every kept banner has reported a load, and the list page is
 * revealed after all popups close, or at once if there are none. done() resets the state, after
 * which callbacks are ignored.
 */
package com.evraren.internal.event;

import android.app.Activity;

import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasEventManager implements SelvasEventPopupListener{
	
	public static String TAG = "SelvasEventManager";
	
	/**
	 * JSON key added to each kept banner, holding the checkbox's initial state.
	 */
	static String IS_CHECK_SHOW_OPTION = "isCheckShowOption";
	
	private Activity mActivity = null;
	private boolean mIsShowOption = true;
	
	private JSONArray mEventPopupListArray = null;
	private SelvasEventListPage mEventListPage = null;
	private LinkedHashMap<Integer, SelvasEventPopupPage> mEventPopupPageList = null;
	
	/**
	 * Load reports plus popups closed before they loaded; the reveal happens when this equals
	 * mShownEventNumber.
	 */
	private int mEventDidFinishCount = 0;
	private int mDidClosePopupCount = 0;
	/**
	 * Number of banners kept by the constructor, which is the number of load reports awaited.
	 */
	private int mShownEventNumber = 0;
	private boolean mIsDone = false;
	
	/**
	 * Ids of pages that reported a successful load.
	 */
	private List<Integer> mLoadedBannerIdList = null;
	/**
	 * Ids of popups closed before loading; the reveal loop skips them.
	 */
	private List<Integer> mFinishedBannerIdList = null;
	
	public static boolean IS_PROGRESS = false;
	
	SharedUtil mSharedUtil; 
	
	public SelvasEventManager(Activity activity, JSONArray eventListArray, boolean isShowOption, boolean isForce) {
		mActivity = activity;
		mIsShowOption = isShowOption;
		mIsDone = false;
		
		mEventPopupListArray = new JSONArray();		
		mSharedUtil = SharedUtil.getInstance();		
		
		mEventPopupPageList = new LinkedHashMap<Integer, SelvasEventPopupPage>();
		
		int size = eventListArray.length();
		
		for (int i = 0; i < size; i++) {
			JSONObject banner = eventListArray.optJSONObject(i);
			
			if (banner == null) {
				continue;
			}
			
			// With the option on, a banner hidden today is dropped unless isForce is set, and
			// forced ones start with the box checked. Without the option, every banner is kept
			// with the box unchecked. A missing banner_id becomes -1, which is never suppressed.
			if(isShowOption) {
				int bannerId = banner.optInt("banner_id", -1);
				boolean isUncheckShowOption = isUncheckShowOption(bannerId);
				
				if (isForce) {
					putShowEventPopupList(banner, isUncheckShowOption);
				} else {
					if (isUncheckShowOption) {
						putShowEventPopupList(banner, isUncheckShowOption);
					}
				}
			} else {
				putShowEventPopupList(banner, true);
			}
		}
		
		if (mEventPopupListArray.length() > 1) {
			// Ascending order, so lower priority values are created and revealed first; a missing
			// priority counts as 0.
			mEventPopupListArray = Util.sortJSONArray(mEventPopupListArray, new Comparator() {
				@Override
				public int compare(Object a, Object b) {
					JSONObject ja = (JSONObject) a;
					JSONObject jb = (JSONObject) b;
					return ja.optInt("priority") - jb.optInt("priority");
				}
			});
		}
		
	}
	
	@Override
	public synchronized void onFinish(int bannerId, boolean isChecked, boolean isList) {
		SelvasLog.d(TAG, "[onFinish] mIsDone : " + mIsDone + ", bannerId : " + bannerId);
		
		if(!mIsDone) {
			if (isChecked) {
				String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
				mSharedUtil.putStopShowEventId(String.valueOf(bannerId), date);
			} else {
				mSharedUtil.putStopShowEventId(String.valueOf(bannerId), null);
			}
		
			// Closing the list page ends the sequence. When the last popup closes, the list page
			// is revealed, or the sequence ends if there is none.
			if(isList) {
				done();
			} else {
				mDidClosePopupCount ++;
				
				if(mDidClosePopupCount == mEventPopupPageList.size()) {
					if(mEventListPage != null) {
						mEventListPage.setVisibility(true, 0);
					} else {
						done();
					}
				} else {
					// A popup closed before its load report is counted toward the awaited total
					// and recorded so that the reveal loop skips it.
					if (!mLoadedBannerIdList.contains(bannerId)) {
						mEventDidFinishCount ++;
						mFinishedBannerIdList.add(bannerId);
					}
				}
			}
		}
	}


	@Override
	public synchronized void onLoad(ISelvasEventPage eventPage, int bannerId, boolean isSuccess) {
		SelvasLog.d(TAG, "[onLoad] mIsDone : " + mIsDone + ", bannerId : " + bannerId );
		if(!mIsDone) {
			mEventDidFinishCount ++;
			
			if(isSuccess) {
				mLoadedBannerIdList.add(bannerId);
			}
			
			// once every shown page has reported, reveal the popups (or the list page)
			if (mEventDidFinishCount == mShownEventNumber) {			
				if (mEventPopupPageList.size() > 0) {
					Iterator<Integer> pageKeys = mEventPopupPageList.keySet().iterator();
					
					// Delays count down over the revealed popups in insertion order. For example,
					// with three popups the delays are 2, 1, 0; if the second popup was already
					// closed, the others get 2 and 1.
					int delay = mEventPopupPageList.size() - 1;
					
					while(pageKeys.hasNext()) {
						int key = pageKeys.next();
						
						if (!mFinishedBannerIdList.contains(key)) {
							SelvasEventPopupPage popupPage = mEventPopupPageList.get(key);
							popupPage.setVisibility(true, delay);
							delay --;
						}
					}
				} else if(mEventListPage != null) {
					mEventListPage.setVisibility(true, 0);
				} 
			}
			
		}
	}
	
	/**
	 * Stores the inverted flag on the banner and adds one to the awaited total; list and popup
	 * banners count the same.
	 */
	private void putShowEventPopupList(JSONObject banner, boolean isUncheckShowOption) {
		try {
			banner.put(IS_CHECK_SHOW_OPTION, !isUncheckShowOption);
			mEventPopupListArray.put(banner);
		
			String bannerType = banner.optString("banner_type_name");
			
			if ("list".equals(bannerType)) {
				mShownEventNumber ++;
			} else {				
				mShownEventNumber ++;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false only when a stored date exists and equals today's date in the same format, so
	 * a "do not show today" choice lapses once the date changes; a negative id always gives true.
	 */
	private boolean isUncheckShowOption(int bannerId) {
		boolean isUncheckShowOption = true;
		
		if(bannerId >= 0) {
			String beginDate = mSharedUtil.getStopShowEventId(String.valueOf(bannerId));
			
			if (beginDate != null) {
				String curDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
				if (curDate.equals(beginDate)) {
					isUncheckShowOption = false;
				}
			}
		}
		
		return isUncheckShowOption;
	}
	

	/**
	 * The tracking lists are created before any page exists because page callbacks use them. Pages
	 * are built and shown on the UI thread in sorted order, and an empty list ends the sequence at
	 * once.
	 */
	public void show() {
		
		if (mActivity != null && mEventPopupListArray != null) {
			final int size = mEventPopupListArray.length();
			
			if (size < 1) {
				done();
			} else {
				mLoadedBannerIdList = new ArrayList<Integer>();
				mFinishedBannerIdList = new ArrayList<Integer>();
				
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							for (int i = 0; i < size; i++) {
								JSONObject banner = mEventPopupListArray.optJSONObject(i);
								
								String url = banner.optString("banner_url");
								int bannerId = banner.optInt("banner_id");
								String type = banner.optString("banner_type_name");
								boolean isCheckedShowOption = banner.optBoolean(IS_CHECK_SHOW_OPTION, false);
								
								if ("list".equals(type)) {
									boolean isProgressBarShow = false;
									
									// The progress bar is enabled only when the list page is the
									// only banner kept.
									if(size == 1) {
										isProgressBarShow = true;
									}
									
									mEventListPage = new SelvasEventListPage(mActivity, url, bannerId, isCheckedShowOption, mIsShowOption, isProgressBarShow, true, SelvasEventManager.this);
									mEventListPage.show();
								} else {
									SelvasEventPopupPage popupPage = new SelvasEventPopupPage(mActivity, url, bannerId, isCheckedShowOption, mIsShowOption, SelvasEventManager.this);
									mEventPopupPageList.put(bannerId, popupPage);
									popupPage.show();
								}
								
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Any exception while creating pages ends the sequence.
							done();
						}
					}
				});
			}
		} else {
			done();
		}
	}
	
	private void done() {
		// Marks the sequence finished so later callbacks are ignored, drops the activity and page
		// references, resets the counters and clears the static IS_PROGRESS flag.
		mIsDone = true;
		
		mEventPopupPageList = null;
		mEventListPage = null;
		mActivity = null;
		mIsShowOption = true;
		
		mEventPopupListArray = null;
		
		mEventDidFinishCount = 0;
		
		mDidClosePopupCount = 0;
		mShownEventNumber = 0;
		mLoadedBannerIdList = null;
		
		IS_PROGRESS = false;
	}
	
}
