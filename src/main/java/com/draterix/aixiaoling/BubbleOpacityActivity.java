/*
 * Lets the user set how chat bubbles look (bubble and text colors, opacity, four corner radii,
 * minimum bubble heights, text sizes, avatar visibility, size and corner, and message spacing),
 * shows the result on two sample bubbles, and stores it in the default SharedPreferences. onCreate
 * binds the views. loadSavedSettings then copies stored values into the text fields and seek bars
 * and draws the preview, and only after that does setListeners attach handlers, so loading fires
 * none of them. From then on, seek bars, swatches and focus changes write into the text fields,
 * and updatePreview reads those fields back to redraw the bubbles, avatars and spacing.
 * saveSettings parses the same fields, puts the DEFAULT_ constants in place of bad values, writes
 * every key, broadcasts ACTION_BUBBLE_SETTINGS_CHANGED and closes the screen.
 */
package com.draterix.aixiaoling;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Every field is a view reference or a constant, so the current settings live only in the widgets'
 * text, progress and checked state until saveSettings writes them out.
 */
public class BubbleOpacityActivity extends AppCompatActivity {

    /**
     * btnBack finishes without writing anything. btnSave runs saveSettings, which finishes the
     * activity after writing.
     */
    private Button btnBack;
    private Button btnSave;
    /**
     * Opacity as a percentage. A value typed into etOpacityValue is clamped to 0–100 before it
     * reaches this bar, and updatePreview turns the bar's value into a drawable alpha. It is the
     * only numeric setting that preview and save read from a seek bar rather than a text field.
     */
    private SeekBar sbOpacity;
    /**
     * Both views show the same number, because updateOpacityValue always writes them together. The
     * text field is the editable one.
     */
    private TextView tvOpacityValue;
    private EditText etOpacityValue;
    /**
     * Its checked state is stored under SYNC_TEXT_OPACITY_KEY and restored on load; nothing in the
     * preview reads it.
     */
    private CheckBox cbSyncTextOpacity;
    
    // 发送气泡颜色选择面板
    private View colorUser1, colorUser2, colorUser3, colorUser4, colorUser5;
    /**
     * Each of these forty swatches gets its background in initViews and a click handler in
     * setListeners. The handler writes one fixed hex string into the matching color field.
     */
    private View colorUser6, colorUser7, colorUser8, colorUser9, colorUser10;
    
    // 接受气泡颜色选择面板
    private View colorAi1, colorAi2, colorAi3, colorAi4, colorAi5;
    private View colorAi6, colorAi7, colorAi8, colorAi9, colorAi10;
    
    // 发送气泡字体颜色选择面板
    private View colorUserText1, colorUserText2, colorUserText3, colorUserText4, colorUserText5;
    private View colorUserText6, colorUserText7, colorUserText8, colorUserText9, colorUserText10;
    
    // 接受气泡字体颜色选择面板
    private View colorAiText1, colorAiText2, colorAiText3, colorAiText4, colorAiText5;
    private View colorAiText6, colorAiText7, colorAiText8, colorAiText9, colorAiText10;
    
    /**
     * The four color fields hold hex text such as #4CAF50. The preview parses them with
     * Color.parseColor and falls back per bubble on failure, while saveSettings keeps them only if
     * isValidHexColor accepts them.
     */
    private EditText etUserColor;
    private EditText etAiColor;
    private EditText etUserTextColor;
    private EditText etAiTextColor;
    /**
     * Shared radius field. setAllCorners and the sbCornerRadius listener copy its value to the
     * four corner fields, but it has no preference key of its own; on load it shows the top-left
     * value.
     */
    private EditText etCornerRadius;
    /**
     * The four per-corner fields are what updatePreview and saveSettings read. They have no focus
     * listener, so text typed here takes effect on the next redraw triggered elsewhere, or on
     * save.
     */
    private EditText etCornerTopLeft;
    private EditText etCornerTopRight;
    private EditText etCornerBottomLeft;
    private EditText etCornerBottomRight;
    /**
     * Shared height field, filled from the user height on load. Only its seek bar copies a value
     * to both sides; the field itself is neither listened to nor saved.
     */
    private EditText etBubbleHeight;
    /**
     * Minimum bubble heights in dp, one per side. These two fields are what the preview and save
     * read.
     */
    private EditText etUserBubbleHeight;
    private EditText etAiBubbleHeight;
    /**
     * Shared text size field, handled like etBubbleHeight: loaded from the user size and written
     * by sbTextSize, but never saved.
     */
    private EditText etTextSize;
    private EditText etUserTextSize;
    private EditText etAiTextSize;
    /**
     * Moving this bar fans the value out to the shared field, the four corner fields and the four
     * corner bars.
     */
    private SeekBar sbCornerRadius;
    private SeekBar sbCornerTopLeft;
    private SeekBar sbCornerTopRight;
    private SeekBar sbCornerBottomLeft;
    private SeekBar sbCornerBottomRight;
    /**
     * Fans out to both height fields and both per-side height bars.
     */
    private SeekBar sbBubbleHeight;
    private SeekBar sbUserBubbleHeight;
    private SeekBar sbAiBubbleHeight;
    /**
     * Fans out to both text size fields and both per-side text size bars.
     */
    private SeekBar sbTextSize;
    private SeekBar sbUserTextSize;
    private SeekBar sbAiTextSize;
    /**
     * The two sample bubbles. updatePreview null-checks them, so a layout without one just skips
     * that side.
     */
    private TextView previewUserMessage;
    private TextView previewAiMessage;
    
    // 头像设置控件
    private Switch swShowAvatar;
    /**
     * Avatar size and corner radius in dp. Their seek bars copy into these fields during a drag
     * and redraw only when the drag ends.
     */
    private EditText etAvatarSize;
    private EditText etAvatarCorner;
    private SeekBar sbAvatarSize;
    private SeekBar sbAvatarCorner;
    /**
     * Sample avatars. updateAvatarPreview sets their size, corner and visibility, and gives them
     * fixed fill colors.
     */
    private ImageView previewUserAvatar;
    private ImageView previewAiAvatar;
    
    // 消息间距设置控件
    private EditText etMessageSpacing;
    /**
     * Message spacing in dp, applied by updateMessageSpacingPreview as top and bottom margins on
     * the two preview rows.
     */
    private SeekBar sbMessageSpacing;
    /**
     * Preview rows whose margins carry the message spacing; updateMessageSpacingPreview casts
     * their layout params to LinearLayout.LayoutParams.
     */
    private LinearLayout previewUserLayout;
    private LinearLayout previewAiLayout;
    
    /**
     * Keys in the default SharedPreferences. They are package-private, so other classes in this
     * package can read the same entries.
     */
    static final String BUBBLE_OPACITY_KEY = "bubble_opacity";
    static final String SYNC_TEXT_OPACITY_KEY = "sync_text_opacity";
    static final String USER_BUBBLE_COLOR_KEY = "user_bubble_color";
    static final String AI_BUBBLE_COLOR_KEY = "ai_bubble_color";
    static final String USER_TEXT_COLOR_KEY = "user_text_color";
    static final String AI_TEXT_COLOR_KEY = "ai_text_color";
    /**
     * Each corner has its own key; the shared radius field is not stored.
     */
    static final String CORNER_TOP_LEFT_KEY = "corner_top_left";
    static final String CORNER_TOP_RIGHT_KEY = "corner_top_right";
    static final String CORNER_BOTTOM_LEFT_KEY = "corner_bottom_left";
    static final String CORNER_BOTTOM_RIGHT_KEY = "corner_bottom_right";
    /**
     * Heights and text sizes are stored per side; the shared fields have no keys.
     */
    static final String USER_BUBBLE_HEIGHT_KEY = "user_bubble_height";
    static final String AI_BUBBLE_HEIGHT_KEY = "ai_bubble_height";
    static final String USER_TEXT_SIZE_KEY = "user_text_size";
    static final String AI_TEXT_SIZE_KEY = "ai_text_size";
    static final String SHOW_AVATAR_KEY = "show_avatar";
    static final String AVATAR_SIZE_KEY = "avatar_size";
    static final String AVATAR_CORNER_KEY = "avatar_corner";
    static final String MESSAGE_SPACING_KEY = "message_spacing";
    /**
     * Sent after a save, so that an open chat screen redraws its bubbles.
     */
    static final String ACTION_BUBBLE_SETTINGS_CHANGED = "com.draterix.aixiaoling.BUBBLE_SETTINGS_CHANGED";
    
    /**
     * 100 percent maps to an alpha of 255 in updatePreview, which is a fully opaque bubble.
     */
    static final int DEFAULT_OPACITY = 100;
    static final boolean DEFAULT_SYNC_TEXT_OPACITY = false;
    /**
     * Fallback colors used when loading, when a preview color does not parse, and when a saved
     * color fails isValidHexColor.
     */
    static final String DEFAULT_USER_BUBBLE_COLOR = "#4CAF50";
    static final String DEFAULT_AI_BUBBLE_COLOR = "#FFFFFF";
    static final String DEFAULT_USER_TEXT_COLOR = "#000000";
    static final String DEFAULT_AI_TEXT_COLOR = "#000000";
    /**
     * In dp, used for all four corners. It is the load default, the fallback for corner text that
     * does not parse, and the value resetColors restores.
     */
    static final int DEFAULT_CORNER_RADIUS = 20;
    /**
     * Minimum bubble height in dp for both sides.
     */
    static final int DEFAULT_BUBBLE_HEIGHT = 45;
    /**
     * Text size for both sides. TextView.setTextSize with a plain number treats it as sp.
     */
    static final int DEFAULT_TEXT_SIZE = 18;
    static final boolean DEFAULT_SHOW_AVATAR = true;
    /**
     * Avatar defaults in dp. updateAvatarPreview and saveSettings also fall back to them when a
     * field does not parse.
     */
    static final int DEFAULT_AVATAR_SIZE = 40;
    static final int DEFAULT_AVATAR_CORNER = 20;
    /**
     * In dp, applied as both the top and the bottom margin of each preview row. At density 2.0 the
     * default becomes 16 px per margin.
     */
    static final int DEFAULT_MESSAGE_SPACING = 8;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, since every findViewById call searches it.
        setContentView(R.layout.activity_bubble_opacity);
        
        // 动态获取并设置状态栏颜色，与主题保持一致
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, resolveAttribute follows theme references down to the final
        // value. The next line reads that value's resourceId as a color resource, so the theme's
        // colorBackground has to point at one.
        getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        int backgroundColor = getResources().getColor(typedValue.resourceId, getTheme());
        getWindow().setStatusBarColor(backgroundColor);
        
        // 根据背景色亮度设置状态栏文字颜色
        if (isColorLight(backgroundColor)) {
            // 亮色背景，使用深色文字
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            // 深色背景，使用白色文字
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        
        // initViews comes first because the other two methods dereference its fields.
        // loadSavedSettings runs before setListeners so that filling the seek bars and the switch
        // does not start the cascades those listeners set up.
        initViews();
        loadSavedSettings();
        setListeners();
    }
    
    /**
     * 判断颜色是否为亮色
     * @param color 颜色值
     * @return 如果是亮色返回true，否则返回false
     */
    private boolean isColorLight(int color) {
        // 使用相对亮度公式计算颜色亮度
        // 0.299 * R + 0.587 * G + 0.114 * B
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 
                          0.114 * Color.blue(color)) / 255;
        // Equivalent to luminance > 0.5. Example: white gives 1.0, and 1.0 − 1.0 = 0 < 0.5, so
        // light. Black gives 0, and 1.0 < 0.5 fails, so dark. A gray of 128 in every channel gives
        // about 0.502, just enough to count as light.
        return 1.0 - luminance < 0.5;
    }
    
    /**
     * Binds every view, paints the forty swatches and wires the reset and set-all buttons; all
     * other handlers are attached later in setListeners.
     */
    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        btnSave = findViewById(R.id.btn_save);
        sbOpacity = findViewById(R.id.sb_opacity);
        tvOpacityValue = findViewById(R.id.tv_opacity_value);
        etOpacityValue = findViewById(R.id.et_opacity_value);
        cbSyncTextOpacity = findViewById(R.id.cb_sync_text_opacity);
        
        // 初始化发送气泡颜色选择面板
        colorUser1 = findViewById(R.id.color_user_1);
        colorUser2 = findViewById(R.id.color_user_2);
        colorUser3 = findViewById(R.id.color_user_3);
        colorUser4 = findViewById(R.id.color_user_4);
        colorUser5 = findViewById(R.id.color_user_5);
        colorUser6 = findViewById(R.id.color_user_6);
        colorUser7 = findViewById(R.id.color_user_7);
        colorUser8 = findViewById(R.id.color_user_8);
        colorUser9 = findViewById(R.id.color_user_9);
        colorUser10 = findViewById(R.id.color_user_10);
        
        // 初始化接受气泡颜色选择面板
        colorAi1 = findViewById(R.id.color_ai_1);
        colorAi2 = findViewById(R.id.color_ai_2);
        colorAi3 = findViewById(R.id.color_ai_3);
        colorAi4 = findViewById(R.id.color_ai_4);
        colorAi5 = findViewById(R.id.color_ai_5);
        colorAi6 = findViewById(R.id.color_ai_6);
        colorAi7 = findViewById(R.id.color_ai_7);
        colorAi8 = findViewById(R.id.color_ai_8);
        colorAi9 = findViewById(R.id.color_ai_9);
        colorAi10 = findViewById(R.id.color_ai_10);
        
        // 初始化发送气泡字体颜色选择面板
        colorUserText1 = findViewById(R.id.color_user_text_1);
        colorUserText2 = findViewById(R.id.color_user_text_2);
        colorUserText3 = findViewById(R.id.color_user_text_3);
        colorUserText4 = findViewById(R.id.color_user_text_4);
        colorUserText5 = findViewById(R.id.color_user_text_5);
        colorUserText6 = findViewById(R.id.color_user_text_6);
        colorUserText7 = findViewById(R.id.color_user_text_7);
        colorUserText8 = findViewById(R.id.color_user_text_8);
        colorUserText9 = findViewById(R.id.color_user_text_9);
        colorUserText10 = findViewById(R.id.color_user_text_10);
        
        // 初始化接受气泡字体颜色选择面板
        colorAiText1 = findViewById(R.id.color_ai_text_1);
        colorAiText2 = findViewById(R.id.color_ai_text_2);
        colorAiText3 = findViewById(R.id.color_ai_text_3);
        colorAiText4 = findViewById(R.id.color_ai_text_4);
        colorAiText5 = findViewById(R.id.color_ai_text_5);
        colorAiText6 = findViewById(R.id.color_ai_text_6);
        colorAiText7 = findViewById(R.id.color_ai_text_7);
        colorAiText8 = findViewById(R.id.color_ai_text_8);
        colorAiText9 = findViewById(R.id.color_ai_text_9);
        colorAiText10 = findViewById(R.id.color_ai_text_10);
        
        // 设置颜色选择面板的背景色
        setColorViewBackground(colorUser1, "#4CAF50");
        // The swatch colors here and the hex strings their click handlers write in setListeners
        // are separate literals, so changing one list leaves the other as it was.
        setColorViewBackground(colorUser2, "#1E88E5");
        setColorViewBackground(colorUser3, "#FF9800");
        setColorViewBackground(colorUser4, "#9C27B0");
        setColorViewBackground(colorUser5, "#F44336");
        setColorViewBackground(colorUser6, "#00BCD4");
        setColorViewBackground(colorUser7, "#FF5722");
        setColorViewBackground(colorUser8, "#3F51B5");
        setColorViewBackground(colorUser9, "#607D8B");
        setColorViewBackground(colorUser10, "#795548");
        
        setColorViewBackground(colorAi1, "#FFFFFF");
        setColorViewBackground(colorAi2, "#E3F2FD");
        setColorViewBackground(colorAi3, "#E8F5E8");
        setColorViewBackground(colorAi4, "#FFF3E0");
        setColorViewBackground(colorAi5, "#F3E5F5");
        setColorViewBackground(colorAi6, "#FFEBEE");
        setColorViewBackground(colorAi7, "#ECEFF1");
        setColorViewBackground(colorAi8, "#FAFAFA");
        setColorViewBackground(colorAi9, "#DCEDC8");
        setColorViewBackground(colorAi10, "#FFECB3");
        
        setColorViewBackground(colorUserText1, "#FFFFFF");
        setColorViewBackground(colorUserText2, "#000000");
        setColorViewBackground(colorUserText3, "#FFEBEE");
        setColorViewBackground(colorUserText4, "#E3F2FD");
        setColorViewBackground(colorUserText5, "#E8F5E8");
        setColorViewBackground(colorUserText6, "#FFCCBC");
        setColorViewBackground(colorUserText7, "#CFD8DC");
        setColorViewBackground(colorUserText8, "#F3E5F5");
        setColorViewBackground(colorUserText9, "#EFEBE9");
        setColorViewBackground(colorUserText10, "#E8EAF6");
        
        setColorViewBackground(colorAiText1, "#000000");
        setColorViewBackground(colorAiText2, "#FFFFFF");
        setColorViewBackground(colorAiText3, "#333333");
        setColorViewBackground(colorAiText4, "#666666");
        setColorViewBackground(colorAiText5, "#999999");
        setColorViewBackground(colorAiText6, "#1A237E");
        setColorViewBackground(colorAiText7, "#311B92");
        setColorViewBackground(colorAiText8, "#4A148C");
        setColorViewBackground(colorAiText9, "#006064");
        setColorViewBackground(colorAiText10, "#004D40");
        
        etUserColor = findViewById(R.id.et_user_color);
        etAiColor = findViewById(R.id.et_ai_color);
        etUserTextColor = findViewById(R.id.et_user_text_color);
        etAiTextColor = findViewById(R.id.et_ai_text_color);
        etCornerRadius = findViewById(R.id.et_corner_radius);
        etCornerTopLeft = findViewById(R.id.et_corner_top_left);
        etCornerTopRight = findViewById(R.id.et_corner_top_right);
        etCornerBottomLeft = findViewById(R.id.et_corner_bottom_left);
        etCornerBottomRight = findViewById(R.id.et_corner_bottom_right);
        etBubbleHeight = findViewById(R.id.et_bubble_height);
        etUserBubbleHeight = findViewById(R.id.et_user_bubble_height);
        etAiBubbleHeight = findViewById(R.id.et_ai_bubble_height);
        etTextSize = findViewById(R.id.et_text_size);
        etUserTextSize = findViewById(R.id.et_user_text_size);
        etAiTextSize = findViewById(R.id.et_ai_text_size);
        sbCornerRadius = findViewById(R.id.sb_corner_radius);
        sbCornerTopLeft = findViewById(R.id.sb_corner_top_left);
        sbCornerTopRight = findViewById(R.id.sb_corner_top_right);
        sbCornerBottomLeft = findViewById(R.id.sb_corner_bottom_left);
        sbCornerBottomRight = findViewById(R.id.sb_corner_bottom_right);
        sbBubbleHeight = findViewById(R.id.sb_bubble_height);
        sbUserBubbleHeight = findViewById(R.id.sb_user_bubble_height);
        sbAiBubbleHeight = findViewById(R.id.sb_ai_bubble_height);
        sbTextSize = findViewById(R.id.sb_text_size);
        swShowAvatar = findViewById(R.id.sw_show_avatar);
        etAvatarSize = findViewById(R.id.et_avatar_size);
        etAvatarCorner = findViewById(R.id.et_avatar_corner);
        sbAvatarSize = findViewById(R.id.sb_avatar_size);
        sbAvatarCorner = findViewById(R.id.sb_avatar_corner);
        etMessageSpacing = findViewById(R.id.et_message_spacing);
        sbMessageSpacing = findViewById(R.id.sb_message_spacing);
        sbUserTextSize = findViewById(R.id.sb_user_text_size);
        sbAiTextSize = findViewById(R.id.sb_ai_text_size);
        previewUserMessage = findViewById(R.id.preview_user_message);
        previewAiMessage = findViewById(R.id.preview_ai_message);
        previewUserAvatar = findViewById(R.id.preview_user_avatar);
        previewAiAvatar = findViewById(R.id.preview_ai_avatar);
        previewUserLayout = findViewById(R.id.preview_user_layout);
        previewAiLayout = findViewById(R.id.preview_ai_layout);
        
        // 初始化重置颜色按钮
        LinearLayout btnResetColors = findViewById(R.id.btn_reset_colors);
        // Looked up as a LinearLayout and null-checked, so a layout without it simply gets no
        // reset handler.
        if (btnResetColors != null) {
            btnResetColors.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetColors();
                }
            });
        }
        
        // 初始化统一设置四个圆角的按钮
        Button btnSetAllCorners = findViewById(R.id.btn_set_all_corners);
        // Same null check. The button copies the shared radius text into the four corner fields
        // without clamping.
        if (btnSetAllCorners != null) {
            btnSetAllCorners.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAllCorners();
                }
            });
        }
    }
    
    // 设置颜色选择方块的背景色（带圆角）
    private void setColorViewBackground(View view, String colorHex) {
        // A null view is skipped. Color.parseColor throws IllegalArgumentException on text it
        // cannot read, and the catch leaves the view's existing background.
        if (view != null) {
            try {
                int color = Color.parseColor(colorHex);
                android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
                drawable.setColor(color);
                // GradientDrawable radii are in pixels, so this 8 is not scaled by screen density
                // the way the bubble radii in updatePreview are.
                drawable.setCornerRadius(8.0f); // 设置圆角半径
                view.setBackground(drawable);
            } catch (Exception e) {
                // 颜色解析失败时保持原背景
            }
        }
    }
    
    private void loadSavedSettings() {
        // Every getter supplies a DEFAULT_ constant, so a key that was never saved reads as its
        // default.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int savedOpacity = sharedPreferences.getInt(BUBBLE_OPACITY_KEY, DEFAULT_OPACITY);
        boolean syncTextOpacity = sharedPreferences.getBoolean(SYNC_TEXT_OPACITY_KEY, DEFAULT_SYNC_TEXT_OPACITY);
        String userBubbleColor = sharedPreferences.getString(USER_BUBBLE_COLOR_KEY, DEFAULT_USER_BUBBLE_COLOR);
        String aiBubbleColor = sharedPreferences.getString(AI_BUBBLE_COLOR_KEY, DEFAULT_AI_BUBBLE_COLOR);
        String userTextColor = sharedPreferences.getString(USER_TEXT_COLOR_KEY, DEFAULT_USER_TEXT_COLOR);
        String aiTextColor = sharedPreferences.getString(AI_TEXT_COLOR_KEY, DEFAULT_AI_TEXT_COLOR);
        int cornerTopLeft = sharedPreferences.getInt(CORNER_TOP_LEFT_KEY, DEFAULT_CORNER_RADIUS);
        int cornerTopRight = sharedPreferences.getInt(CORNER_TOP_RIGHT_KEY, DEFAULT_CORNER_RADIUS);
        int cornerBottomLeft = sharedPreferences.getInt(CORNER_BOTTOM_LEFT_KEY, DEFAULT_CORNER_RADIUS);
        int cornerBottomRight = sharedPreferences.getInt(CORNER_BOTTOM_RIGHT_KEY, DEFAULT_CORNER_RADIUS);
        int userBubbleHeight = sharedPreferences.getInt(USER_BUBBLE_HEIGHT_KEY, DEFAULT_BUBBLE_HEIGHT);
        int aiBubbleHeight = sharedPreferences.getInt(AI_BUBBLE_HEIGHT_KEY, DEFAULT_BUBBLE_HEIGHT);
        int userTextSize = sharedPreferences.getInt(USER_TEXT_SIZE_KEY, DEFAULT_TEXT_SIZE);
        int aiTextSize = sharedPreferences.getInt(AI_TEXT_SIZE_KEY, DEFAULT_TEXT_SIZE);
        
        // Listeners are not attached yet, so this setProgress does not reach updateOpacityValue;
        // the explicit call below fills the label and the field.
        sbOpacity.setProgress(savedOpacity);
        updateOpacityValue(savedOpacity);
        cbSyncTextOpacity.setChecked(syncTextOpacity);
        etUserColor.setText(userBubbleColor);
        etAiColor.setText(aiBubbleColor);
        etUserTextColor.setText(userTextColor);
        etAiTextColor.setText(aiTextColor);
        // The shared radius field and bar show the top-left value. The shared height and text size
        // below show the user side in the same way.
        etCornerRadius.setText(String.valueOf(cornerTopLeft));
        etCornerTopLeft.setText(String.valueOf(cornerTopLeft));
        etCornerTopRight.setText(String.valueOf(cornerTopRight));
        etCornerBottomLeft.setText(String.valueOf(cornerBottomLeft));
        etCornerBottomRight.setText(String.valueOf(cornerBottomRight));
        etBubbleHeight.setText(String.valueOf(userBubbleHeight));
        etUserBubbleHeight.setText(String.valueOf(userBubbleHeight));
        etAiBubbleHeight.setText(String.valueOf(aiBubbleHeight));
        etTextSize.setText(String.valueOf(userTextSize));
        etUserTextSize.setText(String.valueOf(userTextSize));
        etAiTextSize.setText(String.valueOf(aiTextSize));
        // Each corner bar is set directly here, not through the sbCornerRadius cascade, so four
        // unequal saved corners stay as they were saved.
        sbCornerRadius.setProgress(cornerTopLeft);
        sbCornerTopLeft.setProgress(cornerTopLeft);
        sbCornerTopRight.setProgress(cornerTopRight);
        sbCornerBottomLeft.setProgress(cornerBottomLeft);
        sbCornerBottomRight.setProgress(cornerBottomRight);
        sbBubbleHeight.setProgress(userBubbleHeight);
        sbUserBubbleHeight.setProgress(userBubbleHeight);
        sbAiBubbleHeight.setProgress(aiBubbleHeight);
        sbTextSize.setProgress(userTextSize);
        sbUserTextSize.setProgress(userTextSize);
        sbAiTextSize.setProgress(aiTextSize);
        
        // 加载头像设置
        boolean showAvatar = sharedPreferences.getBoolean(SHOW_AVATAR_KEY, DEFAULT_SHOW_AVATAR);
        int avatarSize = sharedPreferences.getInt(AVATAR_SIZE_KEY, DEFAULT_AVATAR_SIZE);
        int avatarCorner = sharedPreferences.getInt(AVATAR_CORNER_KEY, DEFAULT_AVATAR_CORNER);
        
        // The switch is set before any listener exists, so no preview is drawn until the explicit
        // calls at the end.
        swShowAvatar.setChecked(showAvatar);
        etAvatarSize.setText(String.valueOf(avatarSize));
        etAvatarCorner.setText(String.valueOf(avatarCorner));
        sbAvatarSize.setProgress(avatarSize);
        sbAvatarCorner.setProgress(avatarCorner);
        
        // 加载消息间距设置
        int messageSpacing = sharedPreferences.getInt(MESSAGE_SPACING_KEY, DEFAULT_MESSAGE_SPACING);
        etMessageSpacing.setText(String.valueOf(messageSpacing));
        sbMessageSpacing.setProgress(messageSpacing);
        
        // Draws from the loaded values directly. This matches reading the fields back, since the
        // fields were just filled from the same values.
        updatePreview(userBubbleColor, aiBubbleColor, userTextColor, aiTextColor, savedOpacity, cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight, userBubbleHeight, aiBubbleHeight, userTextSize, aiTextSize);
        updateAvatarPreview();
    }
    
    /**
     * Seek bars write their value into the matching text field, and the shared bars also move the
     * per-side bars. Swatches write fixed hex text, and several text fields apply their value when
     * they lose focus. Most handlers then call updatePreview, which reads the fields again.
     */
    private void setListeners() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without saving. Whatever was changed on screen is dropped, and the stored
                // settings stay as they were.
                finish();
            }
        });
        
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveSettings finishes the activity itself after writing.
                saveSettings();
            }
        });
        
        sbOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for drags and for setProgress calls alike, so a changed value from
                // etOpacityValue also lands here. The text field is rewritten on every step.
                updateOpacityValue(progress);
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        sbCornerRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: dragging to 30 writes 30 into the shared field and all four corner
                // fields, then moves the four corner bars to 30. Each bar whose position changes
                // runs its own listener, which rewrites its field and redraws, so one step can
                // redraw the preview up to five times.
                etCornerRadius.setText(String.valueOf(progress));
                etCornerTopLeft.setText(String.valueOf(progress));
                etCornerTopRight.setText(String.valueOf(progress));
                etCornerBottomLeft.setText(String.valueOf(progress));
                etCornerBottomRight.setText(String.valueOf(progress));
                sbCornerTopLeft.setProgress(progress);
                sbCornerTopRight.setProgress(progress);
                sbCornerBottomLeft.setProgress(progress);
                sbCornerBottomRight.setProgress(progress);
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        sbCornerTopLeft.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only this corner's field changes. The shared radius field and bar keep their old
                // value, so they can disagree with the corners.
                etCornerTopLeft.setText(String.valueOf(progress));
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        sbCornerTopRight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                etCornerTopRight.setText(String.valueOf(progress));
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        sbCornerBottomLeft.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                etCornerBottomLeft.setText(String.valueOf(progress));
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        sbCornerBottomRight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                etCornerBottomRight.setText(String.valueOf(progress));
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        sbBubbleHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same fan-out as the radius bar: both per-side fields get the value, and both
                // per-side bars move, each running its own listener when its position changes.
                etBubbleHeight.setText(String.valueOf(progress));
                etUserBubbleHeight.setText(String.valueOf(progress));
                etAiBubbleHeight.setText(String.valueOf(progress));
                sbUserBubbleHeight.setProgress(progress);
                sbAiBubbleHeight.setProgress(progress);
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        sbUserBubbleHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes the user side only; the shared height field keeps its old text.
                etUserBubbleHeight.setText(String.valueOf(progress));
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        sbAiBubbleHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                etAiBubbleHeight.setText(String.valueOf(progress));
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both per-side bars moved below run their own listeners when their positions
                // change, which adds up to two more redraws per step.
                etTextSize.setText(String.valueOf(progress));
                etUserTextSize.setText(String.valueOf(progress));
                etAiTextSize.setText(String.valueOf(progress));
                sbUserTextSize.setProgress(progress);
                sbAiTextSize.setProgress(progress);
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        sbUserTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                etUserTextSize.setText(String.valueOf(progress));
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        sbAiTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                etAiTextSize.setText(String.valueOf(progress));
                updatePreview();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        // 头像SeekBar监听器
        sbAvatarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During a drag only the field follows the bar, and the avatar preview is redrawn
                // once, in onStopTrackingTouch. A setProgress call from code, such as the one in
                // resetColors, never reaches onStopTrackingTouch, so that caller redraws by
                // itself.
                etAvatarSize.setText(String.valueOf(progress));
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updatePreview();
            }
        });
        
        sbAvatarCorner.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                etAvatarCorner.setText(String.valueOf(progress));
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updatePreview();
            }
        });
        
        // 消息间距SeekBar监听器
        sbMessageSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Spacing follows the same pattern: the field tracks the drag and the redraw waits
                // for release.
                etMessageSpacing.setText(String.valueOf(progress));
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updatePreview();
            }
        });
        
        // 头像显示开关监听器
        swShowAvatar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A full redraw. Its last step, updateAvatarPreview, applies the new visibility to
                // both avatars.
                updatePreview();
            }
        });
        
        etOpacityValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs when the field loses focus, not on each keystroke. Example: 150 is clamped
                // to 100, which moves the bar and updates both views. abc or an empty field throws
                // NumberFormatException, and the catch restores both views from the bar's current
                // value.
                if (!hasFocus) {
                    try {
                        int value = Integer.parseInt(etOpacityValue.getText().toString());
                        if (value < 0) value = 0;
                        if (value > 100) value = 100;
                        sbOpacity.setProgress(value);
                        updateOpacityValue(value);
                        updatePreview();
                    } catch (NumberFormatException e) {
                        updateOpacityValue(sbOpacity.getProgress());
                    }
                }
            }
        });
        
        // 发送气泡颜色选择面板监听器
        colorUser1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is what the preview reads, so the click writes the text first and then
                // redraws from it.
                etUserColor.setText("#4CAF50");
                updatePreview();
            }
        });
        
        colorUser2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserColor.setText("#1E88E5");
                updatePreview();
            }
        });
        
        colorUser3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserColor.setText("#FF9800");
                updatePreview();
            }
        });
        
        colorUser4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserColor.setText("#9C27B0");
                updatePreview();
            }
        });
        
        colorUser5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserColor.setText("#F44336");
                updatePreview();
            }
        });
        
        colorUser6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserColor.setText("#00BCD4");
                updatePreview();
            }
        });
        
        colorUser7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserColor.setText("#FF5722");
                updatePreview();
            }
        });
        
        colorUser8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserColor.setText("#3F51B5");
                updatePreview();
            }
        });
        
        colorUser9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserColor.setText("#607D8B");
                updatePreview();
            }
        });
        
        colorUser10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserColor.setText("#795548");
                updatePreview();
            }
        });
        
        // 接受气泡颜色选择面板监听器
        colorAi1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiColor.setText("#FFFFFF");
                updatePreview();
            }
        });
        
        colorAi2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiColor.setText("#E3F2FD");
                updatePreview();
            }
        });
        
        colorAi3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiColor.setText("#E8F5E8");
                updatePreview();
            }
        });
        
        colorAi4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiColor.setText("#FFF3E0");
                updatePreview();
            }
        });
        
        colorAi5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiColor.setText("#F3E5F5");
                updatePreview();
            }
        });
        
        colorAi6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiColor.setText("#FFEBEE");
                updatePreview();
            }
        });
        
        colorAi7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiColor.setText("#ECEFF1");
                updatePreview();
            }
        });
        
        colorAi8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiColor.setText("#FAFAFA");
                updatePreview();
            }
        });
        
        colorAi9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiColor.setText("#DCEDC8");
                updatePreview();
            }
        });
        
        colorAi10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiColor.setText("#FFECB3");
                updatePreview();
            }
        });
        
        // 发送气泡字体颜色选择面板监听器
        colorUserText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserTextColor.setText("#FFFFFF");
                updatePreview();
            }
        });
        
        colorUserText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserTextColor.setText("#000000");
                updatePreview();
            }
        });
        
        colorUserText3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserTextColor.setText("#FFEBEE");
                updatePreview();
            }
        });
        
        colorUserText4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserTextColor.setText("#E3F2FD");
                updatePreview();
            }
        });
        
        colorUserText5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserTextColor.setText("#E8F5E8");
                updatePreview();
            }
        });
        
        colorUserText6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserTextColor.setText("#FFCCBC");
                updatePreview();
            }
        });
        
        colorUserText7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserTextColor.setText("#CFD8DC");
                updatePreview();
            }
        });
        
        colorUserText8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserTextColor.setText("#F3E5F5");
                updatePreview();
            }
        });
        
        colorUserText9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserTextColor.setText("#EFEBE9");
                updatePreview();
            }
        });
        
        colorUserText10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserTextColor.setText("#E8EAF6");
                updatePreview();
            }
        });
        
        // 接受气泡字体颜色选择面板监听器
        colorAiText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiTextColor.setText("#000000");
                updatePreview();
            }
        });
        
        colorAiText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiTextColor.setText("#FFFFFF");
                updatePreview();
            }
        });
        
        colorAiText3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiTextColor.setText("#333333");
                updatePreview();
            }
        });
        
        colorAiText4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiTextColor.setText("#666666");
                updatePreview();
            }
        });
        
        colorAiText5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiTextColor.setText("#999999");
                updatePreview();
            }
        });
        
        colorAiText6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiTextColor.setText("#1A237E");
                updatePreview();
            }
        });
        
        colorAiText7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiTextColor.setText("#311B92");
                updatePreview();
            }
        });
        
        colorAiText8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiTextColor.setText("#4A148C");
                updatePreview();
            }
        });
        
        colorAiText9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiTextColor.setText("#006064");
                updatePreview();
            }
        });
        
        colorAiText10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAiTextColor.setText("#004D40");
                updatePreview();
            }
        });
        
        // 颜色输入框监听器
        etUserColor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Typing a color does not redraw. The preview picks it up when the field loses
                // focus or when another control triggers updatePreview.
                if (!hasFocus) {
                    updatePreview();
                }
            }
        });
        
        etAiColor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updatePreview();
                }
            }
        });
        
        etUserTextColor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updatePreview();
                }
            }
        });
        
        etAiTextColor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updatePreview();
                }
            }
        });
        
        // 圆角输入框监听器
        etCornerRadius.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        // The typed radius is clamped to 0–100, and a non-number falls back to
                        // DEFAULT_CORNER_RADIUS. Setting the unified bar then copies the value to
                        // all four corners through its listener, but only when the progress
                        // actually changes.
                        int value = Integer.parseInt(etCornerRadius.getText().toString());
                        if (value < 0) value = 0;
                        if (value > 100) value = 100;
                        sbCornerRadius.setProgress(value);
                    } catch (NumberFormatException e) {
                        // Text that does not parse resets only the unified bar. If the bar moves,
                        // its listener then writes 20 into the shared field and the four corners.
                        sbCornerRadius.setProgress(DEFAULT_CORNER_RADIUS);
                    }
                    // This redraw reads the four corner fields. If the bar was already at the
                    // clamped value, its listener did not run, and the corners keep whatever text
                    // they held.
                    updatePreview();
                }
            }
        });
        
        // 气泡高度输入框监听器
        etUserBubbleHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        // Clamped to 0–200; a non-number falls back to DEFAULT_BUBBLE_HEIGHT. Only
                        // the user bar moves, and the shared height bar keeps its position.
                        int value = Integer.parseInt(etUserBubbleHeight.getText().toString());
                        if (value < 0) value = 0;
                        if (value > 200) value = 200;
                        sbUserBubbleHeight.setProgress(value);
                    } catch (NumberFormatException e) {
                        sbUserBubbleHeight.setProgress(DEFAULT_BUBBLE_HEIGHT);
                    }
                    updatePreview();
                }
            }
        });
        
        etAiBubbleHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        // Clamped to 0–200, with the same fallback as the user side. Only the AI
                        // bar moves.
                        int value = Integer.parseInt(etAiBubbleHeight.getText().toString());
                        if (value < 0) value = 0;
                        if (value > 200) value = 200;
                        sbAiBubbleHeight.setProgress(value);
                    } catch (NumberFormatException e) {
                        sbAiBubbleHeight.setProgress(DEFAULT_BUBBLE_HEIGHT);
                    }
                    updatePreview();
                }
            }
        });
        
        // 文字大小输入框监听器
        etUserTextSize.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        // Clamped to 8–40, so "5" becomes 8 and "64" becomes 40. A non-number
                        // falls back to DEFAULT_TEXT_SIZE.
                        int value = Integer.parseInt(etUserTextSize.getText().toString());
                        if (value < 8) value = 8;
                        if (value > 40) value = 40;
                        sbUserTextSize.setProgress(value);
                    } catch (NumberFormatException e) {
                        sbUserTextSize.setProgress(DEFAULT_TEXT_SIZE);
                    }
                    updatePreview();
                }
            }
        });
        
        etAiTextSize.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        // Clamped to 8–40, with the same fallback as the user side.
                        int value = Integer.parseInt(etAiTextSize.getText().toString());
                        if (value < 8) value = 8;
                        if (value > 40) value = 40;
                        sbAiTextSize.setProgress(value);
                    } catch (NumberFormatException e) {
                        sbAiTextSize.setProgress(DEFAULT_TEXT_SIZE);
                    }
                    updatePreview();
                }
            }
        });
    }
    
    /**
     * Writes the same number to the label and to the editable field. The bar's listener calls it
     * on every change, which also replaces any partly typed text in the field.
     */
    private void updateOpacityValue(int opacity) {
        tvOpacityValue.setText(String.valueOf(opacity));
        etOpacityValue.setText(String.valueOf(opacity));
    }
    
    /**
     * This gathers the current values from the controls and redraws. Corners, heights and text
     * sizes come from the text fields, not the seek bars. While any of those eight does not hold an
     * integer, for example a field the user has just cleared, the preview is left as it is.
     * Opacity comes from the seek bar.
     */
    private void updatePreview() {
        // Colors are only trimmed here. A bad hex string reaches the overload, which falls back
        // per bubble.
        String userBubbleColor = etUserColor.getText().toString().trim();
        String aiBubbleColor = etAiColor.getText().toString().trim();
        String userTextColor = etUserTextColor.getText().toString().trim();
        String aiTextColor = etAiTextColor.getText().toString().trim();
        // Opacity comes from the bar as an int already, so it needs no parsing.
        int opacity = sbOpacity.getProgress();
        // All eight numbers are parsed in one try block. A single bad field skips the whole
        // redraw, including the avatar and spacing refresh.
        try {
            int cornerTopLeft = Integer.parseInt(etCornerTopLeft.getText().toString());
            int cornerTopRight = Integer.parseInt(etCornerTopRight.getText().toString());
            int cornerBottomLeft = Integer.parseInt(etCornerBottomLeft.getText().toString());
            int cornerBottomRight = Integer.parseInt(etCornerBottomRight.getText().toString());
            int userBubbleHeight = Integer.parseInt(etUserBubbleHeight.getText().toString());
            int aiBubbleHeight = Integer.parseInt(etAiBubbleHeight.getText().toString());
            int userTextSize = Integer.parseInt(etUserTextSize.getText().toString());
            int aiTextSize = Integer.parseInt(etAiTextSize.getText().toString());
            updatePreview(userBubbleColor, aiBubbleColor, userTextColor, aiTextColor, opacity, cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight, userBubbleHeight, aiBubbleHeight, userTextSize, aiTextSize);
        } catch (NumberFormatException e) {
            // 有字段不是数字时保留当前预览
        }
    }
    
    /**
     * Draws both bubbles from explicit values, converting every dp value with the current display
     * metrics, then refreshes the avatar and spacing previews. Values are used as given; clamping
     * happens only in the focus listeners.
     */
    private void updatePreview(String userBubbleColor, String aiBubbleColor, String userTextColor, String aiTextColor, int opacity, int cornerTopLeft, int cornerTopRight, int cornerBottomLeft, int cornerBottomRight, int userBubbleHeight, int aiBubbleHeight, int userTextSize, int aiTextSize) {
        // Example: opacity 50 gives alpha 0.5 and a drawable alpha of (int)(0.5 × 255) = 127.
        // Opacity 100 gives 255.
        float alpha = opacity / 100.0f;
        
        // 转换圆角为设备像素
        float topLeftRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerTopLeft, getResources().getDisplayMetrics());
        float topRightRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerTopRight, getResources().getDisplayMetrics());
        float bottomLeftRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerBottomLeft, getResources().getDisplayMetrics());
        float bottomRightRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerBottomRight, getResources().getDisplayMetrics());
        
        // Both bubbles use the same four radii, so the AI bubble's corners are not mirrored
        // relative to the user bubble's.
        if (previewUserMessage != null) {
            // 创建带不同圆角的bubble背景
            GradientDrawable drawable = new GradientDrawable();
            // GradientDrawable takes an x,y radius pair per corner in the order top-left,
            // top-right, bottom-right, bottom-left, so bottom-right comes before bottom-left here.
            // Example: 20 dp at density 2.0 puts 40 px into both slots of that corner's pair.
            drawable.setCornerRadii(new float[] {topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, 
                                                bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius});
            
            try {
                // Color.parseColor takes forms such as #RRGGBB and #AARRGGBB. Anything it throws
                // on falls back to DEFAULT_USER_BUBBLE_COLOR, for this bubble only.
                drawable.setColor(Color.parseColor(userBubbleColor));
            } catch (Exception e) {
                drawable.setColor(Color.parseColor(DEFAULT_USER_BUBBLE_COLOR));
            }
            
            // 设置透明度
            int alphaValue = (int) (alpha * 255);
            // The alpha is set on the background drawable only, so the text keeps full opacity.
            // The sync checkbox plays no part in the preview.
            drawable.setAlpha(alphaValue);
            
            previewUserMessage.setBackground(drawable);
            try {
                // A text color that does not parse falls back to white here.
                previewUserMessage.setTextColor(Color.parseColor(userTextColor));
            } catch (Exception e) {
                previewUserMessage.setTextColor(Color.WHITE);
            }
            
            // 设置文字大小
            previewUserMessage.setTextSize(userTextSize);
            
            // 设置最小高度
            int minHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, userBubbleHeight, getResources().getDisplayMetrics());
            // setMinHeight takes pixels. Example: 45 dp at density 2.0 gives 90 px; longer text
            // can still grow the bubble past it.
            previewUserMessage.setMinHeight(minHeightPx);
            
            // 设置垂直居中
            previewUserMessage.setGravity(Gravity.CENTER_VERTICAL);
        }
        
        // Follows the user branch with the AI values; here the text color falls back to
        // DEFAULT_AI_TEXT_COLOR.
        if (previewAiMessage != null) {
            // 创建带不同圆角的bubble背景
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadii(new float[] {topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, 
                                                bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius});
            
            try {
                drawable.setColor(Color.parseColor(aiBubbleColor));
            } catch (Exception e) {
                // The same fallback constant that load and save use for the AI bubble.
                drawable.setColor(Color.parseColor(DEFAULT_AI_BUBBLE_COLOR));
            }
            
            // 设置透明度
            int alphaValue = (int) (alpha * 255);
            drawable.setAlpha(alphaValue);
            
            previewAiMessage.setBackground(drawable);
            try {
                previewAiMessage.setTextColor(Color.parseColor(aiTextColor));
            } catch (Exception e) {
                previewAiMessage.setTextColor(Color.parseColor(DEFAULT_AI_TEXT_COLOR));
            }
            
            // 设置文字大小
            previewAiMessage.setTextSize(aiTextSize);
            
            // 设置最小高度
            int minHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, aiBubbleHeight, getResources().getDisplayMetrics());
            // Same dp-to-pixel conversion as the user side, using the AI height.
            previewAiMessage.setMinHeight(minHeightPx);
            
            // 设置垂直居中
            previewAiMessage.setGravity(Gravity.CENTER_VERTICAL);
        }
        
        // 更新头像预览
        updateAvatarPreview();
    }
    
    /**
     * Reads the switch and the two avatar fields directly, not through parameters, so it gives the
     * same result whether updatePreview calls it or it is called alone. It ends by refreshing the
     * spacing preview.
     */
    private void updateAvatarPreview() {
        boolean showAvatar = swShowAvatar.isChecked();
        int avatarSize = DEFAULT_AVATAR_SIZE;
        int avatarCorner = DEFAULT_AVATAR_CORNER;
        
        // Both avatar numbers are parsed together. If the size field is not a number, the corner
        // keeps its default even when its own field is valid.
        try {
            avatarSize = Integer.parseInt(etAvatarSize.getText().toString());
            avatarCorner = Integer.parseInt(etAvatarCorner.getText().toString());
        } catch (NumberFormatException e) {
            // 使用默认值
        }
        
        // 转换为像素值
        int avatarSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, avatarSize, getResources().getDisplayMetrics());
        // Example: at density 1.5, a 40 dp size becomes 60 px for both width and height, and a 20
        // dp corner becomes 30.0f. The corner stays a float while the size is truncated to an int.
        float avatarCornerPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, avatarCorner, getResources().getDisplayMetrics());
        
        // 更新用户头像预览
        if (previewUserAvatar != null) {
            // GONE removes the avatar from layout entirely, unlike INVISIBLE. Size and background
            // are still applied, so they are ready when it shows again.
            previewUserAvatar.setVisibility(showAvatar ? View.VISIBLE : View.GONE);
            // The cast needs the avatar's parent to be a LinearLayout. The edited params are set
            // back so the view lays out again.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) previewUserAvatar.getLayoutParams();
            params.width = avatarSizePx;
            params.height = avatarSizePx;
            previewUserAvatar.setLayoutParams(params);
            
            // 创建带圆角的头像背景
            GradientDrawable userAvatarDrawable = new GradientDrawable();
            // Both avatar fill colors are fixed literals here, not taken from any setting.
            userAvatarDrawable.setColor(Color.parseColor("#4CAF50"));
            userAvatarDrawable.setCornerRadius(avatarCornerPx);
            previewUserAvatar.setBackground(userAvatarDrawable);
        }
        
        // 更新AI头像预览
        if (previewAiAvatar != null) {
            previewAiAvatar.setVisibility(showAvatar ? View.VISIBLE : View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) previewAiAvatar.getLayoutParams();
            params.width = avatarSizePx;
            params.height = avatarSizePx;
            previewAiAvatar.setLayoutParams(params);
            
            // 创建带圆角的头像背景
            GradientDrawable aiAvatarDrawable = new GradientDrawable();
            aiAvatarDrawable.setColor(Color.parseColor("#E0E0E0"));
            aiAvatarDrawable.setCornerRadius(avatarCornerPx);
            previewAiAvatar.setBackground(aiAvatarDrawable);
        }
        
        // 更新消息间距预览
        updateMessageSpacingPreview();
    }
    
    /**
     * Reads the spacing field itself; a blank or non-numeric field shows the default 8 dp.
     */
    private void updateMessageSpacingPreview() {
        int messageSpacing = DEFAULT_MESSAGE_SPACING;
        
        try {
            messageSpacing = Integer.parseInt(etMessageSpacing.getText().toString());
        } catch (NumberFormatException e) {
            // 使用默认值
        }
        
        // 转换为像素值
        int spacingPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, messageSpacing, getResources().getDisplayMetrics());
        
        // 更新用户和AI消息布局的间距
        if (previewUserLayout != null) {
            // The cast needs the row's parent to be a LinearLayout. setLayoutParams is what makes
            // the changed margins take effect.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) previewUserLayout.getLayoutParams();
            // Only the top and bottom margins carry the spacing; left and right are set to 0 on
            // each call.
            params.setMargins(0, spacingPx, 0, spacingPx);
            previewUserLayout.setLayoutParams(params);
        }
        
        if (previewAiLayout != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) previewAiLayout.getLayoutParams();
            params.setMargins(0, spacingPx, 0, spacingPx);
            previewAiLayout.setLayoutParams(params);
        }
    }
    
    /**
     * Copies the shared radius text into the four corner fields and redraws. Unlike the seek bar
     * path, the four corner bars do not move and the value is not clamped, so typing 150 puts 150
     * in each field while the bars stay where they were.
     */
    private void setAllCorners() {
        try {
            int value = Integer.parseInt(etCornerRadius.getText().toString());
            etCornerTopLeft.setText(String.valueOf(value));
            etCornerTopRight.setText(String.valueOf(value));
            etCornerBottomLeft.setText(String.valueOf(value));
            etCornerBottomRight.setText(String.valueOf(value));
            updatePreview();
        } catch (NumberFormatException e) {
            // A non-numeric shared radius leaves the corners untouched and shows a short message.
            Toast.makeText(this, "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u5706\u89d2\u503c", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Reads every control, puts defaults in place of text that does not parse, and writes all keys
     * through one editor. Numbers are stored as they stand in the fields, with no range check in
     * this method.
     */
    private void saveSettings() {
        int opacity = sbOpacity.getProgress();
        boolean syncTextOpacity = cbSyncTextOpacity.isChecked();
        String userBubbleColor = etUserColor.getText().toString().trim();
        String aiBubbleColor = etAiColor.getText().toString().trim();
        String userTextColor = etUserTextColor.getText().toString().trim();
        String aiTextColor = etAiTextColor.getText().toString().trim();
        // The four corners are parsed in one try block. Example: if top-right reads x, top-left
        // keeps its parsed value, while top-right, bottom-left and bottom-right all stay at 20,
        // because the exception skips the remaining lines.
        int cornerTopLeft = DEFAULT_CORNER_RADIUS;
        int cornerTopRight = DEFAULT_CORNER_RADIUS;
        int cornerBottomLeft = DEFAULT_CORNER_RADIUS;
        int cornerBottomRight = DEFAULT_CORNER_RADIUS;
        try {
            cornerTopLeft = Integer.parseInt(etCornerTopLeft.getText().toString());
            cornerTopRight = Integer.parseInt(etCornerTopRight.getText().toString());
            cornerBottomLeft = Integer.parseInt(etCornerBottomLeft.getText().toString());
            cornerBottomRight = Integer.parseInt(etCornerBottomRight.getText().toString());
        } catch (NumberFormatException e) {
            // 使用默认值
        }
        // Same one-block rule: a bad user height leaves both heights at the default, while a bad
        // AI height keeps the parsed user height.
        int userBubbleHeight = DEFAULT_BUBBLE_HEIGHT;
        int aiBubbleHeight = DEFAULT_BUBBLE_HEIGHT;
        try {
            userBubbleHeight = Integer.parseInt(etUserBubbleHeight.getText().toString());
            aiBubbleHeight = Integer.parseInt(etAiBubbleHeight.getText().toString());
        } catch (NumberFormatException e) {
            // 使用默认值
        }
        int userTextSize = DEFAULT_TEXT_SIZE;
        int aiTextSize = DEFAULT_TEXT_SIZE;
        try {
            userTextSize = Integer.parseInt(etUserTextSize.getText().toString());
            aiTextSize = Integer.parseInt(etAiTextSize.getText().toString());
        } catch (NumberFormatException e) {
            // 使用默认值
        }
        
        // isValidHexColor accepts three or six hex digits after #. An eight-digit #AARRGGBB value,
        // which the preview can show, is replaced with the default on save.
        if (!isValidHexColor(userBubbleColor)) {
            userBubbleColor = DEFAULT_USER_BUBBLE_COLOR;
        }
        if (!isValidHexColor(aiBubbleColor)) {
            aiBubbleColor = DEFAULT_AI_BUBBLE_COLOR;
        }
        if (!isValidHexColor(userTextColor)) {
            userTextColor = DEFAULT_USER_TEXT_COLOR;
        }
        if (!isValidHexColor(aiTextColor)) {
            aiTextColor = DEFAULT_AI_TEXT_COLOR;
        }
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BUBBLE_OPACITY_KEY, opacity);
        editor.putBoolean(SYNC_TEXT_OPACITY_KEY, syncTextOpacity);
        editor.putString(USER_BUBBLE_COLOR_KEY, userBubbleColor);
        editor.putString(AI_BUBBLE_COLOR_KEY, aiBubbleColor);
        editor.putString(USER_TEXT_COLOR_KEY, userTextColor);
        editor.putString(AI_TEXT_COLOR_KEY, aiTextColor);
        editor.putInt(CORNER_TOP_LEFT_KEY, cornerTopLeft);
        editor.putInt(CORNER_TOP_RIGHT_KEY, cornerTopRight);
        editor.putInt(CORNER_BOTTOM_LEFT_KEY, cornerBottomLeft);
        editor.putInt(CORNER_BOTTOM_RIGHT_KEY, cornerBottomRight);
        editor.putInt(USER_BUBBLE_HEIGHT_KEY, userBubbleHeight);
        editor.putInt(AI_BUBBLE_HEIGHT_KEY, aiBubbleHeight);
        editor.putInt(USER_TEXT_SIZE_KEY, userTextSize);
        editor.putInt(AI_TEXT_SIZE_KEY, aiTextSize);
        
        // 保存头像设置
        boolean showAvatar = swShowAvatar.isChecked();
        // Parsed together as in updateAvatarPreview, so a bad size also leaves the corner at its
        // default.
        int avatarSize = DEFAULT_AVATAR_SIZE;
        int avatarCorner = DEFAULT_AVATAR_CORNER;
        try {
            avatarSize = Integer.parseInt(etAvatarSize.getText().toString());
            avatarCorner = Integer.parseInt(etAvatarCorner.getText().toString());
        } catch (NumberFormatException e) {
            // 使用默认值
        }
        editor.putBoolean(SHOW_AVATAR_KEY, showAvatar);
        editor.putInt(AVATAR_SIZE_KEY, avatarSize);
        editor.putInt(AVATAR_CORNER_KEY, avatarCorner);
        
        // 保存消息间距设置
        int messageSpacing = DEFAULT_MESSAGE_SPACING;
        try {
            // A blank or non-numeric spacing field is stored as the default 8.
            messageSpacing = Integer.parseInt(etMessageSpacing.getText().toString());
        } catch (NumberFormatException e) {
            // 使用默认值
        }
        editor.putInt(MESSAGE_SPACING_KEY, messageSpacing);
        
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // readers in this process see the new values before the broadcast below goes out.
        editor.apply();
        
        // 发送广播，通知设置已更改
        Intent broadcastIntent = new Intent(ACTION_BUBBLE_SETTINGS_CHANGED);
        sendBroadcast(broadcastIntent);
        
        Toast.makeText(this, "\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT).show();
        // Finishing here returns to the previous screen, after the toast has been queued.
        finish();
    }
    
    /**
     * Examples: #4CAF50 and #fff match, while 4CAF50 without # and #4CAF5 with five digits do not.
     * Callers pass trimmed text, so surrounding spaces are already gone.
     */
    private boolean isValidHexColor(String color) {
        return color.matches("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
    }
    
    /**
     * Restores the defaults for the colors, corners, per-side heights and text sizes, and avatar
     * settings, then redraws. Opacity, the sync box, message spacing and the shared height and
     * text size controls keep their current values. Nothing is stored until save.
     */
    private void resetColors() {
        etUserColor.setText(DEFAULT_USER_BUBBLE_COLOR);
        etAiColor.setText(DEFAULT_AI_BUBBLE_COLOR);
        etUserTextColor.setText(DEFAULT_USER_TEXT_COLOR);
        etAiTextColor.setText(DEFAULT_AI_TEXT_COLOR);
        etCornerRadius.setText(String.valueOf(DEFAULT_CORNER_RADIUS));
        etCornerTopLeft.setText(String.valueOf(DEFAULT_CORNER_RADIUS));
        etCornerTopRight.setText(String.valueOf(DEFAULT_CORNER_RADIUS));
        etCornerBottomLeft.setText(String.valueOf(DEFAULT_CORNER_RADIUS));
        etCornerBottomRight.setText(String.valueOf(DEFAULT_CORNER_RADIUS));
        etUserBubbleHeight.setText(String.valueOf(DEFAULT_BUBBLE_HEIGHT));
        etAiBubbleHeight.setText(String.valueOf(DEFAULT_BUBBLE_HEIGHT));
        etUserTextSize.setText(String.valueOf(DEFAULT_TEXT_SIZE));
        etAiTextSize.setText(String.valueOf(DEFAULT_TEXT_SIZE));
        // setChecked runs the switch listener, and so a redraw, only when the state actually
        // changes.
        swShowAvatar.setChecked(DEFAULT_SHOW_AVATAR);
        etAvatarSize.setText(String.valueOf(DEFAULT_AVATAR_SIZE));
        etAvatarCorner.setText(String.valueOf(DEFAULT_AVATAR_CORNER));
        // The fields are written before the bars. If a bar is already at its default, setProgress
        // does not run its listener, so the field text set above is what keeps the preview right;
        // if the bar moves, its listener rewrites the same text.
        sbCornerRadius.setProgress(DEFAULT_CORNER_RADIUS);
        sbUserBubbleHeight.setProgress(DEFAULT_BUBBLE_HEIGHT);
        sbAiBubbleHeight.setProgress(DEFAULT_BUBBLE_HEIGHT);
        sbUserTextSize.setProgress(DEFAULT_TEXT_SIZE);
        sbAiTextSize.setProgress(DEFAULT_TEXT_SIZE);
        sbAvatarSize.setProgress(DEFAULT_AVATAR_SIZE);
        sbAvatarCorner.setProgress(DEFAULT_AVATAR_CORNER);
        // Covers the case where no bar moved and no listener redrew.
        updatePreview();
        // Shows a short confirmation; the change is on screen only until saved.
        Toast.makeText(this, "\u804a\u5929\u6c14\u6ce1\u8bbe\u7f6e\u5df2\u91cd\u7f6e", Toast.LENGTH_SHORT).show();
    }

}
