/*
 * Configures a Firebase instance for push messages from the app's manifest meta-data, and
 * registers its token with the game server and Helpshift. The singleton reads the sender and app
 * ids once; if either is missing, mFirebaseInstanceId stays null and registerFCMToken and
 * deleteFCMInstance do nothing. registerToken packs device, user and app fields into a query
 * string, posts it through RequestHandler, and stores the token locally only on HTTP 200 with
 * error code 1000. Its static helpers are also called by the token refresh service without going
 * through the singleton.
 */
package com.evraren.internal.fcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.helpshift.Core;
import com.evraren.api.Constants;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EvraRenFCMManager {

  private static EvraRenFCMManager ourInstance = null;

  private FirebaseInstanceId mFirebaseInstanceId = null;

  private static final String TAG = "EvraRenFCMManager";

  /**
   * Construction reads InternalContext's application context, so that context must be set before
   * the first call.
   */
  public static EvraRenFCMManager getInstance() {
    if (ourInstance == null) ourInstance = new EvraRenFCMManager();
    return ourInstance;
  }

  private EvraRenFCMManager() {
    Context context = InternalContext.getInstance().getApplicationContext();

    String senderId = Util.getMetatStringData(context, "com.evraren.fcm.senderId");
    String appId = Util.getMetatStringData(context, "com.evraren.fcm.appId");

    SelvasLog.d(TAG, "[EvraRenFCMManager] senderId : " + senderId);
    SelvasLog.d(TAG, "[EvraRenFCMManager] appId : " + appId);

    // Firebase is configured only when both meta-data values are present.
    if (senderId != null && appId != null) {
      FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
      builder.setApplicationId(appId);
      builder.setGcmSenderId(senderId);
      FirebaseOptions options = builder.build();

      FirebaseApp firebaseApp;
      try {
        // initializeApp throws when a default app already exists, so the fallback registers the
        // same options under the name EvraRen, which the refresh service also looks up.
        firebaseApp = FirebaseApp.initializeApp(context, options);
        mFirebaseInstanceId = FirebaseInstanceId.getInstance(firebaseApp);
      } catch (Exception e) {
        // 기본 앱으로 초기화할 수 없으면 "EvraRen" 이름으로 초기화해준다.
        firebaseApp = FirebaseApp.initializeApp(context, options, "EvraRen");
        mFirebaseInstanceId = FirebaseInstanceId.getInstance(firebaseApp);
      }
    }
  }

  public void registerFCMToken(Context context) {

    SelvasLog.d(TAG, "[registerFCMToken] context : " + context + " mFirebaseInstanceId : " + mFirebaseInstanceId);

    if (mFirebaseInstanceId != null) {
      String instanceId = mFirebaseInstanceId.getId();
      // getToken can return null while the token is still being fetched; nothing is sent then, and
      // the later refresh callback registers the token.
      String instanceToken = mFirebaseInstanceId.getToken();

      SelvasLog.d(TAG, "[registerFCMToken] instanceId : " + instanceId);
      SelvasLog.d(TAG, "[registerFCMToken] instanceToken : " + instanceToken);

      if (instanceToken != null) {
        registerToken(instanceToken, context);
        installHelpShift(context, instanceToken);
      }
    }
  }

  /**
   * Both exceptions and Errors are logged and swallowed, so a Helpshift failure never reaches the
   * caller.
   */
  static void installHelpShift(Context context, final String regId) {
    try {
      Core.registerDeviceToken(context, regId);
    } catch (Exception e) {
      e.printStackTrace();
      SelvasLog.e(TAG, e.getMessage(), e);
    } catch (Error e) {
      SelvasLog.e(TAG, e.getMessage(), e);
    }
  }

  public void deleteFCMInstance() {
    if (mFirebaseInstanceId != null) {
      String instanceId = mFirebaseInstanceId.getId();
      String instanceToken = mFirebaseInstanceId.getToken();

      SelvasLog.d(TAG, "[deleteFCMInstance] instanceId : " + instanceId);
      SelvasLog.d(TAG, "[deleteFCMInstance] instanceToken : " + instanceToken);

      try {
        // deleteInstanceId does blocking network I/O, so call it off the main thread; an
        // IOException is only printed.
        mFirebaseInstanceId.deleteInstanceId();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }

  public static void registerToken(final String token, final Context context) {

    SelvasAppInfoClass selvasAppInfoClass = SelvasAppInfoClass.getInstance();
    SelvasUserInfoClass selvasUserInfoClass = SelvasUserInfoClass.getInstance();
    DeviceUtils deviceUtils = DeviceUtils.getInstance();

    JSONObject regParam = new JSONObject();

    JSONObject regArgs = new JSONObject();
    try {
      regArgs.put("client_id", selvasAppInfoClass.getGameClientId());
      regArgs.put("push_id", token);
      regArgs.put("udid", deviceUtils.getUdid());
      regArgs.put("user_id", selvasUserInfoClass.getUserId());
      regArgs.put("os_name", deviceUtils.getOs());
      regArgs.put("country", selvasUserInfoClass.getCountry());
      regArgs.put("app_ver", selvasAppInfoClass.getAppVersion());
      regArgs.put("market", selvasAppInfoClass.getStoreType());
      regArgs.put("package_name", context.getPackageName());
      regArgs.put("advertisement", true);
      regArgs.put("night", true);
      regArgs.put("language", selvasUserInfoClass.getInternalLanguage());
      regArgs.put("level", selvasUserInfoClass.getLevel());

      // Every field goes into the URL query string, and the request body carries only url, method
      // and isAttachToken.
      String args = Util.escapeUrlString(null, regArgs);
      String url = Constants.getInstance().getUrl(Constants.ApiURL.REGISTER_PUSH_ID, "?" + args);
      regParam.put("url", url);
      regParam.put("method", "POST");
      regParam.put("isAttachToken", false);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    RequestHandler.getInstance().request(regParam, new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int status, String response) {
        // Only HTTP 200 with error 1000 updates the stored token. Other error codes are dropped
        // silently, a non-200 response is only logged, and there is no retry.
        if (status == 200) {
          try {

            JSONObject ret = new JSONObject(response);
            int error = ret.getInt("error");

            if (error == 1000) {
              SelvasLog.d(TAG, "[onResponse] fcm token register successed");
              SelvasUserInfoClass.getInstance().setFCMToken(token);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          SelvasLog.d(TAG, "[onResponse] fcm token register failed");
        }


      }
    });
  }


}
