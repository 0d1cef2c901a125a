/*
 * Uploads one local file to an HTTPS endpoint as a multipart/form-data POST. The stored access
 * token is sent as the first form field and the file contents as the second. The constructor
 * records the URL, method and file path. exec() opens the connection, streams the body in chunks
 * of at most 1 KB, keeps the reply text in mResponseBody, and finally rewrites mResponseCode
 * (initially 600) from the connection.
 */
package com.evraren.internal.request;

import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SelvasLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FileRequest extends BaseRequest {

    private static final String TAG = "ByteRequest";

    /**
     * Written between parts of the body; it must match the boundary declared in ContentType or the
     * server cannot split the parts.
     */
    private static final String BOUNDARY = "----WebKitFormBoundaryZ8t9fGQYvBh8qFYB";

    protected static final String ContentType = "multipart/form-data;boundary=" + BOUNDARY;

    private String mPath;
    private String mFilePath;

    public FileRequest(String path, String method, JSONObject args, String filePath) {
        setArgs(args);
        mMethod = method.toUpperCase();
        mPath = path;
        mFilePath = filePath;

        // 600 remains the result when exec() sends nothing, for example for a method other than
        // POST or POST_UX, or when opening the connection throws.
        mResponseCode = 600;
    }

    @Override
    public String path() {
        return mPath;
    }

    @Override
    public boolean isNotStatistics() {
        // Always true for uploads, whereas GenericRequest takes this flag from its caller.
        return true;
    }

    @Override
    public void exec() {
        SelvasLog.i(TAG, "exec");

        URL url;
        HttpsURLConnection httpCon = null;
        FileInputStream mFileInputStream = null;
        DataOutputStream dos = null;
        BufferedReader in = null;
        String meth = method();
        try {
            // Any other method falls through without a request. POST_UX goes on the wire as a
            // plain POST.
            if (meth.equals("POST") || meth.equals("POST_UX")) {
                url = new URL(path());
                SelvasAppInfoClass.getInstance();
                httpCon = (HttpsURLConnection) url.openConnection();
                if (httpCon == null)
                    SelvasLog.e(TAG, "HttpConnection object is null!");
                else {
                    httpCon.setRequestProperty("Connection", "Keep-Alive");
                    httpCon.setRequestProperty("x-profile", "v1n");
                    httpCon.setRequestProperty("Content-Type", ContentType);
                    httpCon.setRequestMethod("POST");
                    httpCon.setDoOutput(true);
                    httpCon.setDoInput(true);
                    httpCon.setUseCaches(false);
                    // Properties and timeouts have to be set here, before getOutputStream() below
                    // connects; after that the connection no longer accepts them.
                    httpCon.setConnectTimeout(DEFAULT_TIMEOUT);
                    httpCon.setReadTimeout(DEFAULT_TIMEOUT);

                    mFileInputStream = new FileInputStream(mFilePath);
                    dos = new DataOutputStream(httpCon.getOutputStream());

                    int bytesAvailable = mFileInputStream.available();
                    int maxBufferSize = 1024;
                    // Sized from the bytes available at the start and capped at 1024, so an empty
                    // file gives a zero-length buffer and no file bytes are written.
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];

                    // Body layout: boundary, access_token field, blank line and token, CRLF,
                    // second boundary, fileData header carrying the full local path as filename,
                    // blank line, raw bytes, CRLF, then the closing boundary with trailing dashes.
                    dos.writeBytes("--" + BOUNDARY + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"access_token\"" + "\r\n\r\n"+ SelvasUserInfoClass.getInstance().getAccessToken());
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--" + BOUNDARY + "\r\n");
                    SelvasLog.e(TAG, "path:" + mFilePath);
                    dos.writeBytes("Content-Disposition: form-data; name=\"fileData\";filename=\"" + mFilePath + "\"" + "\r\n");
                    dos.writeBytes("\r\n");

                    int byteRead = mFileInputStream.read(buffer, 0, bufferSize);
                    // Termination relies on available(). For example, a 2500-byte file is read as
                    // 1024, 1024 and 452 bytes; then available() is 0, the next read asks for 0
                    // bytes and returns 0, and the loop ends.
                    while(byteRead > 0) {
                        dos.write(buffer, 0, byteRead);
                        bytesAvailable = mFileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        byteRead = mFileInputStream.read(buffer, 0, bufferSize);
                    }

                    dos.writeBytes("\r\n");
                    dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");
                    mFileInputStream.close();
                    dos.flush();

                    // parsing
                    StringBuilder resultTmp = new StringBuilder();
                    in = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
                    String sBuffer;
                    // readLine() drops line terminators, so a multi-line reply is stored with its
                    // lines run together.
                    while ((sBuffer = in.readLine()) != null) {
                        resultTmp.append(sBuffer);
                    }

                    in.close();
                    dos.close();

                    mResponseCode = httpCon.getResponseCode();
                    mResponseBody = resultTmp.toString();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(dos);
            closeQuietly(mFileInputStream);
            if (httpCon != null) {
                try {
                    // Read again even after an exception. An HTTP error status that made
                    // getInputStream() throw therefore still lands in mResponseCode while the body
                    // keeps its earlier value. A non-positive code becomes 601.
                    mResponseCode = httpCon.getResponseCode();
                    if (mResponseCode <= 0) {
                        mResponseCode = 601;
                    }
                } catch (IOException e) {
                    SelvasLog.e(TAG, e.getMessage());
                }
                httpCon.disconnect();
            }
        }
    }

    /**
     * Logs instead of throwing, so the finally block always reaches every stream; streams already
     * closed in the try are closed a second time here.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            SelvasLog.e(TAG, e.getMessage());
        }
    }
}
