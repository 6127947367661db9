/*
 * Region id and style; apply borrows the parent's Style object when unset.
 */
package com.obmelia.drmagent.v2.subtitles;

public class Region {
    public String mId;

    public Style mStyle;

    public void apply(Region parent) {
        if (mStyle == null) {
            mStyle = parent.mStyle;
        }
    }
}
