package com.taldelin.support.content;

import java.io.Serializable;

/** A cast or crew member of a video. */
public class CastMember implements Serializable
{
	/**
	 * A fixed serialVersionUID: changing it makes instances serialized before the change
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;
}
