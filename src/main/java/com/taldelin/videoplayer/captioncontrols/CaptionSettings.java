/*
 * Stores and reads the user's closed caption appearance choices, each kept in SettingsStore under
 * a key taken from a string resource, and converts them for the player and for a JSON message. The
 * nested enums fix the allowed colors, alpha levels, text sizes and typefaces, each pairing a
 * stored value with a label or a rendering value. Getters fall back to defaults when a key is
 * absent or reads as -1, and some defaults depend on AppConfig flags. setFontStyle keeps a style
 * string and four edge booleans in step, and toJson runs the getters through private converters
 * that produce codes, percentages, hex colors and opacity fractions.
 */
package com.taldelin.videoplayer.captioncontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.support.AppConfig;
import com.taldelin.utils.FontLoader;
import com.taldelin.utils.SettingsStore;
import com.lanlaza.nexplayerengine.NexClosedCaption;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptionSettings {
    /**
     * Defines the acceptable options for font color.
     */
    public enum CaptionColorPreset {
        /**
         * Each constant pairs an Android ARGB int, the form the color setters store, with the
         * matching player caption color.
         */
        BLACK(Color.BLACK, NexClosedCaption.CaptionColor.BLACK),
        WHITE(Color.WHITE, NexClosedCaption.CaptionColor.WHITE),
        RED(Color.RED, NexClosedCaption.CaptionColor.RED),
        GREEN(Color.GREEN, NexClosedCaption.CaptionColor.GREEN),
        BLUE(Color.BLUE, NexClosedCaption.CaptionColor.BLUE),
        YELLOW(Color.YELLOW, NexClosedCaption.CaptionColor.YELLOW),
        MAGENTA(Color.MAGENTA, NexClosedCaption.CaptionColor.MAGENTA),
        CYAN(Color.CYAN, NexClosedCaption.CaptionColor.CYAN)
        ;

        private int color;
        private NexClosedCaption.CaptionColor captionColor;

        CaptionColorPreset(int color, NexClosedCaption.CaptionColor captionColor) {
            this.color = color;
            this.captionColor = captionColor;
        }

        public int getColor() {
            return color;
        }

        public NexClosedCaption.CaptionColor getCaptionColor() {
            return captionColor;
        }

        /**
         * Linear search by exact int equality, so the alpha byte counts: 0xFF0000 without alpha
         * does not match RED (0xFFFF0000) and returns null, as does any color outside the eight
         * presets.
         */
        public static final CaptionColorPreset fromColor(int color) {
            for (CaptionColorPreset preset : CaptionColorPreset.values()) {
                if (preset.getColor() == color) {
                    return preset;
                }
            }
            return null;
        }
    }

    /**
     * Defines the acceptable options for alpha channel.
     */
    public static enum Opacity {
        /**
         * Alpha runs from 255 down to 0 on an 8-bit scale and fraction is the same level on a 0 to
         * 1 scale, e.g. THREE_QUARTERS is 191 and 0.75; the alpha int is what the opacity setters
         * store.
         */
        FULL(255, 1.0f, R.string.cc_opacity_100),
        THREE_QUARTERS(191, 0.75f, R.string.cc_opacity_75),
        HALF(127, 0.5f, R.string.cc_opacity_50),
        QUARTER(64, 0.25f, R.string.cc_opacity_25),
        NONE(0, 0.0f, R.string.cc_opacity_0);

        private int alpha;
        private float fraction;
        private int labelResId;

        Opacity(int alpha, float fraction, int labelResId) {
            this.alpha = alpha;
            this.fraction = fraction;
            this.labelResId = labelResId;
        }

        /**
         * Exact match only, so an alpha between the listed steps, such as 100, returns null.
         */
        public static final Opacity fromAlpha(int alpha) {
            for (Opacity opacity : Opacity.values()) {
                if (opacity.getAlpha() == alpha) {
                    return opacity;
                }
            }
            return null;
        }

        public float getFraction() {
            return fraction;
        }

        /**
         * The label is looked up through the application context on every call rather than cached;
         * the other label getters below work the same way.
         */
        public String getLabel() {
            return HBOApplication.getAppContext().getString(labelResId);
        }

        public int getAlpha() {
            return alpha;
        }
    }

    /**
     * Offers three of the five levels, FULL, THREE_QUARTERS and QUARTER, in that order; HALF and
     * NONE are still recognised by fromAlpha and toOpacityValue.
     */
    public static final Opacity[] getOpacityChoices() {
        return (new Opacity[]{Opacity.FULL, Opacity.THREE_QUARTERS, Opacity.QUARTER});

    }

    /**
     * Size of the text in closed captions
     */
    public static enum FontSize {
        /**
         * textSize is fixed once, when the enum class first loads, from AppConfig's small-screen
         * flag: 30, 16 and 12 on small screens, 42, 24 and 16 otherwise; scale is a separate fixed
         * multiplier used for the JSON size percentage.
         */
        SIZE_200(R.string.cc_size_200,
                (AppConfig.getInstance().isSmallScreen() ? 30f : 42f), 1.75f),
        SIZE_100(R.string.cc_size_100,
                (AppConfig.getInstance().isSmallScreen() ? 16f : 24f), 1.0f),
        SIZE_50 (R.string.cc_size_50,
                (AppConfig.getInstance().isSmallScreen() ? 12f : 16f), 0.70f);

        private int labelResId;
        private float textSize;
        private float scale;

        FontSize(int labelResId, float textSize, float scale) {
            this.labelResId = labelResId;
            this.textSize = textSize;
            this.scale = scale;
        }

        public final String getLabel() {
            return HBOApplication.getAppContext().getString(labelResId);
        }

        public final float getTextSize() {
            return textSize;
        }

        /**
         * Compares against the localized label case-insensitively, the same label form getFontSize
         * falls back to; unknown text returns null.
         */
        public static final FontSize fromLabel(String label) {
            for (FontSize size : FontSize.values()) {
                if (size.getLabel().equalsIgnoreCase(label)) {
                    return size;
                }
            }
            return null;
        }

        /**
         * Scale relative to the default size.
         */
        public final float getScale() {
            return scale;
        }

        /**
         * Ratio of this size's textSize to SIZE_100's, so it can differ from getScale: SIZE_200
         * gives 42/24 = 1.75 on larger screens but 30/16 = 1.875 on small ones.
         */
        public final float getRelativeScale() {
            return getTextSize() / SIZE_100.textSize;
        }
    }

    /**
     * Font face options for closed captions
     */
    public static enum FontFace {
        /**
         * id is the numeric code sent as fontFamily by toJson, 1 to 7; each Typeface is fetched
         * from FontLoader when the enum class loads.
         */
        FONT_0(1, R.string.cc_font_monospaced, FontLoader.getMonospaced()),
        FONT_1(2, R.string.cc_font_proportional, FontLoader.getProportional()),
        FONT_2(3, R.string.cc_font_monospaced_sans_serif, FontLoader.getMonospacedSansSerif()),
        FONT_3(4, R.string.cc_font_proportional_sans_serif, FontLoader.getProportionalSansSerif()),
        FONT_4(5, R.string.cc_font_casual, FontLoader.getCasual()),
        FONT_5(6, R.string.cc_font_script, FontLoader.getScript()),
        FONT_6(7, R.string.cc_font_small_capitals, FontLoader.getSmallCapitals())
        ;

        private int id;
        private int labelResId;
        private Typeface typeface;

        FontFace(int id, int labelResId, Typeface typeface) {
            this.id = id;
            this.labelResId = labelResId;
            this.typeface = typeface;
        }

        public final int getId() {
            return id;
        }

        public final String getLabel() {
            return HBOApplication.getAppContext().getString(labelResId);
        }

        public final Typeface getTypeface() {
            return typeface;
        }

        /**
         * Same case-insensitive label lookup as FontSize.fromLabel, returning null when nothing
         * matches.
         */
        public static final FontFace fromLabel(String label) {
            for (FontFace size : FontFace.values()) {
                if (size.getLabel().equalsIgnoreCase(label)) {
                    return size;
                }
            }
            return null;
        }
    }

    /**
     * A stored color wins; with no stored key the default is yellow when AppConfig asks for yellow
     * captions, otherwise white.
     */
    public static final int getFontColor() {
        return
            SettingsStore.contains (HBOApplication.getAppContext().getString(R.string.cc_font_color)) ?
                SettingsStore.getInt(HBOApplication.getAppContext().getString(R.string.cc_font_color)) :
                AppConfig.getInstance().useYellowCaptions() ?
                    Color.YELLOW :
                    Color.WHITE;
    }

    public static final void setFontColor(int color) {
        SettingsStore.putInt(HBOApplication.getAppContext().getString(R.string.cc_font_color), color);
    }

    /**
     * Returns a label string, the stored one or FONT_3's localized label; callers turn it back
     * into a FontFace by label.
     */
    public static final String getFontFamily() {
        return (SettingsStore.contains(HBOApplication.getAppContext().getString(R.string.cc_font)) ?
                SettingsStore.getString(HBOApplication.getAppContext().getString(R.string.cc_font)) :
                FontFace.FONT_3.getLabel());
    }

    public static final void setFontFamily(String fontFace) {
        SettingsStore.putString(HBOApplication.getAppContext().getString(R.string.cc_font), fontFace);
    }

    /**
     * Unlike the color getters this reads without a contains check and treats -1 as unset, falling
     * back to 255 (FULL).
     */
    public static final int getFontOpacity() {
        int opacity = SettingsStore.getInt(HBOApplication.getAppContext().getString(R.string.cc_font_opacity));

        return (opacity ==  -1 ? Opacity.FULL.getAlpha() : opacity);
    }

    public static final void setFontOpacity(int opacity) {
        SettingsStore.putInt(HBOApplication.getAppContext().getString(R.string.cc_font_opacity), opacity);
    }

    public static final int getBackgroundColor() {
        return
            SettingsStore.contains(HBOApplication.getAppContext().getString(R.string.cc_background_color)) ?
                SettingsStore.getInt(HBOApplication.getAppContext().getString(R.string.cc_background_color)) :
                Color.BLACK;
    }

    public static final void setBackgroundColor(int color) {
        SettingsStore.putInt(HBOApplication.getAppContext().getString(R.string.cc_background_color), color);
    }

    /**
     * -1 means unset; the default is then 255 when AppConfig wants an opaque caption background,
     * otherwise 0, a fully transparent background.
     */
    public static final int getBackgroundOpacity() {
        int opacity = SettingsStore.getInt(HBOApplication.getAppContext().getString(R.string.cc_background_opacity));

        return (opacity ==  -1 ?
                    (AppConfig.getInstance().useOpaqueCaptionBackground() ?
                            Opacity.FULL.getAlpha() :
                            Opacity.NONE.getAlpha()) :
                opacity);
    }

    public static final void setBackgroundOpacity(int opacity) {
        SettingsStore.putInt(HBOApplication.getAppContext().getString(R.string.cc_background_opacity), opacity);
    }

    public static final void setFontSize(String fontSize) {
        SettingsStore.putString(HBOApplication.getAppContext().getString(R.string.cc_font_size), fontSize);
    }

    /**
     * Returns the stored label or SIZE_100's label; setFontSize stores its argument without
     * checking it against FontSize.
     */
    public static final String getFontSize() {
        return (SettingsStore.contains(HBOApplication.getAppContext().getString(R.string.cc_font_size)) ?
                SettingsStore.getString(HBOApplication.getAppContext().getString(R.string.cc_font_size)) :
                FontSize.SIZE_100.getLabel());
    }

    /**
     * Writes all four edge flags on every call, so after setFontStyle at most one of them is true.
     */
    private static final void setEdgeFlags(boolean raised, boolean depressed, boolean uniform, boolean shadow) {
        setFontRaised(raised);
        setFontDepressed(depressed);
        setFontUniform(uniform);
        setFontShadow(shadow);
    }

    /**
     * Matches the localized style labels case-insensitively and sets only the matching edge flag.
     * An unmatched string leaves the flags as they were yet is still stored as the style, so
     * getFontStyle can return it. A null argument throws before anything is written.
     */
    public static final void setFontStyle(String fontStyle) {
        if (fontStyle.equalsIgnoreCase(HBOApplication.getAppContext().getString(R.string.cc_font_none))) {
            setEdgeFlags(false, false, false, false);
        }
        else if (fontStyle.equalsIgnoreCase(HBOApplication.getAppContext().getString(R.string.cc_font_raised))) {
            setEdgeFlags(true, false, false, false);
        }
        else if (fontStyle.equalsIgnoreCase(HBOApplication.getAppContext().getString(R.string.cc_font_depressed))) {
            setEdgeFlags(false, true, false, false);
        }
        else if (fontStyle.equalsIgnoreCase(HBOApplication.getAppContext().getString(R.string.cc_font_uniform))) {
            setEdgeFlags(false, false, true, false);
        }
        else  if (fontStyle.equalsIgnoreCase(HBOApplication.getAppContext().getString(R.string.cc_font_shadow))) {
            setEdgeFlags(false, false, false, true);
        }
        SettingsStore.putString(HBOApplication.getAppContext().getString(R.string.cc_font_style), fontStyle);
    }

    /**
     * Defaults to the localized none label, which getChromecastFontStyle passes through unchanged.
     */
    public static final String getFontStyle() {
        return (SettingsStore.contains(HBOApplication.getAppContext().getString(R.string.cc_font_style)) ?
                SettingsStore.getString(HBOApplication.getAppContext().getString(R.string.cc_font_style)) :
                HBOApplication.getAppContext().getString(R.string.cc_font_none));
    }

    /**
     * Edge flags are written only through setFontStyle, so they stay consistent with the stored
     * style string whenever that string matched a label.
     */
    public static final boolean isFontUniform() {
        return SettingsStore.getBoolean(HBOApplication.getAppContext().getString(R.string.cc_font_uniform));
    }

    private static final void setFontUniform(boolean uniform) {
        SettingsStore.putBoolean(HBOApplication.getAppContext().getString(R.string.cc_font_uniform), uniform);
    }

    public static final boolean isFontShadow() {
        return SettingsStore.getBoolean(HBOApplication.getAppContext().getString(R.string.cc_font_shadow));
    }

    private static final void setFontShadow(boolean shadow) {
        SettingsStore.putBoolean(HBOApplication.getAppContext().getString(R.string.cc_font_shadow), shadow);
    }

    public static final boolean isFontRaised() {
        return SettingsStore.getBoolean(HBOApplication.getAppContext().getString(R.string.cc_font_raised));
    }

    private static final void setFontRaised(boolean raised) {
        SettingsStore.putBoolean(HBOApplication.getAppContext().getString(R.string.cc_font_raised), raised);
    }

    /**
     * setFontStyle(none) runs first so the four edge flags are written as false, then every key
     * named in the cc_caption_settings array is removed so the getters fall back to their
     * defaults.
     */
    public static final void resetCaptionSettings() {
        setFontStyle(HBOApplication.getAppContext().getString(R.string.cc_font_none));
        SettingsStore.removeKeys(HBOApplication.getAppContext().getResources().getStringArray(R.array.cc_caption_settings));
    }

    private static final void setFontDepressed(boolean depressed) {
        SettingsStore.putBoolean(HBOApplication.getAppContext().getString(R.string.cc_font_depressed), depressed);
    }

    public static final boolean isFontDepressed() {
        return SettingsStore.getBoolean(HBOApplication.getAppContext().getString(R.string.cc_font_depressed));
    }

    public static final void setCaptionWindowColor(int color) {
        SettingsStore.putInt(HBOApplication.getAppContext().getString(R.string.cc_caption_window_color), color);
    }

    public static final int getCaptionWindowColor() {
        return (SettingsStore.contains(HBOApplication.getAppContext().getString(R.string.cc_caption_window_color)) ?
                SettingsStore.getInt(HBOApplication.getAppContext().getString(R.string.cc_caption_window_color)) :
                Color.BLACK);
    }

    public static final void setCaptionWindowOpacity(int opacity) {
        SettingsStore.putInt(HBOApplication.getAppContext().getString(R.string.cc_caption_window_opacity), opacity);
    }

    /**
     * Same -1-as-unset rule as getFontOpacity, defaulting to 255.
     */
    public static final int getCaptionWindowOpacity() {
        int opacity = SettingsStore.getInt(HBOApplication.getAppContext().getString(R.string.cc_caption_window_opacity));
        return (opacity == -1 ? Opacity.FULL.getAlpha() : opacity);
    }

    /**
     * The on/off state is kept under the key named by the CC string resource.
     */
    public static final void setCaptionsEnabled(boolean enabled) {
        SettingsStore.putBoolean(HBOApplication.getAppContext().getResources().getString(R.string.CC), enabled);
    }

    public static final boolean isCaptionsEnabled() {
        return SettingsStore.getBoolean(HBOApplication.getAppContext().getResources().getString(R.string.CC));
    }

    /**
     * Each field comes from the current settings, e.g. fontSize 175 and fontColor "#FFFF00" for
     * the largest size in yellow. JSONException is swallowed, so the object is returned with
     * whatever fields were added before a failure.
     */
    public static final JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("fontFamily", getFontFamilyCode());
            result.put("fontSize", getFontSizePercent());
            result.put("fontColor", getFontColorHex());
            result.put("fontOpacity", getFontOpacityValue());
            result.put("fontStyle", getChromecastFontStyle());
            result.put("backgroundColor", getBackgroundColorHex());
            result.put("backgroundOpacity", getBackgroundOpacityValue());
            result.put("windowBackgroundColor", getWindowColorHex());
            result.put("windowBackgroundOpacity", getWindowOpacityValue());
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Maps the stored family label back to its FontFace id; a label matching no constant yields
     * FONT_3's id 4, the same face the getter uses by default.
     */
    private static final int getFontFamilyCode() {
        for (FontFace fontFace : FontFace.values()) {
            if (fontFace.getLabel().equalsIgnoreCase(CaptionSettings.getFontFamily())) {
                return fontFace.getId();
            }
        }
        return FontFace.FONT_3.getId();
    }

    /**
     * Starts from SIZE_100's 1.0 and takes the scale of the size whose label matches; the loop
     * does not stop early, so a later match would override an earlier one. SIZE_200 gives
     * (int)(1.75 * 100) = 175, and an unknown label gives 100.
     */
    private static int getFontSizePercent() {
        float result = FontSize.SIZE_100.getScale();
        for (FontSize fontSize : FontSize.values()) {
            if (fontSize.getLabel().equalsIgnoreCase(CaptionSettings.getFontSize())) {
                result = fontSize.getScale();
            }
        }
        return (int)(result * 100);
    }

    private static String getFontColorHex() {
        return toColorHex(CaptionSettings.getFontColor());
    }

    private static final float getFontOpacityValue() {
        return toOpacityValue(CaptionSettings.getFontOpacity());
    }

    /**
     * Replaces the four edge-style labels with the receiver's style strings; the none label and
     * any other text are returned as stored.
     */
    private static final String getChromecastFontStyle() {
        Context context = HBOApplication.getAppContext();
        String result = CaptionSettings.getFontStyle();
        if (result.equalsIgnoreCase(context.getString(R.string.cc_font_raised))) {
            result = context.getString(R.string.c_chromecast_cc_font_style_raised);
        } else if (result.equalsIgnoreCase(context.getString(R.string.cc_font_depressed))) {
            result = context.getString(R.string.c_chromecast_cc_font_style_depressed);
        } else if (result.equalsIgnoreCase(context.getString(R.string.cc_font_uniform))) {
            result = context.getString(R.string.c_chromecast_cc_font_style_uniform);
        } else if (result.equalsIgnoreCase(context.getString(R.string.cc_font_shadow))) {
            result = context.getString(R.string.c_chromecast_cc_font_style_shadow);
        }
        return result;
    }

    private static String getBackgroundColorHex() {
        return toColorHex(CaptionSettings.getBackgroundColor());
    }

    private static final float getBackgroundOpacityValue() {
        return toOpacityValue(CaptionSettings.getBackgroundOpacity());
    }

    private static String getWindowColorHex() {
        return toColorHex(CaptionSettings.getCaptionWindowColor());
    }

    private static final float getWindowOpacityValue() {
        return toOpacityValue(CaptionSettings.getCaptionWindowOpacity());
    }

    /**
     * Maps a stored alpha to its fraction, e.g. 191 to 0.75 and 0 to 0.0; an alpha between the
     * steps, such as 100, is sent as 1.0.
     */
    private static final float toOpacityValue(int alpha) {
        for (Opacity opacity : Opacity.values()) {
            if (opacity.getAlpha() == alpha) {
                return opacity.getFraction();
            }
        }
        return Opacity.FULL.getFraction();
    }

    /**
     * Masks off the top byte and prints six uppercase hex digits, so Color.YELLOW (0xFFFFFF00)
     * becomes "#FFFF00"; opacity travels in its own JSON field.
     */
    private static String toColorHex(int color) {
        // strip alpha
        return String.format("#%06X", (0xFFFFFF & color));
    }
}
