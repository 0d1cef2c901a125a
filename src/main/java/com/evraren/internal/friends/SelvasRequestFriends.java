/*
 * Sends the current user's friend requests to the server and reports each reply to the caller.
 * Every method builds a request JSON with the API URL constant as "object", POST as "method", an
 * "x-profile" header and, where a user is named, an "argument" holding user_id. It hands that JSON
 * to the shared RequestHandler. Each reply then comes back through a ResponseListener. Non-200
 * replies go to Selvas.callbackRequestError. A 200 reply is parsed, and its "error" code picks
 * onSuccess or onError on the caller's SelvasResponseListener.
 */
package com.evraren.internal.friends;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasRequestFriends {
	
	/**
	 * Log tag passed to SelvasLog for every message this class writes.
	 */
	private String TAG = "SelvasRequestFriends";
	
	private static SelvasRequestFriends sInstance;
	
	private SelvasRequestFriends() {
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards; the
	 * private constructor makes this the only way to obtain one.
	 */
	public static SelvasRequestFriends getInstance() {
		if(sInstance == null) {
			sInstance = new SelvasRequestFriends();
		}
		return sInstance;
	}
	
	
	/**
	 * 현재 유저가 요청받은 친구 요청 리스트를 불러온다.
	 * @param listener
	 */
	@Deprecated
	public void getFriendRequestList(final Selvas.SelvasResponseListener listener) {
		
		// This request carries no "argument" object, only the endpoint, method and header. A
		// JSONException while building it is only printed, and the request is sent anyway.
		JSONObject reqParam = new JSONObject();
		JSONObject header = new JSONObject();
		try {
			header.put("x-profile", "v1n");
			
			reqParam.put("object", Constants.ApiURL.GET_FRIEND_REQUEST_LIST);
			reqParam.put("method", "POST");
			reqParam.put("header", header);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		RequestHandler.getInstance().request(reqParam, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String requestId, int status, String response) {
				
				// Any HTTP status other than 200 is passed to Selvas.callbackRequestError with the
				// raw body, so the JSON parsing below only ever sees 200 replies.
				if(status != 200) {
					Selvas.getInstance().callbackRequestError(status, response, listener);
					
				} else {
					
					try {
						SelvasLog.e(TAG, "[getFriendRequestList] response : " + response);
						
						JSONObject responseJson = new JSONObject(response);
						int error = responseJson.optInt("error");
						JSONObject result = new JSONObject();
						
						// Only an "error" value of 1000 counts as success. A body without an
						// "error" key gives 0 from optInt and goes to onError.
						if(1000 == error) {
							
							JSONArray resultJson = new JSONArray();
							// optJSONArray returns null when "result" is missing or is not an
							// array. That null is replaced with an empty array, so a successful
							// call always hands the listener a "result" array.
							resultJson = responseJson.optJSONArray("result");
							if(resultJson == null) {
								resultJson = new JSONArray();
							}
							result.put("result", resultJson);
							
							listener.onSuccess(status, error, result);
							
						} else {
							// The success path sends a freshly built object, while the failure
							// path sends the server body itself with only its "error" key removed.
							responseJson.remove("error");
							listener.onError(status, error, responseJson);			
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						Selvas.getInstance().callbackRequestError(status, response, listener);
					}
					
				}

			}
		});
		
	}
	
	
	/**
	 * 게임 상대에게 친구요청을 보낸다.
	 * @param userId
	 * @param listener
	 */
	@Deprecated
	public void requestGameFriend(String userId, final Selvas.SelvasResponseListener listener) {
		
		SelvasLog.i(TAG, "[requestGameFriend] userId : " + userId);
		
		// Same request shape as the list call, plus an "argument" object such as {"user_id":"u1"}.
		JSONObject reqParam = new JSONObject();
		try {
			JSONObject header = new JSONObject();
			JSONObject reqArg = new JSONObject();
			header.put("x-profile", "v1n");
			reqArg.put("user_id", userId);
			
			reqParam.put("object", Constants.ApiURL.REQUEST_GAME_FRIEND);
			reqParam.put("method", "POST");
			reqParam.put("header", header);
			reqParam.put("argument", reqArg);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		RequestHandler.getInstance().request(reqParam, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String requestId, int status, String response) {
				
				if(status != 200) {
					Selvas.getInstance().callbackRequestError(status, response, listener);
					
				} else {
					
					try {
						SelvasLog.d(TAG, "[requestGameFriend] response : " + response);
						
						JSONObject responseJson = new JSONObject(response);
						int error = responseJson.optInt("error");
						// "error" is removed before branching, so onSuccess and onError both get
						// the rest of the body, and the code itself travels as a separate
						// argument.
						responseJson.remove("error");

						if(1000 == error) {
							listener.onSuccess(status, error, responseJson);
							
						} else {
							listener.onError(status, error, responseJson);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						Selvas.getInstance().callbackRequestError(status, response, listener);
					}
				}
				
			}
		});
		
	}
	

	
	
	/**
	 * 현재 유저가 요청받은 친구 요청을 수락한다.
	 * @param userId
	 * @param listener
	 */
	@Deprecated
	public void acceptFriend(String userId, final Selvas.SelvasResponseListener listener) {
		
		SelvasLog.i(TAG, "[acceptFriend] userId : " + userId);
		
		// Built and handled exactly like requestGameFriend; only the ACCEPT_FRIEND endpoint
		// differs.
		JSONObject reqParam = new JSONObject();
		try {
			JSONObject header = new JSONObject();
			JSONObject reqArg = new JSONObject();
			header.put("x-profile", "v1n");
			reqArg.put("user_id", userId);
			
			reqParam.put("object", Constants.ApiURL.ACCEPT_FRIEND);
			reqParam.put("method", "POST");
			reqParam.put("header", header);
			reqParam.put("argument", reqArg);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		RequestHandler.getInstance().request(reqParam, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String requestId, int status, String response) {
				
				if(status != 200) {
					Selvas.getInstance().callbackRequestError(status, response, listener);
					
				} else {

					try {
						SelvasLog.e(TAG, "[acceptFriend] response : " + response);
						
						JSONObject responseJson = new JSONObject(response);
						int error = responseJson.optInt("error");
						responseJson.remove("error");
						
						if(1000 == error) {
							listener.onSuccess(status, error, responseJson);
						} else {
							listener.onError(status, error, responseJson);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						Selvas.getInstance().callbackRequestError(status, response, listener);
					}
					
				}
				
			}
		});
	}
	
	
	
	/**
	 * 현재 유저가 요청받은 친구 요청을 거절한다.
	 * @param userId
	 * @param listener
	 */
	@Deprecated
	public void refuseFriend(String userId, final Selvas.SelvasResponseListener listener) {
		
		SelvasLog.i(TAG, "[refuseFriend] userId : " + userId);
		
		// Same as acceptFriend apart from the REFUSE_FRIEND endpoint; the listener gets the body
		// without "error" on either outcome.
		JSONObject reqParam = new JSONObject();
		try {
			JSONObject header = new JSONObject();
			JSONObject reqArg = new JSONObject();
			header.put("x-profile", "v1n");
			reqArg.put("user_id", userId);
			
			reqParam.put("object", Constants.ApiURL.REFUSE_FRIEND);
			reqParam.put("method", "POST");
			reqParam.put("header", header);
			reqParam.put("argument", reqArg);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		RequestHandler.getInstance().request(reqParam, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String requestId, int status, String response) {
				
				if(status != 200) {
					Selvas.getInstance().callbackRequestError(status, response, listener);
					
				} else {

					try {
						SelvasLog.e(TAG, "[refuseFriend] response : " + response);
						
						JSONObject responseJson = new JSONObject(response);
						int error = responseJson.optInt("error");
						responseJson.remove("error");
						if(1000 == error) {
							listener.onSuccess(status, error, responseJson);
						} else {
							listener.onError(status, error, responseJson);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						Selvas.getInstance().callbackRequestError(status, response, listener);
					}
					
				}
				
			}
		});
	}
	
	
	

	
}
