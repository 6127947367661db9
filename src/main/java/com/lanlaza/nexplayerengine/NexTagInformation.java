/*
 * Holds the text tags and optional embedded image of one media item, set in one constructor call
 * and read through public fields.
 */
package com.lanlaza.nexplayerengine;

public class NexTagInformation 
{	
	public String   mTitle;
	public String   mAlbum;
	public String   mArtist;
	public String   mDate;
	public String   mGenre;
	public String	mSessionInfo;
	public String	mTrackNum;
	public String	mYear;
	/**
	 * The image size is stored as given; nothing here checks it against the array length.
	 */
	public int		mImageSize;
	public String	mImageMimeType;
	public byte[]   mImageByteData;
	
	public NexTagInformation(String title, String album, String artist, String date, String genre, String sessionInfo, String trackNum, String year, int imageSize, String imageMimeType, byte[] imageByteData)
	{
		mTitle  = title;
    	mAlbum  = album;
    	mArtist = artist;
    	mDate   = date;
    	mGenre  = genre;
    	mSessionInfo = sessionInfo;
    	mTrackNum = trackNum;
    	mYear = year;
    	mImageSize = imageSize;
    	mImageMimeType = imageMimeType;
    	// The array reference is kept as passed, so later changes the caller makes to it show
    	// through this object.
    	mImageByteData = imageByteData;
	}
}
