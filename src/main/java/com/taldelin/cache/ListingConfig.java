package com.taldelin.cache;

/** The listing configuration held by ListingManager. */
public class ListingConfig
{
}
