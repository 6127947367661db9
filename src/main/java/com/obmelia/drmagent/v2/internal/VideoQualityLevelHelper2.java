/*
 * Turns stream attribute strings into resolution and codec descriptions: parseResolution splits a
 * WIDTHxHEIGHT string, and parseCodecs classifies each comma-separated codec token by its prefix.
 * For avc1 tokens it passes the profile and level numbers to profileFromIdc and levelFromIdc,
 * which profileFromBytes and levelFromBytes also use on raw byte arrays. All methods are static
 * and keep no state beyond the public static fields.
 */
package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMContent.AudioCodec;
import com.obmelia.drmagent.v2.DRMContent.VideoCodec;
import com.obmelia.drmagent.v2.DRMContent.VideoProfile;
import com.obmelia.drmagent.v2.DRMContent.VideoProfileLevel;

/**
 * Helper to extract the video quality level information (resolution and
 * codec details).
 */

public final class VideoQualityLevelHelper2
{
  public static String logTag = "VideoQualityLevelHelper";
  
  /** Default resolution, returned when no resolution string is given */
  public static Resolution defaultResolution = new Resolution();
  
  /** Constant for MP3 codec string */
  public static String mp3CodecString = "mp4a.40.34";
  /** Constant for AAC LC codec string */
  public static String aacLcCodecString = "mp4a.40.2";
  /** Constant for HE AAC codec string */
  public static String heAacCodecString = "mp4a.40.5";

  /**
   * Parses the given resolutionInfo string; if it's NULL the value for the
   * default resolution is returned instead.
   * @param resolutionInfo Resolution string in the form WIDTHxHEIGHT or NULL.
   * @return Parsed resolution, not NULL.
   */
  public static Resolution parseResolution(String resolutionInfo)
  {
    Resolution res = null;
    
    if (resolutionInfo == null)
    {
      // The shared instance itself is returned, so a caller that changes its width or height
      // changes every later null result; untouched, both are 0.
      res = VideoQualityLevelHelper2.defaultResolution;
    }
    else
    {
      // Splitting on lowercase x turns "1280x720" into width 1280 and height 720; with no x,
      // tokens[1] throws ArrayIndexOutOfBoundsException, and non-digit text throws
      // NumberFormatException.
      String[] tokens = resolutionInfo.trim().split("x");
      
      res = new Resolution();
      res.width = Integer.valueOf(tokens[0]);
      res.height = Integer.valueOf(tokens[1]);
    }
    
    return res;
  }
  
  /**
   * Tries to parse profile and level information from the given codecInfo
   * string.
   * @param codecInfo Comma separated codec string or NULL.
   * @return Parsed information, not NULL.
   */
  public static CodecInfo parseCodecs(String codecInfo)
  {
    // aac and avc only record that some audio or video token was seen; codecDetails records that
    // an avc1 token gave profile and level, and only picks the log message.
    Boolean aac = false;
    Boolean avc = false;
    boolean codecDetails = false;
    VideoProfile profile = VideoProfile.NONE;
    VideoProfileLevel level = VideoProfileLevel.NONE;
    AudioCodec audioCodec = AudioCodec.NONE;
    VideoCodec videoCodec = VideoCodec.NONE;
    
    if ( codecInfo != null )
    {
      String[] tokens = codecInfo.split(",");
      
      // Each match overwrites earlier results, so with several tokens the last audio or video
      // token decides the codec, and profile and level come from the last avc1 token that carried
      // them.
      for ( String token : tokens )
      {
        token = token.trim();
        
        if ( token.startsWith("mp4a.") )
        {
          aac = true;
          
          // Only an exact match with one of the three constants names the audio codec; any other
          // mp4a. token still counts as audio but yields UNKNOWN.
          if (mp3CodecString.equals(token))
          {
            audioCodec = AudioCodec.MP3;
          }
          else if (aacLcCodecString.equals(token))
          {
            audioCodec = AudioCodec.AAC_LC;
          }
          else if (heAacCodecString.equals(token))
          {
            audioCodec = AudioCodec.HE_AAC;
          }
          else
          {
            audioCodec = AudioCodec.UNKNOWN;
          }
        }
        else if ( token.startsWith("mp4v.")  ||
            token.startsWith("svc1.")  ||
            token.startsWith("avc2.")  ||
            token.startsWith("s263.")  ||
            token.startsWith("mvc1.")  ||
            token.startsWith("mvc2.") )
        {
          avc = true;
          videoCodec = VideoCodec.UNKNOWN;
        }
        else if ( token.startsWith("avc1.") )
        {
          avc = true;
          videoCodec = VideoCodec.H264;
          // Splitting on dots gives the prefix plus one hex part or two decimal parts; any other
          // count keeps the current profile and level while the codec is still H264.
          String[] levelToks = token.split("\\.");
          byte[] valTokens = null;
          
          if ( levelToks.length == 2 )
          {
            // tokens are hexadecimal values without '.'
            valTokens = DRMUtilities.hexToBytes(levelToks[1]);
            // Fewer than three bytes give no details; a byte is widened to int with its sign, and
            // since every known profile and level is below 128, a negative value maps to UNKNOWN.
            if ( valTokens.length >= 3 )
            {
              // [0] = Profile
              // [2] = Level
              profile = profileFromIdc(valTokens[0]);
              level = levelFromIdc(valTokens[2]);
              codecDetails = true;
            }
          }
          else if ( levelToks.length == 3 )
          {
            // Decimal form, e.g. avc1.77.31: 77 gives H264_MAIN_PROFILE and 31 gives
            // THREE_DOT_ONE; a non-decimal part throws NumberFormatException.
            profile = profileFromIdc(Integer.valueOf(levelToks[1]));
            level = levelFromIdc(Integer.valueOf(levelToks[2]));
            codecDetails = true;
          }
        }
      }
    }
    
    // The branches below only log, except that an audio-only list forces profile and level to
    // NONE; a null or unmatched list leaves every field NONE.
    if ( ! ( aac && avc ) )
    {
      if ( aac && !avc )
      {
        DRMUtilities.logWarning(logTag, "" +
            "Detected audio-only stream (found AAC codec information but no AVC1/H.264)"
            );
        profile = VideoProfile.NONE;
        level = VideoProfileLevel.NONE;
      }
      else if ( avc && !aac )
      {
        DRMUtilities.logWarning(logTag, "" +
            "Detected AVC1/H.264 video codec information but no AAC codec information, " +
            "a little peculiar"
            );
      }
      else
      {
        DRMUtilities.logWarning(logTag, "" +
            "Detected no specific codec information in attributes, this should be considered"
            );
      }
    }
    else
    {
      if ( codecDetails )
      {
        DRMUtilities.logDebug(logTag, "" +
            "Detected valid AVC1/H.264 video and AAC audio codec information in attributes, good"
            );
      }
      else
      {
        DRMUtilities.logDebug(logTag, "" +
            "Detected AVC1/H.264 video and AAC audio codec information in attributes, but " +
              "video codec details are sketchy"
            );
      }
    }
    
    CodecInfo info = new CodecInfo();
    info.profile = profile;
    info.level = level;
    info.audioCodec = audioCodec;
    info.videoCodec = videoCodec;
    
    return info;
  }
  
  public static VideoProfile profileFromBytes(byte[] data)
  {
    VideoProfile profile = VideoProfile.UNKNOWN;
    
    // A null array or one shorter than six bytes yields UNKNOWN, unlike parseCodecs, which reports
    // NONE; the profile number is read from index 5.
    if ( data != null && data.length >= 6 )
    {
      profile = profileFromIdc(data[5]);
    }
    
    return profile;
  }
  
  public static VideoProfileLevel levelFromBytes(byte[] data)
  {
    VideoProfileLevel level = VideoProfileLevel.UNKNOWN;
    
    // Same rule with the level read from index 7, so at least eight bytes are needed.
    if ( data != null && data.length >= 8 )
    {
      level = levelFromIdc(data[7]);
    }
    
    return level;
  }
  
  private static VideoProfileLevel levelFromIdc(int level)
  {
    VideoProfileLevel resolvedLevel = VideoProfileLevel.UNKNOWN;
    
    // The tens digit is the major level and the units digit the minor: 31 becomes THREE_DOT_ONE,
    // 50 becomes FIVE; values outside the fifteen listed, such as 9 or 52, give UNKNOWN.
    switch (level)
    {
      case 10:
        resolvedLevel = VideoProfileLevel.ONE;
        break;
      case 11:
        resolvedLevel = VideoProfileLevel.ONE_DOT_ONE;
        break;
      case 12:
        resolvedLevel = VideoProfileLevel.ONE_DOT_TWO;
        break;
      case 13:
        resolvedLevel = VideoProfileLevel.ONE_DOT_THREE;
        break;
      case 20:
        resolvedLevel = VideoProfileLevel.TWO;
        break;
      case 21:
        resolvedLevel = VideoProfileLevel.TWO_DOT_ONE;
        break;
      case 22:
        resolvedLevel = VideoProfileLevel.TWO_DOT_TWO;
        break;
      case 30:
        resolvedLevel = VideoProfileLevel.THREE;
        break;
      case 31:
        resolvedLevel = VideoProfileLevel.THREE_DOT_ONE;
        break;
      case 32:
        resolvedLevel = VideoProfileLevel.THREE_DOT_TWO;
        break;
      case 40:
        resolvedLevel = VideoProfileLevel.FOUR;
        break;
      case 41:
        resolvedLevel = VideoProfileLevel.FOUR_DOT_ONE;
        break;
      case 42:
        resolvedLevel = VideoProfileLevel.FOUR_DOT_TWO;
        break;
      case 50:
        resolvedLevel = VideoProfileLevel.FIVE;
        break;
      case 51:
        resolvedLevel = VideoProfileLevel.FIVE_DOT_ONE;
        break;
      default:
        resolvedLevel = VideoProfileLevel.UNKNOWN;
    }
    
    return resolvedLevel;
  }
  
  private static VideoProfile profileFromIdc(int idc)
  {
    VideoProfile profile = VideoProfile.UNKNOWN;
    
    // Only 66, 77, 88 and 100 name a profile (base, main, extended, high); every other number
    // gives UNKNOWN.
    switch (idc)
    {
      case 66:
        profile = VideoProfile.H264_BASE_PROFILE;
        break;
      case 77:
        profile = VideoProfile.H264_MAIN_PROFILE;
        break;
      case 88:
        profile = VideoProfile.H264_EXTENDED_PROFILE;
        break;
      case 100:
        profile = VideoProfile.H264_HIGH_PROFILE;
        break;
      default:
        profile = VideoProfile.UNKNOWN;
    }
    
    return profile;
  }
  
  /**
   * Container for certain codec-related information.
   */
  public static final class CodecInfo
  {
    /** Video codec */
    public VideoCodec videoCodec;
    /** Audio codec */
    public AudioCodec audioCodec;
    /** Video profile */
    public VideoProfile profile;
    /** Video level */
    public VideoProfileLevel level;
    
    public CodecInfo()
    {
      this.videoCodec = VideoCodec.NONE;
      this.audioCodec = AudioCodec.NONE;
      this.profile = VideoProfile.NONE;
      this.level = VideoProfileLevel.NONE;
    }
  }
  
  /**
   * Container for resolution information.
   */
  public static final class Resolution
  {
    /** Horizontal resolution/width */
    public int width;
    /** Vertical resolution/height */
    public int height;
    
    /**
     * Both fields start at 0, which is what defaultResolution holds until changed.
     */
    public Resolution() {}
  }
}
