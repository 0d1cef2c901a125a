/*
 * Older Play Games sign-in helper over a GoogleApiClient with the Games API. setup builds the
 * client for the Activity given to the constructor and keeps the listener. A sign-in attempt
 * (beginUserInitiatedSignIn, or onStart for a user who was signed in) connects the client. When a
 * user-initiated attempt fails with a result that has a resolution, the resolution is started once
 * from the Activity given to beginUserInitiatedSignIn, and its result, passed on through
 * onActivityResult, either connects again or ends the attempt. Every attempt ends in exactly one
 * listener call; disconnect and signOut end a pending attempt as a cancel.
 */
package com.evraren.playgames;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.evraren.api.SelvasString;
import com.evraren.internal.util.SelvasLog;

public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "GameHelper";

	public static final int CLIENT_GAMES = 0x01;

	/** Request code the sign-in resolution is started with. */
	private static final int RC_RESOLVE = 9003;

	// Play Games activity result codes a resolution may answer with.
	private static final int RESULT_SIGN_IN_FAILED = 10002;
	private static final int RESULT_LICENSE_FAILED = 10003;
	private static final int RESULT_APP_MISCONFIGURED = 10004;

	private final Activity mActivity;
	private final int mClientsToUse;
	private GoogleApiClient mGoogleApiClient = null;
	private GameHelperListener mListener = null;
	private boolean mDebugLog = false;

	/** True from the start of a sign-in attempt until its one listener call. */
	private boolean mConnecting = false;

	/**
	 * Activity a user-initiated attempt may start its resolution from; cleared once the resolution
	 * has started, so an attempt resolves at most once.
	 */
	private Activity mResolveActivity = null;

	/** Error code of the failure whose resolution is pending. */
	private int mResolvingErrorCode = ConnectionResult.SUCCESS;

	private SignInFailureReason mSignInFailureReason = null;
	private String mInvitationId = null;

	public GameHelper(Activity act, int clientsToUse) {
		mActivity = act;
		mClientsToUse = clientsToUse;
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	private void debugLog(String msg) {
		if (mDebugLog)
			SelvasLog.d(TAG, msg);
	}

	/**
	 * Builds the client and keeps the listener; no sign-in starts here.
	 */
	public void setup(GameHelperListener listener) {
		mListener = listener;

		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mClientsToUse & CLIENT_GAMES) != 0)
			builder.addApi(Games.API);
		mGoogleApiClient = builder.build();
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public boolean isSignedIn() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	/** Failure of the last attempt; null after a success or a user cancel. */
	public SignInFailureReason getSignInError() {
		return mSignInFailureReason;
	}

	public boolean hasSignInError() {
		return mSignInFailureReason != null;
	}

	/** Invitation id the last connection hint carried under "invitation", or null. */
	public String getInvitationId() {
		return mInvitationId;
	}

	/**
	 * Silent sign-in for a user who was signed in: when connectOnStart is true and the client is
	 * neither connected nor in an attempt, connects without any resolution.
	 */
	public void onStart(Activity act, boolean connectOnStart) {
		debugLog("onStart " + act + " connectOnStart : " + connectOnStart);
		if (connectOnStart && !mConnecting && !mGoogleApiClient.isConnected())
			connect(null);
	}

	/**
	 * Sign-in the user asked for. When already connected it succeeds at once; while an attempt is
	 * pending the request joins it. The external flag does not change the flow.
	 */
	public void beginUserInitiatedSignIn(Activity act, boolean isExternal) {
		debugLog("beginUserInitiatedSignIn isExternal : " + isExternal);
		if (mConnecting) {
			debugLog("sign-in already in progress");
			return;
		}
		if (mGoogleApiClient.isConnected()) {
			mSignInFailureReason = null;
			notifyListener(true);
			return;
		}
		connect(act);
	}

	private void connect(Activity resolveActivity) {
		mConnecting = true;
		mSignInFailureReason = null;
		mResolveActivity = resolveActivity;
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected");
		mInvitationId = connectionHint != null ? connectionHint.getString("invitation") : null;
		if (mConnecting) {
			mConnecting = false;
			mResolveActivity = null;
			notifyListener(true);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		debugLog("onConnectionSuspended cause : " + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("onConnectionFailed " + result);
		if (!mConnecting)
			return;

		if (mResolveActivity != null && result.hasResolution()) {
			Activity act = mResolveActivity;
			mResolveActivity = null;
			mResolvingErrorCode = result.getErrorCode();
			try {
				result.startResolutionForResult(act, RC_RESOLVE);
				return;
			} catch (IntentSender.SendIntentException e) {
				SelvasLog.e(TAG, "resolution could not start", e);
			}
		}
		giveUp(new SignInFailureReason(result.getErrorCode()));
	}

	/**
	 * Takes the resolution's result: RESULT_OK connects again, RESULT_CANCELED ends the attempt as
	 * a user cancel, and any other code ends it as a failure. Other request codes are ignored.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		debugLog("onActivityResult requestCode : " + requestCode + " responseCode : " + responseCode);
		if (requestCode != RC_RESOLVE || !mConnecting)
			return;

		if (responseCode == Activity.RESULT_OK)
			mGoogleApiClient.connect();
		else if (responseCode == Activity.RESULT_CANCELED)
			giveUp(null);
		else
			giveUp(new SignInFailureReason(mResolvingErrorCode, responseCode));
	}

	public void disconnect() {
		mGoogleApiClient.disconnect();
		if (mConnecting)
			giveUp(null);
	}

	public void signOut() {
		if (mGoogleApiClient.isConnected())
			Games.signOut(mGoogleApiClient);
		disconnect();
	}

	private void giveUp(SignInFailureReason reason) {
		mConnecting = false;
		mResolveActivity = null;
		mSignInFailureReason = reason;
		notifyListener(false);
	}

	private void notifyListener(boolean success) {
		if (mListener == null)
			return;
		if (success)
			mListener.onSignInSucceeded();
		else
			mListener.onSignInFailed();
	}

	public interface GameHelperListener {
		void onSignInSucceeded();

		void onSignInFailed();
	}

	/**
	 * Why an attempt failed: the connection error code and, when the resolution answered, its
	 * activity result code. toString is the message for the game.
	 */
	public static class SignInFailureReason {
		public static final int NO_ACTIVITY_RESULT_CODE = -100;

		private final int mServiceErrorCode;
		private final int mActivityResultCode;

		public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
			mServiceErrorCode = serviceErrorCode;
			mActivityResultCode = activityResultCode;
		}

		public SignInFailureReason(int serviceErrorCode) {
			this(serviceErrorCode, NO_ACTIVITY_RESULT_CODE);
		}

		public int getServiceErrorCode() {
			return mServiceErrorCode;
		}

		@Override
		public String toString() {
			switch (mActivityResultCode) {
			case RESULT_SIGN_IN_FAILED:
				return SelvasString.getString(SelvasString.gamehelper_sign_in_failed);
			case RESULT_LICENSE_FAILED:
				return SelvasString.getString(SelvasString.gamehelper_license_failed);
			case RESULT_APP_MISCONFIGURED:
				return SelvasString.getString(SelvasString.gamehelper_app_misconfigured);
			default:
				return SelvasString.getString(SelvasString.gamehelper_unknown_error);
			}
		}
	}
}
