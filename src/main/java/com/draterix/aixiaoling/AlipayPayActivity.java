/*
 * Shows a payment QR code image and a code string, and lets the user save the image as a PNG in
 * the public Pictures folder or copy the string to the clipboard. Saving snapshots the ImageView
 * through its drawing cache, so the file holds what the view currently draws at its on-screen
 * size, not a separate source image.
 */
package com.draterix.aixiaoling;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AlipayPayActivity extends AppCompatActivity {
    
    private Button btnBack;
    private Button btnSaveQrCode;
    private Button btnCopyAlipayCode;
    private ImageView ivQrCode;
    private TextView tvAlipayCode;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipay_pay);
        
        // 初始化控件
        initViews();
        
        // 设置点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        btnSaveQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQrCodeToLocal();
            }
        });
        
        btnCopyAlipayCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyAlipayCode();
            }
        });
    }
    
    /**
     * Must run before the listeners in onCreate are attached, since they are registered on these
     * fields.
     */
    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        btnSaveQrCode = findViewById(R.id.btn_save_qr_code);
        btnCopyAlipayCode = findViewById(R.id.btn_copy_alipay_code);
        ivQrCode = findViewById(R.id.iv_qr_code);
        tvAlipayCode = findViewById(R.id.tv_alipay_code);
    }
    
    private void saveQrCodeToLocal() {
        // 获取二维码图片
        ivQrCode.setDrawingCacheEnabled(true);
        // Enabling the cache first makes getDrawingCache render the view into a bitmap. The cache
        // is turned off again on both the success and the failure path.
        Bitmap bitmap = ivQrCode.getDrawingCache();
        
        // 创建保存路径
        File pictureDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "AiXiaoLing");
        // mkdirs creates the AiXiaoLing folder and any missing parents. Its result is not checked,
        // so a folder that cannot be created shows up as the caught IOException when the stream
        // opens.
        if (!pictureDir.exists()) {
            pictureDir.mkdirs();
        }
        
        // 创建文件
        File file = new File(pictureDir, "alipay_pay_qr_code.png");
        
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            
            ivQrCode.setDrawingCacheEnabled(false);
            
            Toast.makeText(this, "二维码已保存到本地相册", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            ivQrCode.setDrawingCacheEnabled(false);
            Toast.makeText(this, "保存失败，请检查权限", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void copyAlipayCode() {
        // Copies whatever text the view currently shows, under the clip label "alipay_code".
        String alipayCode = tvAlipayCode.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("alipay_code", alipayCode);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "支付宝口令已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }
}
