package com.draterix.aixiaoling;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a chat image file full screen; a tap closes it.
 */
public class ImageViewerActivity extends AppCompatActivity {

    private ImageView ivImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置默认语言并应用
        LanguageHelper.setDefaultLanguage(this);
        LanguageHelper.applyLanguage(this);

        setContentView(R.layout.activity_image_viewer);

        ivImage = findViewById(R.id.iv_image);

        // AllChatHistoryActivity passes the file path as "image_path".
        String imagePath = getIntent().getStringExtra("image_path");
        if (imagePath != null) {
            ivImage.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        }

        // 点击关闭
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
