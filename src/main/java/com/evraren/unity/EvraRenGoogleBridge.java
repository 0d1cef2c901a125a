/*
 * Forwards Unity's achievement calls to the Selvas instance held by EvraRenBridge, running each
 * one on the UI thread of UnityPlayer.currentActivity. Every method first reloads that instance
 * into the shared static mSelvas. If it is null, the method logs an error and does nothing.
 * Otherwise it copies its arguments into finals and posts a Runnable that makes the Selvas call.
 * Nothing is handed back to Unity, so outcomes surface only through the Selvas methods themselves.
 */
package com.evraren.unity;

import com.evraren.api.Selvas;
import com.evraren.internal.util.SelvasLog;
import com.unity3d.player.UnityPlayer;

public class EvraRenGoogleBridge{

	/**
	 * Refreshed from EvraRenBridge at the start of every public method. The posted Runnables
	 * read this field when they run, not a value captured at post time.
	 */
	private static Selvas mSelvas = null;
	private static final String TAG = "EvraRenGoogleBridge";

	// 구글 업적 공개하기
	public static void GooglePlayGameAchieveMentsReveal(String id){
		mSelvas = EvraRenBridge.getSelvas();
		
		if(mSelvas == null){
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
		}else{
			final String achieveMentId = id;
			// The call is queued, not made here, so this method returns before the reveal is
			// attempted.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mSelvas.GooglePlayGameAchieveMentsReveal(achieveMentId);
				}
			});
		}
	}

	// 구글 업적 단계 설정하기
	public static void GooglePlayGameAchieveMentsSetSteps(String id, int numSteps){
		mSelvas = EvraRenBridge.getSelvas();

		if(mSelvas == null){
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
		}else{
			final String achieveMentId = id;
			final int achieveMentsNumSteps = numSteps;
			// numSteps is passed through unchanged; no range check happens on this side.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mSelvas.GooglePlayGameAchieveMentsSetSteps(achieveMentId, achieveMentsNumSteps);
				}
			});
		}
	}
	// 구글 업적 단계 증가하기
	public static void GooglePlayGameAchieveMentsIncrement(String id, int numSteps){
		mSelvas = EvraRenBridge.getSelvas();

		if(mSelvas == null){
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
		}else{
			final String achieveMentId = id;
			final int achieveMentsNumSteps = numSteps;
			// Same pattern as SetSteps, but the Selvas method receives the steps to add rather
			// than a total.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mSelvas.GooglePlayGameAchieveMentsIncrement(achieveMentId, achieveMentsNumSteps);
				}
			});
		}
	}

	//구글 업적 달성하기
	public static void GooglePlayGameAchieveMentsUnlock(String id){
		mSelvas = EvraRenBridge.getSelvas();

		if(mSelvas == null){
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
		}else{
			final String achieveMentId = id;
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mSelvas.GooglePlayGameAchieveMentsUnlock(achieveMentId);
				}
			});
		}
	}

	public static String getGoogleAccountId(){
		mSelvas = EvraRenBridge.getSelvas();

		if(mSelvas == null){
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
		}

		// TODO getGoogleAccountId() - 구현 하지 않음.
		return "";
	}

	public static void ShowGooglePlayGameAchieveMents(int requestCode){
		mSelvas = EvraRenBridge.getSelvas();

		if(mSelvas == null){
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
		}else{
			final int REQUEST_CODE = requestCode;
			// Runs on the UI thread because the Selvas call is given an Activity to work with.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// The caller's requestCode goes to Selvas along with the current activity;
					// results reach SelvasUnityLauncherActivity.onActivityResult, which checks one
					// request code itself.
					mSelvas.ShowGooglePlayGameAchieveMents(UnityPlayer.currentActivity, REQUEST_CODE);
				}
			});
		}
	}
}
