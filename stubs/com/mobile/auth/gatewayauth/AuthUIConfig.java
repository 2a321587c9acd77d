// Stand-in for the Aliyun phone-number auth SDK's AuthUIConfig: the auth page's look, as the
// values its Builder was given (the stand-in never draws the page).
package com.mobile.auth.gatewayauth;

import java.util.HashMap;
import java.util.Map;

/**
 * The Builder records each setting by name in a map, which create() copies into the config. The
 * config has no getters, so nothing reads these values back, whereas the SDK's AuthUIConfig
 * exposes its settings for the auth page.
 */
public final class AuthUIConfig {
    private final Map<String, Object> values;

    private AuthUIConfig(Map<String, Object> values) {
        this.values = values;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder set(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setPageBackgroundPath(String path) { return set("pageBackgroundPath", path); }
        public Builder setStatusBarColor(int color) { return set("statusBarColor", color); }
        public Builder setBottomNavColor(int color) { return set("bottomNavColor", color); }
        public Builder setLightColor(boolean light) { return set("lightColor", light); }
        public Builder setNavColor(int color) { return set("navColor", color); }
        public Builder setNavText(String text) { return set("navText", text); }
        public Builder setWebViewStatusBarColor(int color) { return set("webViewStatusBarColor", color); }
        public Builder setWebNavColor(int color) { return set("webNavColor", color); }
        public Builder setWebNavTextColor(int color) { return set("webNavTextColor", color); }
        public Builder setLogoHidden(boolean hidden) { return set("logoHidden", hidden); }
        public Builder setLogoImgPath(String path) { return set("logoImgPath", path); }
        public Builder setLogoOffsetY(int offset) { return set("logoOffsetY", offset); }
        public Builder setLogoWidth(int width) { return set("logoWidth", width); }
        public Builder setLogoHeight(int height) { return set("logoHeight", height); }
        public Builder setNumFieldOffsetY(int offset) { return set("numFieldOffsetY", offset); }
        public Builder setNumberColor(int color) { return set("numberColor", color); }
        public Builder setNumberSizeDp(int size) { return set("numberSizeDp", size); }
        public Builder setSloganText(String text) { return set("sloganText", text); }
        public Builder setSloganTextColor(int color) { return set("sloganTextColor", color); }
        public Builder setSloganTextSizeDp(int size) { return set("sloganTextSizeDp", size); }
        public Builder setSloganOffsetY(int offset) { return set("sloganOffsetY", offset); }
        public Builder setLogBtnText(String text) { return set("logBtnText", text); }
        public Builder setLogBtnTextColor(int color) { return set("logBtnTextColor", color); }
        public Builder setLogBtnTextSizeDp(int size) { return set("logBtnTextSizeDp", size); }
        public Builder setLogBtnBackgroundPath(String path) { return set("logBtnBackgroundPath", path); }
        public Builder setLogBtnHeight(int height) { return set("logBtnHeight", height); }
        public Builder setLogBtnMarginLeftAndRight(int margin) { return set("logBtnMarginLeftAndRight", margin); }
        public Builder setLogBtnOffsetY(int offset) { return set("logBtnOffsetY", offset); }
        public Builder setSwitchAccHidden(boolean hidden) { return set("switchAccHidden", hidden); }
        public Builder setSwitchAccText(String text) { return set("switchAccText", text); }
        public Builder setSwitchAccTextColor(int color) { return set("switchAccTextColor", color); }
        public Builder setSwitchAccTextSizeDp(int size) { return set("switchAccTextSizeDp", size); }
        public Builder setSwitchOffsetY(int offset) { return set("switchOffsetY", offset); }
        public Builder setPrivacyBefore(String text) { return set("privacyBefore", text); }
        public Builder setAppPrivacyOne(String name, String url) { return set("appPrivacyOne", new String[]{name, url}); }
        public Builder setAppPrivacyTwo(String name, String url) { return set("appPrivacyTwo", new String[]{name, url}); }
        public Builder setPrivacyState(boolean checked) { return set("privacyState", checked); }
        public Builder setCheckboxHidden(boolean hidden) { return set("checkboxHidden", hidden); }
        public Builder setPrivacyTextSize(int size) { return set("privacyTextSize", size); }
        public Builder setPrivacyMargin(int margin) { return set("privacyMargin", margin); }
        public Builder setAppPrivacyColor(int baseColor, int protocolColor) { return set("appPrivacyColor", new int[]{baseColor, protocolColor}); }
        public Builder setVendorPrivacyPrefix(String prefix) { return set("vendorPrivacyPrefix", prefix); }
        public Builder setVendorPrivacySuffix(String suffix) { return set("vendorPrivacySuffix", suffix); }
        public Builder setLogBtnToastHidden(boolean hidden) { return set("logBtnToastHidden", hidden); }

        public AuthUIConfig create() {
            return new AuthUIConfig(new HashMap<>(values));
        }
    }
}
