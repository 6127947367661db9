/*
 * Holds app-wide listing state in one lazily created singleton: entries, content details,
 * configuration, settings, the user profile, bookmarks, downloads, the session store, and the
 * current and selected media items. Most getters create and keep an empty default, so callers get
 * an object instead of null. The affiliate-keyed media items flow through load, which clears
 * earlier state, splits the items into grid and list collections via populateGrid, records
 * category names and then swaps in the map from AffiliateUtils. filterByAffiliate reruns the same
 * grid and list split on a subset of that map. A one-permit semaphore guards load, clearAll and
 * hasItemsByAffiliate; the other accessors take no lock.
 */
package com.taldelin.cache;

import android.annotation.SuppressLint;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.support.AppConfig;
import com.taldelin.support.AppConfig.Feature;
import com.taldelin.support.content.ClientSettings;
import com.taldelin.support.content.ContentDetail;
import com.taldelin.support.content.FeatureEntry;
import com.taldelin.support.content.MediaItem;
import com.taldelin.support.content.ProgramEntry;
import com.taldelin.support.content.SessionStore;
import com.taldelin.support.content.VideoMetadata;
import com.taldelin.support.content.Entry;
import com.taldelin.utils.AffiliateUtils;
import com.taldelin.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class ListingManager {

	// ---------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------
	
	private ListingManager() {}
	
	private static ListingManager instance = null;
	
	private List<Entry> entries = null;
	private List<FeatureEntry> downloads;
	private List<ProgramEntry> bookmarks;
	private HashMap<String, ContentDetail> details = null;
	private HashMap<String, MediaItem> itemsByAffiliate;
	private ListingConfig config = null;
	private VideoMetadata settings = null;
	private ClientSettings userProfile = null;
	private MediaItem currentItem, selectedItem;
	private SessionStore sessionStore = null;
	private ArrayList<MediaItem> gridItems, listItems;
	private ArrayList<String> categoryNames;
	/**
	 * This single-permit semaphore is taken only by hasItemsByAffiliate, clearAll and load. It is
	 * not reentrant, so none of those may be called from code already holding it.
	 */
	private Semaphore lock = new Semaphore(1); 
	
	public static ListingManager getInstance() {
		
		if (instance == null) {
			synchronized(ListingManager.class) {
				if (instance == null) {
					instance = new ListingManager();
				}
			}
		}
		return instance;
	}
	
	// ---------------------------------------------------------
	// Methods
	// ---------------------------------------------------------
	
	public void addEntry(final Entry entry) {
		
		if (entries == null) {
			entries = new ArrayList<Entry>();
		}
		
		entries.add(entry);
	}
	
	/**
	 * The index must be non-negative; an index at or past the end, or a list never created, yields
	 * null.
	 */
	public Entry getEntry(final int index) {
		
		Entry rval = null;
		if(entries != null) {
			
			if(index < entries.size()) {
				rval = entries.get(index);
			}
		}
		
		return rval;
	}
	
	/**
	 * Removes the first entry whose name equals the given one and returns the index it had, or -1
	 * when nothing matches or the list was never created.
	 */
	public int removeEntryByName(final String name) {
		
		if(entries != null) {
			
			for(int i = 0; i < entries.size(); i++) {
				if(entries.get(i).name.equals(name)) {
					entries.remove(i);
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * removeAll matches through Entry.equals, so only entries equal to those in the list are
	 * dropped.
	 */
	public void removeEntries(final List<Entry> list) {
		
		if(entries != null) {
			entries.removeAll(list);
		}
	}
	
	/**
	 * When remove is true, only the first matching entry is removed.
	 */
	public boolean containsEntry(final String name, final boolean remove) {
		
		if(entries != null) {
			
			for(int i = 0; i < entries.size(); i++) {
				if(entries.get(i).name.equals(name)) {
					if(remove) {
						entries.remove(i);
					}
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void setEntries(final List<Entry> entries) {
		
		this.entries = entries;
	}
	
	/**
	 * The list is created lazily so callers can append to it directly. setEntries stores the
	 * caller's list itself, so later changes on either side are shared.
	 */
	public List<Entry> getEntries() {
		
		if (entries == null) {
			entries = new ArrayList<Entry>();
		}
		
		return entries;
	}
	
	public void setDetails(final HashMap<String, ContentDetail> details) {
		
		this.details = details;
	}
	
	public HashMap<String, ContentDetail> getDetails() {
		
		if (details == null) {
			details = new HashMap<String, ContentDetail>();
		}
		
		return details;
	}
	
	public void clearDetails() {
		if (details != null) {
			details.clear();
		}
	}
	
	public void setConfig(final ListingConfig config) {
		
		this.config = config;
	}
	
	public ListingConfig getConfig() {
		
		if (config == null) {
			config = new ListingConfig();
		}
		
		return config;
	}
	
	public void setSettings(final VideoMetadata settings) {
		
		this.settings = settings;
	}
	
	public VideoMetadata getSettings() {
		
		if (settings == null) {
			settings = new VideoMetadata();
		}
		
		return settings;
	}
	
	/**
	 * clientSettings must not be null, because its own save is called right away.
	 */
	public void setUserProfile(final ClientSettings clientSettings) {
		
		this.userProfile = clientSettings;
		this.userProfile.save();
	}
	
	/**
	 * Built once from the USER_PROFILE preference string, then kept until resetUserProfile.
	 */
	public ClientSettings getUserProfile() {
		
		if(userProfile == null) {
			
			userProfile = new ClientSettings();
			String profile = PrefsUtils.getString(HBOApplication.getInstance(), "USER_PROFILE");
			userProfile.parse(profile);
		}
		
		return userProfile;
	}
	
	/**
	 * Clears both the kept profile and its stored string, so the next getUserProfile rebuilds it
	 * from the now-empty preference.
	 */
	public void resetUserProfile() {
		
		userProfile = null;
		PrefsUtils.putStrings(HBOApplication.getInstance(), new String[] {"USER_PROFILE"}, new String[] {""});
	}

	public void setBookmarks(final List<ProgramEntry> bookmarks) {
		
		this.bookmarks = bookmarks;
	}
	
	public List<ProgramEntry> getBookmarks() {
		
		if(bookmarks == null) {
			bookmarks = new ArrayList<ProgramEntry>();
		}
		
		return bookmarks;
	}
	
	public void setDownloads(final List<FeatureEntry> downloads) {
		
		this.downloads = downloads;
	}
	
	public List<FeatureEntry> getDownloads() {
		
		if(downloads == null) {
			downloads = new ArrayList<FeatureEntry>();
		}
		
		return downloads;
	}
	
	public void clearDownloads() {
		
		if(downloads != null) {
			downloads.clear();
		}
	}

	public void clearBookmarks() {
		
		if(bookmarks != null) {
			bookmarks.clear();
		}
	}
	
	public void setSessionStore(final SessionStore sessionStore) {
		
		this.sessionStore = sessionStore;
	}
	
	public SessionStore getSessionStore() {
		
		if(sessionStore == null) {
			sessionStore = new SessionStore();
		}
		
		return sessionStore;
	}
	
	public void setCurrentItem(final MediaItem item) {
		
		this.currentItem = item;
	}
	
	/**
	 * Returns and keeps a new empty MediaItem rather than null, so that placeholder becomes the
	 * current item until replaced.
	 */
	public MediaItem getCurrentItem() {
		
		if(currentItem == null) {
			currentItem = new MediaItem();
		}
		
		return currentItem;
	}
	
	private void setItemsByAffiliate(HashMap<String, MediaItem> itemsByAffiliate) {

		this.itemsByAffiliate = itemsByAffiliate;
	}
	
	/**
	 * load replaces this map at its end, so after load it holds the AffiliateUtils map rather than
	 * the one passed in.
	 */
	public HashMap<String, MediaItem> getItemsByAffiliate() {

		if(itemsByAffiliate == null) {
			itemsByAffiliate = new HashMap<String, MediaItem>();
		}
		
		return itemsByAffiliate;
	}

	public ArrayList<MediaItem> getGridItems() {
		
		if(gridItems == null) {
			gridItems = new ArrayList<MediaItem>();
		}
		
		return gridItems;
	}
	
	public ArrayList<MediaItem> getListItems() {
		
		if(listItems == null) {
			listItems = new ArrayList<MediaItem>();
		}
		
		return listItems;
	}
	
	public void setSelectedItem(final MediaItem selectedItem) {

		this.selectedItem = selectedItem;
	}
	
	public MediaItem getSelectedItem() {
		
		if(selectedItem == null) {
			selectedItem = new MediaItem();
		}
		
		return selectedItem;
	}

	private void addListItem(final MediaItem mediaItem) {
		
		if(listItems == null) {
			listItems = new ArrayList<MediaItem>();
		}
		
		listItems.add(mediaItem);
	}

	private void addGridItem(final MediaItem mediaItem) {
		
		if(gridItems == null) {
			gridItems = new ArrayList<MediaItem>();
		}
		
		gridItems.add(mediaItem);
	}
	
	private void addAllListItems(final Collection<MediaItem> list) {
		
		if (listItems == null) {
			listItems = new ArrayList<MediaItem>();
		}
		
		listItems.addAll(list);
	}
	
	private void addCategoryName(final String name) {
		
		if (categoryNames == null) {
			categoryNames = new ArrayList<String>();
		}
		
		// Keeps each name once, in the order first seen.
		if (!categoryNames.contains(name)) {
			categoryNames.add(name);
		}
	}
	
	/**
	 * May return null: the list exists only after load has recorded a category, and clearAll drops
	 * it again.
	 */
	public List<String> getCategoryNames() {
		
		return categoryNames;
	}
	
	public boolean hasItemsByAffiliate() {
		
		boolean rval = false;
		
		lock.acquireUninterruptibly();
		
		if(itemsByAffiliate != null) {
			rval = !itemsByAffiliate.isEmpty();
		}
		
		lock.release();
		
		return rval;
	}
	
	/**
	 * Drops the category, affiliate, grid and list collections and both item fields under the
	 * lock. Entries, details, bookmarks, downloads and the profile survive.
	 */
	public void clearAll() {
		
		lock.acquireUninterruptibly();
		
		if (categoryNames != null) {
			categoryNames.clear();
			categoryNames = null;
		}
		if(itemsByAffiliate != null) {
			itemsByAffiliate.clear();
			itemsByAffiliate = null;
		}
		if(gridItems != null) {
			gridItems.clear();
			gridItems = null;
		}
		if(listItems != null) {
			listItems.clear();
			listItems = null;
		}
		if(selectedItem != null) {
			selectedItem = null;
		}
		if(currentItem != null) {
			currentItem = null;
		}
		
		lock.release();
	}

	/**
	 * Compares affiliateCode with each item's category, ignoring case, and rebuilds grid and list
	 * from the matches only. The affiliate map itself stays intact, and unlike load this method
	 * does not take the lock.
	 */
	public void filterByAffiliate(final String affiliateCode) {
		
		final HashMap<String, MediaItem> filteredItems = new HashMap<String, MediaItem>();
		
		final HashMap<String, MediaItem> items = ListingManager.getInstance().getItemsByAffiliate();
		final Set<Map.Entry<String, MediaItem>> entries = items.entrySet();
		for(final Map.Entry<String, MediaItem> e : entries) {
			
			final MediaItem item = e.getValue();
			if(affiliateCode.compareToIgnoreCase(item.category) == 0) {
				filteredItems.put(e.getKey(), e.getValue());
			}
		}
		populateGrid(filteredItems);
	}

	/**
	 * The given map must be mutable: the guest and other affiliate entries are removed from it
	 * here and appended after sorting.
	 */
	private void populateGrid(final HashMap<String, MediaItem> items) {
		
		// Clear the current collections
		
		if(gridItems != null) {
			gridItems.clear();
			gridItems = null;
		}
		if(listItems != null) {
			listItems.clear();
			listItems = null;
		}
		
		// Based on the iGrid setting the collections are filled
		final boolean iGrid = AppConfig.getInstance().isFeatureEnabled(Feature.REGISTRATION_PROVIDER_GRID);
		
		ArrayList<MediaItem> guestAndOther = new ArrayList<MediaItem>();
		
		// Guest and other are pulled out first so they skip priority placement and sorting.
		if(items.containsKey(HBOApplication.getInstance().getString(R.string.c_affiliate_code_hbo_guest))) {
			guestAndOther.add(items.remove(HBOApplication.getInstance().getString(R.string.c_affiliate_code_hbo_guest)));
		}
		if(items.containsKey(HBOApplication.getInstance().getString(R.string.c_affiliate_code_other))) {
			guestAndOther.add(items.remove(HBOApplication.getInstance().getString(R.string.c_affiliate_code_other)));
		}
		
		if(AppConfig.getInstance().usesDisplayPriority()) {
		
			// This local list shadows the field; only addGridItem and addListItem write to the
			// field.
			ArrayList<MediaItem> listItems = new ArrayList<MediaItem>();
			listItems.addAll(items.values());
			Collections.sort(listItems, new ComparatorByPriority());
			
			// Items arrive lowest priority first. Priorities 3, 1, 7 and -1 sort to -1, 1, 3, 7:
			// -1 goes to the list, and with iGrid on 1, 3 and 7 go to the grid until it holds 16.
			// With iGrid off the grid stays empty, so every prioritised item lands in the list.
			for(int i = 0; i < listItems.size(); i++) {
				// At most 16 items with a display priority go to the grid
				if(listItems.get(i).displayPriority != -1 && getGridItems().size()<16) {
					if(iGrid) {
						addGridItem(listItems.get(i));
					}
					else {
						addListItem(listItems.get(i));
					}
				}
				else {
					addListItem(listItems.get(i));
				}
			}
			listItems.clear();
		}
		else {
			addAllListItems(items.values());
		}
		
		// Collections.sort is stable, so the name sort followed by the sortKey sort leaves items
		// with equal sort keys in name order.
		Collections.sort(getListItems(), new ComparatorByName());
		
		Collections.sort(getListItems(), new ComparatorBySortKey());
		
		
		// Appended after both sorts, so guest and then other end the list.
		addAllListItems(guestAndOther);
		
	}
	
	/**
	 * clearAll must run before the lock is taken, because it acquires the one permit itself.
	 */
	public void load(final HashMap<String, MediaItem> items, final boolean activation) {
		
		clearAll();
		
		lock.acquireUninterruptibly();
		
		setItemsByAffiliate(items);
		// populateGrid removes the guest and other affiliates from items, which is also the map
		// just stored.
		populateGrid(items);
		
		for (final MediaItem item : listItems) {
			// On activation each listed item is put into items under its affiliateCode, the guest
			// and other items removed above among them.
			if (activation) {
				items.put(item.affiliateCode, item);
			}
			addCategoryName(item.category);
		}
		
		// The map stored above is then replaced by the AffiliateUtils map.
		setItemsByAffiliate(AffiliateUtils.getAffiliateMap());
		
		lock.release();
	}
	
	/**
	 * Compare by item's priority with lower values coming first.
	 */
	private class ComparatorByPriority implements Comparator{
		
    	@Override
		public int compare(Object lhs, Object rhs) {
    		return compareItems((MediaItem) lhs, (MediaItem) rhs);
		}
		
		public int compareItems(MediaItem item1, MediaItem item2){
			
			// Returns 2, -1 or 0; sorting uses only the sign, so lower priorities come first.
			return (item1.displayPriority > item2.displayPriority) ? greater : (item1.displayPriority < item2.displayPriority) ? less : equal;				
		}

		private final int greater = 2;	
		private final int equal = 0;	
		private final int less = -1;
	}
	
	/**
	 * Compare by item's name
	 */
	private class ComparatorByName implements Comparator{
		
		@Override
		public int compare(Object lhs, Object rhs) {
    		return compareItems((MediaItem) lhs, (MediaItem) rhs);
		}
		@SuppressLint("DefaultLocale")
		public int compareItems(MediaItem item1, MediaItem item2){
			
			// Both names are lowercased with the default locale, so letter case does not affect
			// the order.
			return item1.name.toLowerCase().compareTo(item2.name.toLowerCase());
		}
	}
	
	/**
	 * Compare by item's sort key
	 */
	private class ComparatorBySortKey implements Comparator{
		
		@Override
		public int compare(Object lhs, Object rhs) {
    		return compareItems((MediaItem) lhs, (MediaItem) rhs);
		}
		
		public int compareItems(MediaItem item1, MediaItem item2){
			
			// Every item's sortKey must be non-null, since compareTo is called on it directly.
			return item1.sortKey.compareTo(item2.sortKey);
		}
	}
	
}
