/*
 * Holds one set of subtitle styling attributes in public fields, each null when unset, plus enums
 * for the attribute values and parsers for values whose text form differs from the constant name.
 * Inheritance works through apply, which fills only still-null fields from a parent, so applying
 * the nearest parent first and then more distant ones gives the nearest non-null value for each
 * carried field. The copy constructor is apply on an empty Style. equals and hashCode compare
 * field by field with null as a value, and toString prints a subset of the fields.
 */
package com.obmelia.drmagent.v2.subtitles;

import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.util.List;
import java.util.Locale;

public class Style {
    public enum ShowBackground {
        ALWAYS,
        WHEN_ACTIVE;


        /**
         * "whenActive" is matched exactly because upper-casing it gives WHENACTIVE, not
         * WHEN_ACTIVE; any other value is upper-cased and passed to valueOf, so "always" gives
         * ALWAYS, an unknown name throws IllegalArgumentException and null throws
         * NullPointerException.
         */
        public static ShowBackground fromString(String aValue) {
            if("whenActive".equals(aValue)) {
                return WHEN_ACTIVE;
            }
            else {
                return ShowBackground.valueOf(aValue.toUpperCase());
            }
        }
    }

    public enum WrapOption {
        WRAP,
        NO_WRAP;


        /**
         * Same scheme: "noWrap" is special-cased, "wrap" becomes WRAP through valueOf, and
         * "NO_WRAP" written out in full also parses.
         */
        public static WrapOption fromString(String aValue) {
            if("noWrap".equals(aValue)) {
                return NO_WRAP;
            }
            else {
                return WrapOption.valueOf(aValue.toUpperCase());
            }
        }
    }

    public enum Visibility {
        VISIBLE,
        HIDDEN
    }

    public enum Direction {
        RTL,
        LTR
    }

    public enum TextAlign {
        LEFT,
        CENTER,
        RIGHT,
        START,
        END
    }

    public enum TextDecoration {
        NONE,
        UNDERLINE,
        NO_UNDERLINE,
        LINE_THROUGH,
        NO_LINETHROUGH,
        OVERLINE,
        NO_OVERLINE;


        /**
         * Names with an inner capital are matched exactly, since upper-casing "lineThrough" gives
         * LINETHROUGH, which names no constant; single-word values such as "underline" or "none"
         * go through valueOf.
         */
        public static TextDecoration fromString(String aValue) {
            if("lineThrough".equals(aValue)) {
                return LINE_THROUGH;
            }
            else if("noLineThrough".equals(aValue)) {
                return NO_LINETHROUGH;
            }
            else if("noUnderline".equals(aValue)) {
                return NO_UNDERLINE;
            }
            else if("noOverline".equals(aValue)) {
                return NO_OVERLINE;
            }
            else {
                // Locale.ROOT makes the upper-casing independent of the default locale.
                return TextDecoration.valueOf(aValue.toUpperCase(Locale.ROOT));
            }
        }
    }

    public enum Display {
        AUTO,
        NONE
    }

    public enum DisplayAlign {
        BEFORE,
        CENTER,
        AFTER
    }

    public enum WritingMode {
        LRTB,
        RLTB,
        TBRL,
        TBLR,
        LR,
        RL,
        TB
    }

    public enum FontStyle {
        NORMAL,
        ITALIC,
        OBLIQUE
    }

    public enum FontWeight {
        NORMAL,
        BOLD
    }

    /**
     * Every field starts null, meaning unset.
     */
    public Style() {
    }

    /**
     * Copies the parent's carried fields by running apply on this still-empty Style; mId,
     * mLineHeight, mDirection, mDisplay and mWritingMode stay null because apply does not carry
     * them.
     */
    public Style(Style aParentStyle) {
        DRMUtilities.checkNotNull("parentStyle", aParentStyle);
        apply(aParentStyle);
    }

    /**
     * Fills each null field from aParentStyle and leaves set fields alone, so the first value
     * applied wins: applying parent P and then grandparent G gives P's color if P has one, else
     * G's. Eighteen fields are carried, but mId, mLineHeight, mDirection, mDisplay and
     * mWritingMode are not. Values are assigned by reference. A null aParentStyle throws
     * NullPointerException as soon as a null field needs filling.
     */
    public void apply(Style aParentStyle) {
        if(mBackgroundColor == null) {
            mBackgroundColor = aParentStyle.mBackgroundColor;
        }

        if(mColor == null) {
            mColor = aParentStyle.mColor;
        }

        if(mFontFamily == null) {
            mFontFamily = aParentStyle.mFontFamily;
        }

        if(mFontStyle == null) {
            mFontStyle = aParentStyle.mFontStyle;
        }

        if(mFontSize == null) {
            mFontSize = aParentStyle.mFontSize;
        }

        if(mFontWeight == null) {
            mFontWeight = aParentStyle.mFontWeight;
        }

        if(mZIndex == null) {
            mZIndex = aParentStyle.mZIndex;
        }

        if(mTextAlign == null) {
            mTextAlign = aParentStyle.mTextAlign;
        }

        if(mDisplayAlign == null) {
            mDisplayAlign = aParentStyle.mDisplayAlign;
        }

        if(mShowBackground == null) {
            mShowBackground = aParentStyle.mShowBackground;
        }

        if(mOrigin == null) {
            mOrigin = aParentStyle.mOrigin;
        }

        if(mExtent == null) {
            mExtent = aParentStyle.mExtent;
        }

        // The list object is shared with the parent rather than copied, so a later change to
        // either style's list shows in both.
        if(mTextDecoration == null) {
            mTextDecoration = aParentStyle.mTextDecoration;
        }

        if(mTextOutline == null) {
            mTextOutline = aParentStyle.mTextOutline;
        }

        if(mVisibility == null) {
            mVisibility = aParentStyle.mVisibility;
        }

        if(mOpacity == null) {
            mOpacity = aParentStyle.mOpacity;
        }

        if(mWrapOption == null) {
            mWrapOption = aParentStyle.mWrapOption;
        }

        if(mPadding == null) {
            mPadding = aParentStyle.mPadding;
        }
    }

    /**
     * Omits mShowBackground, mOrigin, mExtent, mVisibility and mOpacity; the trailing
     * super.toString() adds Object's class name and hash.
     */
    @Override
    public String toString() {
        return "Style{" +
               "mBackgroundColor='" + mBackgroundColor + '\'' +
               ", mId='" + mId + '\'' +
               ", mFontFamily='" + mFontFamily + '\'' +
               ", mFontSize='" + mFontSize + '\'' +
               ", mFontStyle=" + mFontStyle +
               ", mFontWeight=" + mFontWeight +
               ", mLineHeight=" + mLineHeight +
               ", mColor='" + mColor + '\'' +
               ", mTextOutline='" + mTextOutline + '\'' +
               ", mTextAlign=" + mTextAlign +
               ", mDirection=" + mDirection +
               ", mTextDecoration=" + mTextDecoration +
               ", mDisplay=" + mDisplay +
               ", mDisplayAlign=" + mDisplayAlign +
               ", mPadding='" + mPadding + '\'' +
               ", mWrapOption=" + mWrapOption +
               ", mWritingMode=" + mWritingMode +
               ", mZIndex=" + mZIndex +
               "} " + super.toString();
    }

    /**
     * Compares every field except mOpacity. Enum fields use identity, the rest use equals with two
     * nulls counting as equal, and mTextDecoration, being a List, compares element by element in
     * order.
     */
    @Override
    public boolean equals(Object aOther) {
        boolean result;

        if (this == aOther) {
            result = true;
        } else if (!(aOther instanceof Style)) {
            result = false;
        } else {
            Style other = (Style) aOther;

            if (mBackgroundColor != null ? !mBackgroundColor.equals(other.mBackgroundColor) : other.mBackgroundColor !=
                    null) {
                result = false;
            } else if (mColor != null ? !mColor.equals(other.mColor) : other.mColor != null) {
                result = false;
            } else if (mDirection != other.mDirection) {
                result = false;
            } else if (mDisplay != other.mDisplay) {
                result = false;
            } else if (mDisplayAlign != other.mDisplayAlign) {
                result = false;
            } else if (mExtent != null ? !mExtent.equals(other.mExtent) : other.mExtent != null) {
                result = false;
            } else if (mFontFamily != null ? !mFontFamily.equals(other.mFontFamily) : other.mFontFamily != null) {
                result = false;
            } else if (mFontSize != null ? !mFontSize.equals(other.mFontSize) : other.mFontSize != null) {
                result = false;
            } else if (mFontStyle != other.mFontStyle) {
                result = false;
            } else if (mFontWeight != other.mFontWeight) {
                result = false;
            } else if (mId != null ? !mId.equals(other.mId) : other.mId != null) {
                result = false;
            } else if (mLineHeight != null ? !mLineHeight.equals(other.mLineHeight) : other.mLineHeight != null) {
                result = false;
            } else if (mOrigin != null ? !mOrigin.equals(other.mOrigin) : other.mOrigin != null) {
                result = false;
            } else if (mPadding != null ? !mPadding.equals(other.mPadding) : other.mPadding != null) {
                result = false;
            } else if (mShowBackground != other.mShowBackground) {
                result = false;
            } else if (mTextAlign != other.mTextAlign) {
                result = false;
            } else if (mTextDecoration != null ? !mTextDecoration.equals(other.mTextDecoration) : other.mTextDecoration
                    != null) {
                result = false;
            } else if (mTextOutline != null ? !mTextOutline.equals(other.mTextOutline) : other.mTextOutline != null) {
                result = false;
            } else if (mVisibility != other.mVisibility) {
                result = false;
            } else if (mWrapOption != other.mWrapOption) {
                result = false;
            } else if (mWritingMode != other.mWritingMode) {
                result = false;
            } else if (mZIndex != null ? !mZIndex.equals(other.mZIndex) : other.mZIndex != null) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Combines the same 22 fields as equals, each null as 0, with a multiply-by-31 step, so equal
     * styles always hash alike.
     */
    @Override
    public int hashCode() {
        int result;
        result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mFontFamily != null ? mFontFamily.hashCode() : 0);
        result = 31 * result + (mFontSize != null ? mFontSize.hashCode() : 0);
        result = 31 * result + (mFontStyle != null ? mFontStyle.hashCode() : 0);
        result = 31 * result + (mFontWeight != null ? mFontWeight.hashCode() : 0);
        result = 31 * result + (mLineHeight != null ? mLineHeight.hashCode() : 0);
        result = 31 * result + (mColor != null ? mColor.hashCode() : 0);
        result = 31 * result + (mBackgroundColor != null ? mBackgroundColor.hashCode() : 0);
        result = 31 * result + (mTextOutline != null ? mTextOutline.hashCode() : 0);
        result = 31 * result + (mTextAlign != null ? mTextAlign.hashCode() : 0);
        result = 31 * result + (mDirection != null ? mDirection.hashCode() : 0);
        result = 31 * result + (mTextDecoration != null ? mTextDecoration.hashCode() : 0);
        result = 31 * result + (mDisplay != null ? mDisplay.hashCode() : 0);
        result = 31 * result + (mDisplayAlign != null ? mDisplayAlign.hashCode() : 0);
        result = 31 * result + (mPadding != null ? mPadding.hashCode() : 0);
        result = 31 * result + (mWrapOption != null ? mWrapOption.hashCode() : 0);
        result = 31 * result + (mWritingMode != null ? mWritingMode.hashCode() : 0);
        result = 31 * result + (mShowBackground != null ? mShowBackground.hashCode() : 0);
        result = 31 * result + (mOrigin != null ? mOrigin.hashCode() : 0);
        result = 31 * result + (mExtent != null ? mExtent.hashCode() : 0);
        result = 31 * result + (mZIndex != null ? mZIndex.hashCode() : 0);
        result = 31 * result + (mVisibility != null ? mVisibility.hashCode() : 0);
        return result;
    }

    /**
     * Style name.
     */
    public String mId;

    public String mFontFamily;

    /**
     * Held as a String, so no unit is checked or converted here.
     */
    public String mFontSize;

    public FontStyle mFontStyle;

    public FontWeight mFontWeight;

    /**
     * Not carried by apply, so it never comes from a parent.
     */
    public Integer mLineHeight;

    public String mColor;

    public String mBackgroundColor;

    public String mTextOutline;

    public TextAlign mTextAlign;

    public Direction mDirection;

    /**
     * A list, so several decorations can be held at once, such as UNDERLINE together with
     * LINE_THROUGH.
     */
    public List<TextDecoration> mTextDecoration;

    public Display mDisplay;

    public DisplayAlign mDisplayAlign;

    public String mPadding;

    public WrapOption mWrapOption;

    public WritingMode mWritingMode;

    public ShowBackground mShowBackground;

    public String mOrigin;

    public String mExtent;

    /**
     * Boxed so that null can mean unset; equals compares it by value, not by identity.
     */
    public Integer mZIndex;

    public Visibility mVisibility;

    /**
     * Carried by apply, but equals, hashCode and toString all ignore it.
     */
    public Float mOpacity;
}
