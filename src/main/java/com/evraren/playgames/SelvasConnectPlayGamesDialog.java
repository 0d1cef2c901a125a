/*
 * Dialog that offers three choices for a Play Games account: load, change or cancel. The layout
 * and view ids are looked up by name at runtime, and all texts come from SelvasString by number.
 * Each choice calls the matching listener method and then closes the dialog; the back key also
 * counts as cancel.
 */
package com.evraren.playgames;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evraren.api.SelvasString;
import com.evraren.internal.util.SelvasLog;

public class SelvasConnectPlayGamesDialog extends Dialog implements View.OnClickListener{
	
	private Button mLoadBtn = null;
	private Button mChangeBtn = null;
	
	public interface SelvasConnectPlayGamesDialogListener {
		void onLoad();
		void onChange();
		void onCancel();
	}
	
	private SelvasConnectPlayGamesDialogListener mListener = null;
	
	@SuppressLint("InlinedApi")
	public SelvasConnectPlayGamesDialog(Context context, String googleAccount,
			int googleAccountNumber, SelvasConnectPlayGamesDialogListener listener) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// getIdentifier yields 0 for an unknown name, so the layout and ids must exist under these
		// exact names in the app's package.
		int layoutResID = context.getResources().getIdentifier(
				"se_connect_play_games_dialog", "layout", context.getPackageName());
		setContentView(layoutResID);
		
		int contentTvResID = context.getResources().getIdentifier(
				"se_connect_play_games_dialog_content", "id", context.getPackageName());
		int loadBtnResID = context.getResources().getIdentifier(
				"se_connect_paly_games_dialog_load_btn", "id", context.getPackageName());
		int changeBtnResID = context.getResources().getIdentifier(
				"se_connect_paly_games_dialog_change_btn", "id", context.getPackageName());
		int cancelBtnResID = context.getResources().getIdentifier(
				"se_connect_paly_games_dialog_cancel_btn", "id", context.getPackageName());
		
		TextView contentTv = (TextView)findViewById(contentTvResID);
		mLoadBtn = (Button)findViewById(loadBtnResID);
		mChangeBtn = (Button)findViewById(changeBtnResID);
		Button mCancelBtn = (Button)findViewById(cancelBtnResID);
		
		// With an account, string 27 is used as a format with the account name inserted; without
		// one, string 28 is shown as is.
		if ( googleAccount != null )
			contentTv.setText(String.format(SelvasString.getString(SelvasString.se_str_desc_CHANGE_ACCOUNT_1), googleAccount));
		else
			contentTv.setText(SelvasString.getString(SelvasString.se_str_desc_CHANGE_ACCOUNT_2));
		
		mLoadBtn.setText(SelvasString.getString(SelvasString.se_str_LOAD_GP_DATA));
		mChangeBtn.setText(SelvasString.getString(SelvasString.se_str_CONNECT_OTHER_GP));
		mCancelBtn.setText(SelvasString.getString(SelvasString.se_str_CANCLE_GP_CONECT));
		
		mLoadBtn.setOnClickListener(this);
		mChangeBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		
		// For a count of 0 or 1 the change button is disabled and removed from layout; from 2
		// upward it stays.
		if ( googleAccountNumber < 2 ) {
			mChangeBtn.setEnabled(false);
			mChangeBtn.setVisibility(View.GONE);
		}
		
		setTitle(SelvasString.getString(SelvasString.se_str_GP_CONECT_TITLE));
		mListener = listener;
	}
	
	/**
	 * Any click that is not the load or change button is treated as cancel; the listener is always
	 * called before dismiss.
	 */
	@Override
	public void onClick(View v) {
		int resId = v.getId();
		if ( resId == mLoadBtn.getId() ) {
			mListener.onLoad();
			dismiss();
		} 
		else if ( resId == mChangeBtn.getId() ) {
			mListener.onChange();
			dismiss();
		}
		else {
			mListener.onCancel();
			dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		SelvasLog.d("SelvasConnectPlayGamesDialog", "onBackPressed");
		// The listener hears onCancel first, and super then closes the dialog.
		mListener.onCancel();
		super.onBackPressed();
	}
}
