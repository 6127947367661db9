package com.taldelin.utils;

import com.taldelin.cache.ListingManager;
import com.taldelin.support.content.MediaItem;

import java.util.HashMap;

public class AffiliateUtils
{
	/**
	 * Returns all affiliates by code: the items of the provider grid and list. It reads those lists
	 * only, so it may run while ListingManager holds its lock.
	 */
	public static HashMap<String, MediaItem> getAffiliateMap()
	{
		HashMap<String, MediaItem> map = new HashMap<String, MediaItem>();
		for (MediaItem item : ListingManager.getInstance().getGridItems())
		{
			// Keyed by affiliate code. A later item with the same code replaces an earlier one, so
			// list items win over grid items.
			map.put(item.affiliateCode, item);
		}
		for (MediaItem item : ListingManager.getInstance().getListItems())
		{
			map.put(item.affiliateCode, item);
		}
		return map;
	}
}
