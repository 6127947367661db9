package com.taldelin.support.views;

import android.widget.TextView;

/** The views of a list row, kept in the row's tag; subclasses add their own. */
public class BaseViewHolder
{
	/**
	 * The title view shared by all rows; subclasses add fields for their other views.
	 */
	public TextView title;
}
