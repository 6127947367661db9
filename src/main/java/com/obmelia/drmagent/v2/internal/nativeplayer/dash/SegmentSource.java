package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.dash.DashRepresentation.Segment;
import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistParserCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;

/**
 * An HLS segment source.
 * Given a playlist manifest and a path to a segment, returns content of MPEG-TS segment that belong to the segment. 
 */
class SegmentSource {
  
  /**
   * A handle to Agent instance to use for mux.
   */
  private int muxHandle;

  /**
   * A base URL for the manifest
   */
  private URL baseUrl;

  /**
   * A map from representation ID to representation data
   */
  private Map<String, DashRepresentation> tracks;
  
  /**
   * A lower bound for the target duration as specified in the manifest, if any
   */
  private Double maxEndTime;
  
  /**
   * A current virtual end point of the stream (at the time of update or a last segment)
   */
  private double lastEndTime;
  
  /**
   * A flag whether the source is live (and MPD might be updated later)
   */
  private boolean live;

  /**
   * A currently selected audio track - rendition ID requested by app
   */
  private DashRepresentation audioTrack;

  /**
   * When set, the next muxed segment releases the tracks with -1 instead of its start time.
   */
  public boolean discontinuityPending;
  
  /**
   * A wrapper class for the mux state, gathers all states related to MP4 mux into one object
   */
  private static final class MuxState {
    /**
     * Last requested audio track, if differs from current then reset audio state
     */
    DashRepresentation audioTrack;
    
    /**
     * Last requested video track, if differs from current then reset video state
     */
    DashRepresentation videoTrack;
    
    /**
     * A current loader for chunks (i.e. Init chunk and MoOF chunk)
     */
    ChunkLoader loader;

    /**
     * A list of chunks to mux
     */
    List<Chunk> chunks;

    /**
     * Number of video chunks to mux: the optional init chunk plus the one video segment, so 1 or
     * 2.
     */
    int chunkCount;
    /**
     * Audio chunks added, counting the audio init chunk when present; 0 means no audio overlaps
     * the video segment.
     */
    int audioChunkCount;
    /**
     * Start units of the first overlapping audio segment, set only when an audio init chunk
     * exists, else 0.
     */
    long audioFirstChunk;

    /**
     * Index in chunks where the video chunks begin; always 0, as video goes before audio.
     */
    int nextChunk;

    /**
     * Start time units of the requested video segment
     */
    long firstChunkId; 
    
    /**
     * Total number of chunks in the fragment
     */
    int totalChunks;
    
    /**
     * A requested media start from player
     */
    double requestedStart;
  }

  /**
   * A mux state to keep stateful during segments sequential request 
   */
  private MuxState muxState;

  {
    // Created once per source so the loader and chunk list survive between sequential segment
    // requests.
    muxState = new MuxState();
  }

  /**
   * A pattern to parse paths to segment requests, path should be like the following "/<seg_id>/<rep_id>"
   */
  private static final Pattern PATH_PATTERN = Pattern.compile("/(\\d+)/(.+)");

  /**
   * Initializes a new segment source.
   * @param muxHandle a handle to Agent instance
   * @param baseUrl a base URL for the manifest
   */
  public SegmentSource(int muxHandle, URL baseUrl) {
    this.muxHandle = muxHandle;
    this.baseUrl = baseUrl;
  }
  
  /**
   * Performs update of the origin playlist
   */
  public final void update(Manifest manifest) {
    // Replaces the whole track map; selections are looked up again by ID below so they point at
    // the new objects.
    tracks = manifest.representations;
    live = manifest.dynamic;
    maxEndTime = manifest.maxEndTime;
    
    // In case this update initiated track change...
    if (audioTrack != null) {
      // need to update track request as well
      audioTrack = tracks.get(audioTrack.representationId);
    }

    // Reached on the first load, or when the previously chosen audio ID is gone from the new
    // manifest.
    if (audioTrack == null) {
      // this is primary playlist load - need to select default audio
      // choose first audio track available
      for (Entry<String, DashRepresentation> e : tracks.entrySet()) {
        DashRepresentation value = e.getValue();
        if ("audio/mp4".equals(value.mimeType)) {
          audioTrack = value;
          break;
        }
      }
    }
  }
  
  /**
   * Switches currently playing representation
   * @param representationId a representation Id to select
   */
  public final void selectTrack(String representationId) {
    // Unknown IDs are ignored and the current audio track is kept.
    DashRepresentation r = tracks.get(representationId);
    // will use it later on next segment request...
    if (r != null) {
      audioTrack = r;
    }
  }
  
  /**
   * Creates a master playlist according to its description in MPD in current implementation returns all variants
   * 
   * @param levels restrictions for output playlist, should include only listed below qualities
   * @return a master playlist contents as described in MPD.
   */
  public final String buildMasterPlaylist(List<DRMContent.VideoQualityLevel> levels) {
    StringBuilder masterPlaylist = new StringBuilder();
    masterPlaylist.append("#EXTM3U\n");
    // No quality restrictions: list all representations
    if (levels.size() == 0){
      for (Entry<String, DashRepresentation> entry : tracks.entrySet()) {
        if (!"video/mp4".equals(entry.getValue().mimeType)) {
          continue;
        }
        masterPlaylist.append(String.format("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=%d\n", 
            (int)((entry.getValue().bitrate + audioTrack.bitrate) * 1.1)));
        masterPlaylist.append(String.format("/%s\n", entry.getKey()));
      }
    }
    else {
      // Output follows the order of levels; a level with no video representation of exactly that
      // bitrate is left out.
      for (int i = 0; i < levels.size(); i += 1){
        // rewrite DASH track (representation) names with local RequestID values
        for (Entry<String, DashRepresentation> entry : tracks.entrySet()) {
          DashRepresentation value = entry.getValue();
          if ("video/mp4".equals(value.mimeType)) {
            if (levels.get(i).mBitRate == value.bitrate) { 
              masterPlaylist.append(String.format("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=%d\n", 
                  (int)((value.bitrate + audioTrack.bitrate) * 1.1)));
              masterPlaylist.append(String.format("/%s\n", entry.getKey()));
              break;
            }
          }
        }
      }
    }    
    return masterPlaylist.toString();
    
  }
  
  /**
   * Creates a variant video playlist for the corresponding DASH representation, which is to be used internally by the agent. 
   * 
   * @param path a local request path of the variant as returned earlier by {@code buildMasterPlaylist}
   * @param playlistWriter a writer
   */
  public final void writeMediaPlaylist(String path, PlaylistParserCallback playlistWriter) {
    
    // The path is "/" plus the key used by buildMasterPlaylist, so the leading slash is dropped
    // before lookup.
    DashRepresentation videoTrack = tracks.get(path.substring(1, path.length()));
    if (videoTrack == null) {
      DRMUtilities.logError("dash.SegmentSource", "[createVariantPlaylist] unknown path id");
      return;
    }

    // Start generating the playlist
    playlistWriter.onStart(baseUrl, 20000);

    // Calculate TARGETDURATION & MEDIA-SEQUENCE
    double targetDuration = maxEndTime == null ? 0 : maxEndTime;
    // Use the longest segment duration
    for (Segment segment : videoTrack.segments) {
      double duration = segment.duration * 1.0;
      if (duration > targetDuration){
        targetDuration = duration;
      }
    }
    
    // Round the target duration to the next integer
    int roundedTargetDuration = (int) Math.ceil(targetDuration);
    
    playlistWriter.setTargetDuration(roundedTargetDuration);

    // Look for last segment in the audio track
    Segment audioLastSegment = audioTrack.segments.get(audioTrack.segments.size() - 1);
    double audioLastSegmentEndTime = audioLastSegment.startTime + audioLastSegment.duration;
    double audioFirstSegmentPTS = audioTrack.segments.get(0).startTime;
    
    boolean firstEntry = true;
    MediaSegment entry = new MediaSegment(baseUrl);
    
    for (int i = 0; i < videoTrack.segments.size(); i++) {
      
      Segment segment = videoTrack.segments.get(i);
      double segmentStart = segment.startTime;
      double segmentEnd = segmentStart + segment.duration;
      
      // stop at video segments ending after the last audio segment
      if (live && (segmentEnd - audioLastSegmentEndTime) > 0.001) {
        break;
      }
      
      // skip a segment if audio track does not cover time range
      if (audioFirstSegmentPTS > segmentEnd) {
        continue;
      }
      
      if (firstEntry) {
        firstEntry = false;
        if (live) {
          playlistWriter.setMediaSequence(segment._sequence);
        }
      }
      
      // A gap over 1 ms after the previous segment's end triggers onComplete; lastEndTime persists
      // across calls, so a gap is also seen against the last playlist.
      if (lastEndTime != 0 && (segmentStart - lastEndTime > 0.001)) {
        playlistWriter.onComplete();
      }
      
      lastEndTime = segmentEnd;

      // Create #EXTINF:
      int duration = (int) Math.round(segment.duration);
      // Write segment url; it names the segment by its sequence number, which stays with the
      // segment when a manifest update slides the window
      String locator = "/" + Integer.toString(segment._sequence) + "/" + videoTrack.representationId;
      
      entry.setTotalDuration(duration);
      entry.setTag("#EXTINF:" + duration + ",");
      try {
        // A locator that will not form a URL leaves the previous source URL on the reused entry.
        entry.setUrl(new URL(baseUrl, locator));
      }
      catch (MalformedURLException e){
        
      }
      entry.setLocation(locator);
      entry.setSegmentNumber(segment._sequence);
      playlistWriter.onMediaSegment(entry);
    }

    if (!live){
      // VOD - add ENDLIST
      playlistWriter.onEndOfList(true, "#EXT-X-ENDLIST");
    }
    playlistWriter.onStreamInfo(null);
    return;
  }
  
  @Override
  protected void finalize() throws Throwable {
    
    if (muxState.loader != null) {
      muxState.loader.cancel2();
    }
    
    super.finalize();
  }

  /**
   * Downloads and muxes a media segment for the requested the local path
   * @param path a local URL path (e.g. /<segment_id>/<representation_id>)
   * @return the muxed segment info, or null if the path is invalid
   */
  public final TSSegmentInfo getSegmentForPath(String path) {
    long startTime = System.currentTimeMillis();
    
    Matcher matcher = PATH_PATTERN.matcher(path);
    if (!matcher.matches()) {
      DRMUtilities.logError("dash.SegmentSource", "[getSegmentForPath] bad path format");
      return null;
    }
    
    // The pattern allows only digits, but a value over the int range makes parseInt throw.
    int segmentId = Integer.parseInt(matcher.group(1));
    
    DashRepresentation videoTrack = tracks.get(matcher.group(2));
    if (videoTrack == null) {
      DRMUtilities.logError("dash.SegmentSource", "[getSegmentForPath] unknown video track id");
      return null;
    }
    
    // The ID is a sequence number, numbered on from the track's first segment; an ID outside
    // segments throws IndexOutOfBoundsException.
    DashRepresentation.Segment videoSegment = videoTrack.segments.get(segmentId - videoTrack.segments.get(0)._sequence);
    
    // Discard state if it's not the one requested
    if (muxState.loader != null) {
      // A preloaded set of chunks is reused only when both tracks and the start time all match
      // this request.
      if (muxState.audioTrack != audioTrack || muxState.videoTrack != videoTrack
          || videoSegment.startTime != muxState.requestedStart) { 
        muxState.loader.cancel2();
        muxState.loader = null;
      }
    }

    // start loading chunks if they are not downloading yet     
    if (muxState.loader == null) {
      // release non-requested tracks
      if (muxState.audioTrack != null && muxState.audioTrack != audioTrack) {
        // A track that is being dropped gives up all its buffered chunks.
        muxState.audioTrack.releaseUntil(-1);       
      }
      if (muxState.videoTrack != null && muxState.videoTrack != videoTrack) {
        muxState.videoTrack.releaseUntil(-1);
      }
      
      muxState.audioTrack = audioTrack;
      muxState.videoTrack = videoTrack;

      // Reads the segment again from the track now stored in muxState; it is the same track as
      // videoTrack.
      videoSegment = muxState.videoTrack.segments.get(segmentId - muxState.videoTrack.segments.get(0)._sequence);
      
      double videoSegmentStartMillis = videoSegment.startTime;
      double videoSegmentDurationMillis = videoSegment.duration;

      muxState.firstChunkId = videoSegment.startUnits;
      muxState.requestedStart = videoSegment.startTime;

      // create list of segments to mux as the video segment plus audio segments overlapping the video segment
      // (note: suppose all overlapping audio segments are sequential in good playlist)
      muxState.chunks = new ArrayList<Chunk>();
      
      // The init chunk goes first so the mux sees the header before the media segment.
      if (muxState.videoTrack.initChunk != null) {
        muxState.chunks.add(muxState.videoTrack.initChunk);
      }
      
      muxState.chunks.add(videoSegment);
      muxState.nextChunk = 0;  // start index of the video chunks

      muxState.chunkCount = muxState.chunks.size();
      
      // Prepare audio chunks selection
      muxState.totalChunks = muxState.chunks.size();
      muxState.audioChunkCount = 0;
      muxState.audioFirstChunk = 0;
      
      // loop through all audio segments to find those overlapping the video segment
      for (Segment subsSegment : muxState.audioTrack.segments) {
        // Audio segments are assumed to be in time order: earlier ones are skipped and the first
        // one starting at or past the video end stops the scan.
        if (subsSegment.startTime + subsSegment.duration <= videoSegmentStartMillis) {
          continue; // audio segment finishes before the requested segment
        }
        if (subsSegment.startTime >= videoSegmentStartMillis + videoSegmentDurationMillis) {
          break;  // current audio segment starts after the requested segment  
        }

        // add audio init segment if count of audio segments is 0
        if (muxState.audioChunkCount == 0) {
          if (muxState.audioTrack.initChunk != null) {
            muxState.chunks.add(muxState.audioTrack.initChunk);
            muxState.audioChunkCount++;
            muxState.audioFirstChunk = subsSegment.startUnits;
          }
        }

        muxState.chunks.add(subsSegment);
        muxState.audioChunkCount++;        
      }
      
      if (muxState.audioChunkCount == 0) {
        DRMUtilities.logError("dash.SegmentSource", "no audio chunks found for video fragment, expect mux problems");
      }

      // Prepare the loader
      HttpClient client = DRMUtilities.getDefaultHttpClient();
      if (DRMUtilities.connectionHelper != null){
        DRMUtilities.connectionHelper.setupClient(client, baseUrl);
      }
      // A new loader, with its own 3-thread pool, is made for each set of chunks.
      muxState.loader = new ChunkLoader(client);
      
      // Load all segments
      muxState.loader.load(muxState.chunks);
    }

    // wait for all chunks to be loaded and do mux, produce loading statistics
    ChunkLoader loader = muxState.loader;
    // Cleared before waiting so a failure in waitFor2 or the mux does not leave a used loader for
    // the next request.
    muxState.loader = null; // mux releases loaded segments to save native memory
    
    // Blocks until every chunk is done and throws DRMAgentException if any load failed.
    int downloadTime = loader.waitFor2();
    Chunk[] chunks = new Chunk[muxState.chunks.size()];
    muxState.chunks.toArray(chunks);

    // Mux the segment
    TSSegmentInfo muxResult = new TSSegmentInfo();

    int error = muxSegment( 
        muxHandle, muxResult,
        chunks, muxState.nextChunk, muxState.chunkCount,
        muxState.firstChunkId,
        muxState.totalChunks,
        muxState.audioChunkCount,
        muxState.audioFirstChunk, segmentId);
    
    muxResult._videoBitRate = videoTrack.bitrate;
    
    if (error != 0) {
      DRMUtilities.logDebug("dash.SegmentSource", "segment mux failed, err=%d", error);
      switch (error) {
      // Native codes -7 and -22 get their own DRM errors; any other nonzero code is a general mux
      // failure that also calls the native error callback.
      case -7:
        throw new DRMAgentException("No rights", DRMError.NO_RIGHTS);
      case -22:
        throw new DRMAgentException("Policy check failed", DRMError.POLICY_CHECK_FAILURE);
      default:
        DRMAgentNativeBridge.nativeErrorCallback(DRMError.SEGMENT_MUX_ERROR, baseUrl);
        throw new DRMAgentException("Segment mux failed");
      }
    }
    
    // Calculate the throughput in bytes per second
    long currentTime = System.currentTimeMillis() - startTime;
    // Avoids dividing by zero when the whole request took under 1 ms.
    if (currentTime == 0L) {
      muxResult._throughPut = 0;
    } else {
      // Bytes per second, e.g. 500,000 bytes in 250 ms gives 2,000,000.
      muxResult._throughPut = muxResult._segmentSize * 1000 / (int) currentTime;
    }

    // Print the ratio of original mp4 downloaded to TS muxed bytes
    DRMUtilities.logInfo("dash.SegmentSource", "MP4 mux ratio: " + (double) muxResult._segmentSize / loader.getBytesLoaded()
    		+ " , throughput = " + muxResult._throughPut + " bytes/sec, bitrate = " + muxResult._videoBitRate + " bps");
    
    // release previous segments, now media time is scheduled to the segment
    double relativeTime = videoSegment.startTime;
    // A pending discontinuity releases all buffered chunks instead of only those before this
    // segment.
    if (discontinuityPending) {
      discontinuityPending = false;
      relativeTime = -1;
    }
    muxState.videoTrack.releaseUntil(relativeTime);
    muxState.audioTrack.releaseUntil(relativeTime);
    return muxResult;
  }

  private native static int muxSegment(
    int nativeHandle, 
    TSSegmentInfo muxResult, 
    Chunk[] chunks, int start, int length, long baseoff, 
    int totalChunks, 
    int audStart, long audBase, 
    int segId);
}
