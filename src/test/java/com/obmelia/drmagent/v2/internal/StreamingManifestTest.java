/*
 * Parses HLS media playlists and Smooth Streaming manifests given as text and checks the values
 * derived from them. For HLS these are segment count, total duration, playlist type, live state
 * and the start of a byte range that has no offset. For Smooth Streaming they are duration and
 * chunk start times in the manifest's time scale, the average chunk length, the lowest and highest
 * quality levels, the audio track count, and how many segments writeVariantPlaylist emits for a
 * trimmed live window, counted through a PlaylistParserAdapter callback.
 */
package com.obmelia.drmagent.v2.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistParserAdapter;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistType;
import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingManifestTest {

    @Test
    public void hlsMediaPlaylistSumsSegmentsAndReadsType() throws Exception {
        HlsPlaylist2 media = new HlsPlaylist2(new URL("http://localhost/a/low.m3u8"),
                "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                        + "#EXTINF:9.5,\ns1.ts\n#EXTINF:4.5,\ns2.ts\n#EXT-X-ENDLIST\n");
        media.parse();
        assertEquals(2, media.getSegments().size());
        // The total is the sum of the EXTINF values, 9.5 + 4.5 = 14.0; the target duration of 10
        // is not part of it.
        assertEquals(14.0f, media.getTotalDuration(), 0.001f);
        // The VOD playlist type is read as PlaylistType.TYPE_SECOND.
        assertEquals(PlaylistType.TYPE_SECOND, media.type);
        // This VOD playlist, which ends with EXT-X-ENDLIST, reports that it is not live.
        assertFalse(media.isLive());

        // A range without an offset follows the range before it, also one given with an offset
        HlsPlaylist2 ranged = new HlsPlaylist2(new URL("http://localhost/a/r.m3u8"),
                "#EXTM3U\n#EXTINF:5,\n#EXT-X-BYTERANGE:1000@200\nall.ts\n#EXTINF:5,\n#EXT-X-BYTERANGE:500\nall.ts\n#EXT-X-ENDLIST\n");
        ranged.parse();
        // The first range 1000@200 covers bytes 200 to 1199, so the second, 500 bytes with no
        // offset, starts at 200 + 1000 = 1200.
        assertEquals(1200, ranged.getSegments().get(1).getByteRangeStart());
    }

    @Test
    public void smoothManifestChunksAndQualityLevels() throws Exception {
        String xml = "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" TimeScale=\"10000000\" Duration=\"40000000\">"
                + "<StreamIndex Type=\"video\" Name=\"video\" Chunks=\"2\" QualityLevels=\"2\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"1000000\" FourCC=\"H264\" MaxWidth=\"1280\" MaxHeight=\"720\" CodecPrivateData=\"00000001674D\"/>"
                + "<QualityLevel Index=\"1\" Bitrate=\"300000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\" CodecPrivateData=\"00000001674D\"/>"
                + "<c t=\"0\" d=\"20000000\"/><c d=\"20000000\"/></StreamIndex>"
                + "<StreamIndex Type=\"audio\" Name=\"audio\" Language=\"en\" Chunks=\"2\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"64000\" FourCC=\"AACL\" SamplingRate=\"44100\" Channels=\"2\" BitsPerSample=\"16\" PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"1210\"/>"
                + "<c t=\"0\" d=\"20000000\"/><c d=\"20000000\"/></StreamIndex></SmoothStreamingMedia>";
        SmoothStreamingManifest2 manifest = SmoothStreamingManifest2.parse(new URL("http://localhost/s/Manifest"),
                xml.getBytes(StandardCharsets.UTF_8));

        // The duration stays in the manifest's TimeScale of 10000000 per second, so 40000000 is
        // four seconds.
        assertEquals(40000000L, manifest.getDuration());
        // The second chunk has no t attribute, so its start is the first chunk's start plus its
        // duration: 0 + 20000000.
        assertEquals(20000000L, manifest.getFirstVideoStream().getChunks().get(1).getStartTime().longValue());
        // two chunks of 2 seconds
        assertEquals(2L, manifest.getFirstVideoStream().getAverageChunkDuration());
        // Levels are picked by bit rate, not by Index: Index 0 has 1000000 and Index 1 has 300000.
        assertEquals(300000, SmoothStreamingHelper.findLowestQualityLevel(manifest).mBitRate);
        assertEquals(1000000, SmoothStreamingHelper.findHighestQualityLevel(manifest).mBitRate);
        // The single audio StreamIndex gives one audio track.
        assertEquals(1, manifest.getAudioTracks().size());

        // A live window of 20 two-second chunks, trimmed to cover the last 10 seconds: 5 segments
        StringBuilder live = new StringBuilder("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" TimeScale=\"10000000\" Duration=\"0\" IsLive=\"TRUE\">"
                + "<StreamIndex Type=\"video\" Name=\"video\" Chunks=\"20\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"300000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\" CodecPrivateData=\"00000001674D\"/><c t=\"0\" d=\"20000000\"/>");
        // Appends 19 chunks after the first, 20 in all of 20000000 ticks each, so the window spans
        // 40 seconds.
        for (int i = 1; i < 20; i++) {
            live.append("<c d=\"20000000\"/>");
        }
        SmoothStreamingManifest2 window = SmoothStreamingManifest2.parse(new URL("http://localhost/l/Manifest"),
                live.append("</StreamIndex></SmoothStreamingMedia>").toString().getBytes(StandardCharsets.UTF_8));
        final int[] segments = {0};
        // 300000 matches the manifest's only quality level and 10 is the span in seconds to keep;
        // every segment emitted reaches onMediaSegment, which counts it.
        SmoothStreamingHelper.writeVariantPlaylist(window, 300000, 1, 10, null, new PlaylistParserAdapter() {
            @Override
            public void onMediaSegment(MediaSegment segment) {
                segments[0]++;
            }
        });
        // 10 seconds / 2 seconds per chunk = 5 segments.
        assertEquals(5, segments[0]);
    }
}
