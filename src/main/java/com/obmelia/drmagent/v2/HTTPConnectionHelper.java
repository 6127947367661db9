package com.obmelia.drmagent.v2;

import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public interface HTTPConnectionHelper {

   /**
    * Passed to rewriteURL so that one helper can rewrite URLs differently per request kind.
    * UNKNOWN covers requests that fit no other value.
    */
   public static enum RequestType
   {
       PLAYREADY_LICENSE_ACQUISITION,
       PLAYREADY_LICENSE_ACKNOWLEDGEMENT,
       PLAYREADY_JOIN_DOMAIN,
       PLAYREADY_LEAVE_DOMAIN,
       PLAYREADY_REVOCATION_LIST_RETRIEVAL,
       WMDRM_LICENSE_ACQUISITION,
       CLOCK_SYNCH,
       MEDIA_DESCRIPTOR,
       MEDIA_SEGMENT,
       UNKNOWN
   };

   /**
    * Allows setup of the HTTP client instance being used for the HTTP request.
    *
    * @param httpClient the HTTP Client instance being used for the HTTPRequestBase
    * @param url the target URL of the HTTPRequestBase
    */
   public abstract void setupClient(HttpClient httpClient, URL url);

   /**
    * Allows setup of the HTTPRequestBase instance being used for the HTTP
    * request.
    *
    * @param request the HTTPRequestBase which will be issued
    * @param url the target URL of the HTTPRequestBase
    */
   public  abstract void setupRequest(HttpRequestBase request, URL url);
   
   /**
    * Allows processing of the HTTPResponse received for the HTTP
    * request.
    *
    * @param response the HTTPResponse transmitted from the server
    * @param url the target URL of the HTTPRequestBase
    */
   public abstract void processResponse(HttpResponse response, URL url);
   
   /**
    * Allow rewriting of the URL just prior to connection being made.
    *
    * @param url			given url that will be rewritten
    * @param requestType	give request type
    */
   public abstract URL rewriteURL(final RequestType requestType, final URL url);
}
