/*
 * Polls a remote update endpoint every 20 seconds on the main thread's Handler, fetches JSON with
 * OkHttp in the background, and opens UpdateActivity with the version, notes and download URL when
 * the first listed version is newer than the installed one. Two flags gate the loop: isChecking
 * skips a poll while a request is in flight, and isUpdateShown stops further requests once the
 * update screen has been opened, until resetUpdateState clears it. startPeriodicCheck posts the
 * runnable at once, the runnable reposts itself after every run, and stopPeriodicCheck removes it.
 * showUpdateDialog casts the context to MainActivity, so the checker has to be constructed with
 * that activity.
 */
package com.draterix.aixiaoling;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    private static final String UPDATE_API_URL = "https://updates.example/user/UpdateNotes/index.php";
    /**
     * Milliseconds, the unit postDelayed takes: 20 * 1000 = 20000.
     */
    private static final long CHECK_INTERVAL = 20 * 1000; // 20秒检查一次

    private Context context;
    private VersionManager versionManager;
    private OkHttpClient client;
    private Handler handler;
    private Runnable checkUpdateRunnable;
    private boolean isChecking = false;
    private boolean isUpdateShown = false; // 标志位，防止重复显示

    public UpdateChecker(Context context) {
        this.context = context;
        this.versionManager = new VersionManager(context);
        this.client = new OkHttpClient();
        // Bound to the main looper, so the polling runnable always runs on the UI thread,
        // whichever thread builds the checker.
        this.handler = new Handler(Looper.getMainLooper());
        initCheckRunnable();
    }

    private void initCheckRunnable() {
        checkUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // A skipped round still reposts below, so the loop keeps ticking and starts
                // requesting again once a request finishes or resetUpdateState is called.
                if (!isChecking && !isUpdateShown) {
                    checkForUpdate();
                }
                // 每隔20秒再次检查更新
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        };
    }

    // 手动调用的检查更新方法
    public void checkForUpdate() {
        // Set before enqueueing so the next poll won't start an overlapping request. Both
        // callbacks clear it on failure, non-2xx code, parsed reply or a failed read.
        isChecking = true;
        Request request = new Request.Builder()
                .url(UPDATE_API_URL)
                .get()
                .build();

        // enqueue returns immediately, and OkHttp runs these callbacks on its own worker thread,
        // not the Handler's thread, so parsing and the flag writes happen there.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Update check failed: " + e.getMessage());
                isChecking = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // The whole body is read into one string before parsing.
                        String responseData = response.body().string();
                        parseUpdateResponse(responseData);
                    } else {
                        Log.e(TAG, "Update API failed with code: " + response.code());
                    }
                } finally {
                    response.close();
                    isChecking = false;
                }
            }
        });
    }

    /**
     * Expects an object with an int "code"; only code 1 is acted on, and then element 0 of the
     * "data" array is taken as the latest release, which must carry the string fields version,
     * UpdateNotes and url. Any other code or an empty array does nothing. A missing field throws
     * JSONException, which is logged here and leaves isUpdateShown false, so the next poll tries
     * again.
     */
    private void parseUpdateResponse(String responseData) {
        try {
            JSONObject json = new JSONObject(responseData);
            int code = json.getInt("code");
            if (code == 1) {
                JSONArray dataArray = json.getJSONArray("data");
                if (dataArray.length() > 0) {
                    JSONObject latestVersion = dataArray.getJSONObject(0);
                    String serverVersion = latestVersion.getString("version");
                    String updateContent = latestVersion.getString("UpdateNotes");
                    String downloadUrl = latestVersion.getString("url");

                    // 检查版本更新
                    if (versionManager.isVersionUpdate(serverVersion)) {
                        showUpdateDialog(serverVersion, updateContent, downloadUrl);
                        // Once set, every later poll skips the request until resetUpdateState
                        // clears the flag.
                        isUpdateShown = true; // 标记更新弹窗已显示
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parsing error: " + e.getMessage());
        }
    }

    private void showUpdateDialog(final String serverVersion, final String updateNotes, final String updateUrl) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The receiving activity has to read the extras under these exact keys: version,
                // updateContent and updateUrl.
                Intent intent = new Intent(context, UpdateActivity.class);
                intent.putExtra("version", serverVersion);
                intent.putExtra("updateContent", updateNotes);
                intent.putExtra("updateUrl", updateUrl);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    // 开始周期性的检查更新
    public void startPeriodicCheck() {
        // While a request is in flight, this call does nothing. Removing the callbacks first means
        // repeated starts still leave only one polling chain.
        if (!isChecking) {
            handler.removeCallbacks(checkUpdateRunnable); // 确保没有重复执行
            handler.postDelayed(checkUpdateRunnable, 0);
        }
    }

    // 停止周期性的检查更新
    public void stopPeriodicCheck() {
        handler.removeCallbacks(checkUpdateRunnable);
        // Clearing the flag lets a start right after a stop begin polling even if an old request
        // is still pending; that request's callback clears the flag again when it ends.
        isChecking = false; // 重置检查状态
    }

    // 重置更新状态，允许重新显示更新弹窗
    public void resetUpdateState() {
        isUpdateShown = false;
    }
}
