/*
 * Runs one of three Google flows in a short-lived activity, picked by the integer
 * "com.evraren.PURPOSE" extra: 1 starts an in-app purchase through the shared SelvasIabHelper, 2
 * starts a user-initiated Play Games sign-in through GameHelper, and 3 starts a Google sign-in
 * intent. onCreate reads the extras and starts the chosen flow. onActivityResult sends the
 * returned result back to the helper or the Selvas singleton, and the activity closes itself once
 * the flow reports back. The purchase helper and listener come from SelvasPayment.INSTANCE, so
 * they are shared with the rest of the payment code. onStart and onStop open and close a
 * statistics session around the visible lifetime.
 */
package com.evraren.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.util.SelvasLog;
import com.evraren.login.SignInGooglePlayGame;
import com.evraren.playgames.GameHelper;
import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasIabHelper;

public class SelvasPurchaseActivity extends Activity {
	private static final String TAG = "SelvasPurchaseActivity";
	
	Selvas mSelvas;
	
	/**
	 * Passed to launchPurchaseFlow and used again in onDestroy's finishActivity, so a purchase
	 * screen that is still open closes along with this one.
	 */
	static final int SelvasRequestCode = 16571;
	/**
	 * Set in onCreate and read again in onActivityResult. It is 0 when the extra is missing, which
	 * reaches the final else and finishes at once.
	 */
	int mActivityType;

	SelvasIabHelper mSelvasIabHelper;
	SelvasIabPurchaseListener mSelvasIabPurchaseListener;
	
	String mSku;
	String mItemType;
	
	String mPayload;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
      
        // Sets the application context only when none is set yet, so an earlier context is not
        // replaced by this activity.
        if(InternalContext.getInstance().getApplicationContext() == null)
        	InternalContext.getInstance().setApplicationContext(this);
               
        mSelvas = Selvas.getInstance();
        // None of the flows can run without the Selvas singleton, so the activity closes right
        // away.
        if(mSelvas == null){
        	finish();
        } else {
            Intent intent = getIntent();
            mActivityType = intent.getIntExtra("com.evraren.PURPOSE", 0);
            SelvasLog.d(TAG, "[onCreate] this : " + this + ", mActivityType : " + mActivityType);
            
            if(mActivityType == Selvas.ACTIVITY_TYPE_PURCHASE){  // Selvas Purchase
                try	{
                	mSelvasIabHelper = SelvasPayment.INSTANCE.getSelvasIabHelper();
                	mSelvasIabPurchaseListener = SelvasPayment.INSTANCE.getSelvasIabPurchaseListener();
                	
            		// With no external purchase listener there is nobody to receive a result, so
            		// no purchase flow is started.
            		if( SelvasPayment.INSTANCE.notHaveExternalPurchaseListener() )
            			finish();
            		else {            		
            			mSku = intent.getStringExtra("com.evraren.SKU");
                        mItemType = intent.getStringExtra("com.evraren.ITEMTYPE");
                        mPayload = intent.getStringExtra("com.evraren.PAYLOAD");
                        
                        /* Launch purchase flow.  이미 flow가 돌고 있는 상태에서 다시 호출하면 in progress 에러가 발생하므로,
                         * 이전 flow를 종료시키고 액티비티를 닫는다.
                         * */
                        if( (mSelvasIabHelper != null) && (mSelvasIabHelper.isAsyncInProgress()) ){
                        	// 이전 flow 종료시켜준다.
                        	mSelvasIabHelper.flagEndAsync();
                        
                        	// 리스너에 취소 결과를 전달한다.
                        	IabResult result = new IabResult(-1005, SelvasString.getString(10));
                        	// The listener gets code -1005 with SelvasString message 10, the same
                        	// pair that onDestroy sends when it ends a flow still in progress.
                        	mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
                        	
                        	finish();
                        	
                        } else {	
                        	// The callback passes the result to the external listener and then
                        	// closes the activity, so the activity stays open exactly as long as
                        	// the purchase flow.
                        	mSelvasIabHelper.launchPurchaseFlow(this, mSku, mItemType, SelvasRequestCode, 

                        			// Create a callback to be triggered when the purchase flow finishes.
                                     new SelvasIabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                	mSelvasIabPurchaseListener.onSelvasIabPurchase(result, info);
                                	finish();
                                }
                            }, mPayload);                        
                        }
            		}
               } catch(Exception e) {
					// Any exception while setting up the purchase reaches the listener as result
					// code 3, carrying the exception message, which may be null.
					IabResult result = new IabResult(3, e.getMessage());
					mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
					finish();
            	}
                
            } else if(mActivityType == Selvas.ACTIVITY_TYPE_GOOGLE_PLAY){ // Selvas User Login
            	try {
                    GameHelper gameHelper = mSelvas.getSelvasGameHelper();

                    if(gameHelper == null) {
                        finish();
                    } else {
                    	// 로그인이 끝나면 이 액티비티를 닫도록 리스너를 등록한다.
						mSelvas.setInternalActivityGoogleSignInListener(SelvasPurchaseActivity.this, new Selvas.InternalActivityGoogleLoginListener() {				
							@Override
							public void onFinished() {	
								SelvasLog.d(TAG, "onFinished");
								finish();
							}
						});
                        
                        // The onFinished listener is registered before sign-in begins, so the
                        // activity can close whenever sign-in completes. Errors as well as
                        // exceptions are caught below, so a failing setup still closes the
                        // activity.
                        gameHelper.beginUserInitiatedSignIn(this, false);
                    }
            	} catch(Exception e) {
            		finish();
            	} catch(Error e) {
            		finish();
            	} 
            }
            else if (mActivityType == Selvas.ACTIVITY_TYPE_GOOGLE_PLAY_V2)
			{
				SignInGooglePlayGame googlePlayGame = mSelvas.getGooglePlayGame();

				// connect is called only when the client exists and is not yet connected.
				// The sign-in intent below is built from that same client.
				if(! googlePlayGame.isConnected() && googlePlayGame.getGoogleApiClient() != null)
					googlePlayGame.getGoogleApiClient().connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);

				if(googlePlayGame.getGoogleApiClient() != null)
				{
					SelvasLog.d(TAG, "onCreate GoogleApiClient exist");
					Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googlePlayGame.getGoogleApiClient());

					startActivityForResult(signInIntent, SignInGooglePlayGame.RC_SIGN_IN);

				}
				else
				{
					SelvasLog.d(TAG, "onCreate GoogleApiClient null");
					finish();
				}
			}
			else
				finish();
        }
	}
	
	@Override
	protected void onStart() {
		// The session starts here and stops in onStop, so each visible period of the activity is
		// paired with one session.
		SelvasSessionHandler.getInstance().startSession();
		
		super.onStart();
	}

	@Override
    protected void onResume() {
        super.onResume();
    }
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// If the activity is destroyed while a purchase is in progress, the helper's async flag is
		// cleared, the listener gets a cancel result, and the purchase activity started with
		// SelvasRequestCode is closed.
		if( (mSelvasIabHelper != null) && (mSelvasIabHelper.isAsyncInProgress()) ){	// 진행중이던 인앱결제를 강제로 종료한다.
        	mSelvasIabHelper.flagEndAsync();
        	
        	// 인앱결제 종료 listener를 통해 callback 호출
        	IabResult result = new IabResult(-1005, SelvasString.getString(10));
        	mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
        	
        	finishActivity(SelvasRequestCode);	// 해당 Activity를 finish한다.
        }
	}
	
	@Override
    protected void onStop() {
		SelvasSessionHandler.getInstance().stopSession(false);
		
		super.onStop();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {				
		// The helper gets the first chance at the result. Only results it does not handle go to
		// the default implementation.
		if(mActivityType == Selvas.ACTIVITY_TYPE_PURCHASE){ // Selvas Purchase		
			 // Pass on the activity result to the helper for handling
            if (!mSelvasIabHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            }
		} else if(mActivityType == Selvas.ACTIVITY_TYPE_GOOGLE_PLAY){ // Selvas User Login
			// This branch never calls finish. Closing is left to the onFinished listener
			// registered in onCreate.
			mSelvas.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
		}
		else if (mActivityType == Selvas.ACTIVITY_TYPE_GOOGLE_PLAY_V2)
		{
			super.onActivityResult(requestCode, resultCode, data);
			SelvasLog.d(TAG, "onActivityResult");
			SelvasLog.d(TAG, "requestCode : " + requestCode + " resultCode : " + resultCode);

			// Every extra key and value in the returned intent is logged. Nothing else reads them.
			if(data != null && data.getExtras() != null)
			{
				for(String key: data.getExtras().keySet())
				{
					SelvasLog.d(TAG, "data key : " + key);
					SelvasLog.d(TAG, "data value : " + String.valueOf(data.getExtras().get(key)));
				}
			}

			mSelvas.getGooglePlayGame();

			// Only the sign-in request code is parsed. Any other code counts as a failure and
			// notifies with false. Either way the activity finishes at the end.
			if (requestCode == SignInGooglePlayGame.RC_SIGN_IN)
			{
				if(mSelvas.getGooglePlayGame().getGoogleApiClient().isConnected())
					SelvasLog.d(TAG, "Api Client connected");
				else
					SelvasLog.d(TAG, "Api Client not connected");

				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				// On success the signed-in account goes to onConnected. On failure the status is
				// logged when present and the listener is told false.
				if (result != null && result.isSuccess())
				{
					mSelvas.getGooglePlayGame().onConnected(result.getSignInAccount());
				}
				else
				{
					if(result != null && result.getStatus() != null)
						SelvasLog.d(TAG, "Status msg : " + result.getStatus().getStatusMessage() + " code : "+ result.getStatus().getStatus().getStatusCode());

					mSelvas.getGooglePlayGame().notifyListener(false);
				}

			}
			else
			{
				mSelvas.getGooglePlayGame().notifyListener(false);
			}

			finish();
		}
		else
		{
			// Unknown purpose values fall through to the default handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
