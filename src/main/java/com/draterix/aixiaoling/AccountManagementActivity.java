/*
 * Account menu whose rows open SubscriptionActivity or EditUserInfoActivity, or log out. Logging
 * out calls clearLoginInfo on a new LoginPreferences, then starts LoginActivity as the root of a
 * fresh task, so no earlier screen stays reachable with Back.
 */
package com.draterix.aixiaoling;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class AccountManagementActivity extends AppCompatActivity {
    
    private Button btnBack;
    
    /**
     * Same startup order as the other settings screens: language helpers first, then the layout,
     * then the click handlers, which need the inflated views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置默认语言并应用
        LanguageHelper.setDefaultLanguage(this);
        LanguageHelper.applyLanguage(this);
        
        setContentView(R.layout.activity_account_management);
        
        // 初始化控件
        btnBack = findViewById(R.id.btn_back);
        
        // 设置返回按钮点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // 设置订阅管理板块点击事件
        findViewById(R.id.subscriptionLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountManagementActivity.this, SubscriptionActivity.class);
                startActivity(intent);
            }
        });
        
        // 设置编辑用户信息板块点击事件
        findViewById(R.id.editUserInfoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountManagementActivity.this, EditUserInfoActivity.class);
                startActivity(intent);
            }
        });
        
        // 设置退出登录板块点击事件
        findViewById(R.id.logoutLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清除登录信息
                LoginPreferences preferences = new LoginPreferences(AccountManagementActivity.this);
                // Clearing happens before the navigation starts.
                preferences.clearLoginInfo();
                
                // 跳转到登录页面
                Intent intent = new Intent(AccountManagementActivity.this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the current task,
                // this one included, before LoginActivity starts; the finish call afterwards also
                // ends this screen explicitly.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
