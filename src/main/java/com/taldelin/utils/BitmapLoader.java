/*
 * Downloads images over HTTP, decodes them into bitmaps and writes their raw bytes into the cache
 * directory that ImageCache provides. fetchBitmap downloads through downloadBytes. decodeBitmap
 * buffers a whole stream in memory with StreamBuffer so it can both save the bytes to a path and
 * decode them. openCachedStream reopens a saved file. Failures are caught and ignored, so callers
 * see null rather than exceptions.
 */
package com.taldelin.utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taldelin.HBOApplication;
import com.taldelin.tablet.io.WrappedInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class BitmapLoader {

    private static final String TAG = "BitmapUtils";

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies in 8192-byte chunks until end of stream; it neither flushes nor closes either stream.
     */
    private static void copyStream(InputStream in, BufferedOutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int by = 0;
        while ((by = in.read(buffer)) != -1) {
            out.write(buffer, 0, by);
        }
    }

    @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
    private byte[] downloadBytes(String url) {
        byte[] resul = null;
        HttpURLConnection connection = null;
        try {
            URL downurl = new URL(url);
            connection = (HttpURLConnection) downurl.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(10000);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            SoftReference<ByteArrayOutputStream> byteArrayOutputStream = new SoftReference<ByteArrayOutputStream>(new ByteArrayOutputStream());
            BufferedOutputStream outputStream = new BufferedOutputStream(byteArrayOutputStream.get(), BUFFER_SIZE);
            copyStream(inputStream, outputStream);
            // Flushing moves the buffered tail into the byte array; without it up to 8192 trailing
            // bytes would be missing from the result.
            outputStream.flush();
            resul = byteArrayOutputStream.get().toByteArray();
        } catch (FileNotFoundException ex) {
        } catch (SocketTimeoutException e) {
        } catch (UnknownHostException e) {
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return resul;
    }

    @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
    public Bitmap fetchBitmap(String url, String imageName) {
        SoftReference<Bitmap> bitmap = null;
        SoftReference<byte[]> bytes = new SoftReference<byte[]>(new byte[BUFFER_SIZE]);
        String defaultCacheDir = ImageCache.getCacheDir(HBOApplication.getInstance());
        File folder = new File(defaultCacheDir);
        folder.mkdirs();
        // The cache path ends with a slash, so the image name is appended directly.
        defaultCacheDir = ImageCache.getCacheDir(HBOApplication.getInstance()) + imageName;
        File file = new File(defaultCacheDir);
        if (file.exists()) file.delete();
        try {
            // On a failed download this reference holds null, and the outer catch then deletes the
            // file and returns null.
            bytes = new SoftReference<byte[]>(downloadBytes(url));
            if (bytes != null && bytes.get().length > 0) {
                bitmap = new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(bytes.get(), 0, bytes.get().length));
                if (bitmap != null) {
                    try {
                        OutputStream outputStream = new FileOutputStream(file);
                        outputStream.write(bytes.get(), 0, bytes.get().length);
                        outputStream.flush();
                        outputStream.close();
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    } catch (Exception e) {
                        if (file.exists()) file.delete();
                    }
                }
            } else {
                if (file.exists()) file.delete();
                bitmap = null;
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception e) {
            if (file.exists()) file.delete();
        }
        return bitmap != null ? bitmap.get() : null;
    }

    /**
     * The stream is read fully into memory because it is consumed twice: once to copy to the file
     * and once to decode. Saving needs both a path and a stream. Decoding always runs, and
     * BitmapFactory gives null for bytes that are not an image.
     */
    public static Bitmap decodeBitmap(InputStream in, String path) {
        StreamBuffer streamBuffer = new StreamBuffer(in);
        if (null != path && null != in) {
            Byte sign = Byte.valueOf((byte) 0xFF);
            Byte sign1 = Byte.valueOf((byte) 0xD9);
            Byte sign2 = Byte.valueOf((byte) 0x60);
            Byte sign3 = Byte.valueOf((byte) 0x82);
            byte[] bytes = streamBuffer.toByteArray();
            // only save data whose last two bytes look like a complete JPEG (FF D9) or PNG (60 82) trailer
            if (bytes.length > 0 && ((sign.equals(bytes[bytes.length - 2]) && sign1.equals(bytes[bytes.length - 1])) || (sign2.equals(bytes[bytes.length - 2]) && sign3.equals(bytes[bytes.length - 1])))) {
                // getInputStream returns a fresh stream over the buffered bytes, so the decode
                // below still starts at the first byte.
                saveStream(streamBuffer.getInputStream(), new File(path));
            }
        }
        return BitmapFactory.decodeStream(new WrappedInputStream(streamBuffer.getInputStream()));
    }

    /**
     * Returns a buffered stream over the file, or null when the file is missing or cannot be
     * opened; the caller closes it.
     */
    public static InputStream openCachedStream(String path) {
        File file = new File(path);
        InputStream in = null;
        if (file.exists()) {
            try {
                in = new BufferedInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
            }
        }
        return in;
    }

    /**
     * Copies in 1024-byte chunks, then closes both streams; I/O errors are caught and ignored.
     */
    private static void saveStream(InputStream in, File file) {
        try {
            in = new WrappedInputStream(in);
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

}
