package com.taldelin.support;

import android.content.Context;
import android.content.res.Configuration;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.utils.PrefsUtils;

/**
 * The app's settings. Each value comes from a resource (res/values/config.xml, sized by the
 * screen qualifiers) unless a preference of the same key is set, which overrides it at run time
 * (for example "config_server" pointing the app at another server).
 */
public class AppConfig
{
	/** The switchable features, each with the bool resource that holds its default. */
	public enum Feature
	{
		REGISTRATION_PROVIDER_GRID(R.bool.feature_provider_grid),
		FULL_MENU(R.bool.feature_full_menu),
		URL_PARAMS(R.bool.feature_url_params),
		TV_RATING(R.bool.feature_tv_rating),
		DISPLAY_PRIORITY(R.bool.feature_display_priority),
		ALTERNATE_UI(R.bool.feature_alternate_ui),
		HIGHLIGHT_SELECTION(R.bool.feature_highlight_selection),
		ACCOUNT_SETTINGS(R.bool.feature_account_settings),
		YELLOW_CAPTIONS(R.bool.feature_yellow_captions),
		OPAQUE_CAPTION_BACKGROUND(R.bool.feature_opaque_caption_background);

		/**
		 * A bool resource id. Its value is read on each isFeatureEnabled call, so it follows the
		 * current configuration.
		 */
		final int defaultRes;

		Feature(int defaultRes)
		{
			this.defaultRes = defaultRes;
		}
	}

	private static final AppConfig instance = new AppConfig();

	public static AppConfig getInstance()
	{
		return instance;
	}

	private Context context()
	{
		return HBOApplication.getAppContext();
	}

	/** The preference named by the resource's key if set, else the resource's value. */
	public String getSetting(int res)
	{
		// The preference key is the resource's entry name, e.g. "config_server" for
		// R.string.config_server. An empty preference counts as unset.
		String value = PrefsUtils.getString(context(), context().getResources().getResourceEntryName(res));
		return value.length() > 0 ? value : context().getString(res);
	}

	public boolean isFeatureEnabled(Feature feature)
	{
		// Feature preferences are keyed by the constant's name, e.g. "FULL_MENU", not by the
		// resource entry name as getSetting uses. Renaming a constant drops its saved override.
		String value = PrefsUtils.getString(context(), feature.name());
		// Any preference text other than "true" (in any case) turns the feature off.
		return value.length() > 0 ? Boolean.parseBoolean(value) : context().getResources().getBoolean(feature.defaultRes);
	}

	public boolean isFullMenuEnabled()          { return isFeatureEnabled(Feature.FULL_MENU); }
	public boolean isUrlParamsEnabled()         { return isFeatureEnabled(Feature.URL_PARAMS); }
	public boolean isTvRatingEnabled()          { return isFeatureEnabled(Feature.TV_RATING); }
	public boolean usesDisplayPriority()        { return isFeatureEnabled(Feature.DISPLAY_PRIORITY); }
	public boolean isAlternateUi()              { return isFeatureEnabled(Feature.ALTERNATE_UI); }
	public boolean highlightsSelection()        { return isFeatureEnabled(Feature.HIGHLIGHT_SELECTION); }
	public boolean areAccountSettingsEnabled()  { return isFeatureEnabled(Feature.ACCOUNT_SETTINGS); }
	public boolean useYellowCaptions()          { return isFeatureEnabled(Feature.YELLOW_CAPTIONS); }
	public boolean useOpaqueCaptionBackground() { return isFeatureEnabled(Feature.OPAQUE_CAPTION_BACKGROUND); }

	/** The app's server (base URL). */
	public String getServerName()
	{
		// Every URL HttpClient2 builds starts with this, so an override moves all backend calls.
		return getSetting(R.string.config_server);
	}

	public String getChromecastServerName()
	{
		return getSetting(R.string.config_chromecast_server);
	}

	public String getServiceCode()
	{
		return getSetting(R.string.config_service_code);
	}

	/** Signed in when the saved user profile holds a user tkey. */
	public boolean isSignedIn()
	{
		String tkey = ListingManager.getInstance().getUserProfile().getTkey();
		return tkey != null && tkey.length() > 0;
	}

	public boolean isPortrait()
	{
		// Read on each call, so it follows rotation. Landscape and undefined both count as not
		// portrait.
		return context().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public boolean isSmallScreen()
	{
		// Read from the resource only. No preference overrides it.
		return context().getResources().getBoolean(R.bool.small_screen);
	}

	public String getPackageName()
	{
		return context().getPackageName();
	}
}
