/*
 * Fetches revocation data with an HTTP GET from a fixed URL built once in a static block, and
 * returns the downloaded bytes, logging every failure.
 */
package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

public final class RevocationDataRetriever
{
  public static String logTag = "RevocationDataRetriever";

  public static URL revocationUrl;

  static
  {
    // If the URL cannot be built, the error is only logged and revocationUrl stays null for the
    // request built later.
    try
    {
      revocationUrl = new URL("http://go.microsoft.com/fwlink/?LinkId=110086");
    }
    catch (Exception e)
    {
      DRMUtilities.logErrorWithCause(logTag, "Error while constructing " +
          "revocation URL: " + e.getMessage(), e);
    }
  }

  /**
   * Retrieves the revocation data from the remote revocation data source
   * @return The revocation data as a byte array
   */
  public static byte[] fetchRevocationData()
  {
    try
    {
      HttpDataRetriever.RetrievalRequest request = new HttpDataRetriever.RetrievalRequest("RevocationData",
          HttpDataRetriever.HttpMethod.GET,
          revocationUrl,
          0,
          false);

      HttpDataRetriever.RetrievalResult result = new HttpDataRetriever.RetrievalResult();

      // download fills the result object passed in, so the bytes are read from result.data
      // afterwards.
      HttpDataRetriever.download(request, result);

      return result.data;
    }
    /* pass DRMAgentExceptions through unchanged */
    catch (DRMAgentException e)
    {
      // This catch must stay before the general one; otherwise an agent exception would be
      // rewrapped and lose its own DRMError, while other exceptions become IO_HTTP_ERROR.
      final String errorString = "Error occurred while retrieving revocation data: " + e.getMessage();
      DRMUtilities.logErrorWithCause(logTag, errorString, e);
      throw e;
    }
    catch (Exception e)
    {
      final String errorString = "Error occurred while retrieving revocation data: " + e.getMessage();
      DRMUtilities.logErrorWithCause(logTag, errorString, e);
      throw new DRMAgentException(errorString, DRMError.IO_HTTP_ERROR, e);
    }
  }

}
