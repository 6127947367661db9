package com.taldelin.support.content;

import android.content.Context;
import android.text.TextUtils;

import com.taldelin.HBOApplication;
import com.taldelin.R;

import java.io.Serializable;
import java.util.List;

/** Class for holding common video metadata. */
public class VideoMetadata implements Serializable
{
	private static final long serialVersionUID = -5641372677479595533L;
	public String             title;
	public String             duration;
	public String             ratingCode;
	public String             rating;
	public String             studio;
	public String             sortKey;
	public String             releaseDate;
	/**
	 * The default is read from the application context when the object is built, so the context
	 * must exist first.
	 */
	public String             languageCode     = HBOApplication.getContext().getString(R.string.c_english_iso); // default language to english
	public String             languageLabel;
	public String             slug;
	public String             imageUrl;
	public String             thumbnailUrl;
	public String             posterUrl;
	public String             backdropUrl;
	public String             trailerUrl;
	public String             genre;
	public String             seriesName       = "";
	public String             seasonName;
	public String             displayName;
	public String             episodeNumber    = "";
	public String             director;
	public String             registrationCode;
	public String             networkName;
	public String             seriesId;
	public String             seriesTitle;
	public String             contentId;
	public String             releaseYear;
	public String             genreName;
	public String             synopsis;
	public String             copyright;
	public String             advisory;
	public String             audioTrack;
	public int                runtimeMinutes;
	public boolean            isFeatured;
	public FeatureEntry       posterImage;
	public FeatureEntry       backdropImage;
	public List<FeatureEntry> images;
	public List<EpisodeInfo>  episodes;
	public List<CastMember>   castMembers;
	public List<CastMember>            directors;
	public List<CastMember>            writers;
	public List<CastMember>            producers;
	public String             videoType        = HBOApplication.getContext().getString(R.string.c_video_type_preview);
	public List<GenreInfo>    genres;
	public boolean            isAvailable;
	public RatingInfo         ratingInfo;
	public ScheduleData       schedule;
	public long               lastUpdated;
	public String             programName;
	public TwitterShare       twitterShare;

	/** The share text of a video: a template with $PROGRAM_NAME and $HASHTAG, and the hashtag. */
	public static class TwitterShare implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public String messageTemplate;
		public String hashtag;
		/** The program's Twitter account page; its last path segment is the screen name. */
		public String twitterUrl;
	}

	/** Returns the video key for this metadata. */
	public String getVideoKey()
	{
		// The key is built from the display name, so two items with equal display names share a
		// key.
		return "Video|" + getDisplayName();
	}

	/** Returns the display title for this metadata. */
	public String getDisplayName()
	{
		String fullDisplayTitle = "";

		if(!TextUtils.isEmpty(seriesName))
		{
			fullDisplayTitle += seriesName;
		}
		// Season is added only when its text contains the localized "season" string.
		if(seasonName != null && seasonName.length() > 0 && seasonName.contains(HBOApplication.getContext().getString(R.string.season)))
		{
			fullDisplayTitle += "|"+seasonName;
		}
		if(episodeNumber != null && episodeNumber.length() > 0)
		{
			fullDisplayTitle += "|" + HBOApplication.getContext().getString(R.string.episode_short) + " " + episodeNumber + "-"+displayName;
		}else{
			// Without an episode number, the series and season text built above is discarded and
			// only displayName is kept, which may be null.
			fullDisplayTitle = displayName;
		}
		return fullDisplayTitle;
	}

	/**
	 * Method to set language of text to be used as either English or Spanish.
	 */
	public void setLanguage(String language)
	{
		Context context = HBOApplication.getContext();
		// language must be non-null. Any value other than the Spanish label falls back to the
		// English code.
		if(language.equalsIgnoreCase(context.getString(R.string.c_spanish)))
		{
			languageCode = context.getString(R.string.c_spanish_iso);
		}
		else
		{
			languageCode = context.getString(R.string.c_english_iso);
		}
	}

	/**
	 * Returns the label of the language not currently selected. A language
	 * code other than English is set to Spanish.
	 */
	public String toggleLanguage()
	{
		Context context = HBOApplication.getContext();
		// When the code is not English, the label shows English while the code is forced to
		// Spanish. Only the English case leaves the code untouched.
		if(!TextUtils.isEmpty(languageCode) && languageCode.equalsIgnoreCase(context.getString(R.string.c_english_iso)))
		{
			languageLabel = context.getString(R.string.c_spanish);
		}
		else
		{
			languageLabel = context.getString(R.string.c_english);
			languageCode = context.getString(R.string.c_spanish_iso);
		}
		return languageLabel;
	}
}
