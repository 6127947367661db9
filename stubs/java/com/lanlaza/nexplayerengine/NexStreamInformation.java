package com.lanlaza.nexplayerengine;

/**
 * Stands in for the player engine's description of one stream of the content.
 */
public class NexStreamInformation {
	public int mID;
	public NexID3TagText mName;
	public NexID3TagText mLanguage;
	public int mCurrTrackID;
	public int mTrackCount;
	public NexTrackInformation[] mArrTrackInformation;
}
