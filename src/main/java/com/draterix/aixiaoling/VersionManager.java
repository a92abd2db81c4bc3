/*
 * Reads the installed version name from PackageManager and keeps a copy of it in a properties file
 * in the app's private files directory. isVersionUpdate compares a server version string with the
 * installed version numerically, segment by segment. getSavedVersion returns the stored value and
 * writes the file from the installed version when the file is absent or can't be read.
 */
package com.draterix.aixiaoling;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class VersionManager {
    private static final String VERSION_FILE_NAME = "app_version.properties";
    private static final String KEY_CURRENT_VERSION = "current_version";
    private Context context;

    public VersionManager(Context context) {
        this.context = context;
    }

    public String getCurrentVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Fallback used when the app's own package lookup fails.
            return "1.0.0"; // 默认版本
        }
    }

    public void saveCurrentVersion() {
        Properties properties = new Properties();
        properties.setProperty(KEY_CURRENT_VERSION, getCurrentVersion());
        File versionFile = new File(context.getFilesDir(), VERSION_FILE_NAME);
        try (OutputStream output = new FileOutputStream(versionFile)) {
            properties.store(output, "App Version Information");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getSavedVersion() {
        Properties properties = new Properties();
        File versionFile = new File(context.getFilesDir(), VERSION_FILE_NAME);
        if (versionFile.exists()) {
            try (InputStream input = new FileInputStream(versionFile)) {
                properties.load(input);
                // If the file exists but lacks the key, the installed version is returned and the
                // file is left unchanged.
                return properties.getProperty(KEY_CURRENT_VERSION, getCurrentVersion());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 如果文件不存在或读取失败，保存当前版本并返回
        saveCurrentVersion();
        return getCurrentVersion();
    }

    public boolean isVersionUpdate(String serverVersion) {
        if (serverVersion == null || serverVersion.isEmpty()) {
            return false;
        }
        // The comparison is against the installed version, not the one saved in the file.
        String currentVersion = getCurrentVersion();
        // 逐段比较版本号
        return compareVersions(serverVersion, currentVersion) > 0;
    }

    /**
     * Splits on dots and treats missing segments as 0. For example, "1.10" against "1.9.5" gives
     * [1,10] and [1,9,5] over length 3: index 0 is equal, and at index 1, 10 > 9 returns 1. "2.0"
     * against "2" returns 0. Integer.parseInt requires every segment to be a plain decimal
     * integer.
     */
    private int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        int length = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < length; i++) {
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (part1 > part2) {
                return 1;
            } else if (part1 < part2) {
                return -1;
            }
        }
        return 0;
    }
}
