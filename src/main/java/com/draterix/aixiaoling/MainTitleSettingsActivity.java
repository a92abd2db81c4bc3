/*
 * Settings screen that edits the main title and the chat background. The title is kept in the
 * default SharedPreferences under KEY_MAIN_TITLE. Saving it also sends an UPDATE_NOTIFICATION
 * action to ChatForegroundService and then closes the screen. A background is picked from the
 * gallery, decoded down-sampled, center-cropped to the screen's aspect ratio and scaled to screen
 * size. It is then written as a JPEG under the app's external Pictures folder, and its absolute
 * path is stored in the "app_settings" preferences; resetting removes only that stored path. The
 * status bar takes the theme background color, with dark icons when that color is light.
 */
package com.draterix.aixiaoling;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainTitleSettingsActivity extends AppCompatActivity {

    /**
     * Key in the default SharedPreferences; NotificationHelper reads the same literal "main_title"
     * for notification titles, so the two strings must stay equal.
     */
    static final String KEY_MAIN_TITLE = "main_title";
    /**
     * Key in the "app_settings" preferences file, not the default one, holding the absolute path
     * of the processed background JPEG.
     */
    static final String BACKGROUND_IMAGE_PATH_KEY = "chat_background_image_path";
    /**
     * Request code matched in onActivityResult to recognise the gallery pick.
     */
    private static final int PICK_IMAGE_REQUEST = 1;

    private EditText etMainTitle;
    private Button btnBack, btnSave;
    private LinearLayout btnSelectBackground;
    private LinearLayout btnResetBackground;
    /**
     * Set by processImage to the JPEG it just wrote and read by saveBackgroundImage, so the write
     * must happen before that call.
     */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_title_settings);

        // 动态适配状态栏颜色
        TypedValue value = new TypedValue();
        // Resolves the theme's colorBackground attribute to a resource id, then to the color that
        // paints the status bar.
        getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        int color = getResources().getColor(value.resourceId, getTheme());
        getWindow().setStatusBarColor(color);

        // Light backgrounds get dark status-bar icons; passing 0 otherwise clears the light flag
        // so the icons are drawn light.
        if (isColorLight(color)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }

        // Views must be bound before loadSavedSettings fills the title field and before the
        // listeners are attached.
        initViews();
        loadSavedSettings();
        setButtonClickListeners();
    }

    /**
     * Uses the weighted luminance 0.299R+0.587G+0.114B over 255. For example, grey (128,128,128)
     * gives darkness 1-128/255≈0.498, below 0.5, so it counts as light, while (127,127,127) gives
     * ≈0.502 and counts as dark.
     */
    private boolean isColorLight(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        btnSave = findViewById(R.id.btn_save);
        etMainTitle = findViewById(R.id.etMainTitle);
        btnSelectBackground = findViewById(R.id.btn_select_background);
        btnResetBackground = findViewById(R.id.btn_reset_background);
    }

    private void loadSavedSettings() {
        // 加载已保存的主界面标题
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Shows an empty field when no title has been saved yet.
        String savedTitle = prefs.getString(KEY_MAIN_TITLE, "");
        etMainTitle.setText(savedTitle);
    }

    private void setButtonClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 保存按钮
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        // 选择背景按钮
        btnSelectBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // 重置背景按钮
        btnResetBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetBackground();
            }
        });

        // 气泡透明度设置按钮
        LinearLayout btnBubbleOpacity = findViewById(R.id.btn_bubble_opacity);
        // A layout without this row yields null, and the screen then works without the opacity
        // entry.
        if (btnBubbleOpacity != null) {
            btnBubbleOpacity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainTitleSettingsActivity.this, BubbleOpacityActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    private void saveSettings() {
        // 保存主界面标题
        String mainTitle = etMainTitle.getText().toString().trim();
        // The trimmed text is stored as is, so clearing the field saves an empty string rather
        // than removing the key; apply() writes in the background.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_MAIN_TITLE, mainTitle);
        editor.apply();

        // 显示保存成功提示
        Toast.makeText(this, "主界面标题已更新", Toast.LENGTH_SHORT).show();

        // 通知前台服务更新通知
        Intent updateIntent = new Intent(this, ChatForegroundService.class);
        // The intent carries no extras; the new title is available only through the preference
        // written above.
        updateIntent.setAction("com.draterix.aixiaoling.UPDATE_NOTIFICATION");
        // From Android O a background app may not start a service with startService, so
        // startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(updateIntent);
        } else {
            startService(updateIntent);
        }

        // 关闭活动
        finish();
    }

    private void selectImage() {
        // ACTION_PICK on the external images collection returns the chosen item's content Uri in
        // the result intent.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, other request codes and results without a Uri are ignored silently.
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE_REQUEST && data != null && data.getData() != null) {
            processImage(data.getData());
        }
    }

    private void processImage(Uri selectedImage) {
        try {
            // 获取屏幕尺寸
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;

            // The first decode with inJustDecodeBounds reads only the size into options.outWidth
            // and outHeight and consumes the stream, which is why a second stream is opened for
            // the real decode.
            InputStream inputStream = getContentResolver().openInputStream(selectedImage);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            inputStream = getContentResolver().openInputStream(selectedImage);

            // 计算采样率
            int maxSize = Math.max(screenWidth, screenHeight);
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            int inSampleSize = 1;
            // Doubles the sample size until both sides fit within twice the longer screen side. On
            // a 1080x2400 screen the limit is 4800, so a 10000x8000 image goes 1, then 2 (5000 is
            // still too wide), then 4, and decodes at 2500x2000.
            while ((originalWidth / inSampleSize) > maxSize * 2 || (originalHeight / inSampleSize) > maxSize * 2) {
                inSampleSize *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // RGB_565 uses two bytes per pixel and has no alpha, half the memory of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // decodeStream returns null when the data cannot be decoded, for example when the Uri
            // does not point to an image.
            if (bitmap == null) {
                Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
                return;
            }

            // 裁剪图片以适应屏幕长宽比
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // 计算屏幕长宽比
            float screenRatio = (float) screenWidth / screenHeight;
            float bitmapRatio = (float) bitmapWidth / bitmapHeight;

            int cropX = 0;
            int cropY = 0;
            int cropWidth = bitmapWidth;
            int cropHeight = bitmapHeight;

            // Keeps the full height and trims the sides when the image is wider than the screen
            // ratio, otherwise keeps the full width and trims top and bottom. With screen ratio
            // 1080/2400=0.45, a 4000x3000 bitmap gets cropWidth=round(3000*0.45)=1350 and
            // cropX=(4000-1350)/2=1325.
            if (bitmapRatio > screenRatio) {
                // 图片太宽，需要裁剪左右
                cropWidth = Math.round(bitmapHeight * screenRatio);
                cropX = (bitmapWidth - cropWidth) / 2;
            } else {
                // 图片太高，需要裁剪上下
                cropHeight = Math.round(bitmapWidth / screenRatio);
                cropY = (bitmapHeight - cropHeight) / 2;
            }

            // 确保裁剪区域在图片范围内
            cropX = Math.max(0, cropX);
            cropY = Math.max(0, cropY);
            // Rounding in the crop size can overshoot by a pixel; these clamps keep x+width and
            // y+height within the bitmap, which createBitmap requires.
            cropWidth = Math.min(cropWidth, bitmapWidth - cropX);
            cropHeight = Math.min(cropHeight, bitmapHeight - cropY);

            // 裁剪图片
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
            
            // 缩放图片到屏幕尺寸
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, screenWidth, screenHeight, true);

            // 保存优化后的图片
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // App-specific external Pictures directory; createTempFile adds a unique random part
            // between the timestamp prefix and ".jpg", so two picks in the same second do not
            // collide.
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);

            // JPEG at quality 90; try-with-resources closes the stream even if compress throws.
            try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
            }

            // 释放资源
            bitmap.recycle();
            croppedBitmap.recycle();
            scaledBitmap.recycle();

            // 保存文件路径到SharedPreferences
            saveBackgroundImage();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "处理图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads photoFile, so it is meaningful only after processImage has written a file.
     */
    private void saveBackgroundImage() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(BACKGROUND_IMAGE_PATH_KEY, photoFile.getAbsolutePath());
            editor.apply();
            Toast.makeText(this, "背景设置成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "保存背景失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void resetBackground() {
        // Removes only the stored path in "app_settings"; JPEGs written earlier stay in the
        // Pictures folder.
        SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(BACKGROUND_IMAGE_PATH_KEY);
        editor.apply();
        Toast.makeText(this, "背景已重置", Toast.LENGTH_SHORT).show();
    }
}
