/*
 * Holds the A-Z browse data for one content type: per-letter buckets, primary and secondary item
 * lists, a bitmap cache, and maps between list positions and section labels for HD and SD layouts.
 * setContentType must run before the item accessors, because it creates the collections for
 * feature or program entries and leaves the other type's fields as they were. getPositionOf,
 * getLetter, getColumnCount and getCount choose HD or SD data from AppSettings.hdMode, while
 * findNearestPosition chooses its map from AppSettings.hdListMode. clear recycles cached bitmaps
 * and nulls every collection, so the position lookups must not be called after it.
 */
package com.taldelin.tablet.atoz;

import android.graphics.Bitmap;

import com.taldelin.logging.AppLog;
import com.taldelin.support.AppConfig;
import com.taldelin.support.types.ContentType;
import com.taldelin.support.content.FeatureEntry;
import com.taldelin.support.content.ProgramEntry;
import com.taldelin.utils.AppSettings;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stores and retrieves the A-Z data.
 */
public class AtoZIndex
{
    /**
     * Log tag used by the debug output in findNearestPosition.
     */
    private static final String TAG = "AtoZContent";

    /**
     * Null until setContentType runs; a null type fails the FEATURE_INFO checks, so every
     * type-dependent method then takes its program branch.
     */
    private ContentType contentType;

    public final int minSpan = 2;
    public final int midSpan = 3;
    public final int maxSpan = 4;
    public final int fullSpan = 5;

    /**
     * List of A-Z section letters.
     */
    public final String[] sectionLetters = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
    /**
     * List of A-Z section titles.
     */
    public ArrayList<String> sectionTitles;
    /**
     * Hash of all feature A-Z data.
     */
    public LinkedHashMap<String, ArrayList<FeatureEntry>> featureItemsByLetter;
    /**
     * List of all feature A-Z data.
     */
    public ArrayList<FeatureEntry> featureItemsPrimary;
    /**
     * List of all feature A-Z data secondary.
     */
    public ArrayList<FeatureEntry> featureItemsSecondary;

    /**
     * Hash of all program A-Z data.
     */
    public LinkedHashMap<String, ArrayList<ProgramEntry>> programItemsByLetter;
    /**
     * List of all program A-Z data.
     */
    public ArrayList<ProgramEntry> programItemsPrimary;
    /**
     * List of all program A-Z data secondary.
     */
    public ArrayList<ProgramEntry> programItemsSecondary;

    /**
     * Cache of bitmap images.
     */
    public HashMap<String, SoftReference<Bitmap>> bitmapCache;

    /**
     * getCount returns one of these two counts; nothing in this class changes them after the
     * constructor sets them to 0.
     */
    public int sdCount;
    public int hdCount;

    /**
     * Map list positions to section labels. findNearestPosition walks the keys in insertion order
     * and compares neighbours, so positions should be inserted in ascending order.
     */
    public LinkedHashMap<Integer, String> hdLetterPositions;
    public LinkedHashMap<Integer, String> sdLetterPositions;

    /**
     * Fixed once in the constructor; getColumnCount picks one of them per call.
     */
    private int hdColumnCount;
    private int sdColumnCount;

    public AtoZIndex()
    {
        this.bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
        this.sdCount = 0;
        this.hdCount = 0;

        this.hdLetterPositions = new LinkedHashMap<Integer, String>();
        this.sdLetterPositions = new LinkedHashMap<Integer, String>();

        // A small screen gives 4 HD and 2 SD columns; any other screen gives 5 and 3.
        if (AppConfig.getInstance().isSmallScreen() == true)
        {
            this.hdColumnCount = 4;
            this.sdColumnCount = 2;
        }
        else
        {
            this.hdColumnCount = 5;
            this.sdColumnCount = 3;
        }
    }

    public ContentType getContentType()
    {
        return contentType;
    }

    public void setContentType(ContentType contentType)
    {
        this.contentType = contentType;

        // Only FEATURE_INFO gets feature collections; any other value, null included, gets program
        // collections. Calling this again replaces the current type's collections, which discards
        // their entries.
        if (this.contentType == ContentType.FEATURE_INFO)
        {
            this.featureItemsByLetter = new LinkedHashMap<String, ArrayList<FeatureEntry>>();
            this.featureItemsPrimary = new ArrayList<FeatureEntry>();
            this.featureItemsSecondary = new ArrayList<FeatureEntry>();

            // Pre-seeds all 27 keys in sectionLetters order, so iterating the map always yields A
            // to Z then "#", including letters whose bucket stays empty.
            for (int index = 0; index < this.sectionLetters.length; index++)
            {
                this.featureItemsByLetter.put(this.sectionLetters[index], new ArrayList<FeatureEntry>());
            }
        }
        else
        {
            this.programItemsByLetter = new LinkedHashMap<String, ArrayList<ProgramEntry>>();
            this.programItemsPrimary = new ArrayList<ProgramEntry>();
            this.programItemsSecondary = new ArrayList<ProgramEntry>();

            for (int index = 0; index < this.sectionLetters.length; index++)
            {
                this.programItemsByLetter.put(this.sectionLetters[index], new ArrayList<ProgramEntry>());
            }
        }
    }

    /**
     * Each collection is emptied and then nulled. The null checks let a repeated call skip fields
     * that are already released.
     */
    public void clear()
    {
        if (this.featureItemsByLetter != null)
        {
            this.featureItemsByLetter.clear();
            this.featureItemsByLetter = null;
        }

        if (this.featureItemsPrimary != null)
        {
            this.featureItemsPrimary.clear();
            this.featureItemsPrimary = null;
        }

        if (this.featureItemsSecondary != null)
        {
            this.featureItemsSecondary.clear();
            this.featureItemsSecondary = null;
        }

        if (this.programItemsPrimary != null)
        {
            this.programItemsPrimary.clear();
            this.programItemsPrimary = null;
        }

        if (this.programItemsSecondary != null)
        {
            this.programItemsSecondary.clear();
            this.programItemsSecondary = null;
        }

        if (this.programItemsByLetter != null)
        {
            this.programItemsByLetter.clear();
            this.programItemsByLetter = null;
        }

        // Bitmaps are recycled before the map is dropped. A null reference, or a soft reference
        // the garbage collector has already cleared, is skipped.
        if (this.bitmapCache != null)
        {
            Set<Map.Entry<String, SoftReference<Bitmap>>> mapValues = this.bitmapCache.entrySet();
            Bitmap bitmap = null;
            for (Map.Entry<String, SoftReference<Bitmap>> entry : mapValues)
            {
                if (entry.getValue() != null)
                {
                    bitmap = entry.getValue().get();
                    if (bitmap != null)
                    {
                        bitmap.recycle();
                    }
                }
            }
            this.bitmapCache.clear();
            this.bitmapCache = null;
        }

        if (this.sectionTitles != null)
        {
            this.sectionTitles.clear();
            this.sectionTitles = null;
        }

        if (this.hdLetterPositions != null)
        {
            this.hdLetterPositions.clear();
            this.hdLetterPositions = null;
        }

        if (this.sdLetterPositions != null)
        {
            this.sdLetterPositions.clear();
            this.sdLetterPositions = null;
        }

    }

    /**
     * Returns the list position recorded for the provided letter, or 0 if
     * the letter has no recorded position.
     *
     * @param letter
     *            - A letter that is currently visible in the list.
     */
    public int getPositionOf(String letter)
    {
        // A result of 0 means either that the letter is not recorded or that it sits at position
        // 0; callers cannot tell these apart.
        int returnPosition = 0;
        if (AppSettings.hdMode == true)
        {
            // The containsValue check ensures that keyForValue never gets a missing value, which
            // would make its indexOf return -1.
            if (this.hdLetterPositions.containsValue(letter) == true)
            {
                returnPosition = keyForValue(letter, this.hdLetterPositions);
            }
        }
        else
        {
            if (this.sdLetterPositions.containsValue(letter) == true)
            {
                returnPosition = keyForValue(letter, this.sdLetterPositions);
            }
        }
        return returnPosition;
    }

    /**
     * Generates the key of the provided value from the provided map.
     *
     * @param value
     *            - The value to match a key by.
     * @param map
     *            - The map being used to obtain the key that relates to the
     *            value.
     */
    private int keyForValue(String value, LinkedHashMap<Integer, String> map)
    {
        // A LinkedHashMap iterates its keys and values in the same insertion order, so index i in
        // both lists refers to one entry. For example, in {0:"A", 6:"B"} the value "B" has index
        // 1, which gives key 6. If a label is recorded more than once, its first key wins.
        ArrayList<String> values = new ArrayList<String>(map.values());
        int indexOfValue = values.indexOf(value);

        ArrayList<Integer> keys = new ArrayList<Integer>(map.keySet());
        int valueKey = keys.get(indexOfValue);

        values.clear();
        keys.clear();

        return valueKey;
    }

    /**
     * Returns the section label recorded for the provided position in the
     * list, or an empty string.
     *
     * @param position
     *            - The first visible position in the list.
     */
    public String getLetter(int position)
    {
        // Matches only an exact recorded position; any position between section starts returns "".
        String returnLetter = "";
        if (AppSettings.hdMode == true)
        {
            if (this.hdLetterPositions.containsKey(position) == true)
            {
                returnLetter = this.hdLetterPositions.get(position);
            }
        }
        else
        {
            if (this.sdLetterPositions.containsKey(position) == true)
            {
                returnLetter = this.sdLetterPositions.get(position);
            }
        }
        return returnLetter;
    }

    /**
     * Returns the total number of columns in the A-Z grid, based on the
     * configuration type.
     */
    public int getColumnCount()
    {
        // For example, on a small screen this returns 4 in HD mode and 2 otherwise.
        return (AppSettings.hdMode == true) ? this.hdColumnCount : this.sdColumnCount;
    }

    /**
     * Returns the total number of A-Z items available in the grid based on the
     * configuration type.
     */
    public int getCount()
    {
        int count = 0;
        // The count is non-zero only while both lists of the current type exist. releaseItems
        // leaves these lists in place, so it does not affect this result.
        if ((this.contentType == ContentType.FEATURE_INFO)
                ? (this.featureItemsPrimary != null && this.featureItemsSecondary != null)
                : (this.programItemsPrimary != null && this.programItemsSecondary != null))
        {
            count = (AppSettings.hdMode == true) ? this.hdCount : this.sdCount;
        }
        return count;
    }

    /**
     * Returns the secondary (1) or primary (2) item list of the current
     * content type, or null for any other type.
     */
    @SuppressWarnings("unchecked")
    public <E> ArrayList<E> getItems(int type)
    {
        // The cast is unchecked, so E must be FeatureEntry for FEATURE_INFO and ProgramEntry
        // otherwise. A mismatch shows up as a ClassCastException where an element is used, not
        // here.
        if (this.contentType == ContentType.FEATURE_INFO)
        {
            switch (type)
            {
                case 1:
                    return (ArrayList<E>) this.featureItemsSecondary;
                case 2:
                    return (ArrayList<E>) this.featureItemsPrimary;
            }
            return null;
        }
        else
        {
            switch (type)
            {
                case 1:
                    return (ArrayList<E>) this.programItemsSecondary;
                case 2:
                    return (ArrayList<E>) this.programItemsPrimary;
            }
            return null;
        }
    }

    /**
     * Returns a hash of the item that is relevant to the AtoZ Content Type.
     */
    @SuppressWarnings("unchecked")
    public <V> LinkedHashMap<String, V> getItemsByLetter()
    {
        // V must match the bucket type, ArrayList<FeatureEntry> or ArrayList<ProgramEntry>. After
        // releaseItems or clear, the result is null.
        if (this.contentType == ContentType.FEATURE_INFO)
        {
            return (LinkedHashMap<String, V>) this.featureItemsByLetter;
        }
        else
        {
            return (LinkedHashMap<String, V>) this.programItemsByLetter;
        }
    }

    /**
     * Force release the relevant item collection that is relevant to the AtoZ
     * Content Type.
     */
    public void releaseItems()
    {
        // Only the per-letter map is dropped; the primary and secondary lists remain. The map must
        // still exist when this is called, so it needs setContentType first and cannot be called
        // twice in a row.
        if (this.contentType == ContentType.FEATURE_INFO)
        {
            this.featureItemsByLetter.clear();
            this.featureItemsByLetter = null;
        }
        else
        {
            this.programItemsByLetter.clear();
            this.programItemsByLetter = null;
        }
    }

    /**
     * Based on the provided position, finds the nearest recorded section
     * position and returns the position of its letter.
     */
    public int findNearestPosition(int currentPositionOfList)
    {
        ArrayList<Integer> keys = null;
        int indexFound = 0;

        // Positions of 0 or below skip the scan and return 0.
        if (currentPositionOfList > 0)
        {
            // The map is chosen from hdListMode, but getPositionOf, which produces the result,
            // chooses its map from hdMode.
            if (AppSettings.hdListMode == true)
            {
                keys = new ArrayList<Integer>(this.hdLetterPositions.keySet());
            }
            else
            {
                keys = new ArrayList<Integer>(this.sdLetterPositions.keySet());
            }

            int firstPositionToCheck = 0;
            int secondPositionToCheck = 0;

            // Walks adjacent key pairs. A position below the first key or above the last falls in
            // no pair and returns 0.
            for (int index = 0; keys != null && index < keys.size() - 1; index++)
            {
                firstPositionToCheck = keys.get(index);
                secondPositionToCheck = keys.get(index + 1);

                if (AppSettings.hdListMode == true)
                {
                    AppLog.debug(TAG, "firstPositionToCheck:" + firstPositionToCheck + "(" + this.hdLetterPositions.get(firstPositionToCheck)
                            + ") currentPosittionOfList: " + currentPositionOfList + " secondPositionToCheck: " + secondPositionToCheck + "("
                            + this.hdLetterPositions.get(secondPositionToCheck) + ")");
                }
                else
                {
                    AppLog.debug(TAG, "firstPositionToCheck:" + firstPositionToCheck + "(" + this.sdLetterPositions.get(firstPositionToCheck)
                            + ") currentPosittionOfList: " + currentPositionOfList + " secondPositionToCheck: " + secondPositionToCheck + "("
                            + this.sdLetterPositions.get(secondPositionToCheck) + ")");
                }

                // Both ends are inclusive, so a position equal to a key matches the earlier pair
                // first. With keys 0, 6, 15 and position 6, the pair (0,6) matches, 6 is not less
                // than 0, and key 6 is chosen.
                if (currentPositionOfList >= firstPositionToCheck && currentPositionOfList <= secondPositionToCheck)
                {
                    // Strictly less, so ties go to the later section. With keys 0, 6, 15: position
                    // 9 gives 3 against 6 and picks 6; position 11 gives 5 against 4 and picks 15.
                    if ((currentPositionOfList - firstPositionToCheck) < (secondPositionToCheck - currentPositionOfList))
                    {
                        if (AppSettings.hdListMode == true)
                        {
                            AppLog.debug(TAG, "1 - HV: " + this.hdLetterPositions.get(firstPositionToCheck) + " HP: "
                                    + this.getPositionOf(this.hdLetterPositions.get(firstPositionToCheck)));
                            // The result comes from the label through getPositionOf rather than
                            // from the key itself, so a duplicated label resolves to its first
                            // recorded position.
                            indexFound = this.getPositionOf(this.hdLetterPositions.get(firstPositionToCheck));
                        }
                        else
                        {
                            AppLog.debug(TAG, "2 - HV: " + this.sdLetterPositions.get(firstPositionToCheck) + " HP: "
                                    + this.getPositionOf(this.sdLetterPositions.get(firstPositionToCheck)));
                            indexFound = this.getPositionOf(this.sdLetterPositions.get(firstPositionToCheck));
                        }
                    }
                    else
                    {
                        if (AppSettings.hdListMode == true)
                        {
                            AppLog.debug(TAG, "3 - HV: " + this.hdLetterPositions.get(secondPositionToCheck) + " HP: "
                                    + this.getPositionOf(this.hdLetterPositions.get(secondPositionToCheck)));
                            indexFound = this.getPositionOf(this.hdLetterPositions.get(secondPositionToCheck));
                        }
                        else
                        {
                            AppLog.debug(TAG, "4 - HV: " + this.sdLetterPositions.get(secondPositionToCheck) + " HP: "
                                    + this.getPositionOf(this.sdLetterPositions.get(secondPositionToCheck)));
                            indexFound = this.getPositionOf(this.sdLetterPositions.get(secondPositionToCheck));
                        }
                    }
                    // Stops at the first pair that encloses the position, which the inclusive
                    // bounds above depend on.
                    break;
                }
            }
        }

        return indexFound;
    }
}
