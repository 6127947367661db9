/*
 * Walks one cache entry through its life in a temporary directory. The test derives a name from
 * the URL, creates and stores the info, and writes a partial data file. It then reads the list of
 * entries back, marks the entry complete, and finally clears it. sCacheDirectory is static, so it
 * is set before any other NexCacheManager call.
 */
package com.lanlaza.nexplayerengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NexCacheManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cacheEntryIsStoredReloadedJudgedAndCleared() throws Exception {
        NexCacheManager.sCacheDirectory = tmp.getRoot().getPath();
        URL url = new URL("http://localhost/clip.mp4");
        String name = NexCacheManager.makeCacheName(url);
        // The name is expected to be exactly 40 lowercase hex characters.
        assertTrue(name.matches("[0-9a-f]{40}"));
        assertFalse(NexCacheManager.isCached(name));

        NexCacheManager.NexCacheInfo info = NexCacheManager.createNexCacheInfo(name, url);
        info.mTotalSize = 4;
        info.mReceivedSize = 2;
        NexCacheManager.storeNexCacheInfo(name, info);
        // Two bytes are written to match mReceivedSize 2 of mTotalSize 4.
        Files.write(new File(info.mCachedDataFile).toPath(), new byte[2]);
        assertEquals(1, NexCacheManager.retrieveNexCacheInfo().size());
        // The entry read back from the directory must be equal to the stored info.
        assertEquals(info, NexCacheManager.retrieveNexCacheInfo().get(0));
        assertFalse(info.isFullyCached());

        info.mReceivedSize = 4;
        NexCacheManager.storeNexCacheInfo(name, info);
        // With received equal to total (4 of 4), the reloaded entry is expected to count as fully
        // cached.
        assertTrue(NexCacheManager.loadNexCacheInfo(name).isFullyCached());

        NexCacheManager.clearNexCacheInfo(name);
        assertFalse(NexCacheManager.isCached(name));
        // Clearing removes the data file's parent directory as well.
        assertFalse(new File(info.mCachedDataFile).getParentFile().exists());
        assertTrue(NexCacheManager.retrieveNexCacheInfo().isEmpty());
    }
}
