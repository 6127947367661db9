package com.lanlaza.nexplayerengine;

/**
 * Stands in for the player engine's timed-metadata tag; the stand-in reads no tags.
 */
public class NexID3TagInformation {
}
