/*
 * Checks cache keys, storing and loading media content in the cache, and QoS error recording,
 * calling CacheManager's static methods and a new QOSManagerImpl. The storage test first points
 * the static CacheManager.cacheDirectory at a JUnit temporary folder so its files land there; the
 * assignment is never reset, so it still holds for any later test in the same JVM.
 */
package com.obmelia.drmagent.v2.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.qos.QOSEvent;
import com.obmelia.drmagent.v2.internal.qos.QOSManagerImpl;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.net.URI;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheAndQosTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cacheKeysShareNameHashAndDifferByRange() {
        String whole = CacheManager.makeKey("http://localhost/seg1.ts");
        String ranged = CacheManager.makeKeyWithRange("http://localhost/seg1.ts", "DEFAULT", "Range: bytes=0-99\r\n");
        assertNotEquals(whole, ranged);
        // The text before the first '-' is the same in both keys, so a range only changes what
        // follows it.
        assertEquals(whole.split("-")[0], ranged.split("-")[0]);
        // A null range header gives exactly the plain key, so a request without a range finds the
        // same entry as makeKey.
        assertEquals(whole, CacheManager.makeKeyWithRange("http://localhost/seg1.ts", "DEFAULT", null));
    }

    @Test
    public void storedContentIsLoadedBackAndRemoved() throws Exception {
        // Set before any store so entries are written under the temporary folder, which JUnit
        // deletes after the test.
        CacheManager.cacheDirectory = folder.getRoot().getAbsolutePath() + "/";
        String key = CacheManager.makeKey("http://localhost/seg2.ts");
        byte[] body = {1, 2, 3, 4};
        CacheManager.store(CacheManager.createMediaContent(key, "video/mp2t", body.length, body));

        assertTrue(CacheManager.contains(key));
        // getData reads the stored body back into memory; equality proves both the four bytes and
        // the stored size came back intact.
        assertArrayEquals(body, CacheManager.getMediaContent(key).getData());

        CacheManager.remove(key);
        assertFalse(CacheManager.contains(key));

        String empty = CacheManager.makeKey("http://localhost/empty.ts");
        // With a zero body size no data stream exists, so getData reads 0 bytes, which matches the
        // size of 0 and returns an empty array instead of failing.
        CacheManager.store(CacheManager.createMediaContent(empty, "video/mp2t", 0, new byte[0]));
        assertEquals(0, CacheManager.getMediaContent(empty).getData().length);
    }

    @Test
    public void qosErrorsAreRecordedOnlyWhileEnabled() throws Exception {
        QOSManagerImpl qos = new QOSManagerImpl();
        UUID session = UUID.randomUUID();
        QOSInfo.Error error = new QOSInfo.Error(DRMError.NOT_SUPPORTED, 5, 6);

        // With QoS disabled the event is dropped and no statistics object exists for the session
        // at all, not even an empty one.
        qos.setQOSEnabled(false);
        qos.handleEvent(new QOSEvent.ErrorEvent(session, new URI("http://localhost/c"), error));
        assertNull(qos.getPlaybackStatistics(session));

        qos.setQOSEnabled(true);
        qos.handleEvent(new QOSEvent.ErrorEvent(session, new URI("http://localhost/c"), error));
        // After enabling, the same event yields exactly one recorded error for the session.
        assertEquals(1, qos.getPlaybackStatistics(session).mErrors.size());
    }
}
