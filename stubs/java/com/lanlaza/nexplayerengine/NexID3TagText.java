package com.lanlaza.nexplayerengine;

/**
 * Stands in for the player engine's tag text: bytes plus the encoding code they are in.
 */
public class NexID3TagText {
	private final int mEncodingType;
	private final byte[] mTextData;

	NexID3TagText(int encodingType, byte[] textData) {
		mEncodingType = encodingType;
		mTextData = textData;
	}

	public int getEncodingType() { return mEncodingType; }
	public byte[] getTextData() { return mTextData; }
}
