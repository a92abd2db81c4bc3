/*
 * Reads the version, the notes and a download address from the starting intent and shows the first
 * two. The update button hands the address to whichever app handles a view intent, while cancel
 * just closes the screen.
 */
package com.draterix.aixiaoling;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a new version and its notes as UpdateChecker passes them, and opens the download link in a
 * browser.
 */
public class UpdateActivity extends AppCompatActivity {

    private TextView tvUpdateTitle;
    private TextView tvUpdateContent;
    private Button btnUpdate;
    private Button btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置默认语言并应用
        LanguageHelper.setDefaultLanguage(this);
        LanguageHelper.applyLanguage(this);

        // The layout is inflated only after the language is applied, so the button labels follow
        // the chosen language.
        setContentView(R.layout.activity_update);

        // 初始化控件
        tvUpdateTitle = findViewById(R.id.tv_update_title);
        tvUpdateContent = findViewById(R.id.tv_update_content);
        btnUpdate = findViewById(R.id.btn_update);
        btnCancel = findViewById(R.id.btn_cancel);

        // The extra names are the ones UpdateChecker puts.
        Intent intent = getIntent();
        // This is a final local because the click listener below captures it.
        final String updateUrl = intent.getStringExtra("updateUrl");
        // A missing extra gives null, which setText shows as empty text.
        tvUpdateTitle.setText(intent.getStringExtra("version"));
        tvUpdateContent.setText(intent.getStringExtra("updateContent"));

        // 在浏览器中打开下载链接
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with the parsed URI leaves the choice of app to the system, and this
                // screen stays open underneath it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
