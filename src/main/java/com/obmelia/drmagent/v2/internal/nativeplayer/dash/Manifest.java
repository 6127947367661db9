/*
 * Downloads an MPD document (or uses text already set), parses it with a namespace-aware
 * XmlPullParser, and builds a map of DashRepresentation objects. Parsing descends MPD, Period,
 * AdaptationSet and Representation. MpdContext holds the inherited state: base URL, segment info,
 * codecs, sizes and protection. Each level saves that state before reading its children and
 * restores it at its end tag. Segment lists come from SegmentTemplate, SegmentList or SegmentBase,
 * and each segment's URL template is expanded before it is added to its representation. load must
 * run before representations is read; it also records the protection data that fetchProtectionData
 * returns, and isUpToDate reports whether a dynamic manifest's update period has run out.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import com.obmelia.drmagent.v2.internal.HttpDataRetriever;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.subtitle.UrlResource;
import com.obmelia.drmagent.v2.utils.Base64;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class Manifest extends UrlResource implements Comparable {
   /**
    * Matches durations with optional hours, minutes and seconds, where seconds may have a
    * fraction. Groups 2, 4 and 6 hold the numbers; for example "PT1H30M" gives "1", "30" and null.
    */
   private static final Pattern durationPattern = Pattern.compile("PT((\\d+)H)?((\\d+)M)?((\\d+(.\\d+)?)S)?");
   /**
    * Shared by all instances and created on the first load. It is set namespace-aware so that
    * getNamespace works in parseContentProtection.
    */
   private static XmlPullParserFactory parserFactory;
   /**
    * First set from mediaPresentationDuration in whole seconds, or -1 when that is absent. It is
    * reset to 0 and summed from the first segment timeline met during load.
    */
   public long currentTime;
   /**
    * Exists only while load is parsing and is cleared afterwards.
    */
   private MpdContext context;
   public boolean dynamic;
   /**
    * Seconds from minimumUpdatePeriod, or null when the attribute is absent or does not match the
    * duration pattern.
    */
   public Double minimumUpdatePeriod;
   /**
    * Holds maxSegmentDuration in seconds, or null when absent.
    */
   public Double maxEndTime;
   /**
    * Filtered document text. When it is already set, load parses it without fetching anything.
    */
   private String mpdText = null;
   /**
    * Holds either decoded bytes from a pro element or the marker string "cenc". Bytes replace the
    * marker, but the marker never replaces bytes.
    */
   private Object protectionData;
   private XmlPullParser parser;
   /**
    * Handed to each DashRepresentation that is built, then dropped at the end of load.
    */
   private Map<String, DashRepresentation> representationCache;
   /**
    * Null until load runs. Once it is non-null, later load calls do nothing.
    */
   public Map<String, DashRepresentation> representations;
   /**
    * Wall-clock time in milliseconds after which a dynamic manifest counts as out of date; null
    * when there is no update period.
    */
   private Long updateDeadline;

   @Override
   public final int compareTo(Object other) {
      // Orders manifests by URL string. An argument that is not a Manifest throws
      // ClassCastException.
      Manifest manifest = (Manifest)other;
      return this.url.toString().compareTo(manifest.url.toString());
   }

   Manifest(URL url, Map<String, DashRepresentation> representationCache) {
      // The base class receives the URL and true; the map may be null, as fetchProtectionData
      // passes.
      super(url, true);
      this.representationCache = representationCache;
   }

   private String attributeString(String name, String defaultValue) {
      // Reads the attribute with no namespace from the current start tag, or returns the default
      // when it is missing.
      String value = this.parser.getAttributeValue((String)null, name);
      String result = defaultValue;
      if(value != null) {
         result = value;
      }

      return result;
   }

   private Integer attributeInt(String name, Integer defaultValue) {
      String value = this.parser.getAttributeValue((String)null, name);
      Integer result = defaultValue;
      if(value != null) {
         // An empty or whitespace-only value falls back to the default. Other non-numeric text
         // throws NumberFormatException.
         if(value.trim().length() > 0) {
            result = Integer.valueOf(Integer.parseInt(value));
         }
      }

      return result;
   }

   private Long attributeLong(String name) {
      String value = this.parser.getAttributeValue((String)null, name);
      Long result;
      // Unlike attributeInt there is no default: an absent or blank value gives null.
      if(value != null && value.trim().length() > 0) {
         result = Long.valueOf(Long.parseLong(value));
      } else {
         result = null;
      }

      return result;
   }

   // Parses a duration of the form PTnHnMnS into seconds.
   private Double attributeSeconds(String name, Double defaultValue) {
      Double seconds = null;
      String value = this.parser.getAttributeValue((String)null, name);
      if(value != null) {
         // matches() needs the whole value to fit the pattern, so any text that does not fit
         // leaves seconds null and returns the default.
         Matcher matcher = durationPattern.matcher(value);
         if(matcher.matches()) {
            // Example: "PT1H2M3.5S" gives 3600, then 3600 + 120 = 3720, then 3720 + 3.5 = 3723.5
            // seconds.
            String group = matcher.group(2);
            double total = 0.0D;
            if(group != null) {
               total = 0.0D + (double)(Integer.parseInt(group) * 3600);
            }

            group = matcher.group(4);
            if(group != null) {
               total = total + (double)(Integer.parseInt(group) * 60);
            }

            seconds = total;
            group = matcher.group(6);
            if(group != null) {
               seconds = total + Double.parseDouble(group);
            }
         }
      }

      Double result = seconds;
      if(seconds == null) {
         result = defaultValue;
      }

      return result;
   }

   // Advances the parser to the end tag of the current element.
   private void skipElement() throws Exception {
      // Expects the parser to be on a start tag. XmlPullParser reports the same depth for a start
      // tag and its matching end tag, so the loop stops at that end tag (event 3) and passes the
      // end tags of deeper children.
      int depth = this.parser.getDepth();

      while(this.parser.getDepth() > depth || this.parser.getEventType() != 3) {
         this.parser.next();
      }

   }

   private boolean parseBaseUrl(String name) throws Exception {
      boolean handled;
      // Consumes the whole BaseURL element. Only the first text at each level takes effect,
      // because parseMpd clears baseUrlSet when it enters a Period, AdaptationSet or
      // Representation.
      if(name.equals("BaseURL")) {
         handled = true;

         for(int event = this.parser.next(); event != 3; event = this.parser.next()) {
            if(this.parser.getEventType() == 4 && !this.context.baseUrlSet) {
               this.context.baseUrl = new URL(this.context.baseUrl, this.parser.getText());
               this.context.baseUrlSet = true;
            }
         }
      } else {
         handled = false;
      }

      return handled;
   }

   private MpdContext.SegmentInfo.Segment getOrCreateSegment(int index) {
      MpdContext.SegmentInfo segmentInfo = this.context.segmentInfo;
      MpdContext.SegmentInfo.Segment segment;
      // An index inside the list returns the existing segment. Otherwise exactly one segment is
      // appended and numbered from startNumber, which then goes up by one; callers pass indexes in
      // ascending order from the list's end.
      if(index < segmentInfo.segments.size()) {
         segment = segmentInfo.segments.get(index);
      } else {
         MpdContext.SegmentInfo.Segment created = new MpdContext.SegmentInfo.Segment();
         int number = segmentInfo.startNumber++;
         created.number = number;
         segmentInfo.segments.add(created);
         segment = created;
      }

      return segment;
   }

   private void parseSegmentTimeline(int index, boolean accumulateDuration) throws Exception {
      // Each S entry gives a start t (or continues from where the previous entry ended), a
      // duration d and a repeat count r, and writes r + 1 segments. Example with timescale 1000:
      // t=0, d=2000, r=2 gives segments at 0, 2000 and 4000, and the next S starts at 6000 unless
      // it has its own t.
      long nextTime = 0L;
      int event = this.parser.next();

      while(true) {
         while(event != 3) {
            long time = nextTime;
            if(event == 2) {
               if(this.parser.getName().equals("S")) {
                  Long startTime = this.attributeLong("t");
                  if(startTime != null) {
                     time = startTime.longValue();
                  } else {
                     time = nextTime;
                  }

                  int repeat = 0;
                  Long durationValue = this.attributeLong("d");
                  long duration;
                  if(durationValue == null) {
                     // Without d, the one segment runs to the end of the period. For example, a 10
                     // s period at timescale 1000 with time 4000 gives a duration of 10000 - 4000
                     // = 6000, and r is ignored.
                     duration = (long)(this.context.periodDuration * (double)this.context.segmentInfo.timescale) - time;
                  } else {
                     duration = durationValue.longValue();
                     repeat = this.attributeInt("r", Integer.valueOf(0)).intValue();
                  }

                  for(int i = 0; i <= repeat; index = index + 1) {
                     MpdContext.SegmentInfo.Segment segment = this.getOrCreateSegment(index);
                     segment.time = time;
                     segment.duration = duration;
                     ++i;
                     time += duration;
                  }

                  nextTime = time;
                  // Adds (r + 1) * d / timescale seconds, which is 6 in the example above. Because
                  // currentTime is a long, each addition is truncated to whole seconds.
                  if(accumulateDuration) {
                     this.currentTime = (long)((double)this.currentTime + (double)((long)(repeat + 1) * duration) / (double)this.context.segmentInfo.timescale);
                  }
               }

               // Moves to the end tag of the S element or any other child, so that next() carries
               // on with the siblings.
               this.skipElement();
            }

            event = this.parser.next();
         }

         // Reached at the SegmentTimeline end tag.
         return;
      }
   }

   private void parseSegmentsByDuration(int index, long duration) throws Exception {
      // With no period duration, the period is estimated as duration times the current segment
      // count. An empty list therefore leaves it at 0, and no segments are made.
      if(this.context.periodDuration == 0.0D) {
         this.context.periodDuration = (double)duration / (double)this.context.segmentInfo.timescale * (double)this.context.segmentInfo.segments.size();
      }

      // Splits the period into equal slices of duration ticks and cuts the last slice short.
      // Example: a 10 s period, timescale 1000 and duration 4000 give 0/4000, 4000/4000 and
      // 8000/2000.
      long total = (long)(this.context.periodDuration * (double)this.context.segmentInfo.timescale);
      long time = 0L;

      // The duration > 0 test keeps a zero or negative duration from looping forever.
      while(time < total && duration > 0L) {
         if(duration > total - time) {
            duration = total - time;
         }

         MpdContext.SegmentInfo.Segment segment = this.getOrCreateSegment(index);
         segment.time = time;
         segment.duration = duration;
         time += duration;
         ++index;
      }

   }

   private void parseSegmentTemplate() throws Exception {
      // A template starts a fresh segment list and numbering. media and index are kept as raw
      // template strings in RangedUrl(String) and are expanded per segment later, in parseMpd.
      this.context.segmentInfo.segments = new ArrayList<>();
      this.context.segmentInfo.startNumber = 0;
      Integer duration = this.attributeInt("duration", (Integer)null);
      this.context.segmentInfo.startNumber = this.attributeInt("startNumber", Integer.valueOf(this.context.segmentInfo.startNumber)).intValue();
      String media = this.attributeString("media", (String)null);
      String index = this.attributeString("index", (String)null);
      // An index string that matches neither placeholder pattern becomes the index for the whole
      // representation and is not copied onto the segments.
      if(index != null && !index.matches(".*\\$Number(%0\\d*d)?\\$.*") && !index.matches(".*\\$Time(%0\\d*d)\\$.*")) {
         this.context.segmentInfo.indexRange = new RangedUrl(index);
         index = null;
      }

      // The "initialization" spelling wins over "initialisation" when both are present.
      String initialization = this.attributeString("initialization", this.attributeString("initialisation", (String)null));
      if(initialization != null) {
         this.context.segmentInfo.initialization = new RangedUrl(initialization);
      }

      int event = this.parser.next();

      while(event != 3) {
         if(event == 2) {
            String name = this.parser.getName();
            if(name.equals("SegmentTimeline")) {
               // currentTime is reset and summed only for the first timeline met during this load;
               // later timelines pass false and add nothing.
               if(!this.context.hasTimeline) {
                  this.currentTime = 0L;
               }

               this.parseSegmentTimeline(0, !this.context.hasTimeline);
               this.context.hasTimeline = true;
               // A timeline takes precedence over the duration attribute, so
               // parseSegmentsByDuration is not run.
               duration = null;
            } else if(!this.parseSegmentInfoElement(name)) {
               this.skipElement();
            }
         }

         event = this.parser.next();
      }

      if(duration != null) {
         this.parseSegmentsByDuration(0, (long)duration.intValue());
      }

      Iterator<MpdContext.SegmentInfo.Segment> iterator = this.context.segmentInfo.segments.iterator();

      while(iterator.hasNext()) {
         MpdContext.SegmentInfo.Segment segment = iterator.next();
         // Every segment gets the same media template, including segments made from a duration;
         // expandTemplate later fills in each segment's number and time.
         segment.media = new RangedUrl(media);
         if(index != null) {
            segment.index = new RangedUrl(index);
         }
      }

   }

   private void parseSegmentList() throws Exception {
      // Unlike a template, a list appends to the segments it inherits, starting at initialSize.
      // The inherited list is a copy made by the SegmentInfo copy constructor.
      this.context.segmentInfo.startNumber = this.attributeInt("startNumber", Integer.valueOf(this.context.segmentInfo.startNumber)).intValue();
      Integer duration = this.attributeInt("duration", (Integer)null);
      int initialSize = this.context.segmentInfo.segments.size();
      boolean timelineSeen = false;
      int event = this.parser.next();

      for(int index = initialSize; event != 3; event = this.parser.next()) {
         if(event == 2) {
            String name = this.parser.getName();
            if(name.equals("SegmentURL")) {
               // SegmentURL entries take indexes in document order, each creating or reusing the
               // segment at that position.
               int nextIndex = index + 1;
               MpdContext.SegmentInfo.Segment segment = this.getOrCreateSegment(index);
               String media = this.attributeString("media", (String)null);
               String indexRange = this.attributeString("indexRange", (String)null);
               if(indexRange != null) {
                  // With an indexRange, the index URL comes from the "index" attribute, or from
                  // the media path when that is absent, and carries that byte range.
                  segment.index = this.context.buildRangedUrl(this.attributeString("index", media), indexRange);
               }

               // A missing mediaRange means the whole resource, and a missing media path resolves
               // to the current base URL itself.
               segment.media = this.context.buildRangedUrl(media, this.attributeString("mediaRange", (String)null));
               this.skipElement();
               index = nextIndex;
            } else if(name.equals("SegmentTimeline")) {
               if(!timelineSeen) {
                  this.currentTime = 0L;
                  timelineSeen = true;
               }

               // The timeline also writes from initialSize, so it sets the times and durations of
               // the SegmentURL segments made in this same list, in order.
               this.parseSegmentTimeline(initialSize, !this.context.hasTimeline);
               duration = null;
            } else if(!this.parseSegmentInfoElement(name)) {
               this.skipElement();
            }
         }
      }

      // hasTimeline is set only after the loop, so every timeline inside this one list still adds
      // to currentTime when none was seen before.
      if(timelineSeen) {
         this.context.hasTimeline = true;
      }

      if(duration != null) {
         this.parseSegmentsByDuration(initialSize, (long)duration.intValue());
      }

   }

   private boolean parseSegmentInfo(String name, int defaultTimescale) throws Exception {
      boolean handled;
      // Only SegmentBase, SegmentTemplate and SegmentList are handled. A missing timescale keeps
      // the inherited one, for example 90000 from an enclosing AdaptationSet.
      if(!name.equals("SegmentBase") && !name.equals("SegmentTemplate") && !name.equals("SegmentList")) {
         handled = false;
      } else {
         this.context.segmentInfo.timescale = this.attributeInt("timescale", Integer.valueOf(defaultTimescale)).intValue();
         if(name.equals("SegmentBase")) {
            // Clearing the segments makes parseMpd build one segment covering the whole period at
            // the base URL.
            this.context.segmentInfo.segments = new ArrayList<>();
            String indexRange = this.attributeString("indexRange", (String)null);
            if(indexRange != null) {
               // A null path makes the range apply to the current base URL itself.
               this.context.segmentInfo.indexRange = this.context.buildRangedUrl((String)null, indexRange);
            }

            int event = this.parser.next();

            while(event != 3) {
               if(event == 2 && !this.parseSegmentInfoElement(this.parser.getName())) {
                  this.skipElement();
               }

               event = this.parser.next();
            }
         } else if(name.equals("SegmentTemplate")) {
            this.parseSegmentTemplate();
         } else {
            this.parseSegmentList();
         }

         handled = true;
      }

      return handled;
   }

   private boolean parseSegmentInfoElement(String name) throws Exception {
      boolean handled;
      // Both children read their attributes through parseRangedUrl, which also consumes the
      // element.
      if(name.equals("Initialisation")) {
         this.context.segmentInfo.initialization = this.parseRangedUrl();
         handled = true;
      } else if(name.equals("RepresentationIndex")) {
         this.context.segmentInfo.indexRange = this.parseRangedUrl();
         handled = true;
      } else {
         handled = false;
      }

      return handled;
   }

   private boolean parseContentProtection(String name) throws Exception {
      boolean handled;
      check: {
         if(name.equals("ContentProtection")) {
            // The scheme is lowercased before it is compared, so letter case in the attribute does
            // not matter. Unrecognised schemes return false, and the caller skips the element.
            String scheme = this.attributeString("schemeIdUri", "").toLowerCase();
            if(!scheme.equals("urn:uuid:79f0049a-4098-8642-ab92-e65be0885f95") && !scheme.equals("urn:uuid:9a04f079-9840-4286-ab92-e65be0885f95") && !scheme.equals("urn:mpeg:dash:mp4protection:2011") && !scheme.equals("urn:uuid:9a04f079-9840-4286-ab92e65be0885f95")) {
               handled = false;
               break check;
            }

            for(int event = this.parser.next(); event != 3; event = this.parser.next()) {
               if(event == 2) {
                  // getNamespace depends on the parser factory having been made namespace-aware in
                  // load.
                  if(this.parser.getName().equals("pro") && this.parser.getNamespace().equals("urn:microsoft:playready")) {
                     for(int proEvent = this.parser.next(); proEvent != 3; proEvent = this.parser.next()) {
                        if(proEvent == 2) {
                           this.skipElement();
                        } else if(proEvent == 4) {
                           // The pro element's text is the Base64 payload. Its child elements are
                           // skipped, and a later text event overwrites an earlier one.
                           this.context.protection = Base64.decode(this.parser.getText());
                        }
                     }
                  } else {
                     this.skipElement();
                  }
               }
            }

            // Without a payload, the "cenc" marker still makes the representation count as
            // protected. A payload read from an earlier ContentProtection element is kept.
            if(this.context.protection == null) {
               this.context.protection = "cenc";
            }

            handled = true;
            break check;
         }

         handled = false;
      }

      return handled;
   }

   private void parseMpd() throws Exception {
      // Called with the parser on the MPD start tag; it returns at the MPD end tag.
      String type = this.attributeString("type", "static");
      this.dynamic = type.equals("dynamic");
      this.context.mediaDuration = this.attributeSeconds("mediaPresentationDuration", Double.valueOf(0.0D)).doubleValue();
      // Example: "PT10M" gives 600 s, so currentTime is 600; an absent duration gives -1.
      this.currentTime = Math.round(this.context.mediaDuration > 0.0D ? this.context.mediaDuration : -1.0D);
      this.minimumUpdatePeriod = this.attributeSeconds("minimumUpdatePeriod", (Double)null);
      this.maxEndTime = this.attributeSeconds("maxSegmentDuration", (Double)null);
      if(this.minimumUpdatePeriod != null) {
         // Example: a minimumUpdatePeriod of 2.5 s sets the deadline to now + 2500 ms.
         this.updateDeadline = Long.valueOf(System.currentTimeMillis() + (long)(this.minimumUpdatePeriod.doubleValue() * 1000.0D));
      } else {
         this.updateDeadline = null;
      }

      for(int event = this.parser.next(); event != 3; event = this.parser.next()) {
         if(event == 2) {
            String name = this.parser.getName();
            if(name.equals("Period")) {
               // By default a period starts where the previous one ended and runs to the end of
               // the media. Example: media of 600 s after a period 0..300 gives start 300 and
               // duration 600 - 300 = 300.
               this.context.periodStart = this.attributeSeconds("start", Double.valueOf(this.context.periodStart + this.context.periodDuration)).doubleValue();
               this.context.periodDuration = this.attributeSeconds("duration", Double.valueOf(this.context.mediaDuration - this.context.periodStart)).doubleValue();
               boolean bitstreamSwitching = false;
               String switching = this.parser.getAttributeValue((String)null, "bitstreamSwitching");
               if(switching != null) {
                  switching = switching.trim();
                  if(switching.length() > 0) {
                     bitstreamSwitching = Boolean.parseBoolean(switching);
                  }
               }

               this.context.bitstreamSwitching = bitstreamSwitching;
               // Saving and restoring at each level keeps one sibling's BaseURL or segment
               // settings from leaking into the next. Clearing baseUrlSet lets this level's own
               // BaseURL apply once.
               URL periodBaseUrl = this.context.baseUrl;
               boolean periodBaseUrlSet = this.context.baseUrlSet;
               this.context.baseUrlSet = false;
               // The copy constructor copies the list but not the Segment objects, so the list
               // held by the outer level can be restored later.
               MpdContext.SegmentInfo periodSegmentInfo = new MpdContext.SegmentInfo(this.context.segmentInfo);
               int periodEvent = this.parser.next();

               while(periodEvent != 3) {
                  if(periodEvent == 2) {
                     String periodChild = this.parser.getName();
                     if(periodChild.equals("AdaptationSet")) {
                        URL setBaseUrl = this.context.baseUrl;
                        boolean setBaseUrlSet = this.context.baseUrlSet;
                        this.context.baseUrlSet = false;
                        MpdContext.SegmentInfo setSegmentInfo = new MpdContext.SegmentInfo(this.context.segmentInfo);
                        // Adaptation-set attributes become the defaults for its representations,
                        // and protection is cleared at the start of each set.
                        this.context.id = this.attributeString("id", (String)null);
                        this.context.mimeType = this.attributeString("mimeType", (String)null);
                        this.context.lang = this.attributeString("lang", (String)null);
                        this.context.width = this.attributeInt("width", Integer.valueOf(0)).intValue();
                        this.context.height = this.attributeInt("height", Integer.valueOf(0)).intValue();
                        this.context.codecs = this.attributeString("codecs", (String)null);
                        this.context.protection = null;

                        for(int setEvent = this.parser.next(); setEvent != 3; setEvent = this.parser.next()) {
                           if(setEvent == 2) {
                              String setChild = this.parser.getName();
                              if(setChild.equals("Representation")) {
                                 URL representationBaseUrl = this.context.baseUrl;
                                 boolean representationBaseUrlSet = this.context.baseUrlSet;
                                 this.context.baseUrlSet = false;
                                 MpdContext.SegmentInfo representationSegmentInfo = new MpdContext.SegmentInfo(this.context.segmentInfo);
                                 // These values are saved so that the next Representation starts
                                 // again from the set's values. bandwidth and representationId are
                                 // not saved; they are overwritten for each representation.
                                 String savedId = this.context.id;
                                 String savedMimeType = this.context.mimeType;
                                 String savedCodecs = this.context.codecs;
                                 int savedWidth = this.context.width;
                                 int savedHeight = this.context.height;
                                 Object savedProtection = this.context.protection;
                                 this.context.bandwidth = this.attributeInt("bandwidth", Integer.valueOf(0)).intValue();
                                 this.context.representationId = this.attributeString("id", "");
                                 this.context.mimeType = this.attributeString("mimeType", this.context.mimeType);
                                 this.context.width = this.attributeInt("width", Integer.valueOf(this.context.width)).intValue();
                                 this.context.height = this.attributeInt("height", Integer.valueOf(this.context.height)).intValue();
                                 this.context.codecs = this.attributeString("codecs", this.context.codecs);

                                 for(int representationEvent = this.parser.next(); representationEvent != 3; representationEvent = this.parser.next()) {
                                    if(representationEvent == 2) {
                                       String representationChild = this.parser.getName();
                                       if(!this.parseSegmentInfo(representationChild, this.context.segmentInfo.timescale) && !this.parseBaseUrl(representationChild) && !this.parseContentProtection(representationChild)) {
                                          this.skipElement();
                                       }
                                    }
                                 }

                                 MpdContext.SegmentInfo.Segment segment;
                                 // When no segment info made any segments, as after a SegmentBase,
                                 // one segment covers the whole period at the base URL. For
                                 // example, 600 s at timescale 1000 gives a duration of 600000.
                                 if(this.context.segmentInfo.segments.isEmpty()) {
                                    segment = this.getOrCreateSegment(0);
                                    segment.media = this.context.buildRangedUrl((String)null, (String)null);
                                    segment.duration = (long)(this.context.periodDuration * (double)this.context.segmentInfo.timescale);
                                 }

                                 StringBuilder key = new StringBuilder();
                                 String idPrefix;
                                 if(this.context.id == null) {
                                    idPrefix = "";
                                 } else {
                                    idPrefix = this.context.id;
                                 }

                                 // The key is the set id followed by the representation id: "1"
                                 // and "v720" give "1v720". A repeated key replaces the earlier
                                 // entry in representations.
                                 DashRepresentation representation = new DashRepresentation(key.append(idPrefix).append(this.context.representationId).toString(), this.representationCache);
                                 representation.bitrate = this.context.bandwidth;
                                 representation.width = this.context.width;
                                 representation.height = this.context.height;
                                 representation.timescale = this.context.segmentInfo.timescale;
                                 representation.language = this.context.lang;
                                 representation.mimeType = this.context.mimeType;
                                 representation.codecs = this.context.codecs;
                                 // Index and initialization templates are expanded without a
                                 // segment.
                                 representation.dataSource = this.context.expandTemplate(this.context.segmentInfo.indexRange, (MpdContext.SegmentInfo.Segment)null);
                                 if(this.context.protection != null) {
                                    // isIndexed marks the protected representations that
                                    // fetchProtectionData searches.
                                    representation.isIndexed = true;
                                    // The first protection data wins unless it is the "cenc"
                                    // marker, which decoded bytes may replace.
                                    if(this.protectionData == null || this.protectionData.equals("cenc")) {
                                       this.protectionData = this.context.protection;
                                    }
                                 }

                                 if(this.context.segmentInfo.initialization != null && representation.initChunk == null) {
                                    representation.initChunk = new Chunk(this.context.expandTemplate(this.context.segmentInfo.initialization, (MpdContext.SegmentInfo.Segment)null));
                                 }

                                 Iterator<MpdContext.SegmentInfo.Segment> segments = this.context.segmentInfo.segments.iterator();

                                 while(segments.hasNext()) {
                                    MpdContext.SegmentInfo.Segment current = segments.next();
                                    // Each segment's media template is expanded with that
                                    // segment's number and time before it is added.
                                    representation.addSegment(current.time, current.duration, this.context.expandTemplate(current.media, current));
                                 }

                                 this.representations.put(representation.representationId, representation);
                                 this.context.id = savedId;
                                 this.context.mimeType = savedMimeType;
                                 this.context.segmentInfo = representationSegmentInfo;
                                 this.context.baseUrl = representationBaseUrl;
                                 this.context.baseUrlSet = representationBaseUrlSet;
                                 this.context.width = savedWidth;
                                 this.context.height = savedHeight;
                                 this.context.codecs = savedCodecs;
                                 this.context.protection = savedProtection;
                              } else if(!this.parseSegmentInfo(setChild, this.context.segmentInfo.timescale) && !this.parseBaseUrl(setChild) && !this.parseContentProtection(setChild)) {
                                 this.skipElement();
                              }
                           }
                        }

                        // id, mimeType and lang are set only at set level, so they are cleared
                        // rather than restored.
                        this.context.id = null;
                        this.context.mimeType = null;
                        this.context.lang = null;
                        this.context.segmentInfo = setSegmentInfo;
                        this.context.baseUrl = setBaseUrl;
                        this.context.baseUrlSet = setBaseUrlSet;
                     } else if(!this.parseSegmentInfo(periodChild, this.context.segmentInfo.timescale) && !this.parseBaseUrl(periodChild)) {
                        this.skipElement();
                     }
                  }

                  periodEvent = this.parser.next();
               }

               this.context.segmentInfo = periodSegmentInfo;
               this.context.baseUrl = periodBaseUrl;
               this.context.baseUrlSet = periodBaseUrlSet;
            } else if(!this.parseBaseUrl(name)) {
               this.skipElement();
            }
         }
      }

   }

   private RangedUrl parseRangedUrl() throws Exception {
      // The lowercase "range" attribute is preferred over "Range". skipElement then moves to the
      // end tag.
      RangedUrl rangedUrl = this.context.buildRangedUrl(this.attributeString("sourceURL", ""), this.attributeString("range", this.attributeString("Range", (String)null)));
      this.skipElement();
      return rangedUrl;
   }

   public static byte[] fetchProtectionData(URL url) throws Exception {
      // Passes no representation cache, then fully loads the manifest.
      Manifest manifest = new Manifest(url, (Map<String, DashRepresentation>)null);
      manifest.load();
      byte[] result;
      if(manifest.protectionData == null) {
         result = null;
      } else {
         // Explicit decoded bytes are returned directly.
         if(!manifest.protectionData.equals("cenc")) {
            result = (byte[])manifest.protectionData;
            return result;
         }

         // Only the "cenc" marker is known, so the method searches for a protected video/mp4
         // representation that has an init chunk. HashMap iteration order decides which match is
         // used, and null is returned when there is none.
         Iterator<Map.Entry<String, DashRepresentation>> iterator = manifest.representations.entrySet().iterator();

         DashRepresentation representation;
         do {
            if(!iterator.hasNext()) {
               return null;
            }

            representation = iterator.next().getValue();
         } while(!representation.isIndexed || !"video/mp4".equals(representation.mimeType) || representation.initChunk == null);

         ChunkLoader loader = new ChunkLoader(DRMUtilities.getDefaultHttpClient());
         // Downloads the init chunk synchronously and returns its raw bytes.
         loader.loadSync(representation.initChunk);
         result = representation.initChunk._data;
      }

      return result;
   }

   public final boolean isUpToDate() {
      // Static manifests, and dynamic ones without minimumUpdatePeriod, are always up to date;
      // other dynamic ones are up to date until the deadline passes.
      return !this.dynamic || this.updateDeadline == null || System.currentTimeMillis() < this.updateDeadline.longValue();
   }

   public final void load() throws Exception {
      // A non-null representations map acts as the run-once guard.
      if(this.representations == null) {
         this.representations = new HashMap<>();
         if(parserFactory == null) {
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
         }

         this.parser = parserFactory.newPullParser();
         String cacheName;
         if(this.mpdText == null) {
            // The cache name is the MD5 hex of the URL plus ".mpd", so the same URL always uses
            // the same cache entry.
            cacheName = DRMUtilities.md5Hex(this.url.toString().getBytes()) + ".mpd";
            HttpDataRetriever.RetrievalRequest request = new HttpDataRetriever.RetrievalRequest(cacheName, HttpDataRetriever.HttpMethod.GET, this.url, 0, true);
            // The request's clearCache flag follows the inherited secure flag.
            request.clearCache = this.secure;
            byte[] data = HttpDataRetriever.retrieve(request, this.listener).data;
            int length = data.length;
            int offset = 0;
            // Skip a UTF-8 byte order mark.
            if(length >= 3 && data[0] == -17 && data[1] == -69 && data[2] == -65) {
               length -= 3;
               offset = 3;
            } else {
               length = data.length;
            }

            // The bytes are decoded with the platform's default charset and then filtered, with
            // the manifest URL passed along.
            this.mpdText = DRMAgentImpl.filterDescriptorString(new String(data, offset, length), this.url);
         } else {
            cacheName = null;
         }

         this.parser.setInput(new StringReader(this.mpdText));

         // Event 1 is END_DOCUMENT and event 2 is START_TAG. Each MPD element gets a fresh context
         // that starts from the manifest URL.
         for(int event = this.parser.getEventType(); event != 1; event = this.parser.next()) {
            if(event == 2) {
               if(this.parser.getName().equals("MPD")) {
                  this.context = new MpdContext(this.url);
                  this.parseMpd();
               } else {
                  this.skipElement();
               }
            }
         }

         if(this.dynamic) {
            // Deleting the cached copy of a dynamic manifest means the next fetch of this URL does
            // not find it in the cache.
            CacheManager.delete(cacheName);
         }

         // Releases the parse state; only representations and the top-level fields stay.
         this.parser = null;
         this.context = null;
         this.representationCache = null;
      }

   }

   /**
    * Mutable state shared by the parse methods; parseMpd overwrites it as it descends and restores
    * it as elements close.
    */
   private static final class MpdContext {
      public double mediaDuration;
      public int bandwidth;
      public URL baseUrl;
      public boolean baseUrlSet;
      public boolean bitstreamSwitching;
      public String codecs;
      public double periodDuration;
      public double periodStart;
      public Object protection;
      public int width;
      public int height;
      public String id;
      public String lang;
      public String mimeType;
      public String representationId;
      /**
       * True once any segment timeline has been parsed, which keeps later timelines from adding to
       * currentTime.
       */
      private boolean hasTimeline = false;
      public SegmentInfo segmentInfo = new SegmentInfo();

      private MpdContext(URL baseUrl) {
         this.baseUrl = baseUrl;
      }

      public final RangedUrl buildRangedUrl(String path, String range) throws Exception {
         // Resolves path against the current base URL; a null path keeps the base URL itself.
         // range may be null.
         URL url = this.baseUrl;
         if(path != null) {
            url = new URL(url, path);
         }

         return new RangedUrl(url, range);
      }

      public final RangedUrl expandTemplate(RangedUrl rangedUrl, SegmentInfo.Segment segment) throws Exception {
         RangedUrl result;
         // Only a RangedUrl whose url is a template String is expanded; one holding a URL, or a
         // null argument, is returned as it is.
         if(rangedUrl != null && !(rangedUrl.url instanceof URL)) {
            String template = (String)rangedUrl.url;
            StringBuilder builder = new StringBuilder();
            boolean inIdentifier = false;
            int position = 0;

            // Text between '$' characters alternates between literal parts and identifiers.
            while(position < template.length()) {
               // Alternate parts are separated by '$'. With no further '$', the rest of the string
               // is the last part.
               int end = template.indexOf('$', position);
               if(end == -1) {
                  end = template.length();
               }

               String part = template.substring(position, end);
               position = end + 1;
               if(inIdentifier) {
                  // An empty identifier comes from "$$" and stands for a literal '$'.
                  if(part.equals("")) {
                     builder.append('$');
                  } else {
                     // The default "%01d" prints a plain decimal. Example: "seg-$Number%05d$.m4s"
                     // with number 7 gives "seg-00007.m4s".
                     String format = "%01d";
                     int formatStart = part.indexOf('%');
                     if(formatStart != -1) {
                        format = part.substring(formatStart);
                        part = part.substring(0, formatStart);
                     }

                     if(part.equals("RepresentationID")) {
                        part = this.representationId;
                     } else {
                        Long value = null;
                        if(part.equals("Bandwidth")) {
                           value = Long.valueOf((long)this.bandwidth);
                        } else if(part.equals("Number")) {
                           // Number and Time read the segment, so these identifiers need a
                           // non-null segment.
                           value = Long.valueOf((long)segment.number);
                        } else if(part.equals("Time")) {
                           value = Long.valueOf(segment.time);
                        }

                        // An unknown identifier is appended as bare text without its '$' signs.
                        if(value != null) {
                           part = String.format(format, value);
                        }
                     }

                     builder.append(part);
                  }
               } else {
                  builder.append(part);
               }

               // The flag flips after every part, so a template that starts with '$' begins with
               // an empty literal.
               inIdentifier = !inIdentifier;
            }

            // The expanded text is resolved against the current base URL and keeps the original
            // range.
            result = this.buildRangedUrl(builder.toString(), rangedUrl.range);
         } else {
            result = rangedUrl;
         }

         return result;
      }

      /**
       * Segment-addressing state that is inherited down the hierarchy.
       */
      public static final class SegmentInfo {
         public RangedUrl indexRange;
         public RangedUrl initialization;
         public ArrayList<Segment> segments;
         /**
          * The number given to the next segment that getOrCreateSegment creates.
          */
         public int startNumber;
         /**
          * Ticks per second; segment times and durations are counted in these ticks.
          */
         public int timescale;

         public SegmentInfo() {
            this.startNumber = 0;
            this.segments = new ArrayList<>();
         }

         public SegmentInfo(SegmentInfo other) {
            this.timescale = other.timescale;
            this.initialization = other.initialization;
            this.indexRange = other.indexRange;
            this.startNumber = other.startNumber;
            // The list is copied, but the Segment objects in it are shared with the original.
            this.segments = new ArrayList<>(other.segments);
         }

         /**
          * time and duration are in timescale ticks, while media and index may still hold
          * unexpanded templates.
          */
         public static final class Segment {
            RangedUrl index;
            RangedUrl media;
            int number;
            long time;
            long duration;
         }
      }
   }
}
