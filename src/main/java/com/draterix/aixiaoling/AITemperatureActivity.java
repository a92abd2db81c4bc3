/*
 * Lets the user pick a reply temperature between 0.0 and 2.0 with a slider, a text field and four
 * preset buttons, and stores it in the default SharedPreferences under KEY_TEMPERATURE. All three
 * inputs write the shared field currentTemperature and then call updateTemperatureInfo. That
 * method echoes the value into the text field and picks a level label and hint. The slider holds
 * the value times ten, so progress 13 stands for 1.3. Nothing is persisted until Save, which first
 * reads the text field and then closes the screen.
 */
package com.draterix.aixiaoling;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AI回复温度设置页面
 * 提供滑块和输入框两种方式设置AI温度参数
 */
public class AITemperatureActivity extends AppCompatActivity {

    // 默认温度参数
    private static final float DEFAULT_TEMPERATURE = 1.0f;
    /**
     * The same key is read in loadSavedSettings and written in saveSettings; on a first visit the
     * value is DEFAULT_TEMPERATURE, 1.0.
     */
    private static final String KEY_TEMPERATURE = "ai_temperature";

    // 界面控件
    private Button btnBack;
    private Button btnSave;
    private SeekBar sbTemperature;
    private EditText etTemperatureValue;
    private TextView tvTemperatureLevel;
    private TextView tvTemperatureHint;
    private Button btnLow;
    private Button btnMidLow;
    private Button btnMidHigh;
    private Button btnHigh;

    // 当前温度值
    private float currentTemperature = DEFAULT_TEMPERATURE;

    /**
     * The language helpers run before the layout is inflated, and the listeners are attached last.
     * Because of that, setting the saved progress in loadSavedSettings does not reach
     * onProgressChanged, so updateTemperatureInfo is called explicitly to fill the labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置默认语言并应用
        LanguageHelper.setDefaultLanguage(this);
        LanguageHelper.applyLanguage(this);
        
        setContentView(R.layout.activity_ai_temperature);

        // 动态设置状态栏样式，根据系统主题自适应
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        // The theme's colorBackground attribute is resolved to a resource, and that colour is used
        // for the status bar so it matches the page background.
        int statusBarColor = getResources().getColor(typedValue.resourceId, getTheme());

        getWindow().setStatusBarColor(statusBarColor);

        // 根据状态栏颜色的亮度设置状态栏图标颜色
        boolean isLightStatusBar = isColorLight(statusBarColor);
        // A light bar gets the LIGHT_STATUS_BAR flag, which gives dark icons; otherwise all flags
        // are cleared to 0, leaving light icons.
        if (isLightStatusBar) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }

        // 初始化控件
        initViews();
        
        // 加载已保存的温度设置
        loadSavedSettings();
        
        // 更新显示
        updateTemperatureInfo();
        
        // 设置点击监听器
        setButtonClickListeners();
    }

    /**
     * 判断颜色是否为浅色
     */
    private boolean isColorLight(int color) {
        // Weighted luminance with weights 0.299, 0.587 and 0.114, inverted into a darkness from 0
        // to 1. Mid grey (128,128,128) gives 1 - 128/255 ≈ 0.498, just under 0.5, so it counts as
        // light; pure black gives 1.0.
        double darkness = 1 - (0.299 * Color.red(color) +
                0.587 * Color.green(color) +
                0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        btnSave = findViewById(R.id.btn_save);
        sbTemperature = findViewById(R.id.sb_temperature);
        etTemperatureValue = findViewById(R.id.et_temperature_value);
        tvTemperatureLevel = findViewById(R.id.tv_temperature_level);
        tvTemperatureHint = findViewById(R.id.tv_temperature_hint);
        btnLow = findViewById(R.id.btn_low);
        btnMidLow = findViewById(R.id.btn_mid_low);
        btnMidHigh = findViewById(R.id.btn_mid_high);
        btnHigh = findViewById(R.id.btn_high);
    }

    /**
     * 加载已保存的温度设置
     */
    private void loadSavedSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        currentTemperature = prefs.getFloat(KEY_TEMPERATURE, DEFAULT_TEMPERATURE);
        // Slider progress is the temperature times ten, truncated to int; for example, a stored
        // 1.5 becomes 15.
        sbTemperature.setProgress((int) (currentTemperature * 10));
    }

    /**
     * 更新温度信息显示
     */
    private void updateTemperatureInfo() {
        // 更新输入框显示
        etTemperatureValue.setText(String.format("%.1f", currentTemperature));
        
        // 更新温度级别和提示
        if (currentTemperature <= 0.5f) {
            // The thresholds are inclusive upper bounds: up to 0.5 is conservative, up to 1.0
            // balanced, up to 1.5 creative, and anything above is random. The preset 1.3 lands in
            // creative and 1.8 in random.
            tvTemperatureLevel.setText(getString(R.string.temperature_level_conservative));
            tvTemperatureHint.setText(getString(R.string.temperature_level_conservative_desc));
        } else if (currentTemperature <= 1.0f) {
            tvTemperatureLevel.setText(getString(R.string.temperature_level_balanced));
            tvTemperatureHint.setText(getString(R.string.temperature_level_balanced_desc));
        } else if (currentTemperature <= 1.5f) {
            tvTemperatureLevel.setText(getString(R.string.temperature_level_creative));
            tvTemperatureHint.setText(getString(R.string.temperature_level_creative_desc));
        } else {
            tvTemperatureLevel.setText(getString(R.string.temperature_level_random));
            tvTemperatureHint.setText(getString(R.string.temperature_level_random_desc));
        }
    }

    /**
     * 设置按钮点击监听器
     */
    private void setButtonClickListeners() {
        // 返回按钮点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // 滑块变化监听器
        sbTemperature.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires for programmatic setProgress calls whenever the progress
                // actually changes, so the slider is the last writer of currentTemperature after
                // the presets and the text field set it. Values written here are always whole
                // tenths.
                currentTemperature = progress / 10.0f;
                updateTemperatureInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 快捷按钮点击事件
        btnLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each preset writes the value and the matching progress. If the progress changes,
                // onProgressChanged recomputes the same value (3 / 10.0f) and refreshes the
                // labels; the explicit refresh covers the case where the progress was already 3.
                currentTemperature = 0.3f;
                sbTemperature.setProgress(3);
                updateTemperatureInfo();
            }
        });

        btnMidLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTemperature = 0.7f;
                sbTemperature.setProgress(7);
                updateTemperatureInfo();
            }
        });

        btnMidHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTemperature = 1.3f;
                sbTemperature.setProgress(13);
                updateTemperatureInfo();
            }
        });

        btnHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTemperature = 1.8f;
                sbTemperature.setProgress(18);
                updateTemperatureInfo();
            }
        });

        // 输入框失去焦点时更新
        etTemperatureValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Typed text is applied only when the field loses focus, not on every keystroke.
                // saveSettings reads it again to catch text entered without leaving the field.
                if (!hasFocus) {
                    updateTemperatureFromInput();
                }
            }
        });
    }

    /**
     * 从输入框更新温度值
     */
    private void updateTemperatureFromInput() {
        try {
            // Empty or blank text is ignored and leaves both the value and the field as they were.
            String inputText = etTemperatureValue.getText().toString().trim();
            if (!inputText.isEmpty()) {
                float value = Float.parseFloat(inputText);
                // Accepts 0.0 to 2.0 inclusive; NaN fails both comparisons and takes the
                // out-of-range branch. When the new progress differs from the old one,
                // onProgressChanged replaces the typed value with progress/10. For example, 1.25
                // entered while progress is 10 becomes progress 12 and a value of 1.2.
                if (value >= 0.0f && value <= 2.0f) {
                    currentTemperature = value;
                    sbTemperature.setProgress((int) (currentTemperature * 10));
                    updateTemperatureInfo();
                } else {
                    // 超出范围，恢复当前值
                    etTemperatureValue.setText(String.format("%.1f", currentTemperature));
                    // Out-of-range input is rejected by rewriting the field with the current
                    // value, then showing a toast.
                    Toast.makeText(this, getString(R.string.temperature_out_of_range), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (NumberFormatException e) {
            // 格式错误，恢复当前值
            etTemperatureValue.setText(String.format("%.1f", currentTemperature));
            Toast.makeText(this, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存设置到 SharedPreferences
     */
    private void saveSettings() {
        // 确保输入框的值已更新到 currentTemperature
        updateTemperatureFromInput();
        
        // Saving goes ahead after the input check even when that check rejected the text, so the
        // previous currentTemperature is stored in that case. apply writes asynchronously, and
        // finish then closes the screen.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putFloat(KEY_TEMPERATURE, currentTemperature);
        editor.apply();
        
        Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
        finish();
    }
}
