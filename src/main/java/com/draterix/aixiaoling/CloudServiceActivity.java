/*
 * Shows a cloud settings screen with an auto-backup switch and a row that restores AI persona
 * settings from a server, and offers static helpers that upload or download those settings over
 * HTTP. The switch state lives in a private preference file and is mirrored into the default
 * preferences, which also hold the four persona values. Both network helpers post the logged-in
 * user id as a form field, run asynchronously through OkHttp, and report results as toasts on the
 * UI thread of the given Context, which must be an Activity because the callbacks cast it. A
 * successful restore overwrites all four persona values.
 */
package com.draterix.aixiaoling;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudServiceActivity extends AppCompatActivity {

    /**
     * Upload endpoint used by cloudBackupAI_settings.
     */
    private static final String AI_SETTINGS_API_URL = "https://api.backend.example/user/ai_settings/index.php";
    /**
     * Query endpoint used by restoreAISettingsFromCloud.
     */
    private static final String AI_SET_QUERY_API_URL = "https://api.backend.example/user/ai_set/index.php";
    
    /**
     * Private file holding only the switch state; persona values live in the default preferences.
     */
    private static final String PREFS_NAME = "CloudServicePrefs";
    private static final String KEY_AUTO_BACKUP = "auto_backup";
    private static final String KEY_AI_NAME = "ai_girlfriend_name";
    private static final String KEY_AI_AGE = "ai_girlfriend_age";
    private static final String KEY_PERSONALITY_DESCRIPTION = "ai_girlfriend_personality";
    /**
     * Defaults to the text "{}" when the server omits it on restore or when it is empty on backup.
     */
    private static final String KEY_USER_COGNITION = "ai_girlfriend_user_cognition";
    
    private Switch switchAutoBackup;
    private TextView tvBackupStatus;
    private OkHttpClient client;
    private LoginPreferences loginPreferences;
    private SharedPreferences preferences;
    /**
     * Default preferences, the same store ChatForegroundService reads the provider choice from.
     */
    private SharedPreferences aiSettingsPreferences;
    private LinearLayout restoreAISettingsFromCloudLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_service);
        
        // 使用当前主题的背景颜色设置状态栏颜色
        TypedValue typedValue = new TypedValue();
        // When the attribute resolves to a color value, typedValue.data holds that color as an
        // ARGB int.
        getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        int backgroundColor = typedValue.data;

        // 设置状态栏颜色为当前主题的背景颜色
        getWindow().setStatusBarColor(backgroundColor);

        // 背景色较亮时使用深色状态栏图标
        if (isColorLight(backgroundColor)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            // Zero clears every system UI flag, restoring light status bar icons for a dark
            // background.
            getWindow().getDecorView().setSystemUiVisibility(0);
        }

        loginPreferences = new LoginPreferences(this);
        client = new OkHttpClient();
        preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        aiSettingsPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // initViews must run first because both later calls use its views. setupListeners runs
        // before loadSavedPreference, so if the stored value differs from the layout's initial
        // state, setChecked fires the listener and writes that value back to both preferences.
        initViews();
        setupListeners();
        loadSavedPreference();
    }

    private void initViews() {
        Button btnBack = findViewById(R.id.btn_back);
        switchAutoBackup = findViewById(R.id.switch_auto_backup);
        tvBackupStatus = findViewById(R.id.tv_backup_status);
        restoreAISettingsFromCloudLayout = findViewById(R.id.restoreAISettingsFromCloudLayout);

        btnBack.setOnClickListener(v -> finish());
    }

    private void setupListeners() {
        switchAutoBackup.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateBackupStatus(isChecked);
            savePreference(isChecked);
        });
        
        restoreAISettingsFromCloudLayout.setOnClickListener(v -> {
            // Passes this activity, which satisfies the Activity cast inside the network
            // callbacks.
            restoreAISettingsFromCloud(this);
        });
    }

    private void loadSavedPreference() {
        // A switch that was never set starts on.
        boolean isChecked = preferences.getBoolean(KEY_AUTO_BACKUP, true);
        switchAutoBackup.setChecked(isChecked);
        updateBackupStatus(isChecked);
    }

    private void savePreference(boolean isChecked) {
        // Both writes use apply, which updates memory at once and saves to disk in the background.
        preferences.edit().putBoolean(KEY_AUTO_BACKUP, isChecked).apply();
        // Also save to AI settings preferences
        aiSettingsPreferences.edit().putBoolean("auto_backup_ai_settings_enabled", isChecked).apply();
    }

    private void updateBackupStatus(boolean isChecked) {
        if (isChecked) {
            tvBackupStatus.setText(R.string.cloud_backup_on);
            tvBackupStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        } else {
            tvBackupStatus.setText(R.string.cloud_backup_off);
            tvBackupStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
    }



    /**
     * Needs a non-empty user id, posts it as "id", and only when the reply has code 1 writes
     * ainame, aiage, aipd and userc into the default preferences. Missing fields become "" (userc
     * becomes "{}"). Every other outcome only shows a toast. The context must be an Activity.
     */
    public static void restoreAISettingsFromCloud(Context context) {
        OkHttpClient client = new OkHttpClient();
        LoginPreferences loginPreferences = new LoginPreferences(context);
        SharedPreferences aiSettingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        String userId = loginPreferences.getUserId();
        Log.d("CloudService", "userId = " + userId);

        // Without a login the method toasts and returns before any request is built.
        if (userId.isEmpty()) {
            Toast.makeText(context, R.string.please_login_first, Toast.LENGTH_SHORT).show();
            return;
        }

        RequestBody requestBody = new FormBody.Builder()
                .add("id", userId)
                .build();

        Log.d("CloudService", "发送请求到: " + AI_SET_QUERY_API_URL);

        Request request = new Request.Builder()
                .url(AI_SET_QUERY_API_URL)
                .post(requestBody)
                .build();

        // enqueue returns immediately; the callbacks run on an OkHttp worker thread, hence
        // runOnUiThread for every toast and dialog.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("CloudService", "请求失败: " + e.getMessage());
                ((Activity) context).runOnUiThread(() ->
                    Toast.makeText(context, R.string.restore_ai_settings_failed_network, Toast.LENGTH_SHORT).show()
                );
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 2xx statuses count as successful here; anything else takes the server-error
                // toast.
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, so the successful branch needs
                    // no explicit close.
                    String responseData = response.body().string();
                    Log.d("CloudService", "响应数据: " + responseData);

                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        // getInt, and getJSONObject below, throw JSONException when the key is
                        // missing or of the wrong type, which ends in the data-format toast.
                        // {"code":1,"data":{"ainame":"A"}} stores "A", "", "" and "{}".
                        int code = jsonObject.getInt("code");

                        if (code == 1) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            String ainame = dataObject.optString("ainame", "");
                            String aiage = dataObject.optString("aiage", "");
                            String aipd = dataObject.optString("aipd", "");
                            String userc = dataObject.optString("userc", "{}");

                            SharedPreferences.Editor editor = aiSettingsPrefs.edit();
                            editor.putString(KEY_AI_NAME, ainame);
                            editor.putString(KEY_AI_AGE, aiage);
                            editor.putString(KEY_PERSONALITY_DESCRIPTION, aipd);
                            editor.putString(KEY_USER_COGNITION, userc);
                            // All four values are written in one edit, so they change together.
                            editor.apply();

                            ((Activity) context).runOnUiThread(() -> {
                                Toast.makeText(context, R.string.restore_ai_settings_success, Toast.LENGTH_SHORT).show();
                                // A screen the user has already left can no longer show a dialog.
                                if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) return;
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.restore_success_title)
                                        .setMessage(R.string.restore_success_message)
                                        .setPositiveButton(R.string.dialog_ok, null)
                                        .show();
                            });
                        } else {
                            // The server's "msg", or the localized fallback when it is absent, is
                            // inserted into the format string.
                            String message = jsonObject.optString("msg", context.getString(R.string.restore_failed));
                            ((Activity) context).runOnUiThread(() ->
                                    Toast.makeText(context, String.format(context.getString(R.string.restore_ai_settings_failed_with_msg), message), Toast.LENGTH_SHORT).show()
                            );
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ((Activity) context).runOnUiThread(() ->
                            Toast.makeText(context, R.string.restore_ai_settings_failed_data_format, Toast.LENGTH_SHORT).show()
                        );
                    }
                } else {
                    // The body is never read on this path, so it is closed here to release the
                    // connection.
                    response.close();
                    ((Activity) context).runOnUiThread(() ->
                        Toast.makeText(context, R.string.restore_ai_settings_failed_server, Toast.LENGTH_SHORT).show()
                    );
                }
            }
        });
    }

    /**
     * Skips the upload when aiName is null or empty; otherwise posts all fields, sending "0" for
     * an empty age and "{}" for empty cognition, so age "" arrives as "0". aiAge,
     * personalityDescription and userCognition must be non-null. Results are reported as toasts,
     * which needs an Activity context.
     */
    public static void cloudBackupAI_settings(Context context, String userId, String aiName, String aiAge, String personalityDescription, String userCognition) {
        if (aiName == null || aiName.isEmpty()) {
            Log.d("CloudService", "AI设置为空，跳过备份");
            return;
        }

        // A new client is built for each call, as in restoreAISettingsFromCloud.
        OkHttpClient client = new OkHttpClient();

        RequestBody requestBody = new FormBody.Builder()
                .add("id", userId)
                .add("ainame", aiName)
                .add("aiage", aiAge.isEmpty() ? "0" : aiAge)
                .add("aipd", personalityDescription)
                .add("userc", userCognition.isEmpty() ? "{}" : userCognition)
                .build();

        Log.d("CloudService", "发送请求到: " + AI_SETTINGS_API_URL);

        Request request = new Request.Builder()
                .url(AI_SETTINGS_API_URL)
                .post(requestBody)
                .build();

        // Response handling mirrors restoreAISettingsFromCloud: non-2xx, bad JSON and non-1 codes
        // each map to their own toast, and nothing is stored locally.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("CloudService", "请求失败: " + e.getMessage());
                ((Activity) context).runOnUiThread(() ->
                    Toast.makeText(context, R.string.backup_ai_settings_failed_network, Toast.LENGTH_SHORT).show()
                );
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    Log.d("CloudService", "响应数据: " + responseData);

                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int code = jsonObject.getInt("code");

                        // Code 1 is the only value treated as success.
                        if (code == 1) {
                            ((Activity) context).runOnUiThread(() ->
                                    Toast.makeText(context, R.string.backup_ai_settings_success, Toast.LENGTH_SHORT).show()
                            );
                        } else {
                            String message = jsonObject.optString("msg", context.getString(R.string.backup_failed));
                            ((Activity) context).runOnUiThread(() ->
                                    Toast.makeText(context, String.format(context.getString(R.string.backup_ai_settings_failed_with_msg), message), Toast.LENGTH_SHORT).show()
                            );
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ((Activity) context).runOnUiThread(() ->
                                Toast.makeText(context, R.string.backup_ai_settings_failed_data_format, Toast.LENGTH_SHORT).show()
                        );
                    }
                } else {
                    response.close();
                    ((Activity) context).runOnUiThread(() ->
                            Toast.makeText(context, R.string.backup_ai_settings_failed_server, Toast.LENGTH_SHORT).show()
                    );
                }
            }
        });
    }
    
    // 云备份AI设置到服务器
    private void backupAISettingsToCloud() {
        // Toasts and stops when nobody is logged in.
        String userId = loginPreferences.getUserId();
        Log.d("CloudService", "userId = " + userId);
        if (userId.isEmpty()) {
            Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // getString defaults to "", so an unset name makes cloudBackupAI_settings skip the upload.
        String aiName = aiSettingsPreferences.getString(KEY_AI_NAME, "");
        String aiAge = aiSettingsPreferences.getString(KEY_AI_AGE, "");
        String personalityDescription = aiSettingsPreferences.getString(KEY_PERSONALITY_DESCRIPTION, "");
        String userCognition = aiSettingsPreferences.getString(KEY_USER_COGNITION, "");
        
        Log.d("CloudService", "AI设置数据 - 姓名: " + aiName + ", 年龄: " + aiAge + ", 性格: " + personalityDescription + ", 认知: " + userCognition);
        
        cloudBackupAI_settings(this, userId, aiName, aiAge, personalityDescription, userCognition);
    }
    
    /**
     * Weights the channels 0.299, 0.587 and 0.114 and calls a color light below 0.5 darkness; mid
     * gray (128,128,128) gives 1 - 128/255 ≈ 0.498, so it counts as light, and black gives 1.
     */
    private boolean isColorLight(int color) {
        // 计算颜色的暗度
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }
}
