package com.draterix.aixiaoling;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings hub page: the back button closes it, and each row opens its own settings page.
 */
public class AppSettingsActivity extends AppCompatActivity {

    private Button btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置默认语言并应用
        LanguageHelper.setDefaultLanguage(this);
        LanguageHelper.applyLanguage(this);

        setContentView(R.layout.activity_app_settings);

        // 初始化控件
        btnBack = findViewById(R.id.btn_back);

        // 设置返回按钮点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 各设置板块点击后打开对应页面
        openOnClick(R.id.apiSettingsLayout, ApiSettingsActivity.class);
        openOnClick(R.id.aiTemperatureLayout, AITemperatureActivity.class);
        openOnClick(R.id.aiGirlfriendSettingsLayout, AIGirlfriendSettingsActivity.class);
        openOnClick(R.id.mainTitleSettingsLayout, MainTitleSettingsActivity.class);
        openOnClick(R.id.cloudServiceLayout, CloudServiceActivity.class);
        openOnClick(R.id.viewAllChatHistoryLayout, AllChatHistoryActivity.class);
    }

    private void openOnClick(int viewId, final Class<?> target) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppSettingsActivity.this, target));
            }
        });
    }
}
