/*
 * Keeps one clan timeline session: it looks up the clan's timeline category over HTTP, fetches and
 * posts timeline entries, and tells the app when new entries exist. New entries are detected in
 * one of two ways, chosen by whether a refresh listener is set. With no refresh listener, a
 * self-rescheduling timer polls the server's last-entry time and compares it with the time saved
 * after the last fetch. With one, the client joins the clan's XMPP group chat, and room messages
 * from other occupants trigger the refresh listener. All state lives in one shared instance, and
 * startTimelineSession must run before getTimeLineList can return data.
 */
package com.evraren.internal.chat;

import android.util.Log;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasTimeline {
	/**
	 * Created lazily by getInstance and then reused, so every caller shares the listeners, timers
	 * and ids below.
	 */
	private static SelvasTimeline sSelvasTimeline = null;

	private String TAG = "SelvasTimeline";
	/**
	 * Polling delay in milliseconds, read each time a poll is scheduled; changed by
	 * setTimeLineCheckInterval.
	 */
	private long NEW_TIMELINE_INTERVAL = 10000;

	/**
	 * Highest article_id already returned by getTimeLineList; values of zero or below make the
	 * next fetch return the whole list.
	 */
	private int mLastTimeLineId = -1;
	/**
	 * Stays -1 until the category request succeeds; getTimeLineList refuses to run while it is
	 * negative. startTimelineSession does not reset it, so an earlier clan's value remains until
	 * the new response arrives.
	 */
	private int mCategoryId = -1;

	private String mClanId = null;

	private String mRoomJid = null;
	
	private Selvas.SelvasResponseListener mInitListener = null;
	private Selvas.SelvasResponseListener mNewTimeLineListener = null;
	private Selvas.SelvasResponseListener mRefreshTimeLineListener = null;

	private Timer mTimeLineTimer = null;

	private PacketFilter messageFilter;

	/**
	 * Receives room messages that pass the filter built in enterClanChatRoom.
	 */
	private PacketListener mPacketListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) throws SmackException.NotConnectedException {
			final Message msg = (Message) packet;
			SelvasLog.d(TAG, "msg : " + msg.getBody());
			// The sender resource after the slash is compared with mIdPw, the nickname this client
			// joined with, so the client's own posts are ignored here; registerTimeLine notifies
			// the local refresh listener directly instead.
			String[] from = msg.getFrom().split("/");

			// When mIdPw is null or empty, no room message reaches the refresh listener.
			if (SelvasXmppConnectManager.getInstance().mIdPw != null && SelvasXmppConnectManager.getInstance().mIdPw.length() >= 1) {
				if (from.length > 1 && SelvasXmppConnectManager.getInstance().mIdPw.equals(from[1])) {
					SelvasLog.d(TAG, "this time-line was written by myself, mIdPw : " + SelvasXmppConnectManager.getInstance().mIdPw);
				} else {
					sendIncomingNewTimeLine();
				}
			}
		}
	};

	public static SelvasTimeline getInstance() {
		if (sSelvasTimeline == null)
			sSelvasTimeline = new SelvasTimeline();

		return sSelvasTimeline;
	}

	/**
	 * Stops any earlier session first so its polling timer and room membership do not overlap the
	 * new one. The reset to -1 makes the next getTimeLineList return a full list. Polling starts
	 * only once getTimeLineCategory finds a category.
	 */
	public void startTimelineSession(final String gameClanId, final Selvas.SelvasResponseListener newTimeLineListener, final Selvas.SelvasResponseListener initListener) {
		Log.d(TAG, "startTimelineSession");
		
		stopTimelineSession();

		mLastTimeLineId = -1;
		mClanId = gameClanId;

		if (mRefreshTimeLineListener != null) {
			leaveClanChatRoom();
			enterClanChatRoom();
		}
		
		mNewTimeLineListener = newTimeLineListener;
		mInitListener = initListener;

		getTimeLineCategory(gameClanId);
	}

	/**
	 * Leaves the chat room only when no refresh listener is set, so live room updates keep running
	 * for a refresh listener. mInitListener is left as it is.
	 */
	public void stopTimelineSession() {
		SelvasLog.d(TAG, "stopTimelineSession");
		mNewTimeLineListener = null;

		stopPollingForHasNewTimeline();

		if (mRefreshTimeLineListener == null) {
			leaveClanChatRoom();
		}
	}

	/**
	 * Switches between the two detection modes: null leaves the room and resumes polling, and
	 * non-null joins the room and stops polling. After a null is passed, the first poll is always
	 * scheduled, but it repeats only while mNewTimeLineListener is set.
	 */
	public void setRefreshTimeLineListener(Selvas.SelvasResponseListener refreshTimeLineListener) {
		mRefreshTimeLineListener = refreshTimeLineListener;

		if (refreshTimeLineListener == null ) {
			leaveClanChatRoom();
			startPollingForHasNewTimeline();
		} else {
			enterClanChatRoom();
  		stopPollingForHasNewTimeline();
		}
	}

	/**
	 * Takes effect at the next scheduled poll. For example, 30 gives 30000 ms. The product is
	 * computed in int, so inputs above 2147483 seconds wrap around.
	 */
	public void setTimeLineCheckInterval(int second) {
		NEW_TIMELINE_INTERVAL = second * 1000;
	}

	@SuppressWarnings("deprecation")
	private void enterClanChatRoom() {
		SelvasLog.d(TAG, "SelvasXmppConnectManager.getInstance().isAuthenticated() : " + SelvasXmppConnectManager.getInstance().isAuthenticated());

		if (SelvasXmppConnectManager.getInstance().isAuthenticated()) {
			StringBuilder sb = new StringBuilder();
			sb.append(SelvasAppInfoClass.getInstance().getGameClientId());
			sb.append(mClanId);

			sb.append("@conference.");
			sb.append(SelvasXmppConnectManager.getInstance().mXmppDomain);

			mRoomJid = sb.toString();
			
			SelvasLog.d(TAG, "mRoomJid : " + mRoomJid);
			
			MultiUserChat muc = SelvasXmppConnectManager.getInstance().getMultiUserChat(mRoomJid);

			try {
				// A cached room is only rejoined. A new one is created or joined, and when
				// createOrJoin returns true the configuration form is answered before the room is
				// cached with the manager.
				if (muc == null) {
					muc = new MultiUserChat(SelvasXmppConnectManager.getInstance().mXmppConnection, mRoomJid);

					if (muc.createOrJoin(SelvasXmppConnectManager.getInstance().mIdPw)) { // just user 1 can configure
						Form form = muc.getConfigurationForm();

						Form submitForm = form.createAnswerForm();

						List<String> maxUsersList = new ArrayList<String>();
						maxUsersList.add("0");
						submitForm.setAnswer("muc#roomconfig_maxusers", maxUsersList);

						muc.sendConfigurationForm(submitForm);
					} else {
						muc.join(SelvasXmppConnectManager.getInstance().mIdPw);
					}

					SelvasXmppConnectManager.getInstance().setMultiUserChat(mRoomJid, muc);
				} else {
					muc.join(SelvasXmppConnectManager.getInstance().mIdPw);
				}
				
				// register the room message listener after a short delay
				final Timer t = new Timer();

				// Reached only when the join did not throw. On an exception below, or when XMPP is
				// not authenticated, no listener is registered and the refresh listener gets 911 or
				// 910, as SelvasChat reports them.
				t.schedule(new TimerTask() {
					public void run() {
						t.cancel();
						// Only groupchat messages from mRoomJid that carry a body are passed to
						// mPacketListener.
						messageFilter = new AndFilter(FromMatchesFilter.create(mRoomJid), new MessageTypeFilter(Message.Type.groupchat));
						messageFilter = new AndFilter(messageFilter, new PacketFilter() {
							@Override
							public boolean accept(Packet packet) {
								Message msg = (Message) packet;
								return msg.getBody() != null;
							}
						});

						SelvasXmppConnectManager.getInstance().mXmppConnection.addPacketListener(mPacketListener, messageFilter);
					}
				}, 2000);

				return;
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (XMPPException.XMPPErrorException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			} catch (SmackException e) {
				e.printStackTrace();
			}
		}

		if (mRefreshTimeLineListener != null) {
			JSONObject retFail = new JSONObject();

			try { retFail.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL)); } catch (JSONException e) { e.printStackTrace(); }

			mRefreshTimeLineListener.onError(HttpURLConnection.HTTP_OK, SelvasXmppConnectManager.getInstance().isAuthenticated() ? 911 : 910, retFail);
		}
	}
	
	/**
	 * mRoomJid keeps the last room entered, so this leaves that room. The packet listener is
	 * removed even when the room was not joined.
	 */
	private void leaveClanChatRoom() {
		Log.d(TAG, "leaveClanChatRoom");
		MultiUserChat muc = SelvasXmppConnectManager.getInstance().getMultiUserChat(mRoomJid);
		
		if (muc != null && muc.isJoined()) {
			try {
				muc.leave();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}

		XMPPConnection xmppConnection = SelvasXmppConnectManager.getInstance().mXmppConnection;
		if (xmppConnection != null) {
			xmppConnection.removePacketListener(mPacketListener);
		}
	}

	/**
	 * Every request here is a JSON envelope of target object, method, argument and a fixed header,
	 * which RequestHandler sends asynchronously.
	 */
	private void getTimeLineCategory(String gameClanId) {
		JSONObject reqParamJson = new JSONObject();

		JSONObject headerJson = new JSONObject();
		JSONObject argJson = new JSONObject();

		try {
			headerJson.put("x-profile", "v1n");

			argJson.put("game_clan_id", gameClanId);

			reqParamJson.put("object", Constants.ApiURL.GET_TIMELINE_CATEGORY);
			reqParamJson.put("method", "POST");
			reqParamJson.put("argument", argJson);
			reqParamJson.put("header", headerJson);
		} catch (JSONException e) { e.printStackTrace(); }

		RequestHandler.getInstance().request(reqParamJson, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String id, int status, String response) {
				// The init listener is cleared after each callback, so it fires at most once per
				// session, whatever the outcome.
				if (status != HttpURLConnection.HTTP_OK) {
					if (mInitListener != null) {
						JSONObject retFail = new JSONObject();

						try { retFail.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL)); } catch (JSONException e) { e.printStackTrace(); }

						mInitListener.onError(status, 600, retFail);
						mInitListener = null;
					}
				} else {
					try {
						JSONObject reJson = new JSONObject(response);

						SelvasLog.d(TAG, "[getClanCategory] responseJson : " + reJson);
						
						int error = reJson.optInt("error");
						reJson.remove("error");

						// Only error 1000 counts as success. Other codes go to the init listener
						// with the response minus its "error" key.
						if (1000 == error) {
							JSONArray result = reJson.optJSONArray("result");
							
							if (result == null) {
								sendInitFail(status);
							} else {
								JSONObject jo = result.optJSONObject(0);
								
								// Only the first result's category_id is used. A missing object or
								// field gives -1 and ends in sendInitFail with 904.
								mCategoryId = jo == null ? -1 : jo.optInt("category_id", -1);
								
								if (mCategoryId > -1) {
									startPollingForHasNewTimeline();
									sendInitSuccess();
								} else {
									sendInitFail(status);
								}
							}
						} else {
							if (mInitListener != null) {
								mInitListener.onError(status, 600, reJson);
								mInitListener = null;
							}
						}
					} catch (JSONException e) { e.printStackTrace(); sendInitFail(status); }
				}
			}
		});
	}

	public void getTimeLineList(final Selvas.SelvasResponseListener listener) {
		// This error is reported synchronously, with HTTP status 200 and code 953, before any
		// request is made.
		if (mCategoryId < 0) {
			JSONObject retFail = new JSONObject();
		
			try { retFail.put("result", "Timeline did not initialize"); } catch (JSONException e) { e.printStackTrace(); }
			
			listener.onError(HttpURLConnection.HTTP_OK, 953, retFail);
		} else {
			JSONObject reqParamJson = new JSONObject();

			JSONObject headerJson = new JSONObject();
			JSONObject argJson = new JSONObject();

			try {
				headerJson.put("x-profile", "v1n");

				// Asks for at most 100 entries in the session's category.
				argJson.put("count", 0);
				argJson.put("category_id", mCategoryId);
				argJson.put("limit_count", 100);
				
				reqParamJson.put("object", Constants.ApiURL.GET_TIMELINE_LIST);
				reqParamJson.put("method", "POST");
				reqParamJson.put("argument", argJson);
				reqParamJson.put("header", headerJson);
			} catch (JSONException e) { e.printStackTrace(); }

			RequestHandler.getInstance().request(reqParamJson, new ResponseListener() {
				@Override
				public void onResponse(String elapsedTime, String id, int status, String response) {
					if (status != HttpURLConnection.HTTP_OK) {
						JSONObject retFail = new JSONObject();

						try { retFail.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL)); } catch (JSONException e) { e.printStackTrace(); }

						listener.onError(status, 600, retFail);
					} else {
						try {
							JSONObject reJson = new JSONObject(response);

							int error = reJson.optInt("error");
							reJson.remove("error");

							if (1000 == error) {
								JSONArray timeline_array = reJson.optJSONArray("result");
								
								int length = timeline_array == null ? 0 : timeline_array.length();
								
								JSONObject retArray = new JSONObject();
								JSONArray subTimeLineArray = new JSONArray();
								JSONObject timeline = null;

								if (length > 0) {
									SelvasLog.d(TAG, "[getTimeLineList] mLastTimeLineId : " + mLastTimeLineId);

									// The code treats the server list as newest-first. With
									// mLastTimeLineId 5 and ids [8,7,6,5,4], it collects 8, 7 and
									// 6, stops at 5, then sorts them to 6, 7, 8.
									if (mLastTimeLineId > 0) {
										for (int i = 0; i < length; i++) {
											timeline = timeline_array.optJSONObject(i);
											
											if (mLastTimeLineId >= timeline.optInt("article_id"))
												break;

											JSONObject clanObj = new JSONObject();
											
											clanObj.put("id", timeline.optInt("article_id"));
											clanObj.put("create_time", timeline.optLong("create_time"));
											clanObj.put("nick_name", timeline.optString("nick_name"));
											clanObj.put("message", timeline.optString("title"));
											clanObj.put("user_id", timeline.optString("user_id"));

											subTimeLineArray.put(clanObj);
										}

										if (subTimeLineArray.length() > 1) {
											// The sort orders entries by ascending id, so the
											// caller always receives the oldest first.
											subTimeLineArray = Util.sortJSONArray(subTimeLineArray, new Comparator() {
												public int compare(Object a, Object b) {
													JSONObject ja = (JSONObject) a;
													JSONObject jb = (JSONObject) b;
													return ja.optInt("id") - jb.optInt("id");
												}
											});
										}
									} else {
										// On a first load the list is walked backwards, so ids
										// [3,2,1] come out as 1, 2, 3.
										for (int i = length - 1; i >= 0; i--) {
											timeline = timeline_array.optJSONObject(i);
											
											JSONObject clanObj = new JSONObject();
											
											clanObj.put("id", timeline.optInt("article_id"));
											clanObj.put("create_time", timeline.optLong("create_time"));
											clanObj.put("nick_name", timeline.optString("nick_name"));
											clanObj.put("message", timeline.optString("title"));
											clanObj.put("user_id", timeline.optString("user_id"));

											subTimeLineArray.put(clanObj);
										}
									}

								  // Index 0 is taken as the newest entry. Its id bounds the next
								  // incremental fetch, and its create_time is what hasNewTimeLine
								  // compares against. Both are updated even when no entry was
								  // newer.
								  timeline = timeline_array.optJSONObject(0);
								  
									mLastTimeLineId = timeline.getInt("article_id");
									SharedUtil.getInstance().putLastTimeLineTime(timeline.optLong("create_time"));
								}

								// An empty result still succeeds, with an empty timelineList, and
								// leaves the saved id and time unchanged.
								SelvasLog.d(TAG, "[getTimeLineList] subTimeLineArray : " + subTimeLineArray);

								JSONObject timelineObj = new JSONObject();
								timelineObj.put("timelineList", subTimeLineArray);

								retArray.put("result", timelineObj);
								listener.onSuccess(status, error, retArray);
							} else {
								reJson.remove("error");
								listener.onError(status, error, reJson);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Util.sendJsonParseErrorCallback(listener);
						}
					}
				}
			});
		}
	}

	/**
	 * Posts msg to the current mCategoryId without checking that the timeline was initialized.
	 */
	public void registerTimeLine(final String msg, final Selvas.SelvasResponseListener listener) {
		JSONObject reqParamJson = new JSONObject();

		JSONObject headerJson = new JSONObject();
		JSONObject argJson = new JSONObject();

		try {
			headerJson.put("x-profile", "v1n");

			argJson.put("category_id", mCategoryId);
			argJson.put("title", msg);

			reqParamJson.put("object", Constants.ApiURL.REGIST_TIMELINE);
			reqParamJson.put("method", "POST");
			reqParamJson.put("argument", argJson);
			reqParamJson.put("header", headerJson);
		} catch (JSONException e) { e.printStackTrace(); }

		RequestHandler.getInstance().request(reqParamJson, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String id, int status, String response) {
				if (status != HttpURLConnection.HTTP_OK) {
					JSONObject retFail = new JSONObject();

					try { retFail.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL)); } catch (JSONException e) { e.printStackTrace(); }

					listener.onError(status, 600, retFail);
				} else {
					try {
						JSONObject reJson = new JSONObject(response);

						int error = reJson.optInt("error");
						reJson.remove("error");

						if (1000 == error) {
							JSONObject retObj = new JSONObject();
		          
							retObj.put("result", SelvasString.getString(SelvasString.se_str_REQUEST_SUCCESS));
							// After success the caller is answered, the local refresh listener is
							// notified directly, and then msg goes to the room. The room message
							// is what wakes other occupants' refresh listeners, since each client
							// ignores its own posts.
							listener.onSuccess(status, error, retObj);

							sendIncomingNewTimeLine();

							MultiUserChat muc = SelvasXmppConnectManager.getInstance().getMultiUserChat(mRoomJid);

							// With no cached room, as in polling mode, nothing is sent to the
							// room. Send failures are only logged, after success has already been
							// reported.
							if (muc != null) {
								try {
									muc.sendMessage(msg);
								} catch (SmackException.NotConnectedException e) {
									SelvasLog.d(TAG, e.getMessage());
								} catch (XMPPException e) {
									SelvasLog.d(TAG, e.getMessage());
								}
							}

						} else {
							listener.onError(status, error, reJson);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Util.sendJsonParseErrorCallback(listener);
					}
				}
			}
		});
	}

	/**
	 * Called on each poll tick. It reports only when the server's last entry time is later than
	 * the time saved by getTimeLineList, so a never-fetched timeline (saved time lower) reports at
	 * once. Non-200 responses, other codes and parse errors are dropped silently.
	 */
	void hasNewTimeLine() {
		JSONObject reqParamJson = new JSONObject();

		JSONObject headerJson = new JSONObject();
		JSONObject argJson = new JSONObject();

		try {
			headerJson.put("x-profile", "v1n");

			argJson.put("game_clan_id", mClanId);

			reqParamJson.put("object", Constants.ApiURL.GET_LAST_TIMELINE_TIME);
			reqParamJson.put("method", "POST");
			reqParamJson.put("argument", argJson);
			reqParamJson.put("header", headerJson);
		} catch (JSONException e) { e.printStackTrace(); }

		RequestHandler.getInstance().request(reqParamJson, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String id, int status, String response) {
				if (status == HttpURLConnection.HTTP_OK) {
					try {
						JSONObject reJson = new JSONObject(response);

						int error = reJson.optInt("error");

						if (1000 == error) {
							Long lastClanArticleTime = reJson.optLong(("result"));
							Long lastShowClanArticleTime = SharedUtil.getInstance().getLastTimeLineTime();
							
							SelvasLog.d(TAG, "lastClanArticleTime : " + lastClanArticleTime);
							SelvasLog.d(TAG, "lastShowClanArticleTime : " + lastShowClanArticleTime);
							SelvasLog.d(TAG, "lastShowClanArticleTime < lastClanArticleTime : " + (lastShowClanArticleTime < lastClanArticleTime));
							
							if (lastShowClanArticleTime < lastClanArticleTime) {
								sendHasNewTimeLine();
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Every poll is a one-shot task on a fresh Timer. Repeating comes from the task calling this
	 * again, and any pending tick is cancelled first, so only one chain runs.
	 */
	private synchronized void startPollingForHasNewTimeline() {
		if (mTimeLineTimer != null) {
			mTimeLineTimer.cancel();
			mTimeLineTimer = null;
		}
		
		if (mTimeLineTimer == null) {
			mTimeLineTimer = new Timer();
		}

		SelvasLog.d(TAG, "startPollingForHasNewTimeline");
		mTimeLineTimer.schedule(new TimeLineTimer(), NEW_TIMELINE_INTERVAL);
	}

	private synchronized void stopPollingForHasNewTimeline() {
		if (mTimeLineTimer != null) {
			mTimeLineTimer.cancel();
			mTimeLineTimer = null;
		}
	}
	
	/**
	 * The chain ends as soon as a refresh listener is set or the new-timeline listener is cleared,
	 * because the task then neither checks nor reschedules.
	 */
	class TimeLineTimer extends TimerTask {
		public void run() {
			synchronized (SelvasTimeline.this) {
				if (mRefreshTimeLineListener == null && mNewTimeLineListener != null) {
				  hasNewTimeLine();

				  startPollingForHasNewTimeline();
				}
			}
		}
	}

	/**
	 * Polling results are withheld while a refresh listener is set, so the two modes never both
	 * notify.
	 */
	private void sendHasNewTimeLine() {
		JSONObject retObj = new JSONObject();

		try { retObj.put("result", true); } catch (JSONException e) { e.printStackTrace(); }
		
		if( mRefreshTimeLineListener == null && mNewTimeLineListener != null) {
			mNewTimeLineListener.onSuccess(HttpURLConnection.HTTP_OK, 1000, retObj);
		}

	}

	/**
	 * Goes only to the refresh listener, with result true, HTTP 200 and code 1000.
	 */
	private void sendIncomingNewTimeLine() {
		JSONObject retObj = new JSONObject();

		try { retObj.put("result", true); } catch (JSONException e) { e.printStackTrace(); }

		if (mRefreshTimeLineListener != null) {
			mRefreshTimeLineListener.onSuccess(HttpURLConnection.HTTP_OK, 1000, retObj);
		}
	}

	/**
	 * Like sendInitFail, this fires only while mInitListener is set and then clears it.
	 */
	private void sendInitSuccess() {
		if (mInitListener != null) {
			JSONObject retFail = new JSONObject();

			try { retFail.put("result", "TimeLine is connected"); } catch (JSONException e) { e.printStackTrace(); }

			mInitListener.onSuccess(HttpURLConnection.HTTP_OK, 1000, retFail);
			mInitListener = null;
		}
	}

	private void sendInitFail(final int status) {
		if (mInitListener != null) {
			JSONObject retFail = new JSONObject();

			try { retFail.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR)); } catch (JSONException e) { e.printStackTrace(); }

			// Uses code 904 with the status of the HTTP response. It covers a missing result array
			// or category id.
			mInitListener.onError(status, 904, retFail);
			mInitListener = null;
		}
	}
}
