/*
 * Buffers statistics logs in two files in the app's private storage. cacheLogs appends each new
 * log to the cache file. getLogs builds a batch by reading any leftover send file, renaming the
 * cache file onto the send file and reading that. The caller then removes the send file with
 * deleteSendFile, or overwrites it with rewriteFailLog so unsent logs are read again. Appending
 * and renaming lock the same object, so no log is written into the cache file mid-rename.
 */
package com.evraren.internal.statisticsLog.v2;

import android.content.Context;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/*! \class SelvasStatisticsCache
 *  \brief Common Statistics Cache class
 * 
 */
public class SelvasStatisticsCache {

    private static final String     TAG                 = "SelvasStatisticsCache";
    
    private static SelvasStatisticsCache    sInstance   = null;
    
    private final String            mCacheFileName      ="SelvasLogCache";
    private final String            mSendFileName       ="SelvasLogSend";
    
    private SelvasStatisticsCache() {
        
    }
    
    /**
     * SelvasStatisticsCache 객체를 반환 한다.
     * 
     * @return SelvasStatisticsCache
     */
    public static  SelvasStatisticsCache getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasStatisticsCache();
        }
        return sInstance;
    }
    
    /*
     * 로그를 저장하는 공간( 파일명 Cache )에 데이터를 append 한다.
     */
    void cacheLogs(String sendLog) {
        synchronized (mCacheFileName) {
            // MODE_APPEND adds to the end of the existing file, creating it if absent.
            writeFile(sendLog, mCacheFileName, Context.MODE_APPEND);
        }
    }
    
    
    /*
     * 데이터 전송 실패 시 로그를 다시 저장 한다.
     * filename : send, mode : Context.MODE_PRIVATE
     */
    void rewriteFailLog(String cachedLogs) {
        synchronized (mSendFileName) {
            // MODE_PRIVATE truncates, so the send file then holds exactly cachedLogs.
            writeFile( cachedLogs, mSendFileName, Context.MODE_PRIVATE );
        }
    }
    
    
    /*
     * 라이브러리 내부에서 쓰는건 Cache와 Send에 대한 FileMode가 다르기 때문에 
     * 잘 확인후 사용해야한다.
     * 
     * filename 과 mode 에 따라, 파일에 append 혹은 rewrite를 한다.
     */
    private void writeFile( String logs, String filename, int mode ) {
        FileOutputStream fos = null;
        Writer out = null;
        BufferedWriter bw = null;
        try {
            Context context = InternalContext.getInstance().getApplicationContext();
            fos = context.openFileOutput(filename, mode);
            out = new OutputStreamWriter( fos, "UTF-8" );
            bw = new BufferedWriter(out);
            // Text is encoded as UTF-8, the charset readLogs uses to decode it.
            bw.write(logs);
            bw.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // Closes the outermost wrapper first whether or not the write worked; the streams may
            // still be null if opening failed.
            Util.close(bw);
            Util.close(out);
            Util.close(fos);
        }
    }

    /*
     * send 와 cache 파일에 있는 로그를 읽어서 반환한다.
     */
    String getLogs() {
        StringBuilder result = new StringBuilder();
        String temp = null;
        
        // 1. send 파일에 남아 있는 로그를 먼저 읽는다.
        if( isExistSendCacheLog() ) {
            // Logs left from an earlier failed send come first in the result.
            temp = readLogs();
            if(temp != null) {
                result.append(temp);
            }
        }
        // 2. cache 파일을 send 파일로 바꾼 뒤 읽는다.
        // Reads the send file again after the cache file has been renamed onto it.
        if( renameCacheFile() && isExistSendCacheLog() ) {
            temp = readLogs();
            if(temp != null) {
                result.append(temp);
            }
        }
        
        // An empty batch is reported as null, not as an empty string.
        if(result.length() < 1) {
            result = null;
        }
        
        return result == null ? null : result.toString();
    }
    
    /*
     * SelvasLogSend파일로부터 저장된 로그를 읽어 반환한다
     */
    private String readLogs() {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            String log= null;
            fis = InternalContext.getInstance().getApplicationContext().openFileInput(mSendFileName);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            StringBuilder logBuilder = new StringBuilder();            
            // readLine strips line breaks, so lines are joined with nothing between them; lines
            // "a" and "b" come back as "ab".
            while((log = br.readLine()) != null) {
                logBuilder.append(log);
            }
            return logBuilder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.close(br);
            Util.close(isr);
            Util.close(fis);
        }
        // null means the send file could not be opened or read.
        return null;
    }
    
    /** SelvasLogSend 파일 존재 유무 체크
     * @return boolean 존재하면 true, 없으면 false
     */
    private boolean isExistSendCacheLog() {
        Context context = InternalContext.getInstance().getApplicationContext();
        File sendFile = context.getFileStreamPath( mSendFileName );
        
        boolean result = false;
        if(sendFile != null) {
            result = sendFile.exists();
        }
        
        return result;
    }
    
    /*
     * SelvasLogCache 파일 이름을 SelvasLogSend 로 변경 한다
     */
    private boolean renameCacheFile() {
        synchronized (mCacheFileName) {
            Context context = InternalContext.getInstance().getApplicationContext();
            File cacheFile = context.getFileStreamPath( mCacheFileName );
            File sendFile = context.getFileStreamPath( mSendFileName );
            // True only when the cache file was moved onto the send file.
            return cacheFile != null && sendFile != null && cacheFile.renameTo( sendFile );
        }
    }
    
    /*
     * SelvasLogSend 파일을 삭제 한다
     */
    void deleteSendFile() {
        Context context = InternalContext.getInstance().getApplicationContext();
        File sendFile = context.getFileStreamPath( mSendFileName );
        if( sendFile != null) {
            sendFile.delete();
        }
    }
}
