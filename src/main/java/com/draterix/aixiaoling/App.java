/*
 * Sets up EmojiCompat with its bundled font configuration once, when the application process
 * starts and before any activity is created.
 */
package com.draterix.aixiaoling;

import android.app.Application;
import android.util.Log;

import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;

public class App extends Application {
    
    private static final String TAG = "App";

    @Override
    public void onCreate() {
        super.onCreate();
        
        initEmojiCompat();
    }

    private void initEmojiCompat() {
        try {
            EmojiCompat.Config config = new BundledEmojiCompatConfig(this);
            EmojiCompat.init(config);
            Log.d(TAG, "EmojiCompat initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize EmojiCompat: " + e.getMessage());
        }
    }
}
