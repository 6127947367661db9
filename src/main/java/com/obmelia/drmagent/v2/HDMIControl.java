/*
 * Lists five HDMI output choices; nothing in this enum acts on them.
 */
package com.obmelia.drmagent.v2;

public enum HDMIControl
{
    DEFAULT, DISABLE, ALLOW, AUDIO_ONLY, USE_ALTERNATIVE
}
