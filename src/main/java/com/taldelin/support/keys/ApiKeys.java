/*
 * Gathers, as named constants, the exact key strings, attribute names, type and size codes,
 * setting names and flag values for API data, plus one nested enum of metadata field names.
 * Nothing here runs or holds mutable state: every member is a static constant whose string value,
 * not its Java name, is what has to match the data. Several constants share one value under
 * different names. Many values differ from a neighbour only in case, a prefix or a suffix, so the
 * notes below say which ones String.equals can and cannot tell apart.
 */
package com.taldelin.support.keys;

/**
 * Holds only static final fields and a nested enum. The String fields are compile-time constants,
 * so a class that refers to them gets the value copied in when it is compiled, and it keeps the
 * old text until it is compiled again after a change here.
 */
public class ApiKeys {

	/**
	 * Renaming a constant leaves the data it names untouched, but editing its string changes the
	 * key itself; the value is what has to match, character for character.
	 */
	public static final String ASSET_RESPONSE = "assetResponse";
	public static final String ASSETS = "assets";
	public static final String VIDEO_CLIP_RESPONSES = "videoClipResponses";
	public static final String CATEGORY_RESPONSE = "categoryResponse";
	public static final String IMAGE_RESPONSES = "imageResponses";
	public static final String SERVICE_TYPE = "serviceType";
	public static final String SHORT_TITLE = "shortTitle";
	public static final String TITLE = "title";
	public static final String SUMMARY = "summary";
	public static final String SHORT_SUMMARY = "shortSummary";
	public static final String ASSET_TYPE = "assetType";
	public static final String FORMAT_ID = "fomatId";
	public static final String PRODUCT_TYPE = "productType";
	public static final String RATING_RESPONSE = "ratingResponse";
	public static final String OFFERING_TKEY = "offeringTkey";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String RATING_TYPE = "ratingType";
	public static final String RATING = "rating";
	public static final String RATING_DISPLAY = "ratingDisplay";
	public static final String DESCRIPTION = "description";
	public static final String DID = "did";
	public static final String VIDEO_CLIP_CLASS = "videoClipClass";
	public static final String VIDEO_RESPONSES = "videoResponses";
	public static final String VIDEO_AVAILABLE = "videoAvailable";
	public static final String YEAR = "year";
	public static final String RESPONSE = "response";
	public static final String RESPONSE_TYPE = "responseType";
	public static final String RETURN_CODE = "returnCode";
	public static final String SERVER_VERSION = "serverVersion";
	public static final String CACHE_EXPIRATION = "cacheExpiration";
	public static final String BODY = "body";
	/**
	 * Unlike BODY ("body"), this value carries the angle brackets, so it equals the literal
	 * opening-tag text and never the bare name.
	 */
	public static final String BODY_TAG = "<body>";
	public static final String QUICKLINK_ELEMENT_RESPONSE = "quicklinkElementResponse";
	public static final String URI = "uri";
	public static final String DISPLAY_NAME = "displayName";
	/**
	 * The leading "@" is the only thing separating this value from a plain key of the same
	 * letters; VERSION_ATTRIBUTE and NODE_ATTRIBUTE use the same prefix.
	 */
	public static final String XSI_TYPE = "@xsi.type";
	public static final String LANDING_DESC = "landingDesc";
	public static final String LANDING_ID = "landingId";
	public static final String LANDING_SCHED_ID = "landingSchedId";
	public static final String LANDING_SCHED_START = "landingSchedStart";
	public static final String LANDING_TYPE = "landingType";
	public static final String TRAY_RESPONSE = "trayResponse";
	public static final String CLOSED_CAPTION = "closedCaption";
	public static final String DESC = "desc";
	public static final String NAME = "name";
	public static final String FOOTER = "footer";
	public static final String SECTIONS = "sections";
	public static final String FULL_DESCRIPTION = "fullDescription";
	public static final String SORT_ORDER = "sortOrder";
	public static final String SECTION_CONTENT_RESPONSES = "sectionContentResponses";
	public static final String ADMIN_PROXY_CONTENT_RESPONSE = "adminProxyContentResponse";
	/**
	 * The acronym is upper-case here ("logoutURL"), as in AFFILIATE_URL, but mixed-case in keys
	 * such as RESOURCE_URL ("resourceUrl"). Only each constant's exact text compares equal, so
	 * "logoutUrl" would not match this one.
	 */
	public static final String LOGOUT_URL = "logoutURL";
	public static final String WINDOW_WIDTH = "windowWidth";
	public static final String WINDOW_HEIGHT = "windowHeight";
	public static final String INHERIT_PARENTAL_CONTROLS = "inheritParentalControls";
	public static final String MANAGE_PARENTAL_CONTROLS_URL = "manageParentalControlsUrl";
	public static final String OPEN_LINKS_WITHIN_PAGE = "openLinksWithinPage";
	public static final String HAS_SUB_ACCOUNTS = "hasSubAccounts";
	/**
	 * PACKAGES and PACKAGE differ only by a trailing "s", like SERVICES/SERVICE,
	 * DEVICE_ACTIVATIONS/DEVICE_ACTIVATION, DEFINITIONS/DEFINITION and SUCCESSES/SUCCESS further
	 * down. Picking the wrong one of a pair still gives a valid key, just the other one.
	 */
	public static final String PACKAGES = "packages";
	public static final String PACKAGE = "package";
	public static final String AFFILIATE_TYPE = "affiliateType";
	public static final String PRODUCT_RESPONSES = "productResponses";
	public static final String LAST_PLAYED = "lastPlayed";
	public static final String FEATURE_RESPONSE = "featureResponse";
	public static final String FEATURE_RESPONSES = "featureResponses";
	public static final String BUNDLE_RESPONSE = "bundleResponse";
	/**
	 * Upper-case, so ERROR_VALUE.equals(ERROR) is false because ERROR holds "error"; only
	 * equalsIgnoreCase treats the two as the same text.
	 */
	public static final String ERROR_VALUE = "ERROR";
	public static final String PRODUCT_EXTRAS = "productExtras";
	public static final String NEXT_EPISODES = "nextEpisodes";
	public static final String CAST = "cast";
	public static final String PRODUCERS = "producers";
	public static final String DIRECTORS = "directors";
	public static final String WRITERS = "writers";
	public static final String ROLE_TYPE = "roleType";
	public static final String CHARACTER_NAME = "characterName";
	public static final String CREDIT = "credit";
	public static final String TRACK_NAME = "trackName";
	public static final String LANGUAGE = "language";
	public static final String IS_FREE = "isFree";
	public static final String PRIMARY_GENRE = "primaryGenre";
	public static final String SEASON = "season";
	/**
	 * The value is the short form "seasonNbr", not the spelled-out constant name, and it equals
	 * MetadataField.seasonNbr.name(); SEASON ("season") is a separate key.
	 */
	public static final String SEASON_NUMBER = "seasonNbr";
	public static final String SERIES = "series";
	public static final String SEASONAL = "seasonal";
	public static final String EPISODE_IN_SERIES = "episodeInSeries";
	public static final String EPISODE_IN_SEASON = "episodeInSeason";
	public static final String SERIES_PASS = "seriesPass";
	public static final String PLAYBACK_TIME = "playbackTime";
	public static final String PREROLL_URL = "prerollUrl";
	public static final String MEDIA_SUB_TYPE = "mediaSubType";
	public static final String MEDIA_VERSION = "mediaVersion";
	public static final String OWNER_ASSET_TKEY = "ownerAssetTkey";
	public static final String OWNER_OFFERING_TKEY = "ownerOfferingTkey";
	public static final String RUNTIME = "runtime";
	public static final String IS_AVAILABLE = "isAvailable";
	public static final String RESOURCE_URL = "resourceUrl";
	public static final String IMAGE_CLASS = "imageClass";
	public static final String IMAGE_TEXT = "imageText";
	/**
	 * This value, like the other _TYPE and _SIZE codes, is upper-case with underscores rather than
	 * camelCase. equals does not fold case, so a lower-case spelling of the same code would not
	 * match.
	 */
	public static final String MOBILE_PRO2_PREVIEW_TYPE = "MBL_PRO2_PREVIEW";
	public static final String MOBILE_PRO2_VIDEO_TYPE = "MBL_PRO2_VIDEO";
	public static final String  NAV_BAR_ELEMENT_RESPONSES = "navBarelementResponses";
	public static final String IS_CC_AVAILABLE = "isCCAvailable";
	public static final String AFFILIATE_URL = "affiliateURL";
	public static final String AFFILIATE_CODE = "affiliateCode";
	public static final String EMAIL_ADDRESS	= "emailAddress";
	public static final String MOBILE_PHONE_NUMBER = "mobilePhoneNumber";
	public static final String ZIP_CODE = "zipCode";
	public static final String MARKETING_OPT_IN = "marketingOptIn";
	public static final String TIMEZONE = "timezone";
	public static final String MASTER_PIN = "masterPin";
	public static final String MASTER_TV_RATING = "masterTVRating";
	public static final String STATUS_CODE = "statusCode";
	/**
	 * TKEY_UPPER ("TKey") and TKEY ("tkey") differ only in case. String.equals and String-keyed
	 * HashMap lookups are case-sensitive, so each finds only its own spelling. MetadataField.TKey
	 * carries the TKEY_UPPER spelling.
	 */
	public static final String TKEY_UPPER = "TKey";
	public static final String TKEY = "tkey";
	public static final String MASTER_THEA_RATING = "masterTHEARating";
	public static final String DEFAULT_SUB_ACCOUNT_TV_RATING = "defaultSubAccountTVRating";
	public static final String DEFAULT_SUB_ACCOUNT_THEA_RATING = "defaultSubAccountTHEARating";
	public static final String PARENTAL_CONTROLS = "parentalControls";
	public static final String ALL_RESPONSES = "allResponses";
	public static final String NAME_VALUE_PAIR_RESPONSE = "nameValuePairResponse";
	public static final String VALUE = "value";
	public static final String MASTER_TKEY = "masterTkey";
	public static final String PREFERENCES = "preferences";
	public static final String SERVICES = "services";
	public static final String SERVICE = "service";
	public static final String VERSION = "version";
	public static final String SERVICE_CODE = "serviceCode";
	public static final String PRIVACY_POLICIES = "privacyPolicies";
	public static final String PRIVACY_POLICY = "privacyPolicy";
	public static final String TRACK_NUMBER = "trackNumber";
	public static final String ARTIST_NAME = "artistName";
	public static final String COMPOSER_NAME = "composerName";
	public static final String LENGTH = "length";
	public static final String TRIVIA_TYPE_CODE = "triviaTypeCode";
	public static final String DISPLAY_ORDER = "displayOrder";
	public static final String SOUND_TRACK = "soundTrack";
	public static final String TRACK_RESPONSES = "trackResponses";
	public static final String TRIVIA = "trivia";
	public static final String RESULTS = "results";
	public static final String TYPE = "type";
	public static final String FEATURE_INFO_RESPONSE = "featureInfoResponse";
	public static final String CATEGORY_BROWSE_RESPONSE = "categoryBrowseResponse";
	public static final String CATEGORY_RESPONSES = "categoryResponses";
	public static final String ADMIN_PACKAGE_ELEMENT_RESPONSE = "adminPackageElementResponse";
	public static final String BUNDLE_CATEGORY = "bundleCategory";
	public static final String PROMOTION_RESPONSE = "promotionResponse";
	public static final String ADMIN_FREE_ASSET_RESPONSE = "adminFreeAssetResponse";
	public static final String HIGHLIGHTS = "highlights";
	public static final String MATCH_STRINGS = "matchStrings";
	public static final String BUNDLE_ELEMENTS = "bundleElements";
	public static final String MATCH_FIELD = "matchField";
	public static final String TRAY_ITEMS = "trayItems";
	public static final String TRAY_ITEM_RESPONSE = "trayItemResponse";
	public static final String USER_REQUEST = "userRequest";
	public static final String AFFILIATE_TOKEN = "affiliateToken";
	public static final String CATEGORY_NAME = "categoryName";
	public static final String CATEGORY_TKEY = "categoryTkey";
	public static final String ERRORS = "errors";
	public static final String ERROR_INFO = "errorInfo";
	public static final String ERROR = "error";
	public static final String MESSAGE = "message";
	public static final String AFFILIATE = "affiliate";
	public static final String CODE = "code";
	public static final String REGISTRATION_ENABLED = "registrationEnabled";
	public static final String REGISTRATION_SUSPENDED = "registrationSuspended";
	public static final String IMAGE = "image";
	public static final String DEVICE_CODE = "deviceCode";
	public static final String CITY = "city";
	public static final String COUNTRY = "country";
	/**
	 * Holds "code", the same text as CODE. Both come from the same literal, which Java interns, so
	 * CODE_VALUE == CODE is true as well as equals.
	 */
	public static final String CODE_VALUE = "code";
	/**
	 * NAME, NAME_ELEMENT and DEVICE_NAME all hold "name". They are separate fields, so editing one
	 * splits it from the others instead of renaming the key everywhere.
	 */
	public static final String NAME_ELEMENT = "name";
	public static final String DEVICE_ACTIVATIONS = "deviceActivations";
	public static final String DEVICE_ACTIVATION = "deviceActivation";
	public static final String ACTIVE = "active";
	public static final String DEVICE_DESCRIPTION = "deviceDescription";
	public static final String DEVICE_NAME = "name";
	public static final String DEVICE_MODEL = "deviceModel";
	public static final String DEVICE_SERIAL_NUMBER = "deviceSerialNumber";
	public static final String ACTIVATION_DATE = "activationDate";
	public static final String QUICKLINKS = "quicklinks";
	public static final String QUICKLINK_ELEMENT = "quicklinkElement";
	/**
	 * Differs from VERSION ("version") only by the "@" prefix; the two are distinct strings and
	 * never equal.
	 */
	public static final String VERSION_ATTRIBUTE = "@version";
	public static final String SETTING_CATEGORY = "settingCategory";
	public static final String SETTING_CODE = "settingCode";
	public static final String SETTING_VALUE = "settingValue";
	public static final String SETTING = "setting";
	/**
	 * The _KEY settings from here through BLACKLIST_KEY are upper-case names. Each _TEST variant
	 * is its partner's value plus "_TEST": CURRENT_VERSION_KEY holds "CURRENT_VERSION" and
	 * CURRENT_VERSION_TEST_KEY holds "CURRENT_VERSION_TEST". A startsWith check on the shorter
	 * name would therefore match both, while equals separates them.
	 */
	public static final String MINIMAL_SUPPORTED_VERSION_KEY = "MINIMAL_SUPPORTED_VERSION";
	public static final String MINIMAL_SUPPORTED_VERSION_TEST_KEY = "MINIMAL_SUPPORTED_VERSION_TEST";
	public static final String PRIVACY_POLICY_VERSION_KEY = "PRIVACY_POLICY_VERSION";
	public static final String CURRENT_VERSION_KEY = "CURRENT_VERSION";
	public static final String CURRENT_VERSION_TEST_KEY = "CURRENT_VERSION_TEST";
	public static final String CONVIVA_ENABLED_KEY = "CONVIVA_ENABLED";
	public static final String BLACKLIST_KEY = "BLACKLIST";
	/**
	 * Capitalised "Yes": equals succeeds only for this exact case, and is false for "yes" or
	 * "YES".
	 */
	public static final String YES_VALUE = "Yes";
	public static final String FAQS = "faqs";
	public static final String SECTION = "section";
	public static final String FAQ = "faq";
	public static final String ANSWER = "answer";
	public static final String QUESTION = "question";
	/**
	 * Hyphenated "display-name", unlike DISPLAY_NAME ("displayName"), so the two never equal each
	 * other even though they read alike.
	 */
	public static final String DISPLAY_NAME_ATTRIBUTE = "display-name";
	public static final String ID = "id";
	public static final String RELATED = "related";
	public static final String SPN = "SPN";
	public static final String SERIES_PASS_ITEMS = "seriesPassItems";
	public static final String SERIES_PASS_ITEM_RESPONSE = "seriesPassItemResponse";
	public static final String BUNDLE_NAME = "bundleName";
	public static final String BUNDLE_TKEY = "bundleTkey";
	/**
	 * Size codes keep a lower-case x in their value although the constant name uses X.
	 * SERIES_300X169_SIZE holds "SERIES_300x169", so text copied from the constant name would not
	 * match.
	 */
	public static final String SERIES_300X169_SIZE = "SERIES_300x169";
	public static final String ANDROID_STAGE_TYPE = "ANDROID_STAGE";
	public static final String IPHONE_STAGE_V4_TYPE = "IPHONE_STAGE_V4";
	public static final String DETAILS_768X432_SIZE = "DETAILS_768x432";
	public static final String THUMB_TYPE = "THUMB";
	public static final String IPAD_HOME_TYPE = "IPAD_HOME";
	public static final String IPAD_STAGE_TYPE = "IPAD_STAGE";
	public static final String VIDEO_URL = "videoUrl";
	/**
	 * Repeats the value of PREROLL_URL, as USER_TKEY_ALT, DEVICE_MODEL_ALT, SORT_ORDER_ALT and
	 * URI_ALT repeat their plain counterparts. Each stays an independent field, so editing one
	 * leaves its partner at the old text.
	 */
	public static final String PREROLL_URL_ALT = "prerollUrl";
	public static final String CUT_ID = "cutId";
	public static final String POSITION = "position";
	public static final String USER = "user";
	public static final String TIME = "time";
	public static final String AUTHN_DATA_ELEMENT = "authnDataElement";
	public static final String EXPIRATION_TIME = "expirationTime";
	public static final String TOKEN = "token";
	public static final String USER_TKEY = "userTkey";
	public static final String UDID = "udid";
	public static final String MOBILE_LOGIN_REQUEST = "mobileLoginRequest";
	public static final String CLIENT_LOGIN_REQUEST = "clientLoginRequest";
	public static final String LOGIN_STATUS = "loginStatus";
	public static final String AFFILIATE_ERROR_CODE = "affiliateErrorCode";
	public static final String AFFILIATE_ERROR_MESSAGE = "affiliateErrorMessage";
	public static final String AFFILIATE_ACCOUNT_ID = "affiliateAccountId";
	public static final String MASTER_USER_TKEY = "masterUserTkey";
	/**
	 * Begins with a capital letter, as do WATCH_EVENT_REQUEST, GENRES and PRODUCT_RESPONSE, while
	 * most other request and response keys here start lower-case.
	 */
	public static final String LOGIN_EVENT_REQUEST = "LoginEventRequest";
	public static final String QUICKLINK_ELEMENTS = "quicklinkElements";
	public static final String GENRES = "Genres";
	public static final String WATCH_EVENT_REQUEST = "WatchEventRequest";
	public static final String EVENT_TYPE = "eventType";
	public static final String PLAY_ID = "playId";
	public static final String ASSET_TKEY = "assetTkey";
	/**
	 * All lower-case "mediakey", unlike the camelCase keys around it, so "mediaKey" would not
	 * equal it.
	 */
	public static final String MEDIA_KEY = "mediakey";
	public static final String USER_TKEY_ALT = "userTkey";
	public static final String AFFILIATE_TKEY = "affiliateTkey";
	public static final String TIME_OFFSET_CODE = "timeOffsetCode";
	public static final String VIDEO_TIME_MARKER_NUMBER = "videoTimeMarkerNumber";
	public static final String ELAPSED_PLAY_SECONDS = "elapsedPlaySeconds";
	public static final String SERVICE_TKEY = "serviceTkey";
	public static final String EVENT_TIMESTAMP = "eventTimestamp";
	public static final String PLATFORM_CODE = "platformCode";
	public static final String DEVICE_COMMON_NAME = "deviceCommonName";
	public static final String DEVICE_MODEL_ALT = "deviceModel";
	public static final String THUMB_219X123_SIZE = "THUMB_219x123";
	public static final String THUMB_230X129_SIZE = "THUMB_230x129";
	public static final String THUMB_290X162_SIZE = "THUMB_290x162";
	public static final String DETAILS_320X180_SIZE = "DETAILS_320x180";
	public static final String DETAILS_480X270_SIZE = "DETAILS_480x270";
	public static final String DETAILS_640X360_SIZE = "DETAILS_640x360";
	public static final String SEASON_640X420_SIZE = "SEASON_640x420";
	public static final String SEASON_480X315_SIZE = "SEASON_480x315";
	public static final String SERIES_450X253_SIZE = "SERIES_450x253";
	/**
	 * These three display modes store their own constant names as values, so DISPLAY_ALWAYS holds
	 * exactly "DISPLAY_ALWAYS".
	 */
	public static final String DISPLAY_SIGNED_OUT = "DISPLAY_SIGNED_OUT";
	public static final String DISPLAY_ALWAYS = "DISPLAY_ALWAYS";
	public static final String DISPLAY_NEVER = "DISPLAY_NEVER";
	public static final String HOME_PAGE = "homePage";
	public static final String SOCIAL_RESPONSE = "socialResponse";
	public static final String FACEBOOK_COMMENT = "facebookComment";
	public static final String FACEBOOK_LINK_TEXT = "facebookLinkText";
	public static final String FACEBOOK_POST_DESCRIPTION = "facebookPostdescription";
	public static final String FACEBOOK_URL = "facebookUrl";
	public static final String HASH_TAG = "hashTag";
	public static final String TWITTER_PROMPT_TEXT = "twitterPromptText";
	public static final String TWITTER_URL = "twitterUrl";
	public static final String VISIBLE = "visible";
	public static final String CHANNEL_ID = "channelId";
	public static final String CHANNEL_NAME = "channelName";
	public static final String DURATION = "duration";
	public static final String NEXT_PLAY_DATE = "nextPlayDate";
	public static final String PID = "pid";
	public static final String PLAY_DATE = "playDate";
	public static final String CATEGORY = "category";
	public static final String SUB_CATEGORY = "subCategory";
	public static final String FOCUS_ID = "focusId";
	/**
	 * Capitalised "ProductResponse", so it differs from PRODUCT_RESPONSES ("productResponses")
	 * both in the plural and in the first letter.
	 */
	public static final String PRODUCT_RESPONSE = "ProductResponse";
	public static final String LINEAR_SCHEDULE = "linearSchedule";
	public static final String ON_DEMAND_SCHEDULE = "onDemandSchedule";
	public static final String CATEGORIES = "categories";
	public static final String USER_DEVICE_ID = "userDeviceId";
	public static final String LOGIN_RESPONSE = "loginResponse";
	public static final String DEFINITIONS = "definitions";
	public static final String DEFINITION = "definition";
	public static final String SUCCESSES = "successes";
	public static final String SUCCESS = "success";
	public static final String ACTIVATION = "activation";
	public static final String NAVIGATION_MENU_RESPONSE = "navigationMenuResponse";
	public static final String NAVIGATION_MENU = "navigationMenu";
	public static final String NAV_ELEMENTS = "navElements";
	public static final String NAV_ELEMENT = "navElement";
	public static final String NODE_ATTRIBUTE = "@node";
	public static final String LANDING_TYPE_CODE = "landingTypeCode";
	public static final String STATE_CODE = "stateCode";
	public static final String FLAGS = "flags";
	public static final String SORT_ORDER_ALT = "sortOrder";
	public static final String DISPLAY_TEXT = "displayText";
	public static final String IS_DEFAULT = "isDefault";
	public static final String URI_ALT = "uri";
	public static final String RELATIVE_URI_PATH = "relativeUriPath";
	public static final String VIEW_TYPE = "viewType";
	public static final String RETURN_DATA_TYPE = "returnDataType";
	/**
	 * Unlike the keys, this value has a space and capital letters, and it matches only with the
	 * space included.
	 */
	public static final String JUST_ADDED_LABEL = "Just Added";
	public static final String PULL_DOWN_MENU = "pullDownMenu";
	/**
	 * Declared as Object, so it is not a constant variable: its value is read at run time instead
	 * of being copied into other classes, and passing it where a String is required needs a cast.
	 * It comes from the same interned literal as FOCUS_ID, so FOCUS_ID.equals(FOCUS_ID_NAME_OBJ)
	 * and FOCUS_ID == FOCUS_ID_NAME_OBJ are both true.
	 */
	public static final Object FOCUS_ID_NAME_OBJ = "focusId";
	public static final String SERIES_354X199_SIZE = "SERIES_354x199";
	public static final String MOBILE_STREAM_COUNT = "mobileStreamCount";
	public static final String NETWORK_STREAM_COUNT = "networkStreamCount";
	public static final String CDN_PROFILE = "cdnProfile";
	public static final String REPORTING_PROFILE = "reportingProfile";
	public static final String SESSION_ID = "sessionId";
	public static final String VIDEO_ENCODE = "videoEncode";
	public static final String VIDEO_PREVIEW_ENCODE = "videoPreviewEncode";
	public static final String HDMI_ENABLED = "hdmiEnabled";
	/**
	 * NO_PC_VALUE ("NO_PC") ends with PC_VALUE ("PC"), so contains or endsWith checks for "PC"
	 * would match both values. Only equals tells them apart.
	 */
	public static final String PC_VALUE = "PC";
	public static final String NO_PC_VALUE = "NO_PC";
	/**
	 * Object-typed like FOCUS_ID_NAME_OBJ. Comparing it with == against a String built at run
	 * time, for example by parsing or concatenation, can be false even when the text is "root", so
	 * equals is the test that depends only on the characters.
	 */
	public static final Object ROOT_NODE_NAME_OBJ = "root";
	public static final Object MOVIES_NODE_NAME_OBJ = "movies";

	/**
	 * Constant names are written in the exact case of the data keys, so name() yields the key
	 * text. MetadataField.seasonNbr.name() returns "seasonNbr", equal to SEASON_NUMBER.
	 * valueOf("TKey") returns TKey, while valueOf("tkey") throws IllegalArgumentException.
	 * seriesName and typeCode have no String constant with their text in this class. Reordering
	 * the constants changes ordinal() and the order that values() returns.
	 */
	public enum MetadataField {
		title, TKey, offeringTkey, playbackTime, categoryTkey, seriesPass, videoAvailable, episodeInSeries, episodeInSeason, seriesName, season, seasonNbr, series, endDate, shortSummary, year, typeCode, summary;
	}

}
