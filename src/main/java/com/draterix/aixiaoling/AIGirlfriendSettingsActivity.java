/*
 * Lets the user edit an AI character's name, gender, age, personality and view of the user, and
 * pick an avatar image. onCreate applies the language, inflates the layout, tints the status bar,
 * then runs initViews, loadSavedSettings and setButtonClickListeners in that order, because
 * loading writes into views that initViews must look up first. Text settings go to the default
 * SharedPreferences under the KEY_ constants. The avatar is a single JPEG in the cache directory
 * that both loadAiAvatar and saveAiAvatarToLocal reach through getAiAvatarLocalPath. Saving can
 * also write a timestamped JSON backup and start a cloud backup when the auto-backup preference is
 * on.
 */
package com.draterix.aixiaoling;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AIGirlfriendSettingsActivity extends AppCompatActivity {

    // 定义控件
    private Button btnBack;
    private Button btnSave;
    private EditText etAiName;
    private EditText etAiAge;
    private EditText etPersonalityDescription;
    private EditText etUserCognition;
    private RadioGroup rgAIGender;
    private RadioButton rbFemale;
    private RadioButton rbMale;
    // AI头像相关控件
    private LinearLayout aiAvatarContainer;
    private ImageView ivAiAvatar;
    // AI头像URI
    private Uri aiAvatarUri;
    // 选择头像请求码
    private static final int REQUEST_CODE_AI_AVATAR = 1001;
    // SharedPreferences 键名
    private static final String KEY_AI_NAME = "ai_girlfriend_name";
    private static final String KEY_AI_GENDER = "ai_gender";
    /**
     * Localized gender label, written by saveSettings and never read back in this class; loading
     * uses only the integer key.
     */
    private static final String KEY_AI_GENDER_TEXT = "ai_gender_text";
    private static final String KEY_AI_AGE = "ai_girlfriend_age";
    private static final String KEY_PERSONALITY_DESCRIPTION = "ai_girlfriend_personality";
    private static final String KEY_USER_COGNITION = "ai_girlfriend_user_cognition";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置默认语言并应用
        LanguageHelper.setDefaultLanguage(this);
        // Runs before setContentView, so the layout is inflated after the language has been
        // applied.
        LanguageHelper.applyLanguage(this);

        setContentView(R.layout.activity_ai_girlfriend_settings);

        // 获取当前主题的背景颜色作为状态栏颜色
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        // The theme's colorBackground is resolved as a resource id and then read as a colour for
        // the current theme.
        int statusBarColor = getResources().getColor(typedValue.resourceId, getTheme());

        getWindow().setStatusBarColor(statusBarColor);
        if (isColorLight(statusBarColor)) {
            // 背景颜色较浅，设置深色图标
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            // 背景颜色较深，设置浅色图标
            getWindow().getDecorView().setSystemUiVisibility(0);
        }

        // 初始化控件
        initViews();
        // 加载已保存的设置
        loadSavedSettings();
        // 设置按钮点击事件
        setButtonClickListeners();
    }

    // 判断颜色是否较浅
    private boolean isColorLight(int color) {
        // Weighted sum of the channels on a 0–255 scale, turned into darkness from 0 to 1. White
        // gives 255, so darkness 0 and the colour counts as light; grey 128 gives about 0.498
        // (light), while 127 gives about 0.502 (dark).
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    // 初始化控件
    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        btnSave = findViewById(R.id.btn_save);
        etAiName = findViewById(R.id.etAiName);
        etAiAge = findViewById(R.id.etAiAge);
        etPersonalityDescription = findViewById(R.id.etPersonalityDescription);
        etUserCognition = findViewById(R.id.etUserCognition);
        rgAIGender = findViewById(R.id.rgAIGender);
        rbFemale = findViewById(R.id.rbFemale);
        rbMale = findViewById(R.id.rbMale);
        // 初始化AI头像相关控件
        aiAvatarContainer = findViewById(R.id.ai_avatar_container);
        ivAiAvatar = findViewById(R.id.iv_ai_avatar);
        // 设置默认选择女性
        rbFemale.setChecked(true);

        // 设置AI头像点击事件
        aiAvatarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_CODE_AI_AVATAR);
            }
        });
    }

    // 加载已保存的设置
    private void loadSavedSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // 加载AI角色名字
        String aiName = sharedPreferences.getString(KEY_AI_NAME, "");
        etAiName.setText(aiName);

        // 加载AI性别
        int aiGender = sharedPreferences.getInt(KEY_AI_GENDER, 0);
        // Stored value 0 means female; any other value, not only 1, selects male.
        if (aiGender == 0) {
            rbFemale.setChecked(true);
        } else {
            rbMale.setChecked(true);
        }

        // 加载AI 年龄
        String aiAge = sharedPreferences.getString(KEY_AI_AGE, "");
        etAiAge.setText(aiAge);

        // 加载模拟人物性格
        String personalityDescription = sharedPreferences.getString(KEY_PERSONALITY_DESCRIPTION, "");
        etPersonalityDescription.setText(personalityDescription);

        // 加载AI 对用户的认知
        String userCognition = sharedPreferences.getString(KEY_USER_COGNITION, "");
        etUserCognition.setText(userCognition);

        // 加载已保存的AI头像
        loadAiAvatar();
    }

    // 加载已保存的AI头像
    private void loadAiAvatar() {
        File avatarFile = getAiAvatarLocalPath();
        // With no saved file, or a file that BitmapFactory cannot decode and so returns null for,
        // the layout's image stays in place.
        if (avatarFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
            if (bitmap != null) {
                ivAiAvatar.setImageBitmap(bitmap);
            }
        }
        // 设置头像圆角
        setAvatarCornerRadius();
    }

    // 设置头像圆角
    private void setAvatarCornerRadius() {
        // 设置圆角半径为16dp
        final float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        ivAiAvatar.setClipToOutline(true);
        ivAiAvatar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline uses the view's size each time it is asked for, so the rounding
                // follows later size changes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
    }

    // 获取AI头像本地存储路径
    private File getAiAvatarLocalPath() {
        // One fixed name in the cache directory, so each new avatar overwrites the last one.
        return new File(getCacheDir(), "ai_avatar.jpg");
    }

    // 保存AI头像到本地
    private void saveAiAvatarToLocal(Bitmap bitmap) {
        File avatarFile = getAiAvatarLocalPath();
        try (FileOutputStream fos = new FileOutputStream(avatarFile)) {
            // JPEG at quality 100; an IOException is only logged, leaving the avatar shown on
            // screen but not stored.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 设置按钮点击事件
    private void setButtonClickListeners() {
        // 返回按钮点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 直接关闭当前页面，不保存数据
                finish();
            }
        });

        // 保存按钮点击事件
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }

    // 保存设置
    private void saveSettings() {
        String aiName = etAiName.getText().toString().trim();
        String aiAge = etAiAge.getText().toString().trim();
        String personalityDescription = etPersonalityDescription.getText().toString().trim();
        String userCognition = etUserCognition.getText().toString().trim();

        int aiGender;
        // Starts with the female label and switches only when the male button is checked, so the
        // integer and the label always agree.
        String aiGenderText = getString(R.string.female);
        if (rbMale.isChecked()) {
            aiGender = 1;
            aiGenderText = getString(R.string.male);
        } else {
            aiGender = 0;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_AI_NAME, aiName);
        editor.putInt(KEY_AI_GENDER, aiGender);
        editor.putString(KEY_AI_GENDER_TEXT, aiGenderText);
        editor.putString(KEY_AI_AGE, aiAge);
        editor.putString(KEY_PERSONALITY_DESCRIPTION, personalityDescription);
        editor.putString(KEY_USER_COGNITION, userCognition);
        // apply writes to disk in the background; the in-memory values are updated at once.
        editor.apply();

        // 检查是否开启了自动备份AI设置功能
        boolean autoBackupEnabled = sharedPreferences.getBoolean("auto_backup_ai_settings_enabled", false);
        if (autoBackupEnabled) {
            // 备份AI设置
            backupAISettings(aiName, aiGenderText, aiAge, personalityDescription, userCognition);
            // 使用CloudServiceActivity中的方法来云备份AI设置
            String userId = new LoginPreferences(this).getUserId();
            // The cloud backup needs a non-empty user id; the local backup above runs either way.
            if (!userId.isEmpty()) {
                CloudServiceActivity.cloudBackupAI_settings(this, userId, aiName, aiAge, personalityDescription, userCognition);
            }
        }

        Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
        // The screen closes after every save, even when the local backup failed and showed its own
        // toast.
        finish();
    }

    // 备份AI设置
    private void backupAISettings(String aiName, String aiGenderText, String aiAge, String personalityDescription, String userCognition) {
        try {
            // 创建备份目录
            File backupDir = new File(getExternalFilesDir(null), "ai_settings_backups");
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }

            // 生成备份文件名
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timestamp = sdf.format(new Date());
            // An empty name falls back to the unnamed-role string, and a '/' in the name becomes '_',
            // so the file stays in the backup folder. The timestamp only has seconds, so two saves
            // of the same name within one second write to the same file.
            String fileName = (aiName.isEmpty() ? getString(R.string.unnamed_role) : aiName.replace('/', '_')) + "_" + timestamp + ".json";
            File backupFile = new File(backupDir, fileName);

            // 构建JSON内容
            String json = "{\"aiName\":" + JSONObject.quote(aiName) + "," +
                    "\"aiGender\":" + JSONObject.quote(aiGenderText) + "," +
                    "\"aiAge\":" + JSONObject.quote(aiAge) + "," +
                    "\"personalityDescription\":" + JSONObject.quote(personalityDescription) + "," +
                    "\"userCognition\":" + JSONObject.quote(userCognition) + "}";

            // 写入文件
            try (FileOutputStream fos = new FileOutputStream(backupFile)) {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                fos.write(json.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed backup only shows a toast; the settings already written to preferences are
            // kept.
            Toast.makeText(this, getString(R.string.backup_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on this screen's request, a confirmed pick and a non-null result Intent; a
        // cancelled picker changes nothing.
        if (requestCode == REQUEST_CODE_AI_AVATAR && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            try {
                // Reads the full image through the content resolver and throws IOException if the
                // URI cannot be opened.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                // 选择头像后切除多余部分，变成正方形
                bitmap = cropBitmapToSquare(bitmap);
                // 保存头像到本地
                saveAiAvatarToLocal(bitmap);
                // The order is crop, save, display, so the image on screen matches the stored
                // file.
                ivAiAvatar.setImageBitmap(bitmap);
                // 设置头像圆角
                setAvatarCornerRadius();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.avatar_select_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 切除位图多余部分，变成正方形
    private Bitmap cropBitmapToSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The side is the shorter dimension and the square is centred on the longer one: for
        // 400×300, size is 300, startX is 50 and startY is 0, which drops 50 pixels from each
        // side.
        int size = Math.min(width, height);
        int startX = (width - size) / 2;
        int startY = (height - size) / 2;
        return Bitmap.createBitmap(bitmap, startX, startY, size, size);
    }
}
