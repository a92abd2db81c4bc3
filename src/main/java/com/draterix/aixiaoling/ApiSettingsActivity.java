/*
 * Lets the user pick the active chat provider, enter API keys and choose a DeepSeek model, all
 * kept in the app's default SharedPreferences. onCreate binds views, fills them from saved
 * preferences, then wires click handlers. Tapping a provider row stores it and refreshes check
 * marks and panels through updateCheckStates. The model picker dialog requests the DeepSeek models
 * list on an OkHttp background thread and returns to the UI thread to build one row per model,
 * using a fixed list if the request fails in any way. Keys typed into the two fields are written
 * back only in onPause.
 */
package com.draterix.aixiaoling;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiSettingsActivity extends AppCompatActivity {
    /**
     * The load, select and save methods all read and write these same strings, so changing one
     * leaves data already stored under the old value unreachable.
     */
    private static final String KEY_DRATERIX_API_KEY = "draterix_api_key";
    private static final String KEY_DEEPSEEK_API_KEY = "deepseek_api_key";
    private static final String KEY_PROVIDER = "api_provider";
    private static final String KEY_DEEPSEEK_MODEL = "deepseek_model";
    private static final String PROVIDER_DRATERIX = "draterix";
    private static final String PROVIDER_DEEPSEEK = "deepseek";
    private static final String PROVIDER_CUSTOM = "custom";

    private Button btnBack;
    private LinearLayout providerDraterixLayout;
    private LinearLayout providerDeepseekLayout;
    private LinearLayout providerCustomLayout;
    private ImageView checkDraterix;
    private ImageView checkDeepseek;
    private ImageView checkCustom;
    private LinearLayout draterixSettings;
    private LinearLayout deepseekSettings;
    private LinearLayout deepseekModelLayout;
    private TextView tvDeepseekModel;
    private EditText etDraterixApiKey;
    private EditText etDeepseekApiKey;
    private TextView tvThirdPartyNotice;
    private TextView tvDeepseekApiKeyGuide;

    /**
     * Built in onCreate and used only by loadModelsFromCloud; the 30 second connect and read
     * timeouts bound how long the dialog can show its loading text before a timeout sends it to
     * the fallback list.
     */
    private OkHttpClient okHttpClient;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated only after both language helpers
        // have been called.
        LanguageHelper.setDefaultLanguage(this);
        LanguageHelper.applyLanguage(this);
        setContentView(R.layout.activity_api_settings);

        btnBack = findViewById(R.id.btn_back);
        providerDraterixLayout = findViewById(R.id.providerDraterixLayout);
        providerDeepseekLayout = findViewById(R.id.providerDeepseekLayout);
        providerCustomLayout = findViewById(R.id.providerCustomLayout);
        checkDraterix = findViewById(R.id.check_draterix);
        checkDeepseek = findViewById(R.id.check_deepseek);
        checkCustom = findViewById(R.id.check_custom);
        draterixSettings = findViewById(R.id.draterixSettings);
        deepseekSettings = findViewById(R.id.deepseekSettings);
        deepseekModelLayout = findViewById(R.id.deepseekModelLayout);
        tvDeepseekModel = findViewById(R.id.tv_deepseek_model);
        etDraterixApiKey = findViewById(R.id.et_api_key);
        etDeepseekApiKey = findViewById(R.id.et_deepseek_api_key);
        tvThirdPartyNotice = findViewById(R.id.tv_third_party_notice);
        tvDeepseekApiKeyGuide = findViewById(R.id.tv_deepseek_api_key_guide);
        
        String htmlText = getString(R.string.deepseek_api_key_guide);
        // The guide string is HTML; LinkMovementMethod makes its links respond to taps instead of
        // showing as inert styled text.
        tvDeepseekApiKeyGuide.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
        tvDeepseekApiKeyGuide.setMovementMethod(LinkMovementMethod.getInstance());

        // These only copy preferences into views, so they can run before the HTTP client and Gson
        // exist; both are needed only once the model dialog opens, which happens on a later click.
        loadSelectedProvider();
        loadDeepseekModel();
        loadApiKeys();

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        gson = new Gson();

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        providerDraterixLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectProvider(PROVIDER_DRATERIX);
            }
        });

        providerDeepseekLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectProvider(PROVIDER_DEEPSEEK);
            }
        });

        deepseekModelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeepseekModelDialog();
            }
        });
    }

    private void loadSelectedProvider() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing saved yet, draterix is treated as selected.
        String selectedProvider = prefs.getString(KEY_PROVIDER, PROVIDER_DRATERIX);
        updateCheckStates(selectedProvider);
    }

    /**
     * Stores the choice first, then refreshes the UI; apply() writes to disk in the background,
     * but the new value is visible at once to later reads from the same preferences.
     */
    private void selectProvider(String provider) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString(KEY_PROVIDER, provider).apply();
        updateCheckStates(provider);
    }

    /**
     * Exactly one check mark is visible for a known provider. An unrecognised stored value hides
     * all three. The third-party notice shows for every provider except draterix, including
     * custom and unknown values.
     */
    private void updateCheckStates(String selectedProvider) {
        checkDraterix.setVisibility(selectedProvider.equals(PROVIDER_DRATERIX) ? View.VISIBLE : View.GONE);
        checkDeepseek.setVisibility(selectedProvider.equals(PROVIDER_DEEPSEEK) ? View.VISIBLE : View.GONE);
        checkCustom.setVisibility(selectedProvider.equals(PROVIDER_CUSTOM) ? View.VISIBLE : View.GONE);
        
        // Only draterix and deepseek have a settings panel. Custom shows neither.
        draterixSettings.setVisibility(selectedProvider.equals(PROVIDER_DRATERIX) ? View.VISIBLE : View.GONE);
        deepseekSettings.setVisibility(selectedProvider.equals(PROVIDER_DEEPSEEK) ? View.VISIBLE : View.GONE);
        
        tvThirdPartyNotice.setVisibility(
            selectedProvider.equals(PROVIDER_DRATERIX) ? View.GONE : View.VISIBLE
        );
    }

    /**
     * Shows the saved model name, or deepseek-v4-flash when none has been chosen;
     * showDeepseekModelDialog uses the same default to decide which row starts checked.
     */
    private void loadDeepseekModel() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String savedModel = prefs.getString(KEY_DEEPSEEK_MODEL, "deepseek-v4-flash");
        updateDeepseekModelDisplay(savedModel);
    }

    private void updateDeepseekModelDisplay(String modelName) {
        tvDeepseekModel.setText(modelName);
    }

    private void showDeepseekModelDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_model_select);
        // A transparent window background and wrap-content size let the dialog layout's own
        // background and measurements set its look instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button btnClose = dialog.findViewById(R.id.btn_close);
        LinearLayout modelsContainer = dialog.findViewById(R.id.modelsContainer);
        TextView loadingText = dialog.findViewById(R.id.loadingText);

        // Closing this way only dismisses the dialog; no selection is saved.
        btnClose.setOnClickListener(v -> dialog.dismiss());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once when the dialog opens; this value decides which row starts checked.
        String currentModel = prefs.getString(KEY_DEEPSEEK_MODEL, "deepseek-v4-flash");

        // 从云端获取模型列表
        loadModelsFromCloud(new ModelLoadCallback() {
            @Override
            public void onSuccess(List<String> models) {
                // OkHttp calls back on a worker thread, so all view changes are posted to the UI
                // thread; the loading text is removed before rows are added so it does not sit
                // above the list.
                runOnUiThread(() -> {
                    loadingText.setVisibility(View.GONE);
                    modelsContainer.removeView(loadingText);
                    populateModelsList(modelsContainer, models, currentModel, prefs, dialog);
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(() -> {
                    loadingText.setVisibility(View.GONE);
                    modelsContainer.removeView(loadingText);
                    // 使用硬编码列表作为后备
                    List<String> fallbackModels = new ArrayList<>();
                    fallbackModels.add("deepseek-v4-flash");
                    fallbackModels.add("deepseek-v4-pro");
                    fallbackModels.add("deepseek-chat");
                    fallbackModels.add("deepseek-reasoner");
                    // The fallback is used for network errors, non-2xx replies, a missing data
                    // field and unparsable JSON alike, and it produces the same kind of rows as a
                    // successful fetch.
                    populateModelsList(modelsContainer, fallbackModels, currentModel, prefs, dialog);
                });
            }
        });

        // Shown right away, before the request finishes, so the loading text stays visible until
        // one of the callbacks replaces it.
        dialog.show();
    }

    /**
     * Carries the result of loadModelsFromCloud back to the dialog; implementations are called on
     * the OkHttp callback thread, not the UI thread.
     */
    private interface ModelLoadCallback {
        void onSuccess(List<String> models);
        void onFailure();
    }

    /**
     * Sends the DeepSeek key last saved to preferences, not the text currently in the field;
     * saveApiKeys copies the field into preferences only on pause.
     */
    private void loadModelsFromCloud(ModelLoadCallback callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String apiKey = prefs.getString(KEY_DEEPSEEK_API_KEY, "");

        Request request = new Request.Builder()
                .url("https://api.deepseek.com/models")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .get()
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Success needs a 2xx status and a body. The data array is mapped to its id values
                // in order, so {"data":[{"id":"a"},{"id":"b"}]} yields [a, b]; an empty array
                // yields an empty list and so a dialog with no rows.
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    try {
                        ModelsResponse modelsResponse = gson.fromJson(responseBody, ModelsResponse.class);
                        if (modelsResponse != null && modelsResponse.data != null) {
                            List<String> models = new ArrayList<>();
                            for (ModelItem item : modelsResponse.data) {
                                models.add(item.id);
                            }
                            callback.onSuccess(models);
                            // Returning here skips the failure call below, so this path reports
                            // exactly one result.
                            return;
                        }
                    } catch (Exception e) {
                        // A malformed body is logged here and then falls through to the failure
                        // call below, the same as a non-2xx reply or a missing data field.
                        e.printStackTrace();
                    }
                }
                response.close();
                callback.onFailure();
            }
        });
    }

    /**
     * Builds one clickable horizontal row per model id, in list order, with a divider between
     * consecutive rows; the margin, padding and icon sizes are raw pixel values.
     */
    private void populateModelsList(LinearLayout container, List<String> models, String currentModel, SharedPreferences prefs, Dialog dialog) {
        for (int i = 0; i < models.size(); i++) {
            String modelId = models.get(i);
            LinearLayout modelItem = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(16, 8, 16, 8);
            modelItem.setLayoutParams(params);
            modelItem.setOrientation(LinearLayout.HORIZONTAL);
            modelItem.setGravity(Gravity.CENTER_VERTICAL);
            modelItem.setPadding(16, 16, 16, 16);
            modelItem.setClickable(true);
            modelItem.setFocusable(true);
            TypedValue outValue = new TypedValue();
            // Resolving the theme's selectableItemBackground and setting it as the foreground
            // gives each row the standard press feedback.
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            modelItem.setForeground(getResources().getDrawable(outValue.resourceId));

            LinearLayout textContainer = new LinearLayout(this);
            // Zero width with weight 1 lets the text take all the space left over, which pushes
            // the check icon to the row's end.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            textParams.setMarginEnd(16);
            textContainer.setLayoutParams(textParams);
            textContainer.setOrientation(LinearLayout.VERTICAL);

            TextView tvModelName = new TextView(this);
            tvModelName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tvModelName.setText(modelId);
            tvModelName.setTextSize(16);
            tvModelName.setTextColor(getResources().getColor(android.R.color.black));
            
            // This is a substring match, so any id containing -chat or -reasoner gets the smaller
            // grey text, not just the two fallback names.
            if (modelId.contains("-chat") || modelId.contains("-reasoner")) {
                tvModelName.setTextSize(14);
                tvModelName.setTextColor(getResources().getColor(R.color.grey_text));
            }

            textContainer.addView(tvModelName);
            modelItem.addView(textContainer);

            ImageView checkIcon = new ImageView(this);
            checkIcon.setLayoutParams(new LinearLayout.LayoutParams(32, 32));
            checkIcon.setImageResource(R.drawable.ic_check_circle);
            checkIcon.setColorFilter(getResources().getColor(android.R.color.black));
            // Only the row whose id equals the saved model starts with its check visible; if the
            // saved model is not in the list, no row is checked.
            checkIcon.setVisibility(currentModel.equals(modelId) ? View.VISIBLE : View.GONE);
            // The tag lets the click handler find this row's icon again by model id.
            checkIcon.setTag("check_" + modelId);
            modelItem.addView(checkIcon);

            modelItem.setOnClickListener(v -> {
                // Hides every check mark in the dialog: each row is a LinearLayout whose ImageView
                // child is its icon, and dividers are plain Views, so the instanceof test skips
                // them.
                for (int j = 0; j < container.getChildCount(); j++) {
                    View child = container.getChildAt(j);
                    if (child instanceof LinearLayout) {
                        LinearLayout childLayout = (LinearLayout) child;
                        for (int k = 0; k < childLayout.getChildCount(); k++) {
                            View grandChild = childLayout.getChildAt(k);
                            if (grandChild instanceof ImageView) {
                                grandChild.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                
                // Found through the tag set when the row was built, then shown again after the
                // loop above hid it.
                ImageView selectedCheck = modelItem.findViewWithTag("check_" + modelId);
                if (selectedCheck != null) {
                    selectedCheck.setVisibility(View.VISIBLE);
                }

                // Saves the choice, copies it into the settings screen's model label and closes
                // the dialog.
                prefs.edit().putString(KEY_DEEPSEEK_MODEL, modelId).apply();
                updateDeepseekModelDisplay(modelId);
                dialog.dismiss();
            });

            modelItem.setTag(modelId);
            container.addView(modelItem);

            // Adds a divider after every row except the last; with the four fallback models the
            // container ends up with four rows and three dividers.
            if (i < models.size() - 1) {
                View divider = new View(this);
                divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                divider.setBackground(getResources().getDrawable(android.R.drawable.divider_horizontal_dark));
                container.addView(divider);
            }
        }
    }

    private void loadApiKeys() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Keys that were never saved load as empty fields.
        String draterixKey = prefs.getString(KEY_DRATERIX_API_KEY, "");
        String deepseekKey = prefs.getString(KEY_DEEPSEEK_API_KEY, "");

        etDraterixApiKey.setText(draterixKey);
        etDeepseekApiKey.setText(deepseekKey);
    }

    private void saveApiKeys() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String draterixKey = etDraterixApiKey.getText().toString();
        String deepseekKey = etDeepseekApiKey.getText().toString();

        prefs.edit()
                .putString(KEY_DRATERIX_API_KEY, draterixKey)
                .putString(KEY_DEEPSEEK_API_KEY, deepseekKey)
                .apply();
    }

    /**
     * Runs on every pause, including the one caused by the back button's finish(), and writes both
     * fields back, so clearing a field replaces the stored key with an empty string.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveApiKeys();
    }

    /**
     * Gson fills these classes by matching JSON field names; only data and each item's id are
     * read.
     */
    private static class ModelsResponse {
        String object;
        List<ModelItem> data;
    }

    private static class ModelItem {
        String id;
        String object;
        String owned_by;
    }
}
