package com.lanlaza.nexplayerengine;

/**
 * Stands in for the player engine's caption data class: one caption as the engine hands it to
 * onTextRenderRender. Text types and encodings use the engine's codes (see NexUtils).
 */
public class NexClosedCaption {
	public enum CaptionColor { BLACK, WHITE, RED, GREEN, BLUE, YELLOW, MAGENTA, CYAN }

	private final int mTextType;
	private final int mEncodingType;
	private final int mIndent;
	private final int mRows;
	private final byte[] mTextData;

	NexClosedCaption(int textType, int encodingType, int indent, int rows, byte[] textData) {
		mTextType = textType;
		mEncodingType = encodingType;
		mIndent = indent;
		mRows = rows;
		mTextData = textData;
	}

	public int getTextType() { return mTextType; }
	public int getEncodingType() { return mEncodingType; }
	public int getIndent() { return mIndent; }
	public int getRows() { return mRows; }
	/** The caption text; an empty array clears the caption shown. */
	public byte[] getTextData() { return mTextData; }
	public byte[] getTextDataforTTML() { return mTextData; }
}
