package com.obmelia.drmagent.v2.internal.playlist;

import java.net.URI;

/**
 * A utility class which represents an entry in an HLS playlist of type 'media'.
 * 
 */
public final class MediaEntry {

	/**
	 * Plain holder with no validation; every field stays null until its setter is called.
	 */
	private String label;
	private URI uri;
	private String name;

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getLabel() {
		return this.label;
	}

	public final void setUri(URI uri) {
		this.uri = uri;
	}

	public final URI getUri() {
		return this.uri;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}
}
