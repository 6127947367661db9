package com.taldelin.support.content;

/** The detail of one content item, by key in ListingManager. */
public class ContentDetail
{
}
