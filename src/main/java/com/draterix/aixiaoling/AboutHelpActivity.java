/*
 * Menu screen with a back button and two rows, each opening another screen (AnnouncementActivity
 * or AboutActivity) through an explicit Intent; it keeps no state of its own.
 */
package com.draterix.aixiaoling;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class AboutHelpActivity extends AppCompatActivity {
    
    private Button btnBack;
    
    /**
     * The language helpers run before setContentView, so the layout is built after them. The back
     * button only finishes this screen, returning to whichever screen started it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置默认语言并应用
        LanguageHelper.setDefaultLanguage(this);
        LanguageHelper.applyLanguage(this);
        
        setContentView(R.layout.activity_about_help);
        
        // 初始化控件
        btnBack = findViewById(R.id.btn_back);
        
        // 设置返回按钮点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // 设置公告板块点击事件
        findViewById(R.id.announcementLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain startActivity keeps this screen on the back stack, so returning from the
                // announcement page lands here again.
                Intent intent = new Intent(AboutHelpActivity.this, AnnouncementActivity.class);
                startActivity(intent);
            }
        });
        
        // 设置关于我们板块点击事件
        findViewById(R.id.aboutLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutHelpActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });
    }
}
