/*
 * Screen that shows the privacy agreement. It sets the status bar to the theme background color
 * with light or dark icons, wires the back button to finish, and reads a Markdown file from the
 * app assets as plain text into a TextView.
 */
package com.draterix.aixiaoling;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private Button btnBack;
    private TextView privacyPolicyContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        // 动态适配状态栏颜色
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        int color = getResources().getColor(value.resourceId, getTheme());
        getWindow().setStatusBarColor(color);

        if (isColorLight(color)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }

        initViews();
        setListeners();
        loadPrivacyPolicyContent();
    }

    /**
     * Same luminance test as in MainTitleSettingsActivity: weighted RGB over 255, counted as light
     * when darkness is below 0.5.
     */
    private boolean isColorLight(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        privacyPolicyContent = findViewById(R.id.privacy_policy_content);
    }

    private void setListeners() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadPrivacyPolicyContent() {
        try {
            // The asset is decoded as UTF-8. readLine strips each line ending and a single \n is
            // appended, so \r\n endings become \n and the text always ends with a newline;
            // Markdown markup is shown literally.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(getAssets().open("用户隐私协议.md"), "UTF-8")
            );
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();
            privacyPolicyContent.setText(content.toString());
        } catch (IOException e) {
            // Any read failure replaces the content with a fixed message instead of leaving the
            // view empty.
            e.printStackTrace();
            privacyPolicyContent.setText("无法加载隐私政策内容");
        }
    }
}
