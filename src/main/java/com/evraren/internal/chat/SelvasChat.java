/*
 * Joins one XMPP multi-user chat room through Smack and passes its group messages to the SDK's
 * chat listeners as JSON. The constructor builds a room address, either from a given room name or
 * from the client's country channel. enterChatRoom and registerNewChatMessageListener resolve and
 * join that room on background threads, and registerRoomMessageListener does the join and adds a
 * packet listener after a delay. mPacketListener turns each message into JSON through makeMsg,
 * then either sends it to the chat listener (now or after mNotifyInterval) or keeps up to 20 for
 * later with a one-time new-message notice. Joined rooms are stored in SelvasXmppConnectManager
 * keyed by mRoomJid, and the enter/leave result listener fires once and is then cleared.
 */
package com.evraren.internal.chat;

import android.content.Context;
import android.os.Handler;

import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.Base64;
import com.evraren.internal.util.Base64DecoderException;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasChat {
	public static final String TAG = "SelvasChat";

	/**
	 * Milliseconds to wait before adding the packet listener when joining only for the new-message
	 * notice; enterChatRoom passes 0 instead.
	 */
	private final long DELAY_ADD_NEW_CHAT_LISTENER = 1000L;
	
	/**
	 * Room in use; null until a name is given or a search result is copied in by
	 * registerRoomMessageListener.
	 */
	private String mRoomJid = null;
	/**
	 * Result of searchRoomJid, or the named room; registerRoomMessageListener falls back to it
	 * when mRoomJid is null.
	 */
	private String mSearchRoomJid = null;
	private String mDefaultCountryRoomJid = null; 
	/**
	 * Set true once a search finds a room whose name contains the user's country prefix, and never
	 * reset here.
	 */
	private boolean mHasCountryRoom = false;
	private boolean mIsSearchingRoom = false;
	/**
	 * Null only for rooms built from a given name; the enter and join code uses that null as the
	 * named-room flag.
	 */
	private String mConferenceName = null;
	
	/**
	 * Delivery delay in milliseconds; any value below 1 delivers messages at once.
	 */
	private int mNotifyInterval = 0;
	private Selvas.SelvasChatListener mChatListener = null;
	private Selvas.SelvasNewChatListener mNewChatMessageListener = null;	
	private Selvas.SelvasResponseListener mEnterLeaveListener = null;
	/**
	 * Holds messages received while only the new-chat listener is set; the buffer object is also
	 * the lock for packet handling and timer delivery.
	 */
	private ArrayList<JSONObject> mRecvMessageList = new ArrayList<JSONObject>();
	/**
	 * Shared across sends: sendChatMsg overwrites the per-user fields on this same object before
	 * every message.
	 */
	private JSONObject mMetaData = null;
	private Timer mSelvasChatTimer = null;
	private SelvasChatTimer mSelvasChatTask = null;
	/**
	 * Makes onHasNewChatListener fire once, until unregisterNewChatMessageListener or leaveChat
	 * clears it.
	 */
	private boolean mIsSendNewChatMessageCallback = false;
	/**
	 * Grows by 1000 on each unauthenticated enterChatRoom call and drops back to 0 once
	 * authenticated.
	 */
	private long mDelayTimeXmppNotLoginCallback = 0;
	private PacketFilter messageFilter;

	public SelvasChat(String roomName) {
		
		if(roomName == null){ // No room name: use the country channel
			String clientId = SelvasAppInfoClass.getInstance().getGameClientId();
			mConferenceName = clientId.substring(0, 4) + "-channel." + SelvasXmppConnectManager.getInstance().mXmppDomain;
			
			String country = SelvasUserInfoClass.getInstance().getCountry();
			
			mDefaultCountryRoomJid = country.toLowerCase() + "_0000001@" + mConferenceName;
			
		}else{
			String clientId = SelvasAppInfoClass.getInstance().getGameClientId();
			mRoomJid = clientId.substring(0, 4) + roomName + "@" + SelvasAppInfoClass.getInstance().getGameClientId().substring(0, 4) + "." + SelvasXmppConnectManager.getInstance().mXmppDomain;
			mSearchRoomJid = mRoomJid;
		}

		// Fields that stay the same for every message; sendChatMsg adds the per-user and time
		// fields.
		mMetaData = new JSONObject();
		try {
			Context ctx = InternalContext.getInstance().getApplicationContext();
			SelvasAppInfoClass appData = SelvasAppInfoClass.getInstance();			
			DeviceUtils deviceInfo = DeviceUtils.getInstance();
			mMetaData.put("client_id", appData.getGameClientId());
			mMetaData.put("version", appData.getAppVersion());
			mMetaData.put("os", deviceInfo.getOs());
			mMetaData.put("sdk_version", "3.3.2.0001");
			mMetaData.put("package_name", ctx.getPackageName());
			mMetaData.put("device", deviceInfo.getDevice_model());
			mMetaData.put("visible", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private MultiUserChat getMultiUserChat() {
		// Returns null until registerRoomMessageListener has stored a MultiUserChat for the
		// current mRoomJid.
		return SelvasXmppConnectManager.getInstance().getMultiUserChat(mRoomJid);
	}

	private boolean isJoinedRoom() {
		MultiUserChat muc = getMultiUserChat();
		return muc != null && muc.isJoined();
	}

	/**
	 * Joins in the background only when not already in the room. With no room yet it searches
	 * first, but does nothing if another search is already running; it then joins after
	 * DELAY_ADD_NEW_CHAT_LISTENER.
	 */
	public void registerNewChatMessageListener(Selvas.SelvasNewChatListener listener){ 
		mNewChatMessageListener = listener;
		
		if (!isJoinedRoom()) {
			new Thread(new Runnable() {			
				@Override
				public void run() {
					if(mRoomJid == null){

						if(!mIsSearchingRoom){
							try {
								searchRoomJid(); // 방검색
								// After a search mRoomJid is normally still null, and
								// registerRoomMessageListener copies mSearchRoomJid into it.
								if (mRoomJid == null){	
									registerRoomMessageListener(DELAY_ADD_NEW_CHAT_LISTENER);
								}
								else{
									SelvasLog.d(TAG, "already has room jid : " + mRoomJid);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}		
					}
					else{
						registerRoomMessageListener(DELAY_ADD_NEW_CHAT_LISTENER);
					}				
				}
			}).start();	
		}
	}

	public void setInterval(int interval) {
		mNotifyInterval = interval * 1000;
	}

	/**
	 * Both listeners are stored before any check, so every callback path below reports to this
	 * caller.
	 */
	public void enterChatRoom(final Selvas.SelvasChatListener listener, Selvas.SelvasResponseListener successListener) {
		mEnterLeaveListener = successListener;
		mChatListener = listener;
		
		if(SelvasXmppConnectManager.getInstance().isAuthenticated()){
			mDelayTimeXmppNotLoginCallback = 0;
			
			// Already in the room: report success at once, then pass any buffered messages to the
			// new chat listener.
			if (isJoinedRoom()) {
				dispatchEnterLeaveSucessCallback();
	
				if(mNewChatMessageListener != null && mChatListener!=null){
					synchronized (mRecvMessageList) {
						if(mRecvMessageList != null && mRecvMessageList.size()>0){
							// Cancels a pending timed delivery so the buffered batch is not
							// delivered twice.
							if(mSelvasChatTimer != null){
								mSelvasChatTimer.cancel();
								mSelvasChatTimer = null;
							}
							callbackRecvMsg(new ArrayList<JSONObject>(mRecvMessageList));
							mRecvMessageList.clear();
						}
					}
				}
			}else{	
				new Thread(new Runnable() {			
					@Override
					public void run() {	
						if(mRoomJid == null){	
							
							// Another thread is searching: this path goes on only if a country
							// room was found, and uses the default country room if the search has
							// not chosen one yet. Otherwise it sends no callback here.
							if(mIsSearchingRoom){							
								if(mHasCountryRoom == true){
									if(mSearchRoomJid == null){
										mRoomJid = mDefaultCountryRoomJid;
									}				
									registerRoomMessageListener(0);
								}
							}else{
								try {
									searchRoomJid(); // 방검색
									registerRoomMessageListener(0);
								} catch (Exception e) {
									e.printStackTrace();
									// A failed search reports code 911 and clears the chat
									// listener.
									dispatchEnterLeaveFailCallback(911);
								}
							}			
						}else{													
							if(mConferenceName == null){ // Named room, entered without checking its state
								registerRoomMessageListener(0);
							}
							else if(isAvailableEnterRoom(mRoomJid)){ // Open Room Enter
								registerRoomMessageListener(0);
							}
							else{ // Closed Room Enter								
								mRoomJid = mDefaultCountryRoomJid;
								registerRoomMessageListener(0);
								try {
									searchRoomJid();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}				
					}
				}).start();	
			}	
		}else{ // Xmpp not login
			// Fail callback with a delay growing by 1s per call, capped at the max
			
			long MAX_DELAY_TIME_XMPP_NOT_LOGIN_CALLBACK = 20 * 1000;
			mDelayTimeXmppNotLoginCallback += 1000;
			// Example: the third call in a row waits 3000 ms; from the twentieth call on the wait
			// stays at 20000 ms.
			long callbackDelay = mDelayTimeXmppNotLoginCallback >= MAX_DELAY_TIME_XMPP_NOT_LOGIN_CALLBACK ? MAX_DELAY_TIME_XMPP_NOT_LOGIN_CALLBACK : mDelayTimeXmppNotLoginCallback;
			
			// new Handler() binds to the calling thread's Looper, so this branch must run on a
			// thread that has one.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					dispatchEnterLeaveFailCallback(910);
				}
			}, callbackDelay);
			
			// Asks the manager to connect and log in again; the failure callback still fires after
			// the delay.
			SelvasXmppConnectManager.getInstance().xmppConnectLoginManage(false);
		}
	}

	/**
	 * A room can be entered when its subject is empty or "open".
	 */
	private boolean isAvailableEnterRoom(String roomJid){
		// Any Smack error or missing room info leaves the answer false, so the caller treats the
		// room as closed.
		boolean isAvailable = false;
		
		try {
			RoomInfo info = MultiUserChat.getRoomInfo(SelvasXmppConnectManager.getInstance().mXmppConnection, roomJid);

			if (info != null) {
				String subject = info.getSubject();
				if(subject.isEmpty() || subject.equalsIgnoreCase("open") ){
					isAvailable = true;
				}
			}

		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}					
		return isAvailable;
	}

	/**
	 * The room is left only when no chat listener is using it either.
	 */
	public void unregisterNewChatMessageListener(){
		mNewChatMessageListener = null;			
		mIsSendNewChatMessageCallback = false;
		SelvasLog.d(TAG, "[unregisterNewChatMessageListener] mChatListener : " + mChatListener);
		
		if (mChatListener == null && isJoinedRoom()) {
			leaveRoom();
		}
	}

	/**
	 * Clears the chat listener. If the new-message listener is still set, the room is kept unless
	 * it differs from the searched room; in that case it leaves and rejoins mSearchRoomJid after a
	 * delay. That rejoin may use up the result listener before the final success call.
	 */
	public void leaveChat(Selvas.SelvasResponseListener listener) {
		mEnterLeaveListener = listener;

		mChatListener = null;
		mIsSendNewChatMessageCallback = false;
		SelvasLog.d(TAG, "[leaveChat] mNewChatMessageListener : " + mNewChatMessageListener);
		
		if (isJoinedRoom()) {
			
			if(mNewChatMessageListener == null){
				leaveRoom();
			}else{				
				SelvasLog.d(TAG, "[leaveChat] mRoomJid : " + mRoomJid + ", mSearchRoomJid : " + mSearchRoomJid);
				
				if(mRoomJid != null && mSearchRoomJid != null && mRoomJid.equals(mSearchRoomJid) == false){
					leaveRoom();
					mRoomJid = null;
					registerRoomMessageListener(DELAY_ADD_NEW_CHAT_LISTENER);
				}				
			}	
		}
		dispatchEnterLeaveSucessCallback();
	}

	public void leaveRoom(){
		MultiUserChat muc = getMultiUserChat();
		try {
			if (muc != null) {
				muc.leave();
			}
		}catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only while a chat session is active: it notifies the listener, then leaves the room.
	 */
	public void onDisconnectedXmpp(){
		if(mChatListener != null){
			mChatListener.onDisconnected();
			leaveRoom();
		}
	}

	/**
	 * Rejoins under the user id as occupant nickname, which makeMsg reads back as the sender's id.
	 */
	public void onReconnected(){
		if(mChatListener != null && getMultiUserChat() != null){
			mChatListener.onReconnected();
			SelvasLog.d(TAG, "[onReconnected] call registerRoomMessageListener");
			
			try {
				MultiUserChat muc = getMultiUserChat();
				muc.join(SelvasUserInfoClass.getInstance().getUserId());
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (XMPPException.XMPPErrorException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing unless a chat listener is set and the room is joined.
	 */
	public void sendChatMsg(String message) {
		if (mChatListener == null) {
			return;
		}
	
		if (!isJoinedRoom()) {
			return;
		}
	
		// Base64
		String base64String;
	
		try {
			// Android's default charset is UTF-8, which matches the UTF-8 decode in makeMsg.
			base64String = Base64.encode(message.getBytes());
	
		// Sends the body as {"metadata": {...}, "userdata": {"message": base64}}, the same shape
		// makeMsg parses.
		JSONObject message_json = new JSONObject();
		JSONObject msgObj = new JSONObject();

		SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
		
		mMetaData.put("localtime", System.currentTimeMillis());
		mMetaData.put("user_id", userInfo.getUserId());
		mMetaData.put("country", userInfo.getCountry());
		mMetaData.put("language", userInfo.getInternalLanguage());
		mMetaData.put("nickname", userInfo.getUserNick());

		message_json.put("message", base64String);
		msgObj.put("metadata", mMetaData);
		msgObj.put("userdata", message_json);

		MultiUserChat muc = getMultiUserChat();
		muc.sendMessage(msgObj.toString());	
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins mRoomJid, falling back to mSearchRoomJid, and reports the result through the one-shot
	 * enter/leave listener. An already joined room reports success at once.
	 */
	void registerRoomMessageListener(long delayTime){	 
		SelvasLog.d(TAG, "[addRoomListener] roomJid : " + mRoomJid);
		SelvasLog.d(TAG, "[addRoomListener] searchRoomJid : " + mSearchRoomJid);
		
		if (isJoinedRoom()) {
			SelvasLog.d(TAG, "already join the rooom");
			dispatchEnterLeaveSucessCallback();
			return;
		}
		if (mRoomJid == null) {
			if (mSearchRoomJid == null) {
				// Code 909 means neither a chosen nor a searched room exists.
				dispatchEnterLeaveFailCallback(909);
				return;
			} else {
				mRoomJid = mSearchRoomJid;
			}
		}

		try {			
			MultiUserChat muc = getMultiUserChat();
			// A new MultiUserChat is made only the first time for this address; later calls just
			// rejoin, so the packet listener is not added again.
			if(muc == null){
				muc = new MultiUserChat(SelvasXmppConnectManager.getInstance().mXmppConnection, mRoomJid);			
				if(mConferenceName == null){// Named room: create it if it does not exist yet
					// createOrJoin returns true when the room was just created; only then is it
					// configured.
					if (muc.createOrJoin(SelvasUserInfoClass.getInstance().getUserId())) {
						Form form = muc.getConfigurationForm();
						Form submitForm = form.createAnswerForm();
						List<String> maxUsersList = new ArrayList<String>();
						maxUsersList.add("0"); //최대 인원을 0으로 설정, 인원제한 걸지않아도 됨
						submitForm.setAnswer("muc#roomconfig_maxusers", maxUsersList);
						muc.sendConfigurationForm(submitForm);	
					}else{
						muc.join(SelvasUserInfoClass.getInstance().getUserId());
					}
				}else{
					muc.join(SelvasUserInfoClass.getInstance().getUserId());
				}
				
				// The listener is added on a Timer thread after delayTime. It accepts only
				// groupchat messages from mRoomJid that have a body, and mRoomJid is read when the
				// timer runs.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {					
					@Override
					public void run() {
						timer.cancel();
						SelvasLog.d(TAG, "addMessgeListener");
						messageFilter = new AndFilter(FromMatchesFilter.create(mRoomJid), new MessageTypeFilter(Message.Type.groupchat));
						messageFilter = new AndFilter(messageFilter, new PacketFilter() {
							@Override
							public boolean accept(Packet packet) {
								Message msg = (Message) packet;
								if(msg.getBody()==null)
									return false;
								return true;
							}
						});
						SelvasXmppConnectManager.getInstance().mXmppConnection.addPacketListener(mPacketListener, messageFilter);
		
					}
				}, delayTime);
				// Stored so getMultiUserChat and isJoinedRoom find it under mRoomJid.
				SelvasXmppConnectManager.getInstance().setMultiUserChat(mRoomJid, muc);
			}else{
				muc.join(SelvasUserInfoClass.getInstance().getUserId());
			}	

			// Success is reported before the delayed packet listener is in place.
			dispatchEnterLeaveSucessCallback();

		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
			dispatchEnterLeaveFailCallback(911);

		}catch (SmackException e) {
			e.printStackTrace();
			dispatchEnterLeaveFailCallback(911);
		}		
	}	

	/**
	 * Lists the channel's hosted rooms and sorts them into the user's country rooms ("<country>_"
	 * in the name) and default rooms ("00_"). It picks the open country room with the fewest
	 * occupants, or else the default room with an empty subject and the fewest occupants. Example:
	 * kr_a open with 5, kr_b subject "closed" with 2, kr_c empty subject with 3 gives kr_c.
	 */
	private void searchRoomJid() throws Exception{
		mIsSearchingRoom = true;
		try {
			String clientId = SelvasAppInfoClass.getInstance().getGameClientId();
			mConferenceName = clientId.substring(0, 4) + "-channel." + SelvasXmppConnectManager.getInstance().mXmppDomain;
			String country = SelvasUserInfoClass.getInstance().getCountry();	
			mDefaultCountryRoomJid = country.toLowerCase() + "_0000001@" + mConferenceName;							//current country room jid	
			Collection<HostedRoom> rooms = MultiUserChat.getHostedRooms(SelvasXmppConnectManager.getInstance().mXmppConnection, mConferenceName);
			Iterator<HostedRoom> it = rooms.iterator();
			String userCountry = SelvasUserInfoClass.getInstance().getCountry().toLowerCase() + "_";
			ArrayList<String> countryRoomList = new ArrayList<String>();
			ArrayList<String> defaultRoomList = new ArrayList<String>();

			SelvasLog.d(TAG, "userCountry : " + userCountry);
			while (it.hasNext()) {
				HostedRoom room = it.next();				
				if (room != null) {	
					String roomName = room.getName().toLowerCase();
					final String DEFAULT_COUNTRY = "00_";
					
					// rooms of the user's country
					if(roomName.contains(userCountry) == true){
						mHasCountryRoom = true;
						countryRoomList.add(room.getJid());
					}
					// 00_ xxxxxxx
					else if(roomName.contains(DEFAULT_COUNTRY) == true){					
						defaultRoomList.add(room.getJid());
					}
				}	
			}
			//== state check
			mSearchRoomJid = null;
			if(countryRoomList.size() > 0){					
				// Start value for the least-occupants search; rooms with 999999 or more occupants
				// are never chosen.
				int minCountryRoomMembers = 999999;
				for(String jid : countryRoomList){
					RoomInfo info = MultiUserChat.getRoomInfo(SelvasXmppConnectManager.getInstance().mXmppConnection, jid);
					String subject = info.getSubject();

					if (subject.isEmpty() || subject.equalsIgnoreCase("open")) {
						if(minCountryRoomMembers > info.getOccupantsCount()){
							minCountryRoomMembers = info.getOccupantsCount();
							mSearchRoomJid = jid;
							SelvasLog.d(TAG, "update SearchRoomJid : " + mSearchRoomJid);
						}
					}
				}
			}	
			// == room jid check
			if(mSearchRoomJid == null){
				int minDefaultRoomMembers = 999999;
				String defaultRoomJid = null;
				for(String jid : defaultRoomList){
					RoomInfo info = MultiUserChat.getRoomInfo(SelvasXmppConnectManager.getInstance().mXmppConnection, jid);
					if(info.getSubject().isEmpty()){					
						if(minDefaultRoomMembers > info.getOccupantsCount()){
							minDefaultRoomMembers = info.getOccupantsCount();
							defaultRoomJid = jid;
						}
					}
				}
				SelvasLog.d(TAG, "update SearchRoomJid : " + mSearchRoomJid);
				// The default result replaces mSearchRoomJid even when it is null.
				mSearchRoomJid = defaultRoomJid;
			}	
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
			throw e;
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
			throw e;
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The flag is cleared even when the exception is passed on, so later callers can
			// search again.
			mIsSearchingRoom = false;
		}
	}	

	/**
	 * Handles each accepted packet under the buffer lock, first cancelling any pending timed
	 * delivery and carrying its batch into the next one.
	 */
	private PacketListener mPacketListener = new PacketListener() {

		public void processPacket(Packet packet) throws SmackException.NotConnectedException {
			SelvasLog.d(TAG, "getMessage");
			synchronized (mRecvMessageList) {
				ArrayList<JSONObject> msgList = new ArrayList<JSONObject>();
				if(mSelvasChatTimer != null) {
					if(mSelvasChatTask.cancel())	msgList = mSelvasChatTask.mMsgObject;
					mSelvasChatTimer.cancel();
					mSelvasChatTimer = null;
				}

				JSONObject msgObj = makeMsg(packet);

				if(msgObj != null){
					SelvasLog.d(TAG, "msgObj : " + msgObj);
					// With a chat listener set, the message joins the batch still waiting for
					// delivery, if any.
					if (mChatListener != null)
					{		
						msgList.add(msgObj);
						callbackRecvMsg(msgList);
					} else {				
						if (mNewChatMessageListener != null){
							if (mRecvMessageList == null) {
								mRecvMessageList = new ArrayList<JSONObject>();
							}
							mRecvMessageList.add(msgObj);

							// The buffer keeps the latest 20: a 21st message drops the oldest.
							int mMaxRecentChatNumber = 20;
							if (mRecvMessageList.size() > mMaxRecentChatNumber) {
								mRecvMessageList.remove(0);
							}
							
							if(mIsSendNewChatMessageCallback == false){	
								mIsSendNewChatMessageCallback = true;
								if (mNewChatMessageListener != null) {
									mNewChatMessageListener.onHasNewChatListener();	
								}
							}
						}
					}
				} else if (msgList.size() > 0) {
					callbackRecvMsg(msgList);
				}
			}
		}
	};

	/**
	 * Returns null for bodies that are not JSON, messages marked invisible, or messages without
	 * userdata.message. The sender id from metadata is replaced by the occupant resource of the
	 * from address when that is not empty.
	 */
	private JSONObject makeMsg(Packet packet) {	
		try {
			Message msg = (Message)packet;
			JSONObject recvMsg = new JSONObject(msg.getBody());

			JSONObject metaData = recvMsg.optJSONObject("metadata");

			String userId = null;
			String nickName = null;
			boolean isVisible = true;

			if(metaData != null){						
				userId = metaData.optString("user_id", "000000000");
				nickName = metaData.optString("nickname", "system");
				isVisible = metaData.optBoolean("visible", true);
			}

			// Room members join with their user id as occupant nickname
			String from = msg.getFrom();
			if (from != null) {
				String occupantId = StringUtils.parseResource(from);
				if (occupantId != null && !occupantId.isEmpty()) {
					userId = occupantId;
				}
			}
			JSONObject userData = recvMsg.optJSONObject("userdata");

			if( isVisible ){
				if(userData != null){
					String message = userData.optString("message", null);
					if(message != null){
						JSONObject object = new JSONObject();
						object.put("msg", new String(Base64.decode(message.getBytes()), "UTF-8"));

						object.put("user_id", userId);
						object.put("nickname", nickName);		
						
						long msgTime = -1;
						// The message time comes from the legacy jabber:x:delay stamp, which
						// servers add to replayed history.
						DelayInformation delayInformation = (DelayInformation)packet.getExtension("x", "jabber:x:delay");
						
						if(delayInformation != null)	msgTime = delayInformation.getStamp().getTime();
						
						SelvasLog.d(TAG, "msgTime : " + msgTime);
						
						//서버에서 msg_time에 대한 값을 내려주지 않을 경우 System.currentTimeMillis()를 대입
						if(msgTime < 0)	msgTime = System.currentTimeMillis();
						
						object.put("msg_time", msgTime);
						return object;
					}
				}
			}					
		} catch (JSONException e) {
			// A non-JSON body is only logged and the method returns null, so the packet is
			// dropped.
			Message msg = (Message)packet;
			SelvasLog.d(TAG, "msg : " + msg.toString());
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (Base64DecoderException e) {
			e.printStackTrace();
		}
		return null;
	}		

	private void callbackRecvMsg(ArrayList<JSONObject> msg){
		SelvasLog.d(TAG, "[callbackRecvMsg] mNotifyInterval : " + mNotifyInterval);
		SelvasLog.d(TAG, "[callbackRecvMsg] msg.size : " + msg.size());
		// Example: interval 500 schedules the batch 500 ms later on a new Timer; a later packet
		// cancels it and carries the batch into its own.
		if(mNotifyInterval < 1){
			if(mChatListener != null && msg.size() > 0)	mChatListener.onChatMessage(msg);		
		}else{
			mSelvasChatTimer = new Timer();
			mSelvasChatTask = new SelvasChatTimer(msg);
			mSelvasChatTimer.schedule(mSelvasChatTask, mNotifyInterval);
		}
	}

	/**
	 * Delivers one batch under the buffer lock, and only if the chat listener is still set when it
	 * runs.
	 */
	class SelvasChatTimer extends TimerTask{
		ArrayList<JSONObject> mMsgObject = null;

		public SelvasChatTimer(ArrayList<JSONObject> msg){
			this.mMsgObject = msg;
		}

		@Override
		public void run() {
			synchronized (mRecvMessageList) {
				if(mChatListener != null && mMsgObject.size()>0){
					mChatListener.onChatMessage(mMsgObject);
				}	
			}			
		}
	}

	/**
	 * Fires at most once per stored listener, then clears it, so repeated success paths notify
	 * only once.
	 */
	private void dispatchEnterLeaveSucessCallback()
	{								
		
		JSONObject result = new JSONObject();
		
		try {
			result.put("result", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (mEnterLeaveListener != null) {								
			mEnterLeaveListener.onSuccess(200,
											 1000,
											 result);
			mEnterLeaveListener = null;
		}		
	}

	private void dispatchEnterLeaveFailCallback(int statusCode)
	{	   
		// Clearing the chat listener makes later packets go to the buffer path, or be dropped when
		// no new-chat listener is set either.
		mChatListener = null;
		
		JSONObject result = new JSONObject();
		
		try {
			result.put("result", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (mEnterLeaveListener != null) {						
			// Passes 200 followed by the failure code, such as 909, 910 or 911.
			mEnterLeaveListener.onError(200,
										statusCode,
			                            result);						
			mEnterLeaveListener = null;
		}		
	}
}
