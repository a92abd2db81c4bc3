package com.draterix.aixiaoling;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About page: shows the installed version and opens the privacy policy.
 */
public class AboutActivity extends AppCompatActivity {

    private Button btnBack;
    private TextView appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置默认语言并应用
        LanguageHelper.setDefaultLanguage(this);
        LanguageHelper.applyLanguage(this);

        setContentView(R.layout.activity_about);

        // 初始化控件
        btnBack = findViewById(R.id.btn_back);
        appVersion = findViewById(R.id.app_version);

        // 设置返回按钮点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 显示当前安装的版本号
        try {
            appVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion.setText(R.string.app_version_unknown);
        }

        // 设置隐私政策板块点击事件
        findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, PrivacyPolicyActivity.class));
            }
        });
    }
}
