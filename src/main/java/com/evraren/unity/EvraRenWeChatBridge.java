/*
 * Shares a web link into a WeChat chat session. The public sendWeChatLink asks Selvas for a stored
 * link and fills any null title, body or image URL from the reply. It then fetches the thumbnail
 * through ImageDownLoaderTask unless the URL is already cached, and the private sendWeChatLink
 * builds and sends the request through the IWXAPI registered at construction. The message parts
 * sit in fields of one shared instance, so each send overwrites the last. Failures before sending
 * reach the listener through sendFailCallback, while a completed send never calls the listener.
 */
package com.evraren.unity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.invite.SelvasSNS;
import com.evraren.internal.util.SelvasLog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EvraRenWeChatBridge {
	/**
	 * Created once by getInstance with the first Context given; Contexts passed later are ignored.
	 */
	private static EvraRenWeChatBridge sInstance = null;

	private String TAG = "WeChatBridge";

	private Context mContext = null;

	private IWXAPI mIWXapi = null;

	private String mMsgTitle = null;
	private String mMsgBody = null;
	private String mImageUrl = null;
	private String mLinkUrl = null;
    private byte[] mBinaryImage = null;
    
    /**
     * Maps an image URL to its downloaded bytes and is never cleared. A failed download stores
     * null, which the lookup treats as a miss, so that URL is fetched again next time.
     */
    private HashMap<String, byte[]> mImageCache = new HashMap<String, byte[]>();

    
	private EvraRenWeChatBridge(Context context){
		mContext = context;

		// The id comes from the "wechat.appid" manifest meta-data. If it is absent or the lookup
		// fails, mIWXapi stays null and every send fails through sendFailCallback.
		String weChatAppId = null;
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if(app != null && app.metaData != null)
				weChatAppId = app.metaData.getString("wechat.appid");            
		} catch (PackageManager.NameNotFoundException e) {
			// wechat appid를 가져오는데 실패한 경우 등록 실패.
			e.printStackTrace();
		}
		SelvasLog.d(TAG, "wechat appid : " + weChatAppId);

		if(weChatAppId != null){
		    mIWXapi = WXAPIFactory.createWXAPI(context, weChatAppId, true);

	        // The registration result is only logged; a false value does not stop later sends.
	        boolean isRegistered = mIWXapi.registerApp(weChatAppId);
	        SelvasLog.d(TAG, "wechat isRegistered : " + isRegistered);
		}
	}

	public static EvraRenWeChatBridge getInstance(Context context){
		if(sInstance == null)
			sInstance = new EvraRenWeChatBridge(context);
		
		return sInstance;
	}

	public boolean isAvailableWeChat(){
		// Installation is checked by the WeChat package name.
		return SelvasSNS.getInstance().checkIsInstalledApp("com.tencent.mm");
	}

	public void sendWeChatLink(String msgTitle, String msgBody, String imageData, final Selvas.SelvasResponseListener listener){
	    if(mIWXapi == null){
	    	SelvasLog.e(TAG, "IWXAPI is null, can't get wechat app id");

			sendFailCallback(listener);
	    }else{
		    mMsgTitle = msgTitle;
	        mMsgBody = msgBody;
	        mImageUrl = imageData;

	        Selvas mSelvas = Selvas.getInstance();
	        // The flag is true when any of the three parts is null, and the reply's message values
	        // then fill only those gaps.
	        mSelvas.storeLinkUrlForSNS(Selvas.SNS_TYPE.WECHAT, (mMsgTitle == null || mMsgBody == null || mImageUrl == null) , new Selvas.SelvasResponseListener(){
				@Override
				public void onSuccess(int HTTPStatusCode, int SelvasStatusCode, JSONObject responseObj) {
					JSONObject linkResult = responseObj.optJSONObject("result");
					if(linkResult == null){
						sendFailCallback(listener);
					}else{
						// If original_url is missing, mLinkUrl is null and the later send fails
						// through sendFailCallback.
						mLinkUrl = linkResult.optString("original_url", null);
						JSONObject linkMessgae = linkResult.optJSONObject("message");
						if(linkMessgae != null){
							// Caller values win and server values only fill nulls. For example,
							// with title "Hi" and a null body, the title stays "Hi" and the body
							// comes from body_message.
							if(mMsgTitle == null)
								mMsgTitle = linkMessgae.optString("button_message", null);

							if(mMsgBody == null)
								mMsgBody = linkMessgae.optString("body_message", null);

							if(mImageUrl == null)
								mImageUrl = linkMessgae.optString("message_image",null);
						}

						SelvasLog.d(TAG, "mMsgTitle : " + mMsgTitle);
						SelvasLog.d(TAG, "mMsgBody : " + mMsgBody);
						SelvasLog.d(TAG, "mImageUrl : " + mImageUrl);
						
						// A cache hit skips the download. A null URL also skips it, and the link
						// is then sent without a thumbnail.
						final String reqTitle = mMsgTitle;
						final String reqBody = mMsgBody;
						final String reqLinkUrl = mLinkUrl;
						final String reqImageUrl = mImageUrl;
						mBinaryImage = mImageCache.get(mImageUrl);
						if(mBinaryImage == null && mImageUrl != null){
							SelvasLog.d(TAG, "download image");
							ImageDownLoaderTask imageDownLoaderTask = new ImageDownLoaderTask(new ImageDownloadListener() {
								@Override
								public void onfinsish(byte[] image) {
									mMsgTitle = reqTitle;
									mMsgBody = reqBody;
									mLinkUrl = reqLinkUrl;
									mImageUrl = reqImageUrl;
									mBinaryImage = image;
									mImageCache.put(reqImageUrl, mBinaryImage);
									
									// Runs from onPostExecute on the main thread. A failed
									// download passes null, and the link still goes out without a
									// thumbnail.
									sendWeChatLink(listener);
								}
							});
	
							imageDownLoaderTask.execute(mImageUrl);
						}else{
							SelvasLog.d(TAG, "use image cache");

							sendWeChatLink(listener);
						}
					}
				}

				@Override
				public void onError(int HTTPStatusCode, int SelvasStatusCode, JSONObject responseObj) {
					if(listener != null)
						listener.onError(HTTPStatusCode, SelvasStatusCode, responseObj);
				}
	        });
	    }
	}

	private void sendWeChatLink(final Selvas.SelvasResponseListener listener){
		
		// The link and the body are required; the title and thumbnail are optional.
		if( mLinkUrl != null && mMsgBody != null){
    		WXWebpageObject webpageObject = new WXWebpageObject();
    		webpageObject.webpageUrl = mLinkUrl;
    		
    		WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);

    		mediaMessage.description = mMsgBody;
    		
    		if(mMsgTitle != null)
    			mediaMessage.title = mMsgTitle;
    		
    		// Images of 32000 bytes or more are not attached and only their length is logged. For
    		// example, a 40000-byte image is sent without a thumbnail.
    		if(mBinaryImage != null && mBinaryImage.length < 32000)
    			mediaMessage.thumbData = mBinaryImage;
    		else if(mBinaryImage == null)
    			SelvasLog.d(TAG, "mBinaryImage : " + mBinaryImage);
    		else
    			SelvasLog.d(TAG, "mBinaryImage.length : " + mBinaryImage.length);
    		
    		SendMessageToWX.Req req = new SendMessageToWX.Req();
    		// The transaction is the package name followed by the current time in milliseconds,
    		// which makes each request's id distinct.
    		req.transaction = buildTransaction(mContext.getPackageName());
    		req.message = mediaMessage;
    		req.scene = SendMessageToWX.Req.WXSceneSession;
    		
    		boolean isSendReq = mIWXapi.sendReq(req);
    		SelvasLog.d(TAG, "isSendReq : " + isSendReq);
		}else{
			sendFailCallback(listener);
		}
	}
	
	interface ImageDownloadListener{
		public void onfinsish(byte[] image);
	}
	
	/**
	 * The String result is always null. The bytes travel through mDownImage, written in
	 * doInBackground and read in onPostExecute once it finishes.
	 */
	class ImageDownLoaderTask extends AsyncTask<String, String, String> {
		private ImageDownloadListener mImageDownloadListener;
		private byte[] mDownImage = null;
		
		public ImageDownLoaderTask(ImageDownloadListener downloadListener){
			mImageDownloadListener = downloadListener;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(mImageDownloadListener != null)
				mImageDownloadListener.onfinsish(mDownImage);
		}

		@Override
		protected String doInBackground(String... params) {
			// Only the first URL is used.
			String imageUrl = params[0];
			SelvasLog.d(TAG, "imageUrl : " + imageUrl);

	    	HttpsURLConnection httpConn = null; 
	    	InputStream inputStream = null;
	    	ByteArrayOutputStream baos = null;
	    
	    	try {
	        	URL url = new URL(imageUrl);
	        	httpConn = (HttpsURLConnection) url.openConnection();
	        	int responseCode = httpConn.getResponseCode();
	        	// Any other status leaves mDownImage null, so the listener receives null.
	        	if (responseCode == 200) {
	        		inputStream = httpConn.getInputStream();
	        		baos = new ByteArrayOutputStream();
	        		
	        		int bytesRead = -1;
	        		byte[] buffer = new byte[4096];
	        		// Reads in 4096-byte chunks until end of stream, so the image size is not
	        		// known in advance.
	        		while ((bytesRead = inputStream.read(buffer)) != -1) {
	        			baos.write(buffer, 0, bytesRead);
	        		}

	        		mDownImage = baos.toByteArray();
	        	} else {
	        		SelvasLog.d(TAG, "responseCode : " + responseCode);
	        	}
	    	}catch (MalformedURLException e) {
	    		e.printStackTrace();
	    	}catch (IOException e) {
	    		e.printStackTrace();
	    	}catch (ClassCastException e) {
	    		e.printStackTrace();
	    	}finally {
	    		if(httpConn != null) httpConn.disconnect();
	    		
	    		if (baos != null) {
	    			try {
	    				baos.close();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    		
	    		if (inputStream != null) {
	    			try {
	    				inputStream.close();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    			
	    		}
	    	}
	    	
	    	return null;
		}
	}

    private String buildTransaction(final String type) {
        // A null type yields just the millisecond count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    /**
     * Reports failure as HTTP 200 with Selvas status 3000, and puts a SelvasString message under
     * "result". A null listener means nothing is reported.
     */
    private void sendFailCallback(Selvas.SelvasResponseListener listener){
    	if(listener != null){
    		JSONObject responseObj = new JSONObject();
			try {
				responseObj.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
			} catch (JSONException e) {
				e.printStackTrace();
			}

    		listener.onError(200, 3000, responseObj);
    	}
    }
}
