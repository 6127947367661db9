package com.obmelia.drmagent.v2.internal;

/**
 * Fixed values identifying this library build, kept as mutable public statics.
 */
public final class BuildInfo
{
  /** Current version of the DRM Agent library */
  public static String version = "1.4.8.e";
  /** Build date for this version */
  public static String buildDate = "Jan 28 2015";
  /** Commit hash of this build */
  public static String commitHash = "889753bcf1274bec84d856864559b4f72e51f075";
}
