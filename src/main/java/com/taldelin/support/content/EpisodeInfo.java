package com.taldelin.support.content;

import java.io.Serializable;

/** An episode of a video's series. */
public class EpisodeInfo implements Serializable
{
	/**
	 * A fixed serialVersionUID: changing it makes instances serialized before the change
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;
}
