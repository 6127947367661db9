package com.lanlaza.nexplayerengine;

/**
 * Stands in for the player engine's picture timing record; the stand-in decodes no pictures.
 */
public class NexPictureTimingInfo {
}
