/*
 * Passes the bytes of an upstream DataSource through a native converter, so callers read the
 * converted bytes. open starts the upstream read and a native conversion, then pushes upstream
 * data through fillBuffer until the converter reports the output length. read pulls converted
 * bytes and feeds more input whenever the converter asks for it. The native context handle is
 * resolved once per instance, while the conversion handle is only set between open and close.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.hls;

import android.util.Log;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;

import java.io.IOException;

public class HlsEncryptionConversionDataSource implements DataSource {
	private static final String LOG_TAG = "HlsEncryptionConversionDataSource";
	/**
	 * Size of each upstream read: 256 KiB, which is 262144 bytes.
	 */
	private static final int BUFFER_SIZE = 1024 * 256;

	private final DataSource upstream;
	private final byte[] buffer;
	/**
	 * Upstream bytes not yet read, or -1 when upstream reported no length; fillBuffer counts it
	 * down.
	 */
	private long remainingBytes;
	private long contextHandle;
	private long conversionHandle;
	/**
	 * Converted bytes still to be returned, or -1 when the length is unbounded; read reports end
	 * of input once this reaches 0.
	 */
	private long resolvedLength;

	HlsEncryptionConversionDataSource(DataSource upstream) {
		this.upstream = upstream;
		this.buffer = new byte[BUFFER_SIZE];
		this.conversionHandle = 0x0L;
		this.contextHandle = DRMAgentNativeBridge
				.nativeResolveDaandContextHandle();
		nativeConversionSetup(contextHandle);
	}

	private native void nativeConversionSetup(final long contextHandle);

	private native long nativeConversionOpen(final long contextHandle,
			final long convertModifier);

	private native void nativeConversionClose(final long conversionHandle);

	private native boolean nativeConversionShouldBufferMore(
			final long conversionHandle);

	private native void nativeConversionAddBytes(final long conversionHandle,
			final byte[] bytes, final int offset, final int length);

	private native long nativeConversionResolveLen(final long conversionHandle);

	private native int nativeConversionRead(final long conversionHandle,
			final byte[] buffer, final int offset, final int length);

	@Override
	public long open(DataSpec dataSpec) throws IOException {
		Log.d(LOG_TAG, "open: " + dataSpec);
		remainingBytes = upstream.open(dataSpec);

		// The upstream length, which may be -1, is passed to the converter as its second argument.
		conversionHandle = nativeConversionOpen(contextHandle, remainingBytes);
		// Feeds input until the converter can report an output length; a result of 0 means it
		// needs more bytes. If upstream stops supplying data first, opening fails.
		do {
			int filled = fillBuffer();

			resolvedLength = nativeConversionResolveLen(conversionHandle);
			if (resolvedLength == 0 && filled == -1) {
				throw new IOException("Input ended before the output length was known");
			}
		} while (resolvedLength == 0);
		Log.d(LOG_TAG, "open done: " + resolvedLength);
		return resolvedLength;
	}

	@Override
	public void close() throws IOException {
		Log.d(LOG_TAG, "close");
		upstream.close();
		nativeConversionClose(conversionHandle);
		conversionHandle = 0x0L;
		Log.d(LOG_TAG, "close done");
	}

	@Override
	public int read(byte[] data, int offset, int readLength) throws IOException {
		if (resolvedLength == -1 || resolvedLength > 0x0L) {
			// Keep feeding the converter until it yields data.
			while (true) {
				int filled = 0;
				// Feeding stops once the converter no longer asks for input or upstream reports
				// -1.
				while (filled != -1 && nativeConversionShouldBufferMore(conversionHandle)) {
					filled = fillBuffer();
				}
				int readCount = nativeConversionRead(conversionHandle, data, offset,
						readLength);
				// A negative count means the converter needs more input, so the loop feeds it and
				// retries, or reports end of input once upstream is exhausted.
				if (readCount >= 0) {
					if (resolvedLength != -1) {
						// Only a known length is counted down, so once it reaches 0 later reads
						// report end of input.
						resolvedLength -= readCount;
					}
					return readCount;
				}
				if (filled == -1 || fillBuffer() == -1) {
					return -1;
				}
			}
		}
		return -1;
	}

	private int fillBuffer() throws IOException {
		int bufferReadCount = 0;
		int bufferWriteCount = 0;

		if (remainingBytes == -1) {
			bufferReadCount = buffer.length;
		} else {
			// With a known length the read is capped by what remains: 307200 remaining bytes are
			// read as 262144, then 45056, then nothing.
			bufferReadCount = (int) Math.min(remainingBytes, buffer.length);
		}
		if (bufferReadCount > 0) {
			bufferWriteCount = upstream.read(buffer, 0x0, bufferReadCount);
			if (bufferWriteCount > 0) {
				if (remainingBytes != -1) {
					remainingBytes -= bufferWriteCount;
				}

				nativeConversionAddBytes(conversionHandle, buffer, 0x0,
						bufferWriteCount);
			}
		} else {
			// No bytes remain by length, so end of input is reported without calling upstream; an
			// upstream result of 0 or -1 is returned as is and adds nothing to the converter.
			bufferWriteCount = -1;
		}
		return bufferWriteCount;
	}

}
