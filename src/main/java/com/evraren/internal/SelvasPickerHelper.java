/*
 * Runs as a short-lived activity that lets the user replace or remove a profile photo and reports
 * progress to one static listener. onCreate shows a saved background screenshot and a choice
 * dialog. The camera and gallery choices chain through onActivityResult into a square crop, and
 * the cropped bitmap is then saved as a JPEG and uploaded. The remove choice posts a removal
 * request directly. Both network paths end in handleUploadResult, which turns the reply into
 * status and upload callbacks and then finishes, so the listener must be set through
 * setSelvasPickerListener before the activity starts.
 */
package com.evraren.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.util.HubExternalPath;
import com.evraren.internal.util.SelvasLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasPickerHelper extends Activity {
	/**
	 * Intent extra carrying the current image value; when it has more than one character the
	 * dialog also offers the remove item.
	 */
	public static final String EXTRA_IMAGE_URL_PARAM = "image_url_param";

	private static final String TAG = "SelvasPickerHelper";
	/**
	 * Status codes passed to onStatusChanged: a finished request reports 30 then 40, a failed
	 * request 30 then 20, and any abort 10.
	 */
	private static final int PICKER_CANCELED = 10;
	static final int PICKER_FAILED_TO_UPDATE = 20;
	private static final int PICKER_UPDATE_STARTED = 30;
	private static final int PICKER_UPDATE_FINISHED = 40;

	/**
	 * Request codes that onActivityResult switches on to tell the camera, gallery and crop results
	 * apart.
	 */
	private static final int REQUEST_PROFILE_CAPTURE = 2000;
	private static final int PICK_FROM_ALBUM = 2001;
	private static final int RESIZING_IMAGE = 2002;

	/**
	 * Static so a caller can register it before the activity exists; every instance shares it, and
	 * finish resets it to null.
	 */
	private static SelvasPickerListener mListener = null;
	private Bitmap mBitmap;
	private String mUrlParam;
	private ImageView mImageView;

	static public SelvasPickerListener getSelvasPickerListener() {
		return mListener;
	}

	static public void setSelvasPickerListener(SelvasPickerListener listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// show the background screenshot to hide the background graphic of
		// the theme

		mBitmap = BitmapFactory.decodeFile(HubExternalPath.getBackgroundScreenShotFilePath());

		// When the screenshot decodes, it becomes the whole content view; if decoding returns
		// null, no content view is set and the dialog opens over the theme background.
		if (mBitmap != null) {

			SelvasLog.i(TAG, "background bitmap is not null");

			mImageView = new ImageView(this);

			mImageView.setImageBitmap(mBitmap);

			setContentView(mImageView);
		}

		mUrlParam = getIntent().getStringExtra(EXTRA_IMAGE_URL_PARAM);
		SelvasLog.i(TAG, "picker activit came");
		showProfileImageDialog();

	}

	@Override
	protected void onStart() {
		Selvas.getInstance();
		// Starting the session here pairs with stopSession in onStop, so each visible period of
		// the picker is one session.
		SelvasSessionHandler.getInstance().startSession();
		super.onStart();
	}

	@Override
	protected void onStop() {
		SelvasSessionHandler.getInstance().stopSession(false);
		super.onStop();
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	private void showProfileImageDialog() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

		// The order of the items fixes the indices the click handler switches on: 0 starts the
		// camera and 1 opens the gallery.
		arrayAdapter.add(SelvasString.getString(SelvasString.se_str_CAMERA));

		arrayAdapter.add(SelvasString.getString(SelvasString.se_str_GALLERY));
		if (mUrlParam != null && mUrlParam.length() > 1) {
			// show remove option only if a url is there
			arrayAdapter.add(SelvasString.getString(SelvasString.se_str_DELETE));
		}
		arrayAdapter.add(SelvasString.getString(SelvasString.se_str_CANCEL));
		// The count lets case 2 tell which layout is shown. With the optional item the count is 4
		// and index 2 means remove; without it the count is 3, and index 2 is the last item, which
		// cancels.
		final int mCount = arrayAdapter.getCount();
		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					// start the built-in camera, writing the captured image
					// to the profile image cache folder

					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The same path is rebuilt in onActivityResult to find the captured file, so
					// both must stay identical.
					String path = HubExternalPath.getProfileImageCachePath(SelvasPickerHelper.this) + "/temp";
					i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
					i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					startActivityForResult(i, REQUEST_PROFILE_CAPTURE);
					break;
				}
				case 1: {
					// choose photo from gallery
					// onActivity result will get a Uri in Intent object
					// that Uri will be sent as data to the crop intent to get
					// a cropped image. The result of this intent will be
					// received by onActivityResult() containing a bitmap image
					// in Intent object. This bitmap will be written to the
					// profile image directory for further upload

					Intent getPhoto = new Intent(Intent.ACTION_PICK);
					getPhoto.setType(MediaStore.Images.Media.CONTENT_TYPE);
					startActivityForResult(getPhoto, PICK_FROM_ALBUM);

					break;

				}
				case 2: {

					// remove the photo if that option is shown, otherwise
					// cancel and finish the activity

					if (mCount > 3) {
						removePhotoFile();
						break;
					}

					if (null != mListener) {
						mListener.onStatusChanged(PICKER_CANCELED);
					}
					dialog.dismiss();
					finish();
					break;
				}
				case 3: {

					// cancel the activty finish it

					if (null != mListener) {
						mListener.onStatusChanged(PICKER_CANCELED);
					}
					dialog.dismiss();
					finish();
					break;
				}
				}

			}

		});
		builderSingle.setCancelable(true);
		// A back press or an outside touch reports a cancel and finishes, the same outcome as the
		// cancel item.
		builderSingle.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (null != mListener) {
					mListener.onStatusChanged(PICKER_CANCELED);
				}

				finish();
			}
		});

		builderSingle.show();

	}

	@Override
	public void finish() {

		// The static listener is cleared first, so a response arriving after finish sees null and
		// sends no callback; the background bitmap is released afterwards.
		mListener = null;
		super.finish();

		if (mImageView != null) {

			mImageView.setImageBitmap(null);
		}
		if (mBitmap != null) {
			mBitmap.recycle();

			mBitmap = null;
		}

	}

	private void removePhotoFile() {
		JSONObject param = new JSONObject();
		JSONObject header = new JSONObject();
		try {
			// The object, method and header keys form the request description handed to
			// RequestHandler; the upload path builds the same map plus a filePath key.
			header.put("x-profile", "v1n");
			param.put("object", Constants.ApiURL.PROFILE_PIC_REMOVE_URL);
			param.put("method", "POST");
			param.put("header", header);
			if (mListener != null) {
				// Started is reported before the request is sent, so the listener can show
				// progress while it runs.
				mListener.onStatusChanged(PICKER_UPDATE_STARTED);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		/// send the request
		RequestHandler.getInstance().request(param, new ResponseListener() {

			@Override
			public void onResponse(String elapsedTime, String requestId, int status, String response) {
				handleUploadResult(status, response);

			}
		});
	}

	private void handleUploadResult(int status, String response) {
		// There are three outcomes. A non-200 status reports failed and passes 600 to onUpload. A
		// 200 body whose error field is 1000 reports finished with the result's profile_image
		// value. Any other error value reports failed with that value, including 0 when the field
		// is absent. For example, {"error":1000,"result":{"profile_image":"a.jpg"}} gives
		// onUpload(1000, "a.jpg").
		if (status != 200) {
			// it is failour

			if (mListener != null) {
				mListener.onStatusChanged(PICKER_FAILED_TO_UPDATE);
				mListener.onUpload(600, null);
			}

			finish();

		} else {
			// 200 response, check the error code in the response body

			try {
				JSONObject profileResp = new JSONObject(response);
				int error = profileResp.optInt("error");
				if (1000 == error) {

					JSONObject res = profileResp.optJSONObject("result");
					String reloadImage = res.optString("profile_image");

					if (mListener != null) {
						mListener.onStatusChanged(PICKER_UPDATE_FINISHED);
						mListener.onUpload(1000, reloadImage);
					}

				} else {

					if (mListener != null) {
						mListener.onStatusChanged(PICKER_FAILED_TO_UPDATE);
						mListener.onUpload(error, null);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();

				if (mListener != null) {
					mListener.onStatusChanged(PICKER_FAILED_TO_UPDATE);
					mListener.onUpload(600, null);
				}

			}
			// Every 200 reply finishes here only after its callbacks, so the listener is still set
			// while they run.
			finish();
		}

	}

	private void resizeProfileImage(Uri photo) {
		// Asks a crop activity for a scaled 180 by 180 square with a 1:1 aspect, and through
		// return-data asks for the bitmap itself in the result extras; the result comes back as
		// RESIZING_IMAGE.
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(photo, "image/*");

		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESIZING_IMAGE);
	}

	public boolean saveBitmap(String fpath, Bitmap bitmap) throws IOException {
		boolean isSucess = false;
		// A null path or bitmap returns false without touching the file system.
		if (fpath == null || bitmap == null) {
			return isSucess;
		}
		// The logged size is the raw four-bytes-per-pixel size, width times height times 4; a 180
		// by 180 crop logs 129600.
		SelvasLog.e(TAG, "saveBitmap() path " + fpath + " bitmap size " + (bitmap.getWidth() * bitmap.getHeight() * 4));
		OutputStream fileOutputStream = null;
		ByteArrayOutputStream baos = null;
		try {
			// write the bitmap to specified path

			File file = new File(fpath);
			file.createNewFile();
			fileOutputStream = new FileOutputStream(file);
			baos = new ByteArrayOutputStream();

			// The bitmap is compressed as a JPEG at quality 100 into memory first and the buffer
			// is then copied to the file; the result is compress's return value unless an
			// exception occurs.
			isSucess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			baos.toByteArray();
			baos.writeTo(fileOutputStream);

		} catch (Exception e) {
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			SelvasLog.e(TAG, e.getMessage());
			isSucess = false;
		} finally {
			if (fileOutputStream != null)
				try {
					fileOutputStream.flush();
					fileOutputStream.close();
				} catch (IOException e) {
					SelvasLog.e(TAG, e.getMessage());
				}
		}

		return isSucess;

	}

	private void uploadPhotoFile(String filePath) {
		// A null path logs and returns before any status is reported to the listener.
		if (filePath == null) {
			SelvasLog.e(TAG, "In uploadFile, filePath is invalid!");
			return;
		}

		JSONObject param = new JSONObject();
		JSONObject header = new JSONObject();
		try {
			header.put("x-profile", "v1n");
			param.put("object", Constants.ApiURL.PROFILE_PIC_UPLOAD_URL);
			param.put("method", "POST");
			param.put("header", header);
			param.put("filePath", filePath);
			SelvasLog.d(TAG, "progress script call");
			if (mListener != null) {
				mListener.onStatusChanged(PICKER_UPDATE_STARTED);
			}
		} catch (JSONException e) {

		}

		/// send the request
		RequestHandler.getInstance().contentRequest(true, param, new ResponseListener() {

			@Override
			public void onResponse(String elapsedTime, String requestId, int status, String response) {
				SelvasLog.i("log", "upload status:" + status + "  response:" + response);
				handleUploadResult(status, response);

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result from the camera, gallery or crop reports a cancel and returns before
		// the request code is examined.
		if (resultCode != RESULT_OK) {
			if (null != mListener) {
				mListener.onStatusChanged(PICKER_CANCELED);
			}
			finish();
			return;

		}

		switch (requestCode) {
		case REQUEST_PROFILE_CAPTURE: {

			// we expect the captured image in the cache file, insert it into
			// the media store to get a Uri
			Uri uri = null;
			String path = HubExternalPath.getProfileImageCachePath(this) + "/temp";

			File fi = new File(path);
			try {
				// insertImage copies the captured file into the media store and returns its
				// content Uri string; the temp file is deleted only after that, since the insert
				// reads it.
				uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), fi.getAbsolutePath(), null, null));

				/* delete the temp file cache if URI is taken */
				if (!fi.delete()) {
					SelvasLog.i(TAG, "Failed to delete profile image:" + fi);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				if (null != mListener) {
					mListener.onStatusChanged(PICKER_CANCELED);
				}

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				if (null != mListener) {
					mListener.onStatusChanged(PICKER_CANCELED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (null != mListener) {
					mListener.onStatusChanged(PICKER_CANCELED);
				}

			}

			// A null uri means the insert failed and a cancel was already reported, so the picker
			// just finishes.
			if (uri != null) {
				SelvasLog.i(TAG, "REQUEST_PROFILE_CAPTURE URI:" + uri.toString());
				resizeProfileImage(uri);
			} else {
				finish();
			}
			break;
		}
		case PICK_FROM_ALBUM: {
			if (data == null) {
				SelvasLog.e(TAG, "onActivityResult Intent is null.");
				if (null != mListener) {
					mListener.onStatusChanged(PICKER_CANCELED);
				}
				finish();
				break;
			}

			// The gallery result carries the picked image's Uri, which goes to the same crop step
			// as a camera capture.
			Uri photoImageUri = data.getData();
			// start the activity for getting the result in cropped and resized
			// format
			resizeProfileImage(photoImageUri);
			break;
		}
		case RESIZING_IMAGE: {
			SelvasLog.d(TAG, "RESIZING_IMAGE");
			// received result of sending image uri to ACTION_CROPP
			// intent ..
			if (data == null) {
				SelvasLog.e(TAG, "onActivityResult Intent is null.");
				if (null != mListener) {
					mListener.onStatusChanged(PICKER_CANCELED);
				}
				finish();
				break;
			}
			Bundle extras = data.getExtras();

			// The crop result's "data" extra holds the bitmap requested through return-data in
			// resizeProfileImage.
			Bitmap photo = extras != null ? extras.<Bitmap>getParcelable("data") : null;
			String profileImageFilePath = null;
			boolean isSuccess = false;

			try {
				// The bitmap is saved to the profile image path; if saving fails, a cancel is
				// reported and the picker finishes without uploading.
				profileImageFilePath = HubExternalPath.getPrfilImagePath(this, true);

				isSuccess = saveBitmap(profileImageFilePath, photo);
				if (!isSuccess) {

					SelvasLog.e(TAG, "failed to save bitmap image");
					if (null != mListener) {
						mListener.onStatusChanged(PICKER_CANCELED);
					}
					finish();
				}
			} catch (IOException ioe) {
				SelvasLog.e(TAG, ioe.getMessage());
			} finally {
				// The bitmap is recycled whether or not the save worked, since the upload reads
				// only the file on disk.
				if (photo != null) {
					photo.recycle();
					System.gc();
					System.gc();
					photo = null;
				}
			}

			// The upload runs only after a successful save, so a failed save never reaches
			// handleUploadResult.
			if (isSuccess) {
				// it is saved now.. do the request
				uploadPhotoFile(profileImageFilePath);
			}
			break;
		}
		}
	}

}
