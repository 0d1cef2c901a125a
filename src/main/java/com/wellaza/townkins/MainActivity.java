/*
 * Hosts a full-screen player view and passes the activity's lifecycle, input and memory events to
 * it and to the DDSdk singleton. It also exposes public helpers that check storage permission and
 * file access, share or pick photos, copy text, report connectivity and open system settings.
 * Lifecycle callbacks call mUnityPlayer and DDSdk in a fixed order around the super calls. Photo
 * helpers store their path and object name in fields before starting the system activity. The
 * storage permission flow records in shared preferences that a result was received, and that
 * record later decides between the request dialog and the exit dialog.
 */
package com.wellaza.townkins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.wellaza.sdk.core.openApi.DDSdk;
import com.wellaza.sdk.core.openApi.SDKInterface;
import com.unity3d.player.TUnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult and requestPermissions; onRequestPermissionsResult
     * acts only on PERMISSIONS_REQUEST.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_IMAGE_GET  = 2;
    private static final int CROP_FROM_CAMERA   = 3;
    private static final int CROP_FROM_GALLERY  = 4;
    private static final int PERMISSIONS_REQUEST = 5;
    /**
     * Set by SharePhoto, TakePhoto and SelectPhoto to the path their caller supplied.
     */
    private String mCurrentPhotoPath;
    /**
     * Stored by TakePhoto and SelectPhoto from their first argument, only after the permission
     * check passes.
     */
    private String strGameObject;

    protected TUnityPlayer mUnityPlayer;

    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // requestWindowFeature must run before any content is set, so it comes before
        // setContentView and the player view is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        DDSdk.getInstance().onCreate(this);
        getWindow().takeSurface(null);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        // The player view is created only after the window has taken its surface and pixel format
        // settings.
        mUnityPlayer = new TUnityPlayer(MainActivity.this);
        setContentView(mUnityPlayer);
        // Focus goes to the player view so key input reaches it.
        mUnityPlayer.requestFocus();
        // Time and time zone changes reach timeReceiver, which finishes the activity; the
        // registration covers the activity's lifetime.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeReceiver, intentFilter);
    }

    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // A picked image is copied to the path SelectPhoto was given.
        if (requestCode == REQUEST_IMAGE_GET && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 FileOutputStream out = new FileOutputStream(mCurrentPhotoPath)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Every result, including REQUEST_TAKE_PHOTO and REQUEST_IMAGE_GET, goes to DDSdk with an
        // empty completion callback.
        DDSdk.getInstance().onActivityResult(requestCode, resultCode, data, new SDKInterface.CompleteCallBack() {
            @Override
            public void onComplete() {
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onStart ()
    {
        super.onStart();
        // The player starts after super.onStart and before DDSdk is told; onStop follows the same
        // order.
        mUnityPlayer.start();
        DDSdk.getInstance().onStart(this, new SDKInterface.CompleteCallBack() {
            @Override
            public void onComplete() {
            }
        });
    }

    public void onStop ()
    {
        super.onStop();
        mUnityPlayer.stop();
        DDSdk.getInstance().onStop(this, new SDKInterface.CompleteCallBack() {
            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The psid query parameter from the last VIEW intent that SetMessengerPSID read; empty until
     * one is seen.
     */
    private String messengerPSID = "";
    @Override
    protected void onNewIntent(Intent intent){
        // The new intent becomes the activity's own, so SetMessengerPSID reads it on resume.
        setIntent(intent);

        // DDSdk sees the new intent before the framework's own handling runs.
        DDSdk.getInstance().onNewIntent(intent, new SDKInterface.CompleteCallBack() {
            @Override
            public void onComplete() {

            }
        });
        super.onNewIntent(intent);
    }

    //oppo notch phone API
    public boolean hasNotchInOppo() {
        boolean ret = false;
        // Any exception from the feature lookup leaves ret false, so callers get false instead of
        // an error.
        try {
            ret = this.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
        }
        return ret;
    }
    //vivo notch phone API
    public static final int NOTCH_IN_SCREEN_VOIO = 0x00000020;//是否有凹槽
    /**
     * Queries vivo's notch feature; false where the feature class is missing.
     */
    public boolean hasNotchInVivo() {

        try {

            ClassLoader cl = getClassLoader();

            // The class is loaded by name at run time; where it does not exist, loadClass throws
            // and the catch below absorbs it.
            Class FtFeature = cl.loadClass("com.util.FtFeature");

            Method get = FtFeature.getMethod("isFeatureSupport", int.class);

            return ((Boolean) get.invoke(FtFeature, NOTCH_IN_SCREEN_VOIO)).booleanValue();

        } catch (Exception e) {

        }

        return false;

    }

    void SetMessengerPSID(){

        // Called from onResume. Only ACTION_VIEW intents change messengerPSID, using the psid
        // query parameter of the data URI. For example, a data URI ending in ?psid=42 sets it to
        // "42", one with no data or no psid sets it to "", while intents with other actions keep
        // the previous value.
        Intent intent = getIntent();
        String action = intent.getAction();
        if("android.intent.action.VIEW".equals(action)){
            Uri data = intent.getData();
            String psid = data == null ? null : data.getQueryParameter("psid");
            messengerPSID = psid == null ? "" : psid;
        }
    }

    public String GetMessengerPSID(){
        return messengerPSID;
    }


    //check network availables
    public int CheckNetworkAvailable(){
        ConnectivityManager connectivityMgr =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
        // Returns 0 when there is no active network or it is not connected, 1 for connected Wi-Fi,
        // and 2 for any other connected type such as mobile.
        int result = 0;
        if((networkInfo != null) && networkInfo.isConnected()) {
            result = networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? 1:2;
        }
        return result;
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext so secondary dex files load before onCreate
        // runs.
        MultiDex.install(this);
    }


    protected void onDestroy ()
    {
        // The player quits before super.onDestroy, and DDSdk is told last.
        mUnityPlayer.quit();
        super.onDestroy();
        DDSdk.getInstance().onDestroy(this, new SDKInterface.CompleteCallBack() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onActionModeStarted(ActionMode mode)
    {
        super.onActionModeStarted(mode);
        // Kept so onPause can close the mode through endActionMode.
        mActionMode = mode;
    }

    private ActionMode mActionMode;


    private void endActionMode()
    {
        if(mActionMode != null)
        {
            // Finishing the mode calls onActionModeFinished, which sets mActionMode back to null.
            mActionMode.finish();
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode)
    {
        super.onActionModeFinished(mode);
        mActionMode = null;
    }

    // Closes the activity when the system time or time zone changes
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions finish the activity; the action that arrived is not checked.
            finish();
        };
    };
    protected void onPause()
    {
        super.onPause();
        // DDSdk pauses before the player, and any open action mode is closed last.
        DDSdk.getInstance().onPause(this, new SDKInterface.CompleteCallBack() {
            @Override
            public void onComplete() {

            }
        });
        mUnityPlayer.pause();
        endActionMode();
    }

    protected void onResume()
    {
        super.onResume();
        DDSdk.getInstance().onResume(this, new SDKInterface.CompleteCallBack() {
            @Override
            public void onComplete() {

            }
        });
        // Runs on every resume, so messengerPSID is refreshed from getIntent() before the player
        // resumes.
        SetMessengerPSID();
        mUnityPlayer.resume();
    }

    // Low Memory Unity
    public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    // Trim Memory Unity
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL reaches the player's low-memory handler; other levels
        // go to the superclass only.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Multiple-key events are injected into Unity directly.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to the player. All others take the default dispatch,
        // which can end in onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
    public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
    /*API12*/ public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            // History is recorded first, so later RequestStoragePermission calls show the settings
            // dialog instead of asking again.
            SetPermissionHistory();

            // Every entry must be granted. For example, {GRANTED, DENIED} makes isOK false and
            // opens this app's details page. An empty grantResults array, as after an interrupted
            // request, leaves isOK true.
            Boolean isOK = true;
            for(int i = 0; i < grantResults.length; i++) {
                isOK &= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            //如果授权失败则打开系统设置页
            if( !isOK ) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }
    }

    //Check APP permission.
    public boolean CheckPermission() {
        // When the permission is missing, this shows a dialog that cannot be dismissed, whose
        // button requests WRITE_EXTERNAL_STORAGE. It returns false at once, so SharePhoto,
        // TakePhoto and SelectPhoto do nothing on that call and must be called again after the
        // grant.
        if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setMessage("请允许我们访问手机存储,以保存图片文件")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
                            }
                        })
                    .setCancelable(false)
                    .show();
            return false;
        }
        return true;
    }

    public boolean CheckStoragePermission() {
        if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        return false;
    }

    public boolean HasFileAccessError(String filePath) {
        File targetFile = new File(filePath);

        // Returns true when an existing file is not both readable and writable, or reading its
        // first character throws. It also returns true when the file is missing and its existing
        // parent is not readable and writable. A missing parent is created with mkdirs, and false
        // is returned.
        boolean hasFileAccessError = false;
        try {
            if (!hasFileAccessError && targetFile.exists()) {
                if (targetFile.canRead() && targetFile.canWrite()) {
                    BufferedReader br = new BufferedReader(new FileReader(targetFile));
                    br.read();
                    br.close();
                } else {
                    hasFileAccessError = true;
                }
            } else {
                targetFile = targetFile.getParentFile();

                if (targetFile.exists()) {
                    if (!targetFile.canRead() || !targetFile.canWrite()) {
                        hasFileAccessError = true;
                    }
                } else {
                    targetFile.mkdirs();
                }
            }
        } catch (IOException ioe) {
            hasFileAccessError = true;
        }

        return hasFileAccessError;
    }
//検出
    public boolean IsExistPermissionHistory() {
        // Stays false until SetPermissionHistory writes it after a permission result.
        SharedPreferences prefPermission = getSharedPreferences("POPUP_STORAGE_PERMISSION", Activity.MODE_PRIVATE);
        if(prefPermission != null) {
            return prefPermission.getBoolean("CHECK_STORAGE_PERMISSION", false);
        }
        return false;
    }

    //キーの作成
    public void SetPermissionHistory() {
        SharedPreferences prefPermission = getSharedPreferences("POPUP_STORAGE_PERMISSION", Activity.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the settings page may open.
        prefPermission.edit().putBoolean("CHECK_STORAGE_PERMISSION", true).commit();
    }

    //  WRITE_EXTERNAL_STORAGEを許可ダイアログの表示
    public void RequestStoragePermission() {

        // If the permission is already held, nothing happens. If it is missing with no history, a
        // dialog requests it. If it is missing after an earlier result, a dialog whose button ends
        // the process with System.exit(0) is shown.
        if(!CheckStoragePermission()) {
            if(!IsExistPermissionHistory()) {
                new AlertDialog.Builder(this)
                        .setMessage("Please allow us to access your device's storage so you can download important data to continue playing our game. Thank you!")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSIONS_REQUEST);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setMessage("Please allow us to access your device’s storage. You can do this by going to Settings, Applications, Townkins: Wonderland Village, and then permissions.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                System.exit(0);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    // Get ScreenShots Path
    public String GetScreenshotsPath() {
        // A directory under the external storage root; nothing here creates it.
        return Environment.getExternalStorageDirectory().getPath() + "/小镇物语/";
    }

    public String GetExternalPath() {
        String path = "";
        try {
            // Prefers the app-specific external files directory. If that throws, including a null
            // return making getAbsolutePath fail, it falls back to a folder named after the
            // package under the external storage root.
            path = getExternalFilesDir("").getAbsolutePath();
        } catch (Exception e) {
            path = Environment.getExternalStorageDirectory().getPath() + "/" + getPackageName();
        }

        return path;
    }

    //ScannerScanFile
    public void ScannerScanFile(String filePath) {
        File file = new File(filePath);

        if(file.exists()) {
            // The broadcast asks the media scanner to index the file; a missing path sends
            // nothing.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            sendBroadcast(scanIntent);
        }
    }

    //ScannerScanDir
    public void ScannerScanDir(String dirPath) {
        File file = new File(dirPath);

        if(file.exists()) {
            // Same as ScannerScanFile, but sends the directory-scan action given by its string
            // name.
            Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_DIR", Uri.fromFile(file));
            sendBroadcast(scanIntent);
        }
    }

    public void SharePhoto(String filePath) {
        SharePhoto(filePath, "");
    }

    public void SharePhoto(String filePath, String text) {
        // The path is stored even when CheckPermission returns false.
        mCurrentPhotoPath = filePath;

        if (CheckPermission()) {
            Intent transmitIntent = new Intent();
            transmitIntent.setAction(Intent.ACTION_SEND);
            transmitIntent.setType("image/jpg");
            transmitIntent.putExtra(Intent.EXTRA_TEXT, text);

            File file = new File(filePath);
            if(file.exists()) {
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                sendBroadcast(scanIntent);

                // FileProvider requires the authority packageName + ".provider" to match a
                // provider declared for the app; the file is already known to exist here.
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                transmitIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(transmitIntent, ""));
            }
        }
    }

    public void ShareText(String text) {
        Intent transmitIntent = new Intent();
        transmitIntent.setAction(Intent.ACTION_SEND);
        transmitIntent.setType("text/plain");
        transmitIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is shown with an empty title.
        startActivity(Intent.createChooser(transmitIntent, ""));
    }

    public void TakePhoto(String nGameObject, String path) {

        if (CheckPermission()) {
            strGameObject = nGameObject;
            mCurrentPhotoPath = path;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // The camera app writes to path through this content URI rather than a file URI.
            Uri outputFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(path));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            // Every activity that can handle the capture intent gets read and write access to the
            // URI before launch.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // The result returns through onActivityResult with REQUEST_TAKE_PHOTO.
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    public void SelectPhoto(String nGameObject, String path) {
        if (CheckPermission()) {
            strGameObject = nGameObject;
            mCurrentPhotoPath = path;
            // Opens the system image picker over external media; the choice returns through
            // onActivityResult with REQUEST_IMAGE_GET.
            Intent selectImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(selectImageIntent, REQUEST_IMAGE_GET);
        }
    }

    @SuppressLint("NewApi")
    public void CopyToClipboard(String str)
    {
        // Below API 11 the older text clipboard is used; later versions get a plain-text ClipData
        // labelled "Copied Text".
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
            clipboard.setText(str);
        }
        else
        {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", str);
            clipboard.setPrimaryClip(clip);
        }
    }

    public void HelpShiftNotification()
    {
    }

    // Restart App
    public void RestartApp()
    {
        // CLEAR_TASK with NEW_TASK launches this activity in a fresh task; the current instance
        // then finishes and System.exit ends the process.
        Intent i = Intent.makeMainActivity(new ComponentName(getApplicationContext(), MainActivity.class));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
        System.exit(0);
    }

    public void OpenSettingUI()
    {
        try {
            // Opens this app's details page; if no activity handles that, falls back to the
            // general application list.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }
    }

    // 通知設定
    @SuppressLint("NewApi")
    public boolean EnablePushNotification()
    {
        // Reports whether notifications are allowed for this app; it neither requests nor changes
        // that setting.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        return notificationManager.areNotificationsEnabled();
    }
}
