/*
 * Keeps one shared XMPP connection for the app and logs it in. When the server domain and port are
 * unknown, it fetches them with an HTTP request, then opens a TCP connection with security mode
 * enabled, then registers and logs in an account built from the game client id and user id. The
 * steps chain through xmppConnectLoginManage, getXmppDomainPort, connectXmpp, the connected
 * callback and loginXmpp, and the authenticated callback ends the chain. Any failure goes to
 * tryRepeatReconnect, which retries after five seconds up to a limit. SelvasChat objects in
 * mChatMap are told about disconnects on error and about the reconnects that follow them.
 */
package com.evraren.internal.chat;

import android.content.Context;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasXmppConnectManager {
	final  String TAG = "SelvasXmppConnectManager";
	/**
	 * Created lazily by getInstance and shared by all callers.
	 */
	private static SelvasXmppConnectManager sInstance = null;
	
	/**
	 * Retries are allowed while mTryConnectionCount is below this. Starting from 1, the count goes
	 * 1→2→3→4→5, so four retries happen before the first success. After authenticated resets it to
	 * 0, five retries are allowed.
	 */
	static final int MAX_RETRY = 5;
	
	XMPPConnection mXmppConnection = null;
	ConnectionConfiguration mConnectionConfiguration = null;
	Selvas.SelvasResponseListener mConnectListener = null;
	
	String mXmppDomain = null;
	int mXmppPort = -1;
	
	/**
	 * Used as both the account name and the password; built in loginXmpp.
	 */
	String mIdPw = null;
	
	HashMap<String, MultiUserChat> mMultiUserChatMap = null;
	HashMap<String, SelvasChat> mChatMap = null;
	
	private int	mTryConnectionCount = 1;
	/**
	 * Set by connectionClosedOnError and read by authenticated, which then calls onReconnected on
	 * every chat.
	 */
	private boolean mIsDisconnectedOnError = false;
	
	/**
	 * True from the start of an attempt until it authenticates, the connection closes, or retries
	 * run out. While it is true, xmppConnectLoginManage returns at once, so attempts never
	 * overlap.
	 */
	private boolean mIsConnecting = false;
	private boolean mIsRepeatRetry = true;
	
	public static SelvasXmppConnectManager getInstance(){
		if(sInstance == null){
			sInstance = new SelvasXmppConnectManager();
		}
		return sInstance;
	}
	
	private SelvasXmppConnectManager(){
		mMultiUserChatMap = new HashMap<String, MultiUserChat>();
	}
	
	public MultiUserChat getMultiUserChat(String jid){
		if(jid == null){
			return null;
		}
		return mMultiUserChatMap.get(jid);
	}
	
	
	public void setMultiUserChat(String jid, MultiUserChat muc){
		mMultiUserChatMap.put(jid, muc);
	}
	
	
	public void connect(
			final Selvas.SelvasResponseListener connectListener){
		connect(true, connectListener);
	}
	
	
	/**
	 * Does nothing when already authenticated or when the user id is null or empty; in that case
	 * the listener is neither stored nor called.
	 */
	public void connect(boolean isRepeat, final Selvas.SelvasResponseListener connectListener){
		SelvasLog.d(TAG, "connect : " + isAuthenticated());
		if(! isAuthenticated()){
			final String userId = SelvasUserInfoClass.getInstance().getUserId();
			if (userId != null && userId.length() >= 1) {
				mConnectListener = connectListener;
				xmppConnectLoginManage(isRepeat);
			}

		}
	}

	private boolean isConnected(){

		return ( mXmppConnection != null && mXmppConnection.isConnected());
	}

	public boolean isAuthenticated(){
		if(mXmppConnection != null){
			return mXmppConnection.isAuthenticated();
		}
		else{
			return false;
		}
	}
	
	/**
	 * The listener is stored and is called back from connectionClosed, not from this method. When
	 * not connected, only the listener is stored.
	 */
	public void disconnect(
			final Selvas.SelvasResponseListener connectListener){
		
		mConnectListener = connectListener;
		if(isConnected() ) {
		
			if(mMultiUserChatMap != null ) {
				final Set<String> keyset = mMultiUserChatMap.keySet();
				final Iterator<String> keys = keyset.iterator();
				while (keys.hasNext()) {
					final MultiUserChat muc = mMultiUserChatMap.get(keys.next());
					try {
						if (muc.isJoined()) {
							muc.leave();
						}
					} catch ( SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
				}
				mMultiUserChatMap.clear();
			}
			
			// Locks the instance because getSelvasChatClass and the connection callbacks also lock
			// it when they touch mChatMap.
			synchronized (this) {
				if(mChatMap != null ) {
					mChatMap.clear();
				}
			}

			try {
				mXmppConnection.disconnect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * Picks the next step from the current state: log in on an open connection, connect when the
	 * domain and port are known, otherwise fetch them first.
	 */
	public void xmppConnectLoginManage(boolean isRepeat){
	
		SelvasLog.d(TAG, "[xmppConnectLoginManage] isRepeat : " + isRepeat);
		
		if(mIsConnecting || isAuthenticated()){
			return;
		}
		
		// Set before any asynchronous step so that calls made in the meantime hit the guard above.
		mIsConnecting = true;
		mIsRepeatRetry = isRepeat;
		
		if(isConnected()){
			loginXmpp();
		}
		else if(mXmppDomain != null && mXmppPort > -1){
			connectXmpp();
		}
		else{
			getXmppDomainPort(isRepeat);
		}
	}
	
	private void connectXmpp() {
		SelvasLog.d(TAG, "[connectXmppServer] mTryConnectionCount : " + mTryConnectionCount );
		
		Context context = InternalContext.getInstance().getApplicationContext();
		
		SmackAndroid.init(context);
		mConnectionConfiguration = new ConnectionConfiguration(mXmppDomain, mXmppPort);
		mConnectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		mXmppConnection = new XMPPTCPConnection(mConnectionConfiguration);
		// The listener must be attached before connect, because a successful connect goes on to
		// login through the connected callback, not through code here.
		mXmppConnection.addConnectionListener(mXmppConnectionListener);
		
		try {
			mXmppConnection.connect();
			
		} catch (SmackException e) {
			e.printStackTrace();
			tryRepeatReconnect();
		} catch (IOException e) {
			e.printStackTrace();
			tryRepeatReconnect();
		} catch (XMPPException e) {
			e.printStackTrace();
			tryRepeatReconnect();
		}
	}

	private void loginXmpp() {
		try {
			// For example, client id 42 and user id u7 give "i42u7".
			mIdPw = "i" + SelvasAppInfoClass.getInstance().getGameClientId() + SelvasUserInfoClass.getInstance().getUserId();
			SelvasLog.d(TAG, "[loginXmpp]");
			final AccountManager accountManager = AccountManager.getInstance(mXmppConnection);
			// If the account already exists the server answers with an error, which reaches the
			// XMPPException branch below.
			accountManager.createAccount(mIdPw, mIdPw);

			mXmppConnection.login(mIdPw, mIdPw, "EvraRenChat");

		} catch (SmackException e) {
			e.printStackTrace();
			tryRepeatReconnect();
		} catch (IOException e) {
			e.printStackTrace();
			tryRepeatReconnect();
		} catch (XMPPException e) {
			e.printStackTrace();
			// Only the first space-separated word of the message is compared. A "conflict" reply
			// to registration leads straight to login with the same credentials.
			if ("conflict".equalsIgnoreCase(e.getMessage().split(" ")[0]) ) {
				SelvasLog.d(TAG, "conflict");

				try {
					mXmppConnection.login(mIdPw, mIdPw, "EvraRenChat");
				} catch (SaslException e1) {
					e1.printStackTrace();
					tryRepeatReconnect();
				} catch (XMPPException e1) {
					e1.printStackTrace();
					tryRepeatReconnect();
				} catch (SmackException e1) {
					e1.printStackTrace();
					tryRepeatReconnect();
				} catch (IOException e1) {
					e1.printStackTrace();
					tryRepeatReconnect();
				}
			} else if(e.getMessage().contains("not-authorized")) {
				// disconnect(null) clears mConnectListener, so the caller's listener is saved here
				// and put back for the retry.
				final Selvas.SelvasResponseListener listener = mConnectListener;
				disconnect(null);
				mConnectListener = listener;
				tryRepeatReconnect();
			} else {
				tryRepeatReconnect();
			}
		}
	}
	
	/**
	 * The retry runs on the Timer's thread after 5000 ms. run cancels the timer and clears
	 * mIsConnecting first, otherwise xmppConnectLoginManage would return without doing anything.
	 * When no retry is scheduled, mIsConnecting is cleared here so a later connect call can start
	 * again.
	 */
	private void tryRepeatReconnect(){
		if (isRetryConnect() && mIsRepeatRetry) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					mIsConnecting = false;
					xmppConnectLoginManage(mIsRepeatRetry);
				}
			}, 5000);
			
		}
		else{
			mIsConnecting = false;
		}
	}
	

	/**
	 * Checking also uses up one retry, because the counter is incremented whenever the answer is
	 * true.
	 */
	private boolean isRetryConnect() {
		SelvasLog.d(TAG, "[isRetryConnect] mTryConnectionCount : " + mTryConnectionCount );
		boolean retry = false;
		if (mTryConnectionCount < MAX_RETRY) {
			retry = true;
			mTryConnectionCount++;
		}
		return retry;
	}
	
	// Get Domain, Port for Timeline Server
	private void getXmppDomainPort(boolean isRepeat){

		final JSONObject reqParam = new JSONObject();
		try {
			reqParam.put("object", Constants.ApiURL.GET_TIMELINE_DOMAIN);
			reqParam.put("method", "GET");
			// The domain lookup is sent without a token.
			reqParam.put("isAttachToken", false);
		}
		catch (JSONException e) {
		}

		RequestHandler.getInstance().request(reqParam, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String requestId,
			                       int status, String response) {
				// Any status other than 200 counts as a failed attempt.
				if(status != 200){
					tryRepeatReconnect();
				}
				else{
					try {
						final JSONObject domainInfo = new JSONObject(response);
						// A missing domain gives null and a missing port gives -1; both must be
						// present or the attempt is retried.
						mXmppDomain = domainInfo.optString("domain", null);
						mXmppPort = domainInfo.optInt("port",-1);
						if(mXmppDomain != null && mXmppPort > -1){
							connectXmpp();
						}
						else{
							tryRepeatReconnect();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						tryRepeatReconnect();
					}
				}
			}
		});
	}

	private ConnectionListener mXmppConnectionListener = new ConnectionListener() {
		@Override
		public void authenticated(XMPPConnection connection) {
			SelvasLog.d(TAG, "[authenticated] mIsDisconnectedOnError : " + mIsDisconnectedOnError );
			// Reset to 0 rather than 1, so failures after a success get five retries instead of
			// four.
			mTryConnectionCount = 0;
			mIsConnecting = false;
			if (mConnectListener != null) mConnectListener.onSuccess(200, 1000, null);
			mConnectListener = null;
			synchronized (SelvasXmppConnectManager.this) {
				// Chats are told they have reconnected only when the previous close was an error;
				// a first login or a login after a normal disconnect skips this.
				if(mIsDisconnectedOnError && mChatMap != null){
					final Set<String> keyset = mChatMap.keySet();
					final Iterator<String> keys = keyset.iterator();
					while (keys.hasNext()) {
						final SelvasChat selvasChat = mChatMap.get(keys.next());
						selvasChat.onReconnected();
					}
				}
			}
			mIsDisconnectedOnError = false;
		}

		@Override
		public void connected(XMPPConnection arg0) {
			SelvasLog.d(TAG, "connected");
			loginXmpp();
		}

		@Override
		public void connectionClosed() {
			SelvasLog.d(TAG, "connectionClosed");
			mIsConnecting = false;
			// A normal close reports success to the listener stored by disconnect and then drops
			// it.
			if (mConnectListener != null) mConnectListener.onSuccess(200, 1000, null);
			mConnectListener = null;
		}

		@Override
		public void connectionClosedOnError(Exception arg0) {
			SelvasLog.d(TAG, "connectionClosedOnError");
			mIsDisconnectedOnError = true;
			mIsConnecting = false;
			synchronized (SelvasXmppConnectManager.this) {
				if(mChatMap != null){
					final Set<String> keyset = mChatMap.keySet();
					final Iterator<String> keys = keyset.iterator();
					while (keys.hasNext()) {
						final SelvasChat selvasChat = mChatMap.get(keys.next());
						selvasChat.onDisconnectedXmpp();
					}
				}
			}
		}

		@Override
		public void reconnectingIn(int arg0) {
			SelvasLog.d(TAG, "reconnectingIn");
		}

		@Override
		public void reconnectionFailed(Exception arg0) {
			SelvasLog.d(TAG, "reconnectionFailed");
		}

		@Override
		public void reconnectionSuccessful() {
			SelvasLog.d(TAG, "reconnectionSuccessful");
		}
	};
	
	/**
	 * Returns the same SelvasChat for the same room each time, creating the map and the entry on
	 * first use. A null room is stored under a fixed string key, but the SelvasChat is still built
	 * with the null room.
	 */
	public synchronized SelvasChat getSelvasChatClass(String chatRoom){
		if (mChatMap == null) {
			mChatMap = new HashMap<String, SelvasChat>();
		}

		String value = chatRoom;
		if (chatRoom == null) {
			value = "selvashub!@#$%^&*()";
		}
		SelvasChat selvasChat = mChatMap.get(value);
		if (selvasChat == null) {
			selvasChat = new SelvasChat(chatRoom);
			mChatMap.put(value, selvasChat);
		}
		return selvasChat;
	}
	
}
