package com.taldelin.support.content;

import java.util.ArrayList;

/** One entry of the dynamic menu, with its children (DynamicMenuManager). */
public class MenuItem
{
	public String              id;
	public String              name;
	/** For example "subMenu" or "pullDownMenu". */
	public String              type;
	/**
	 * true only for the attribute text "true", in any case. An absent attribute means hidden.
	 */
	public boolean             visible;
	/** "DISPLAY_ALWAYS", "DISPLAY_SIGNED_OUT" or "DISPLAY_NEVER". */
	public String              displayMode;
	/** 1-based position as decimal text. */
	public String              position;
	/**
	 * null, not empty, when the element has no nested navElement.
	 */
	public ArrayList<MenuItem> children;
}
