/*
 * Serves each requested MP4 fragment from memory: open asks the native bridge for the whole
 * fragment named by the URI path and keeps the returned buffer and its length. read then copies
 * bytes out of that buffer in order until the length is used up. buffered and readOffset are the
 * shared state, so open must run before read, and close hands the buffer back to the byte-buffer
 * pool.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.a;

import android.util.Pair;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4NativeBridge;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * DataSource that reads MP4 fragments through the native bridge
 * @hide
 */
public final class Mp4DataSource implements DataSource {

	private DRMContentImpl content;
	/**
	 * Fragment bytes paired with their valid length; the length, not the buffer capacity, bounds
	 * every read.
	 */
	private Pair<ByteBuffer, Integer> buffered;
	private String path;
	/**
	 * Count of bytes already handed out by read since the last open.
	 */
	private int readOffset;
	private String logTag = "MP4DataSource";
	private MP4Manifest manifest;

	public Mp4DataSource(final DRMContentImpl content) {
		super();
		this.readOffset = 0;
		this.content = content;
		this.manifest = content.getMP4Manifest();
	}

	@Override
	public long open(final DataSpec dataSpec) throws IOException {
		// Clearing state first ensures a failed open does not leave the previous fragment's data
		// behind.
		buffered = null;
		readOffset = 0;
		path = dataSpec.uri.getPath();
		// Enable HTTP caching in the current thread for download and play streams
		if (content.isDownloadAndPlay()) {
			DRMAgentNativeBridge.enableHTTPCachingForThread();
		}
		try {
			buffered = MP4NativeBridge.retrieveFragment(manifest, path, true);
			((Buffer) buffered.first).rewind();
			return buffered.second.intValue();
		} catch (final DRMAgentException e) {
			DRMUtilities.logErrorWithCause(logTag, "Error while retrieving fragment: " + e.getMessage() + " ("
					+ e.getDRMError() + ")", e);
			throw new IOException("Error while retrieving fragment: " + e.getMessage(), e);
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {
			DRMUtilities.logErrorWithCause(logTag, "Error while retrieving fragment: " + e.getMessage(), e);
			throw new IOException("Error while retrieving fragment: " + e.getMessage(), e);
		} finally {
			// Disable HTTP caching in the current thread for download and play streams
			if (content.isDownloadAndPlay()) {
				DRMAgentNativeBridge.disableHTTPCachingForThread();
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Only a fragment obtained by a successful open is released to the pool.
		if ((buffered != null) && (buffered.first != null)) {
			ObjectPool.getByteBufferPool().release(buffered.first);
		}
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int readLength) throws IOException {
		int result = -1;
		// Example: a 1000-byte fragment with readOffset 900 and readLength 4096 copies 100 bytes
		// and moves readOffset to 1000; the next call returns -1 to signal the end.
		if (readOffset < buffered.second.intValue()) {
			result = Math.min(readLength, buffered.second.intValue() - readOffset);
			buffered.first.get(buffer, offset, result);
			readOffset += result;
		}
		return result;
	}
}
