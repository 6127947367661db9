package com.obmelia.drmagent.v2;

/**
 * DRM Permissions that can be verified on the rights
 */
public enum DRMPermission {
	
	PLAY("permission-play"),
	DISPLAY("permission-display"),	
	EXECUTE("permission-execute"),
	PRINT("permission-print"),
	EXPORT("permission-export"),
	COPY("permission-copy"),
	AUTO_DETECT("permission-auto");

	/**
	 * Key string for the permission, for example "permission-play" for PLAY.
	 */
	private String mName;
	
	private DRMPermission(final String name) {
		mName = name;
	}
	
	/**
	 * Get current description string for the entry
	 */
	public final String getName() {
		return mName;
	}
}
