/*
 * Wraps Google Play Games sign-in for one Activity. setup stores a listener and runs init once.
 * init reads a client id, builds a GoogleApiClient with Google Sign-In (asking for a server auth
 * code and the user id) plus the Games API, and starts an optional-mode connection. The client's
 * own connection callbacks only log. The signed-in flag, player id and server auth code are filled
 * by the overload onConnected(GoogleSignInAccount), which then reports the outcome through
 * Selvas.getInstance().getGooglePlayGame().notifyListener. isSignedIn asks the live client, while
 * isConnected returns the flag set by that overload.
 */
package com.evraren.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

public class SignInGooglePlayGame implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "SignInGooglePlayGame";
	
	public static final int RC_SIGN_IN = 9001;
	public static final int RC_UNUSED = 9002;
	
	/**
	 * Last account passed to onConnected(GoogleSignInAccount); the same object passed again is
	 * reported as a failure instead of being re-applied.
	 */
	private GoogleSignInAccount mSignedInAccount = null;
	private GoogleApiClient mGoogleApiClient = null;
	private Activity mActivity = null;
	
	/**
	 * Set by setup after init has run once; later calls to setup log an error and return.
	 */
	private boolean mSetupDone = false;
	private SignInGooglePlayGameListener mListener = null;
	
	/**
	 * Set true only by onConnected(GoogleSignInAccount) and false by signOut; it is separate from
	 * the client's own isConnected state.
	 */
	private boolean isConnected = false;

	private String mPlayerId;

    /**
     * Server auth code copied from the account in onConnected(GoogleSignInAccount); null until
     * then, or if the account carries none.
     */
    private String mSeverAuthCode;
	
    public SignInGooglePlayGame(Activity act) {
		mActivity = act;
	}

	/** Whether or not the user is currently connected using Google APIs. */
	public boolean isConnected() {
        return isConnected;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getServerAuthToken() {
        return mSeverAuthCode;
    }

    /**
     * Sends the outcome to the listener given to setup: true calls onSignInSucceeded and false
     * calls onSignInFailed. It does nothing when no listener is set, and any Exception or Error
     * the listener throws is swallowed so it never reaches the caller.
     */
    public void notifyListener(boolean success) {
		try {
			if ( mListener != null ) {
				if ( success ) {
					mListener.onSignInSucceeded();
				}
				else {
					mListener.onSignInFailed();
				}
			}
		}
		catch ( Exception e ) {
		} 
		catch ( Error e ) {
		}
	}
	
    /**
     * Only logs; connection state is recorded by the GoogleSignInAccount overload instead.
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
    	SelvasLog.d(TAG, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
    	SelvasLog.d(TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    	SelvasLog.d(TAG, "onConnectionFailed");
    }

	/**
	 * Set up Google Play Game Service; must be called first before other operations can be used.
	 * 
	 * @param listener
	 */
	public void setup(SignInGooglePlayGameListener listener) {
		try {
			// A second call keeps the first listener and does not build another client.
			if (mSetupDone) {
				String error = "you cannot call setup() more than once!";
				SelvasLog.e(TAG, error);
				return;
			}
			else {
				mListener = listener;
			}
			
			// mSetupDone is still false here, so init's own repeat check passes. The flag is set
			// afterwards even when init returned early on a null activity.
			init();
			
			mSetupDone = true;
		} 
		catch ( Exception e ) {
			SelvasLog.d(TAG, "Exception : " + e.toString());
		} 
		catch ( Error e ) {
			SelvasLog.d(TAG, "error : " + e.toString());
		}
	}
	
	private void init() {
		String error = "";
		// Either check logs and returns before any client is built, which leaves mGoogleApiClient
		// null.
		if (mActivity == null) {
			error = "activity is null!";
		}
		else if (mSetupDone) {
			error = "you cannot call init() more than once!";
		}
		
		if ( !error.equals("") ) {
			SelvasLog.e(TAG, error);
			return;
		}
		
		// create the builder
		Context context = InternalContext.getInstance().getApplicationContext();
		// The id read by Util.getMetatStringData under the key com.evraren.clientId is the one
		// the server auth code is requested for.
		String client_id = Util.getMetatStringData(
				context, "com.evraren.clientId");
		
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(client_id)
                .requestId()
                .build();
		
		try {
			// This object is passed as both the connection and the failure callback, so connection
			// results reach the logging-only methods above.
			mGoogleApiClient = new GoogleApiClient.Builder(mActivity, this, this)
					// add the Api with the options we specify
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					// add the api
					.addApi(Games.API)
					// and build the client
					.build();
			
			if (!mGoogleApiClient.isConnected()) {
				// SIGN_IN_MODE_OPTIONAL lets the client connect without a signed-in user; build or
				// connect problems are logged, not thrown.
				mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
	        }
		} 
		catch ( Exception e ) {
			SelvasLog.d(TAG, e.toString());
		}
		catch( Error e ) {
			SelvasLog.d(TAG, e.toString());
		}
	}
	
	public GoogleApiClient getGoogleApiClient() {
		if ( mGoogleApiClient != null ) {
			return mGoogleApiClient;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Signs out of Games, disconnects and clears isConnected; mSignedInAccount, mPlayerId and the
	 * auth code keep their values.
	 */
	public void signOut() {
		if (mGoogleApiClient == null || !mGoogleApiClient.isConnected())
			return;
		
		Games.signOut(mGoogleApiClient);
		mGoogleApiClient.disconnect();

        isConnected = false;
	}
	
	/**
	 * must be called to check login in my game
	 * 
	 * @return whether the Google API client is connected
	 */
	public boolean isSignedIn() {
		 // Asks the client directly, unlike isConnected. It returns false when no client was
		 // built, and also when an Exception or Error is thrown.
		 boolean result = false;
		 
		 try {
			 if ( mGoogleApiClient != null &&
					 mGoogleApiClient.isConnected() )
					 result = true;
		} catch (Exception e) {
		}
		 catch ( Error e ) {
			 
		 }
		 
		 return result;
	}
	
	// Intentionally does nothing.
	public void signInSilently() {
    }
	
	/**
	 * Will called to callback listener to game code
	 * 
	 * @param googleSignInAccount
	 */
	public void onConnected(GoogleSignInAccount googleSignInAccount) {
		Log.d(TAG, "onConnected(): connected to Google APIs");
        // Compares references: when the same account object arrives twice, failure is reported and
        // the stored state is left unchanged.
        if (mSignedInAccount == googleSignInAccount) {
            Selvas.getInstance().getGooglePlayGame().notifyListener(false);
            return;
        }
        isConnected = true;
        mSignedInAccount = googleSignInAccount;

        // The player id is read through the Games API on the stored client, not from the account.
        mPlayerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        
        mSeverAuthCode = googleSignInAccount.getServerAuthCode();
        
        SelvasLog.d(TAG, "googleSignInAccount mPlayerId : " + mPlayerId);
        SelvasLog.d(TAG, "googleSignInAccount Id : " + googleSignInAccount.getId());
        // The ID token and auth code are logged only as present or null, never as their values.
        SelvasLog.d(TAG, "googleSignInAccount IdToken : "
        		+ (googleSignInAccount.getIdToken() != null ? "<hidden>" : "null"));
        SelvasLog.d(TAG, "googleSignInAccount ServerAuthCode: "
        		+ (googleSignInAccount.getServerAuthCode() != null ? "<hidden>" : "null"));
        
        SelvasLog.d(TAG, "googleSignInAccount Account : "
        		+ String.valueOf(googleSignInAccount.getAccount()));
        SelvasLog.d(TAG, "googleSignInAccount GivenName : " + googleSignInAccount.getGivenName());
        SelvasLog.d(TAG, "googleSignInAccount FamilyName : " + googleSignInAccount.getFamilyName());
        SelvasLog.d(TAG, "googleSignInAccount DisplayName : " + googleSignInAccount.getDisplayName());
        SelvasLog.d(TAG, "googleSignInAccount Email : " + googleSignInAccount.getEmail());
        if ( googleSignInAccount.getPhotoUrl() != null ) {
        	SelvasLog.d(TAG, "googleSignInAccount PhotoUrl : " +
        			googleSignInAccount.getPhotoUrl().toString());
        }
        else {
        	SelvasLog.d(TAG, "googleSignInAccount PhotoUrl : null");
        }
        
        Selvas.getInstance().getGooglePlayGame().notifyListener(true);
    }
	
	/**
	 * Logs the name of a sign-in failure status code.
	 * 
	 * @param status
	 */
	public void onFailed(int status) {
		// Only logs a label for each listed code; other codes are ignored, and the listener is
		// never notified from here.
		switch (status) {
	    case 12500:	// SIGN_IN_FAILED
	    	SelvasLog.d(TAG, "SIGN_IN_FAILED(" + status + ")");
	    	break;
	    case 12501:	// SIGN_IN_CANCELLED
	    	SelvasLog.d(TAG, "SIGN_IN_CANCELLED(" + status + ")");
	    	break;
	    case 12502:	// SIGN_IN_CURRENTLY_IN_PROGRESS
	    	SelvasLog.d(TAG, "SIGN_IN_CURRENTLY_IN_PROGRESS(" + status + ")");
	    	break;
	    case 4:		// NETWORK_ERROR
	    	SelvasLog.d(TAG, "NETWORK_ERROR(" + status + ")");
	    	break;
	    case 5:		// INVALID_ACCOUNT
	    	SelvasLog.d(TAG, "INVALID_ACCOUNT(" + status + ")");
	    	break;
	    case 7:		// NETWORK_ERROR
	    	SelvasLog.d(TAG, "NETWORK_ERROR(" + status + ")");
	    	break;
	    case 8:		// INTERNAL_ERROR
	    	SelvasLog.d(TAG, "INTERNAL_ERROR(" + status + ")");
	    	break;
	    default:
	    	break;
	    }
	}
	
	/**
	 * Callbacks the game receives through notifyListener.
	 */
	public interface SignInGooglePlayGameListener {
		// Signing in succeeded ( or already signed in )
		void onSignInSucceeded();
		
		// Signing in failed
		void onSignInFailed();
	}
}
