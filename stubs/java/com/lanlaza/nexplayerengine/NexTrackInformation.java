package com.lanlaza.nexplayerengine;

/**
 * Stands in for the player engine's description of one track of a stream (mType 1 audio, 2 video).
 */
public class NexTrackInformation {
	public int mTrackID;
	public int mType;
	public int mBandWidth;
	public boolean mValid;
	public int mReason;
	public int mCustomAttribID;
}
