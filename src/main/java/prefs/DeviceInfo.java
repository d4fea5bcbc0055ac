package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import it.mirko.transcriber.R;

/**
 * The app's one settings store: one SharedPreferences, one key per setting.
 */
public class DeviceInfo {
    private final Context context;
    private final SharedPreferences preferences;

    public DeviceInfo(Context context) {
        // Keeps the application context when there is one, so the store does not hold on to an
        // Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    // Theme: 0 light, 1 dark, 2 follow the system
    public int getThemeMode() {
        return preferences.getInt("theme_mode", 2);
    }

    public void setThemeMode(int mode) {
        // apply() writes to disk in the background. Reads see the new value at once.
        preferences.edit().putInt("theme_mode", mode).apply();
    }

    // Transcription language: a name of R.array.lang_list (language.LanguageMapper gives its code)
    public String getLanguage() {
        return preferences.getString("language", "English");
    }

    public void setLanguage(String language) {
        preferences.edit().putString("language", language).apply();
    }

    /**
     * This and the other language names below read and write the one "language" key.
     */
    public String getCurrentLanguage() {
        return getLanguage();
    }

    public void setCurrentLanguage(String language) {
        setLanguage(language);
    }

    public String getSelectedLanguage() {
        return getLanguage();
    }

    public void setSelectedLanguage(String language) {
        setLanguage(language);
    }

    public String getDisplayLanguage() {
        return getLanguage();
    }

    // Favourite languages, chosen before transcribing: "A, B" or "A, B, C"
    public String getLanguages() {
        // The other names below share the "languages" key.
        return preferences.getString("languages", "English, Spanish");
    }

    public void setLanguages(String languages) {
        preferences.edit().putString("languages", languages).apply();
    }

    public String getFavouriteLanguages() {
        return getLanguages();
    }

    public void setFavoriteLanguages(String languages) {
        setLanguages(languages);
    }

    public String getDisplayLanguages() {
        return getLanguages();
    }

    // Translation languages: "A, B" or "A, B, C", the first is the default target
    public String getTranslateLanguages() {
        // The other names below share the "translate_languages" key.
        return preferences.getString("translate_languages", "Spanish, English");
    }

    public void setTranslateLanguages(String languages) {
        preferences.edit().putString("translate_languages", languages).apply();
    }

    public String getTranslationLanguages() {
        return getTranslateLanguages();
    }

    public String getDisplayTranslateLanguages() {
        return getTranslateLanguages();
    }

    public boolean isChooseLanguageBefore() {
        return preferences.getBoolean("choose_language_before", false);
    }

    public void setChooseLanguageBefore(boolean chooseBefore) {
        preferences.edit().putBoolean("choose_language_before", chooseBefore).apply();
    }

    public boolean isAutoSaveHistory() {
        return preferences.getBoolean("auto_save", true);
    }

    public void setAutoSaveHistory(boolean autoSave) {
        preferences.edit().putBoolean("auto_save", autoSave).apply();
    }

    public boolean isAutoSave() {
        return isAutoSaveHistory();
    }

    // Window (background) opacity, 0.15 to 0.85
    public float getOpacity() {
        // The range is not enforced here. The value is stored as given.
        return preferences.getFloat("opacity", 0.5f);
    }

    public void setOpacity(float opacity) {
        preferences.edit().putFloat("opacity", opacity).apply();
    }

    public float getBackgroundAlpha() {
        return getOpacity();
    }

    // Premium: transcribe in the background
    public boolean isBackgroundMode() {
        return preferences.getBoolean("background_mode", false);
    }

    public void setBackgroundMode(boolean backgroundMode) {
        preferences.edit().putBoolean("background_mode", backgroundMode).apply();
    }

    public boolean isBackgroundProcessingEnabled() {
        return isBackgroundMode();
    }

    // Premium: what a shared voice note opens: 0 the chooser, 1 the transcriber, 2 the player
    public int getWindowAction() {
        // Values other than 0 to 2 are stored as given.
        return preferences.getInt("window_action", 0);
    }

    public void setWindowAction(int action) {
        preferences.edit().putInt("window_action", action).apply();
    }

    public int getDefaultMode() {
        return getWindowAction();
    }

    // Premium: player speeds, low 0.15 to 0.85, high 1.15 to 2.0
    public float getMinSpeed() {
        // The low and high ranges are not enforced here.
        return preferences.getFloat("min_speed", 0.5f);
    }

    public void setMinSpeed(float speed) {
        preferences.edit().putFloat("min_speed", speed).apply();
    }

    public float getLowSpeed() {
        return getMinSpeed();
    }

    public float getMaxSpeed() {
        return preferences.getFloat("max_speed", 1.5f);
    }

    public void setMaxSpeed(float speed) {
        preferences.edit().putFloat("max_speed", speed).apply();
    }

    public float getHighSpeed() {
        return getMaxSpeed();
    }

    // Premium: screen off near the ear (proximity) while playing
    public boolean isScreenOffEnabled() {
        return preferences.getBoolean("screen_off", false);
    }

    public void setScreenOffEnabled(boolean enabled) {
        preferences.edit().putBoolean("screen_off", enabled).apply();
    }

    public boolean isProximityEnabled() {
        return isScreenOffEnabled();
    }

    // Premium state: written only with the billing answer (k5.SubscriptionManager, premium.PremiumStateWatcher).
    // The subscription also removes the ads.
    public boolean isPremium() {
        // Every premium, purchased and ad-free check reads this one key.
        return preferences.getBoolean("premium", false);
    }

    public void setPremium(boolean premium) {
        preferences.edit().putBoolean("premium", premium).apply();
    }

    public boolean isPurchased() {
        return isPremium();
    }

    // Tells the listener when a setting changes; the store holds it weakly, so its owner keeps it
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // There is no unregister here. A listener stays registered as long as its owner keeps it.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public boolean isAdFree() {
        return isPremium();
    }

    // Address of the version server; the public one unless set
    public String getVersionServer() {
        // A stored value wins over the resource default, even an empty one.
        return preferences.getString("version_server", context.getString(R.string.version_server));
    }

    public void setVersionServer(String address) {
        preferences.edit().putString("version_server", address).apply();
    }

    // Address of the speech server (Wit); the public one unless set
    public String getSpeechServer() {
        return preferences.getString("speech_server", context.getString(R.string.speech_server));
    }

    public void setSpeechServer(String address) {
        preferences.edit().putString("speech_server", address).apply();
    }

    // Address of the translation server (apertium-apy); the public one unless set
    public String getTranslationServer() {
        return preferences.getString("translation_server", context.getString(R.string.translation_server));
    }

    public void setTranslationServer(String address) {
        preferences.edit().putString("translation_server", address).apply();
    }

    // Sample rate of the audio sent to the speech server
    public int getSampleRate() {
        // There is no setter here, so unless something else writes the key this is always 16000.
        return preferences.getInt("sample_rate", 16000);
    }

    // The speech server serves one language per token: the encoded token for a language code, null when none
    public String getSpeechToken(String languageCode) {
        // wit_languages and wit_tokens must be in the same order. The token is returned as stored
        // and still encoded.
        String[] codes = context.getResources().getStringArray(R.array.wit_languages);
        String[] tokens = context.getResources().getStringArray(R.array.wit_tokens);
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(languageCode)) return tokens[i];
        }
        return null;
    }

    // the first release's names of the token for the transcription language
    public String getAccessToken() {
        // Null when the language has no code or the code has no token.
        return getSpeechToken(getLanguageCode());
    }

    public String getApiKey() {
        return getAccessToken();
    }

    // code of the transcription language (R.array.lang_codes)
    public String getLanguageCode() {
        // The mapper reads both arrays again on every call.
        return new language.LanguageMapper(context).getCode(getLanguage());
    }

    public static String decodeToken(String token) {
        // Base64.decode throws IllegalArgumentException on malformed input. Pass only a non-null
        // token from getSpeechToken.
        return new String(Base64.decode(token, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    // The ads SDK has started (TranscriberCore.initialized)
    public boolean isInitialized() {
        return it.mirko.transcriber.v3.core.TranscriberCore.initialized;
    }

    public boolean isAdsEnabled() {
        // Ads are on exactly when the user is not premium.
        return !isAdFree();
    }

    public boolean canShowAds() {
        return isAdsEnabled();
    }
}
