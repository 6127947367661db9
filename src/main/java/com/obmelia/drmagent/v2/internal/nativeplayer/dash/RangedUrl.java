/*
 * Pairs a location with an optional byte-range string; url holds either a resolved URL or a raw
 * template String.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import java.net.URL;

final class RangedUrl {
   public String range;
   public Object url;

   public RangedUrl(URL url, String range) {
      this.url = url;
      this.range = range;
   }

   public RangedUrl(String url) {
      this.url = url;
   }

   public final String toString() {
      return "RangedURL{_url=" + this.url + ", _range='" + this.range + '\'' + '}';
   }
}
