package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * DRMContent video quality level helper
 * 
 * This class provides convenience methods to manage a list of DRM VideoQualityLevel.
 */

public class VideoQualityLevelHelper {
    
    /**
     * Test if a DRM content has at least one selector
     * 
     * @param content DRM content
     *        
     * @return true if quality levels support selectors 
     */
    public static boolean hasVideoQualityLevelSelectors (DRMContent content) {
        // Any selector key on any level counts, so one level with selectors is enough to return
        // true.
        Set<String> selectors = VideoQualityLevelHelper.extractAvailableSelectors (content);
        return (selectors.size() > 0);
    }
    
    /**
     * Extract available selectors from a DRM content
     * 
     * @param content DRM content
     *        
     * @return selectors available of the content 
     */
    public static Set<String> extractAvailableSelectors (DRMContent content) {
        // A set, so a key used by several levels is listed once; an empty set means no level
        // carries selectors.
        Set<String> selectors = new HashSet<String>();
        // For each video quality level..
        for (VideoQualityLevel level : content.getVideoQualityLevels()) {
            // .. For each selector..
            for (String selKey : level.mSelectors.keySet ()) {
                selectors.add (selKey);
            }
        }
        return selectors;
    }
    
    /**
     * Extract available selectors values for a given DRM content and selector
     * 
     * @param content DRM content
     * @param selector selector
     *        
     * @return set of selectors values
     */
    public static Set<String> extractAvailableSelectorValues (DRMContent content, String selector) {
        // Values are merged across all levels that carry the selector, so duplicates collapse and
        // an unknown selector yields an empty set.
        Set<String> selectorValues = new HashSet<String>();
        // For each video quality level..
        for (VideoQualityLevel level : content.getVideoQualityLevels()) {
            // .. For each selector..
            for (Entry<String, Set<String>> selEntry : level.mSelectors.entrySet ()) {
                // A null selector throws here once any level has a selector entry.
                if (selEntry.getKey ().equals (selector)) {
                    selectorValues.addAll (selEntry.getValue ());
                }
            }
        }
        return selectorValues;
    }
    
    /**
     * Filter video quality levels from a DRM Content by selector and selector values
     * 
     * @param content DRMContent
     * @param selector selector key
     * @param selectorValue selector value
     *        
     * @return list of video quality levels
     */
    public static List<VideoQualityLevel> filterBySelectorAndSelectorValue (DRMContent content, String selector, String selectorValue) {
        // Order follows getVideoQualityLevels, and an empty list means no level matched.
        List<VideoQualityLevel> qualityLevels = new ArrayList<VideoQualityLevel> ();
        // For each video quality level..
        for (VideoQualityLevel level : content.getVideoQualityLevels()) {
            // Levels without this selector key give null and are skipped rather than throwing.
            Set<String> selectorValues = level.mSelectors.get (selector);
            if (selectorValues != null && selectorValues.contains (selectorValue)) {
                qualityLevels.add (level);
            }
        }
        return qualityLevels;
    }
    
    /**
     * Check if quality level instances match.
     * Will match based on the bitrate value only
     * 
     * @param newInstance first quality level to test
     * @param existingInstance second instance of video quality level to test
     *        
     * @return true if new instance and existingInstance match 
     */
    public static boolean isSameVideoQualityLevel (VideoQualityLevel newInstance, VideoQualityLevel existingInstance) {
        // Two levels with equal bitrate but different selectors still count as the same level.
        return newInstance.mBitRate == existingInstance.mBitRate;               
    }
    
}
