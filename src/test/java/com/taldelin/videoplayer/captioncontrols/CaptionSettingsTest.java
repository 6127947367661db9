/*
 * Checks CaptionSettings as a shared store. It covers the defaults before anything is set, stored
 * values read back through the getters and toJson, and resetCaptionSettings restoring the style
 * defaults while keeping the on/off choice. assertDefaults runs before any setter, so the test
 * needs an untouched store at start.
 */
package com.taldelin.videoplayer.captioncontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptionSettingsTest {

    private static void assertDefaults() {
        assertEquals(Color.WHITE, CaptionSettings.getFontColor());
        assertEquals(255, CaptionSettings.getFontOpacity());
        assertEquals(255, CaptionSettings.getBackgroundOpacity());
        assertEquals(CaptionSettings.FontFace.FONT_3.getLabel(), CaptionSettings.getFontFamily());
        assertEquals(CaptionSettings.FontSize.SIZE_100.getLabel(), CaptionSettings.getFontSize());
        assertEquals("None", CaptionSettings.getFontStyle());
        // isFontRaised follows the font style: None gives false and Raised gives true.
        assertFalse(CaptionSettings.isFontRaised());
    }

    @Test
    public void defaultsThenStoredValuesThenResetKeepsTheOnOffChoice() {
        assertDefaults();
        CaptionSettings.setCaptionsEnabled(true);
        CaptionSettings.setFontColor(Color.YELLOW);
        CaptionSettings.setFontOpacity(CaptionSettings.Opacity.QUARTER.getAlpha());
        CaptionSettings.setFontSize(CaptionSettings.FontSize.SIZE_200.getLabel());
        CaptionSettings.setFontStyle("Raised");
        assertTrue(CaptionSettings.isFontRaised());
        assertEquals(Color.YELLOW, CaptionSettings.getFontColor());
        // toJson writes the colour as #RRGGBB with the alpha dropped, so Color.YELLOW gives
        // #FFFF00; the style label is written in capitals.
        assertEquals("#FFFF00", CaptionSettings.toJson().optString("fontColor"));
        assertEquals("RAISED", CaptionSettings.toJson().optString("fontStyle"));

        CaptionSettings.resetCaptionSettings();
        assertDefaults();
        // The reset leaves captions enabled, as they were set before it.
        assertTrue(CaptionSettings.isCaptionsEnabled());
    }
}
