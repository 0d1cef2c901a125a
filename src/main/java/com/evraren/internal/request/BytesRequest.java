/*
 * Uploads the "log_file" string from the constructor parameters to a fixed HTTPS endpoint as a
 * multipart/form-data POST, replacing the inherited exec() entirely. The body has two parts, both
 * named "logs": the first carries a generated file name as its value, and the second carries the
 * content as a file with that name. There is no retry: the status and body go into the inherited
 * fields, and an exception is only printed.
 */
package com.evraren.internal.request;

import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BytesRequest extends BaseRequest {

	private static final String TAG = "BytesRequest";
	
	/**
	 * Splits the multipart body, so it must not occur inside the uploaded content.
	 */
	private static final String BOUNDARY = "----WebKitFormBoundaryNTzJoxU8UA8K6hCL";
	
	protected static final String ContentType = "multipart/form-data;"
			+ "boundary=" + BOUNDARY;
	
	protected static final int DEFAULT_RETRY_COUNT = 0;
	
	private String mContentToUpload;
	
	@Override
	public String path() {
		// Never consulted by this class's exec(), which builds its own URL.
		return null;
	}
	
	@Override
	public boolean isNotStatistics() {
		return true;
	}
	
	public BytesRequest(JSONObject params) {
		super(params);
		init();
	}

	/**
	 * Runs from the constructor after setArgs(). If "log_file" is missing, mContentToUpload stays
	 * null, and exec() then returns at once with mResponseCode still 600.
	 */
	protected void init() {
		if (mParams != null) {
			try {
				mContentToUpload = mParams.getString("log_file");
			} catch (JSONException je) {
				SelvasLog.e(TAG, "================================");
				SelvasLog.e(TAG, "parameter parsing exception: " + je.getMessage());
				SelvasLog.e(TAG, "================================");
			}
			
			SelvasLog.i(TAG, "content:"+ mContentToUpload);
		}
	}

	@Override
	public void exec() {
		if (mContentToUpload == null) {
			SelvasLog.e(TAG, "content to upload is null");
			return;
		}

		HttpsURLConnection conn = null;

		try {
			URL url = new URL("https", "upload-server.example", 443,
					"/activities/upload");
			conn = (HttpsURLConnection) url.openConnection();

			if (conn == null) {
				SelvasLog.e(TAG, "HttpConnection object is null!");
				return;
			}

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", ContentType);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(DEFAULT_TIMEOUT);
			conn.setReadTimeout(DEFAULT_TIMEOUT);

			ByteArrayInputStream bais = new ByteArrayInputStream(
					mContentToUpload.getBytes());
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			int bytesAvailable = bais.available();
			int maxBufferSize = 1024;
			// Copies in chunks of at most 1024 bytes. For example, 2500 bytes go out as 1024, 1024
			// and 452. Empty content gives a zero-length buffer, the first read returns 0 and the
			// file part is left empty.
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			final String deviceId = DeviceUtils.getInstance().getUdid();
			// The name combines the device id with the current milliseconds, giving a distinct
			// name per upload from one device.
			final String fileName = deviceId + "_" + System.currentTimeMillis() + ".txt";

			// Each part starts with "--" plus the boundary. A blank line separates the part
			// headers from the value.
			dos.writeBytes("--" + BOUNDARY + "\r\n");

			dos.writeBytes("Content-Disposition: " + "form-data; name=\"logs\""
					+ "\r\n\r\n" + fileName);
			dos.writeBytes("\r\n");

			// read file and write it into form...
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"logs\";"
					+ "filename=\"" + fileName + "\"" + "\r\n");

			dos.writeBytes("\r\n");

			int bytesRead = bais.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {
				// ByteArrayInputStream.available() is exact, so bufferSize equals bytesRead here.
				dos.write(buffer, 0, bufferSize);

				bytesAvailable = bais.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);

				bytesRead = bais.read(buffer, 0, bufferSize);
			}

			// send multipart form data necesssary after file data...
			dos.writeBytes("\r\n");
			// The trailing "--" after the boundary ends the multipart body.
			dos.writeBytes("--" + BOUNDARY + "--\r\n");

			// close streams
			bais.close();
			dos.flush();

			// Responses from the server (code and message)
			StringBuilder resultTmp = new StringBuilder();
			BufferedReader resultIn = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			String sBuffer;
			while ((sBuffer = resultIn.readLine()) != null) {
				resultTmp.append(sBuffer);
			}
			resultIn.close();
			dos.close();

			mResponseCode = conn.getResponseCode();
			mResponseBody = resultTmp.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(conn != null) {
				try {
					mResponseCode = conn.getResponseCode();
					// HttpURLConnection reports -1 when no valid HTTP status can be read. Any
					// non-positive value is mapped to 601 to set it apart from the base class's
					// 600.
					if(mResponseCode <= 0) {
						mResponseCode = 601;
					}
				} catch( IOException ex ){
					SelvasLog.e(TAG, ex.getMessage());
				}
				conn.disconnect();
			}
		}

		SelvasLog.i(TAG, "status code : " + mResponseCode);
		SelvasLog.i(TAG, mResponseBody != null ? mResponseBody : "");
	}

}
