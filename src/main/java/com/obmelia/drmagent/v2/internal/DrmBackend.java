/*
 * Lists the player backends and offers two static checks on one; both switch on the value, so
 * passing null throws NullPointerException.
 */
package com.obmelia.drmagent.v2.internal;

public enum DrmBackend
{
  ANDROID_NATIVE,
  NXP_LIFEVIBES,
  NEXPLAYER,
  EXOPLAYER;
  
  public static boolean isNotExoPlayer(DrmBackend backend)
  {
    boolean isNotExoPlayer = true;
    
    switch(backend)
    {
      case EXOPLAYER:
        isNotExoPlayer = false;
        break;
      default:
        break;
    }
    
    return isNotExoPlayer;
  }
  
  public static boolean isSupportedBackend(DrmBackend backend)
  {
    boolean supportedBackend = false;
    
    switch(backend)
    {
    // NEXPLAYER is the only value not listed, so it alone reports false.
    case ANDROID_NATIVE:
    case EXOPLAYER:
    case NXP_LIFEVIBES:
      supportedBackend = true;
      break;
    default:
      break;
    }
    
    return supportedBackend;
  }
}
