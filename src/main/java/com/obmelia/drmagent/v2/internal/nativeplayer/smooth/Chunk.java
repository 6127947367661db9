/*
 * Holds one fetched media segment of a stream along with its URL, index, bit rate and type, and
 * guards its data buffer with a lock. getData and setData read and swap the buffer under the lock.
 * release frees the buffer, either through the native free call or by returning the byte buffer to
 * the pool depending on useNative, then clears both the data and the fragment.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.nativeplayer.DataChunk;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.net.URL;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Chunk
{
   public URL url;
   
   public int index;
   
   public int bitRate;
   
   public Chunkinator.StreamType type;
   
   private Lock lock = new ReentrantLock();
   
   /**
    * Null until setData is called and again after release; every read and write of it in these
    * methods holds lock.
    */
   private DataChunk data;

   // When set, the data lives in native memory and is released via free()
   public boolean useNative = true;

   public QOSInfo.MediaFragment fragment; // may be null
   
   public long timestamp;

   public final DataChunk getData()
   {
      lock.lock();
      try
      {
         return this.data;
      }
      finally
      {
         lock.unlock();
      }
   }

   @Override
   public String toString()
   {
      return "Chunk{" +
              "_URL=" + url +
              ", _index=" + index +
              ", _bitRate=" + bitRate +
              ", _type=" + type +
              ", _data=" + data +
              '}';
   }

   public final void release()
   {
      lock.lock();
      try
      {
         // Calling release on a chunk with no data, or a second time, does nothing.
         if (this.data == null)
         {
            return;
         }
         if (useNative)
         {
            free(this.data._dataReference);
            // Zeroing the reference and size means any other holder of this DataChunk sees no
            // native buffer.
            this.data._dataReference = 0;
            this.data._dataSize = 0;
         }
         else
         {
            if (data._data != null)
            {
               ObjectPool.getByteBufferPool().release(data._data);
               this.data._data = null;
            }
         }
         this.data = null;
         fragment = null;
      }
      finally
      {
         lock.unlock();
      }
   }

   public final void setData(final DataChunk dataChunk)
   {
      DRMUtilities.checkNotNull("dataChunk", dataChunk);
      this.lock.lock();
      try
      {
         DataChunk oldChunk = this.data;
         this.data = dataChunk;
      }
      finally
      {
         this.lock.unlock();
      }
      
   }
   

   /**
    * Receives the native reference kept in the DataChunk as an int.
    */
   public static native void free(int dataBuf);

}
