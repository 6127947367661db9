package com.taldelin.support.content;

/** A program of a listing (bookmarks, A-Z): a listing entry with its id and name. */
public class ProgramEntry extends Entry
{
}
