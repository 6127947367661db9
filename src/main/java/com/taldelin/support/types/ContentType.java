package com.taldelin.support.types;

/** The kind of catalog content an A-Z index holds. */
public enum ContentType
{
	/**
	 * AtoZActivity.show picks catalog.features or catalog.programs by this value.
	 */
	FEATURE_INFO,
	PROGRAM_INFO
}
