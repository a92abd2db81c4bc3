package com.draterix.aixiaoling;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user's id and session uuid, in a preferences file of their own.
 */
public class LoginPreferences {

    private static final String PREFS_NAME = "login_prefs";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_UUID = "uuid";

    private final SharedPreferences prefs;

    public LoginPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveLoginInfo(String userId, String uuid) {
        prefs.edit().putString(KEY_USER_ID, userId).putString(KEY_UUID, uuid).apply();
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, "");
    }

    public String getUuid() {
        return prefs.getString(KEY_UUID, "");
    }

    public void clearLoginInfo() {
        prefs.edit().clear().apply();
    }
}
