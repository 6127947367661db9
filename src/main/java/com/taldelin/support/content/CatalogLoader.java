/*
 * Turns the app's bundled JSON resources into content objects. load reads the catalog resource
 * through readRaw, parses it, and hands its programs to ListingManager. parse builds a new
 * CatalogLoader from any JSON text and throws JSONException to its caller. loadProviders builds a
 * map of providers keyed by affiliate code. A resource that does not parse becomes an unchecked
 * IllegalStateException.
 */
package com.taldelin.support.content;

import android.content.Context;

import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.support.keys.ApiKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Reads the content that ships with the app: the catalog (res/raw/catalog.json, features and
 * programs) and the TV providers (res/raw/providers.json). The field names are ApiKeys' wire names,
 * so parse reads a service payload of the same form.
 */
public class CatalogLoader
{
	/** The flag of DRM-protected features; ApiKeys has no key for it. */
	public static final String PROTECTED = "protected";

	public final ArrayList<FeatureEntry> features = new ArrayList<FeatureEntry>();
	public final ArrayList<ProgramEntry> programs = new ArrayList<ProgramEntry>();

	/** Reads the shipped catalog; its programs become ListingManager's entries. */
	public static CatalogLoader load(Context context)
	{
		try
		{
			CatalogLoader catalog = parse(readRaw(context, R.raw.catalog));
			// The program list is copied into an ArrayList<Entry>, because an
			// ArrayList<ProgramEntry> cannot be passed where a list of Entry is wanted.
			ListingManager.getInstance().setEntries(new ArrayList<Entry>(catalog.programs));
			return catalog;
		}
		catch (JSONException e)
		{
			throw new IllegalStateException("the catalog resource does not parse", e);
		}
	}

	/** Reads a catalog: {"featureResponses":[…], "series":[…]}. */
	public static CatalogLoader parse(String json) throws JSONException
	{
		CatalogLoader catalog = new CatalogLoader();
		JSONObject root = new JSONObject(json);
		// Both top-level arrays, each feature's title, and each program's id and name are
		// required; getJSONArray or getString throws if any is missing. The other fields fall back
		// to null, 0 or false.
		JSONArray features = root.getJSONArray(ApiKeys.FEATURE_RESPONSES);
		for (int i = 0; i < features.length(); i++)
		{
			JSONObject f = features.getJSONObject(i);
			FeatureEntry feature = new FeatureEntry();
			feature.title = f.getString(ApiKeys.TITLE);
			feature.imageUrl = f.optString(ApiKeys.IMAGE, null);
			feature.season = f.optString(ApiKeys.SEASON, null);
			feature.episodeNumber = f.optString(ApiKeys.EPISODE_IN_SEASON, null);
			feature.streamUrl = f.optString(ApiKeys.VIDEO_URL, null);
			// cutId falls back to the id field, then to null. For example, {"id":"x"} with no cut
			// id gives "x".
			feature.cutId = f.optString(ApiKeys.CUT_ID, f.optString(ApiKeys.ID, null));
			// An absent runtime gives 0 seconds.
			feature.runtime = f.optInt(ApiKeys.RUNTIME);
			feature.closedCaptionUrl = f.optString(ApiKeys.CLOSED_CAPTION, null);
			feature.isProtected = f.optBoolean(PROTECTED);
			// When there is no series name, the share text uses the feature's own title.
			feature.programName = f.optString(ApiKeys.MetadataField.seriesName.name(), feature.title);
			// twitterShare stays null unless a social object is present.
			JSONObject social = f.optJSONObject(ApiKeys.SOCIAL_RESPONSE);
			if (social != null)
			{
				feature.twitterShare = new VideoMetadata.TwitterShare();
				feature.twitterShare.messageTemplate = social.optString(ApiKeys.TWITTER_PROMPT_TEXT, null);
				feature.twitterShare.hashtag = social.optString(ApiKeys.HASH_TAG, null);
				feature.twitterShare.twitterUrl = social.optString(ApiKeys.TWITTER_URL, null);
			}
			catalog.features.add(feature);
		}
		JSONArray programs = root.getJSONArray(ApiKeys.SERIES);
		for (int i = 0; i < programs.length(); i++)
		{
			JSONObject p = programs.getJSONObject(i);
			ProgramEntry program = new ProgramEntry();
			program.id = p.getString(ApiKeys.ID);
			program.name = p.getString(ApiKeys.NAME);
			catalog.programs.add(program);
		}
		return catalog;
	}

	/** Reads the shipped TV providers, by affiliate code: the map ListingManager.load takes. */
	public static HashMap<String, MediaItem> loadProviders(Context context)
	{
		HashMap<String, MediaItem> items = new HashMap<String, MediaItem>();
		try
		{
			JSONArray providers = new JSONArray(readRaw(context, R.raw.providers));
			for (int i = 0; i < providers.length(); i++)
			{
				JSONObject p = providers.getJSONObject(i);
				MediaItem item = new MediaItem();
				item.affiliateCode = p.getString(ApiKeys.AFFILIATE_CODE);
				item.name = p.getString(ApiKeys.NAME);
				item.category = p.getString(ApiKeys.CATEGORY);
				item.sortKey = p.getString(ApiKeys.SORT_ORDER);
				// An absent display order gives -1, MediaItem's value for none.
				item.displayPriority = p.optInt(ApiKeys.DISPLAY_ORDER, -1);
				// With duplicate affiliate codes, the later provider replaces the earlier one in
				// the map.
				items.put(item.affiliateCode, item);
			}
		}
		catch (JSONException e)
		{
			throw new IllegalStateException("the providers resource does not parse", e);
		}
		return items;
	}

	private static String readRaw(Context context, int res)
	{
		try (Scanner in = new Scanner(context.getResources().openRawResource(res), "UTF-8"))
		{
			// The "\A" delimiter matches only at the start of input, so next returns the whole
			// resource. An empty resource makes next throw NoSuchElementException. The try block
			// closes the scanner and its stream.
			return in.useDelimiter("\\A").next();
		}
	}
}
