/*
 * Shows a payment QR code and an ID with three buttons. Back finishes the activity, save writes
 * the QR image view's rendered bitmap as a PNG to a fixed file under the public Pictures
 * directory, and copy places the ID text on the clipboard. Saving and copying each report their
 * result with a short toast. initViews must run after setContentView and before the listeners are
 * attached, because the listener setup dereferences the fields it fills.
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

public class WechatPayActivity extends AppCompatActivity {
    private Button btnBack;
    private Button btnSaveQrCode;
    private Button btnCopyWechatId;
    private ImageView ivQrCode;
    private TextView tvWechatId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated first, or the findViewById calls in initViews find
        // nothing.
        setContentView(R.layout.activity_wechat_pay);

        // 初始化控件
        initViews();

        // 设置返回按钮点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置保存二维码按钮点击事件
        btnSaveQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQrCodeToLocal();
            }
        });

        // 设置复制微信号按钮点击事件
        btnCopyWechatId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyWechatId();
            }
        });
    }

    /**
     * 初始化视图控件
     */
    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        btnSaveQrCode = findViewById(R.id.btn_save_qr_code);
        btnCopyWechatId = findViewById(R.id.btn_copy_wechat_id);
        ivQrCode = findViewById(R.id.iv_qr_code);
        // These fields stay null if the layout lacks any of these ids.
        tvWechatId = findViewById(R.id.tv_wechat_id);
    }

    /**
     * 将二维码保存到本地相册
     */
    private void saveQrCodeToLocal() {
        // 开启绘图缓存
        ivQrCode.setDrawingCacheEnabled(true);
        // 获取位图
        Bitmap bitmap = ivQrCode.getDrawingCache();
        // 保存图片到本地
        File pictureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AiXiaoLing");
        if (!pictureDir.exists()) {
            // The result of mkdirs isn't checked; if the directory can't be created, opening the
            // stream below throws IOException and the failure toast is shown.
            pictureDir.mkdirs();
        }

        // The name is fixed, so each save overwrites the previous image.
        File file = new File(pictureDir, "wechat_pay_qr_code.png");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // 关闭绘图缓存
            ivQrCode.setDrawingCacheEnabled(false);
            // 提示保存成功
            Toast.makeText(this, "二维码已保存到本地相册", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            // The drawing cache is turned off in both the success and failure paths, so the view
            // doesn't keep caching after a save attempt.
            ivQrCode.setDrawingCacheEnabled(false);
            Toast.makeText(this, "保存失败，请检查权限", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 复制微信号到剪贴板
     */
    private void copyWechatId() {
        // 获取微信号文本
        String wechatId = tvWechatId.getText().toString();
        // 获取剪贴板管理器
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // 创建剪贴数据
        ClipData clip = ClipData.newPlainText("wechat_id", wechatId);
        // 设置剪贴数据
        clipboard.setPrimaryClip(clip);
        // 提示复制成功
        Toast.makeText(this, "微信号已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }
}
