package com.taldelin.support.content;

/** A program of a listing (bookmarks, A-Z). */
public class ProgramEntry
{
}
