/*
 * Builds paths on external storage for app caches and screenshots. Each getter extends the
 * previous one: the storage root, then /Selvas/<package>, then /cache, then /profile_image. Any
 * missing folder is created along the way, and null is returned as soon as the storage check
 * fails. Screenshot paths use the root that was captured when the class loaded.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class HubExternalPath {

    /**
     * Evaluated once, when the class loads, and not updated afterwards.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();


    public static String getExternalSdPath() {
        if (!StorageUtil.isAvailableSdcard()) {
            return null;
        }
        return SDCARD_PATH;
    }

    private static String getAppPath(Context context) {
        String externalSDPath = getExternalSdPath();
        if (externalSDPath == null) {
            return null;
        }

        // For example, root "/storage/emulated/0" and package "com.example.app" give
        // "/storage/emulated/0/Selvas/com.example.app".
        String appPath = externalSDPath + HubExternalPath.FOLDER.SELVAS + File.separator + context.getPackageName();
        if (!StorageUtil.isExistFolder(appPath)) {
            StorageUtil.makeFolder(appPath);
        }
        return appPath;
    }

    public static String getCachePath(Context context) {


        String appPath = getAppPath(context);
        if (appPath == null) {
            return null;
        }

        String cachePath = appPath + HubExternalPath.FOLDER.CACHE;
        if (!StorageUtil.isExistFolder(cachePath)) {
            StorageUtil.makeFolder(cachePath);
        }
        return cachePath;
    }

    public static String getProfileImageCachePath(Context context) {


        String cachePath = getCachePath(context);
        if (cachePath == null) {
            return null;
        }

        String profileImagePath = cachePath + HubExternalPath.FOLDER.PROFILE_IMAGE;
        if (!StorageUtil.isExistFolder(profileImagePath)) {
            StorageUtil.makeFolder(profileImagePath);
        }
        return profileImagePath;
    }

    public static String getBackgroundScreenShotFilePath() {
        // Unlike the cache paths, this skips the storage check and creates no folders.
        return SDCARD_PATH + File.separator + "DCIM" + File.separator + "Camera" + File.separator + FILE.SCREENSHOT_FILE_NAME;
    }

    /**
     * The same screenshot location, relative to the storage root.
     */
    public static String getBackgroundScreenShotRelativePath() {
        return "DCIM" + File.separator + "Camera" + File.separator + FILE.SCREENSHOT_FILE_NAME;
    }

    public static String getPrfilImagePath(Context context, boolean isProfile) {
        String profilePath = getProfileImageCachePath(context);
        if (profilePath == null) {
            return null;
        }
        if (!StorageUtil.isExistFolder(profilePath)) {
            StorageUtil.makeFolder(profilePath);
        }

        // With isProfile true the result is always the same profile_img.jpg, so a new image
        // overwrites the old one. With false, each call makes a fresh article_<current millis>.jpg
        // name.
        if (isProfile) {
            String profileImagePath = profilePath + "/profile_img.jpg";
            return profileImagePath;
        } else {
            profilePath += "/article_" + System.currentTimeMillis() + ".jpg";
            return profilePath;
        }
    }


    /**
     * Every constant starts with the separator, so the concatenations above need none. CACHE and
     * PROFILE_IMAGE are visible only inside the outer class.
     */
    public static class FOLDER {
        public final static String SELVAS = File.separator + "Selvas";
        private final static String CACHE = File.separator + "cache";
        private final static String PROFILE_IMAGE = File.separator + "profile_image";
    }

    public static class FILE {
        private static final String SCREENSHOT_FILE_NAME = "screenshot.png";
    }
}
