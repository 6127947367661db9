package com.taldelin.support.content;

import android.content.Context;
import android.text.TextUtils;

import com.taldelin.cache.ListingManager;
import com.taldelin.support.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton used to maintain a list of the dynamically defined menu items.
 * <p/>
 *
 */
public class DynamicMenuManager 
{
	public static final String	HO					= "HO";
	public static final String	LN					= "LN";
	public static final String	AD					= "AD";
	public static final String	FC					= "FC";
	public static final String	ASE_FT				= "ASE.FT";
	public static final String	FC_FE				= "FC.FE";
	public static final String	FC_HB				= "FC.HB";
	public static final String	HO_CA				= "HO.CA";

	public static final String SUB_MENU				= "subMenu";
	public static final String PULL_DOWN_MENU		= "pullDownMenu";
	public static final String LANDING_FLOW_COVER		= "landingFlowCover";
	public static final String AZ_LIST_GRID		= "AZListGrid";
	public static final String HOME_PAGE			= "homePage";
	public static final String TEXT_GRID			= "textGrid";
	public static final String NO_TEXT_GRID			= "noTextGrid";
	public static final String COLLECTIONS			= "Collections";
	
	public static final String LANDING_RESPONSE		= "landingResponse";
	public static final String CATEGORY_BROWSE_RESPONSE = "categoryBrowseResponse";
	public static final String PRODUCT_BROWSE_RESPONSE = "productBrowseResponse";
	public static final String ADMIN_PACKAGE_RESPONSE = "adminPackageResponse";
	public static String currentMenuType;
	
	private static final String           TAG        = "DynamicMenus";
	private static volatile DynamicMenuManager instance   = null;
	private ArrayList<MenuItem>           menuItems;


	/**
	 * Clears and drops the shared list, then drops the singleton. The next getInstance() builds a
	 * fresh manager whose menu list is null until setMenus is called. This method is not
	 * synchronized, so it can race with the synchronized mutators.
	 */
	public void reset(){
		if(instance != null){
			if(menuItems != null){
				menuItems.clear();
				menuItems = null;
			}
			instance = null;
		}
	}
	
	
	/**
	 * Lazy creation is unsynchronized. Two threads that both see null can each build an instance,
	 * and the last assignment wins.
	 */
	public static DynamicMenuManager getInstance(){
		if(instance == null){
			instance = new DynamicMenuManager();
		}
		return instance;
	}

	/**
	 * Saves a reference to the menu items parsed from the dynamic menu xml
	 * resource.
	 * 
	 * @param menus
	 * the dynamic menu data for this application
	 */
	public synchronized void setMenus(ArrayList<MenuItem> menus)
	{
		// Stores the caller's list itself, so later changes the caller makes to that list show up
		// here. A null argument empties the menu, and every lookup then returns -1, null or 0.
		menuItems = menus;
	}

	/**
	 * set child nodes on the parent menu at the index menuId. 
	 * The child nodes are referenced by the parent.children relationship. 
	 * 
	 * @param children
	 * the child menu items
	 * @param menuId
	 * the index of the parent menu
	 */
	public synchronized void setChildren(ArrayList<MenuItem> children, int menuId)
	{
		if(children != null && menuItems != null){
			// menuId is a position in the list, not a menu id string. An out-of-range value throws
			// IndexOutOfBoundsException, because only null lists are guarded.
			MenuItem parent = menuItems.get(menuId);
			if(parent != null){
				parent.children = children;
				// The same object is written back to the same slot, so the list's contents are
				// unchanged by this call.
				menuItems.set(menuId, parent);			
			}
		}
	}
	
	
/**
 * Adds the supplied items to the children of the category menu.
 *
 * @param menus
 * the items to add
 */
public synchronized void addCategoryItems(ArrayList<MenuItem> menus) {
	if(menuItems != null && menus != null){
			// The category menu is found by id "HO.CA", matched case-insensitively. If it is
			// absent, the items are silently dropped.
			int categoryIndex = getMenuIndex(HO_CA);
			if(categoryIndex > -1 && categoryIndex < menuItems.size()){
			MenuItem     menu  = menuItems.get(categoryIndex);
			if(menu != null){
				if(menuItems.get(categoryIndex).children == null){
					menuItems.get(categoryIndex).children = new  ArrayList<MenuItem>();
				}
				
				// Appends rather than replaces, so calling this twice with the same items adds
				// duplicates.
				menuItems.get(categoryIndex).children.addAll(menus);
			}
		}
	}
}
	
/**
 * Adds the supplied items to the children of the category menu child at menuIndex.
 *
 * @param menus
 * the items to add
 * @param menuIndex
 * the index of the category child
 */
public synchronized void addCategoryChildItems(ArrayList<MenuItem> menus, int menuIndex) {
	if(menuItems != null && menus != null){
			int categoryIndex = getMenuIndex(HO_CA);
			if(categoryIndex > -1 && categoryIndex < menuItems.size()){
			MenuItem     menu  = menuItems.get(categoryIndex);
			if(menu != null && menu.children != null){
				// menuIndex is not range-checked against the category's children. A bad value
				// throws IndexOutOfBoundsException.
				MenuItem     menuChild  = menu.children.get(menuIndex);
				if(menuChild != null){
					if(menuItems.get(categoryIndex).children.get(menuIndex).children == null){
						menuItems.get(categoryIndex).children.get(menuIndex).children = new  ArrayList<MenuItem>();
					}
					
					menuItems.get(categoryIndex).children.get(menuIndex).children.addAll(menus);
				}
			}
		}
	}
}

/**
 * Returns references to the menu items parsed from the dynamic menu xml
 * resource.
 * 
 * @return the dynamic menu data for this application
 */
public synchronized ArrayList<MenuItem> getMenus()
{
	// Returns the live internal list, not a copy. Callers that change it bypass this class's
	// locking.
	return menuItems;
}


	/**
	 * Returns the number of menu items available. Otherwise the number of
	 * children of the category menu is returned.
	 * 
	 * @return the number of menu items
	 */
	public synchronized int getMenuCount() {
		int count = 0;
		// With the full menu off, the count is the number of category children, not the number of
		// top-level items.
		if (AppConfig.getInstance().isFullMenuEnabled()) {
			count = (menuItems != null) ? menuItems.size() : count;
		}
		else {
			count = getCategoryCount();
		}
		return count;
	}
	
	private synchronized int getCategoryCount(){
		int count = 0;
		if (menuItems != null) {
			int categoryIndex = getMenuIndex(HO_CA);
			if (categoryIndex > -1 && categoryIndex < menuItems.size()) {
				MenuItem menu = menuItems.get(categoryIndex);
				// The category item itself is not null-checked here, unlike in addCategoryItems.
				if (menu.children != null) {
					count = menu.children.size();
				}
			}
		}

		return count;
		

	}
	
	

/**
 * Returns the dynamic menu data for a specified menu item.
 * 
 * @param name
 * the menu item's name attribute
 * @return the named menu item object
 */
public MenuItem getMenuByName(String name) {
	MenuItem menu = null;
	if (menuItems != null && name != null) {
		int index = findIndexByName(name);
		if (index > -1 && index < menuItems.size()) {
			menu = menuItems.get(index);
		}
	}
	return menu;
}




/**
 * Returns the dynamic menu data for a specified menu item.
 *
 * @param id
 * the menu item's id attribute
 * @return the id named menu item object
 */
public MenuItem getMenuById(String id) {
	MenuItem menu = null;
	if (menuItems != null && id != null) {
		int size = menuItems.size();
		int index=-1;
    	for (int i = 0; i < size; i++) {
    		// Unlike findIndexById, this keeps scanning, so when ids repeat the last match wins.
    		// Every item must have a non-null id or the scan throws.
    		index = (menuItems.get(i).id.equalsIgnoreCase(id)) ? i : index;
    	}
		if (index > -1 && index < menuItems.size()) {
			menu = menuItems.get(index);
		}
	}
	return menu;
}


/**
 * Returns the index position for the supplied menu item id.
 * 
 * @param menuId
 * the menu item id value to lookup
 * @return the index position in the menu list
 */
public int getMenuIndex(String menuId) {
	int index = -1;
	if (menuItems != null && menuId != null) {
		index = findIndexById(menuId);
		if (index > -1 && index < menuItems.size()) {
			return index;
		}
	}
	return index;
}

/**
 * Returns the index position for the supplied menu item id.
 * 
 * @param id
 * the menu item id value to lookup
 * @return the index position in the menu list
 */
private int findIndexById(String id) {
	int index = -1;
	if (menuItems != null) {
		int size = menuItems.size();
		for (int i = 0; i < size; i++) {
			if (menuItems.get(i).id.equalsIgnoreCase(id)) {
				return i;
			}
		}
	}
	return index;
}

/**
 * Returns the index position for the supplied menu item name.
 * 
 * @param name
 * the menu item name value to lookup
 * @return the index position in the menu list
 */
private int findIndexByName(String name) {
	int index = -1;
	if (menuItems != null) {
		int size = menuItems.size();
		for (int i = 0; i < size; i++) {
			// The first case-insensitive name match wins. An item with a null name throws
			// NullPointerException.
			if (menuItems.get(i).name.equalsIgnoreCase(name)) {
				return i;
			}
		}
	}
	return index;
}

/**
 * Returns the default child for the supplied menu.
 * 
 * @param name
 * the name attribute of the menu item who's default child is to be
 * found
 * @return the default child for the requested menu item
 */
public String getDefaultChildName(String name) {
	String defaultName = null;
	MenuItem menu = getMenuByName(name);
	if (menu != null) {
		if (menu.children != null) {
			// Copies the children so that the search works on a snapshot.
			ArrayList<MenuItem> children = new ArrayList<MenuItem>(
					((List<MenuItem>) menu.children));
			int index = findDisplayableIndex(name, children);
			// index can be -2 when no DISPLAY_ALWAYS item exists, so the >= 0 check is what makes
			// the result null in that case. A position larger than the list size is not guarded
			// against.
			if (children.size() > 0 && index >= 0) {
				defaultName = children.get(index).name;
			}
		}
	}
	return defaultName;
}

/**
 * Returns the selected child for the supplied menu.
 * 
 * @param name
 * the name attribute of the menu item who's selected child is to
 * be found
 * @return the selected child, or the default child if none matches
 */
@edu.umd.cs.findbugs.annotations.SuppressFBWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
public MenuItem selectMenuItem(String name, String selectedChild) {
	MenuItem selected = null;
	String defaultName = getDefaultChildName(name);
	MenuItem menu = getMenuByName(name);

	if (menu != null) {
		if (menu.children != null) {
			ArrayList<MenuItem> children = new ArrayList<MenuItem>((List<MenuItem>) menu.children);
			int size = children.size();
			for (int i = 0; i < size; i++) {
				// A case-insensitive name match on a direct child wins at once. Pull-down children
				// are matched with case-sensitive equals. A null selectedChild matches no child and
				// falls back to the default child.
				if (children.get(i).name.equalsIgnoreCase(selectedChild)) {
					currentMenuType = children.get(i).type;
					return children.get(i);
				} 
				//Search the children of a pulldown menu for the selected item
				else if(children.get(i).type.equalsIgnoreCase(PULL_DOWN_MENU)){
					if(children.get(i).children != null && children.get(i).children.size() > 0){
						for(int k=0; k < children.get(i).children.size(); k++){
							if(selectedChild != null && selectedChild.equals(children.get(i).children.get(k).name)){
								// Records the pull-down parent's type, not the type of the matched
								// grandchild.
								currentMenuType = children.get(i).type;
								return children.get(i).children.get(k);
							}
						}
					} 
				} else if (children.get(i).name.equalsIgnoreCase(defaultName)) {
					selected = children.get(i);
				}
			}
		}
	}
	if(selected != null){
		currentMenuType = selected.type;
	}
	return selected;
}

/**
 * Returns the index for the displayable menu item. Searches the list of
 * menu items for a visible list entry whose displayMode is
 * "DISPLAY_ALWAYS" or "DISPLAY_SIGNED_OUT". If no matches are found than
 * the list is searched for a "DISPLAY_ALWAYS" item with the lowest
 * position.
 * 
 * @param id
 * not used
 * @param items
 * the list of items to search
 * @return the matching displayable index or a negative value if none are found
 */
public int findDisplayableIndex(final String id,
		final ArrayList<MenuItem> items) {
	// The guard checks this manager's list, not items. With no menus loaded, the visible-item pass
	// is skipped and only the position fallback runs.
	if (menuItems != null) {
		int size = items.size();
		for (int i = 0; i < size; i++) {
			// displayMode must be non-null, and matching is case-sensitive.
			if ((items.get(i).visible)
					&& ((items.get(i).displayMode.equals("DISPLAY_ALWAYS"))
					|| (items.get(i).displayMode.equals("DISPLAY_SIGNED_OUT")))) {
				return i;
			}
		}
	}
	// No visible DISPLAY_ALWAYS or DISPLAY_SIGNED_OUT items found. See if we
	// can get away with a DISPLAY_ALWAYS item.
	return findLatestAlwaysIndex(items);
}

/**
 * Returns the index derived from the lowest position of the "DISPLAY_ALWAYS"
 * menu items. If no items are found than a value of -2 is returned.
 * 
 * @param items
 * the list of items to search
 * @return the index matching an AlwaysDisplay item
 */
private int findLatestAlwaysIndex(final ArrayList<MenuItem> items) {
	int index = -1;
	for (int i = 0; i < items.size(); i++) {
		if (items.get(i).displayMode.equals("DISPLAY_ALWAYS")) {
			// Picks the smallest numeric position among DISPLAY_ALWAYS items. A non-numeric
			// position throws NumberFormatException.
			if ((index > Integer.parseInt(items.get(i).position))
					|| (index == -1)) {
				index = Integer.parseInt(items.get(i).position);
			}
		}
	}
	// Positions are treated as 1-based. For example, lowest position 3 gives index 2, and no match
	// gives -1 - 1 = -2.
	return index - 1;
}


/**
 * Appends the tv and th values of the user profile to the supplied url.
 * Returns the URL with the parameters added as a String.
 * 
 * @param context
 * a valid Context object
 * @param url
 * the url to update with params
 * @return the processed URL
 */
public static String buildUrlWithParams(final Context context,
		final String url) {
	// Get the user profile and use it to extract the parameter data
	// that we put
	// into the URL as parameters.
	UserProfile profile = ListingManager.getInstance().getUserProfile();
	String param = "";
	// The profile must be non-null, even when URL params are disabled.
	String th = profile.getTh();
	String tv = profile.getTv();
	if (AppConfig.getInstance().isUrlParamsEnabled()){
		if (!TextUtils.isEmpty(tv)) {
			// Dashes are stripped from the values, for example "12-34" becomes "&tv=1234". The
			// parameters always start with '&', so url must already carry a query.
			param += String.format("&tv=%s", tv.replace("-", ""));
		}
		if (!TextUtils.isEmpty(th)) {
			param += String.format("&th=%s", th.replace("-", ""));
		}
	}
	String urlWithParams = url.concat(param);
	return urlWithParams;
}

  public String getTitleById(String id){
    if(id != null){
      int i=0;
      while(menuItems != null && i < menuItems.size()){
        if(menuItems.get(i).id != null && menuItems.get(i).id.equals(id)){
          return menuItems.get(i).name;
        }
        i++;
      }
    }
    // An unknown or null id gives an empty string, while getChildTitleById gives null.
    return "";
  }

  /**
   * Returns the name of the child of m with the given id.
   * 
   */
  public String getChildTitleById(MenuItem m, String id)
  {
    if(id != null && m != null && m.children != null){
      List<MenuItem> list = m.children;
      int i=0;
      while (list != null && i < list.size()){
        if(list.get(i).id != null && list.get(i).id.equals(id)){
          return list.get(i).name;
        }
        i++;
      }
    }
    return null;
  }


}
