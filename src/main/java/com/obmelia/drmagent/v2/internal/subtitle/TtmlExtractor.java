package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public final class TtmlExtractor
{
    /**
     * Data type used for return values by {@link TtmlExtractor#extract(byte[])}
     *
     */
    public static final class Chunk2
    {
        /**
         * The name.
         */
        public String name;
        /**
         * The data.
         */
        public byte[] data;
        /**
         * The offset.
         */
        public int offset;
        /**
         * The length.
         */
        public int length;
        /**
         * The type of the chunk.
         */
        public int kind;
    }

    /**
     * Enumeration of chunk types eligible as return values by {@link TtmlExtractor#extract(byte[])}
     *
     */
    public static final class ChunkType
    {
        /**
         * The text.
         */
        public static final int TEXT   = 1;
        
        /**
         * The image.
         */
        public static final int IMAGE  = 2;
   
        /** 
         * The Constant VALUES. 
         */
        private static final int[] VALUES = new int[] {
                TEXT,
                IMAGE
        };
        
        /**
         * Suppress default constructor for noninstantiability
         */
        protected ChunkType()
        {
            
        }
    }
    
    /**
     * The Tag.
     */
    private static String TAG = "TTMLExtractor";
    
    /**
     * Name format for image chunks.
     */
    private static String IMAGE_NAME_FORMAT = "urn:dece:container:subtitleimageindex:%d.png";
    
    /**
     * PNG signature to look for when parsing TT subtitles for embedded images.
     */
    static byte PNG_SIGNATURE[] = {-119, 80, 78, 71, 13, 10, 26, 10};
    
    /**
     * A "best effort" extractor for the purposes of extracting a TTML
     * subtitle and associated PNG images from a text fragment.
     * <p>
     * The text chunk starts after the header of the mdat box if a moof box
     * directly followed by an mdat box is found, and ends at the first
     * embedded PNG image, if any. Each PNG image found after that is
     * returned as an IMAGE chunk named
     * "urn:dece:container:subtitleimageindex:n.png" (n=1,2,...).
     * 
     * @param textFragment The text fragment from which to extract
     * TTML subtitle.
     * @return A list whose first entry is the TEXT chunk, followed by the
     * IMAGE chunks.
     */
    public static List<Chunk2> extract(byte textFragment[])
    {
        // worst case, return the entire buffer
        int result_offset = 0;
        // The default chunk is the whole buffer when no moof followed by mdat box pair checks out.
        int result_length = textFragment.length;

        // non-null textFragment?
        DRMUtilities.checkNotNull("textFragment", textFragment);
        
        // Only an empty buffer fails here, since the offset is still zero.
        if (textFragment.length <= result_offset)
        {
            DRMUtilities.logError(TAG, "Offset is not within textFragment boundaries: "+result_offset+" <= " + result_offset + " < "+textFragment.length);
            throw new ArrayIndexOutOfBoundsException(result_offset);
        }            
        
        if ((result_length + result_offset) > textFragment.length)
        {
            DRMUtilities.logError(TAG, "Length in consideration with offset is not within textFragment boundaries: "+result_offset+" <= "+(result_length + result_offset) + " < "+textFragment.length);
        }

        // look for the beginning of the text and length field (well, the last 2 fields only;
        // the size and offset fields)
        byte mdat_bytes[] = {'m', 'd', 'a', 't'};
        byte moof_bytes[] = {'m', 'o', 'o', 'f'};
        
        boolean found_mdat = false;
        boolean found_moof = false;
        
        int media_data_offset = 0;
        int movie_offset = 0;
        
        int i;
        
        // get index of embedded image; anything after that will be
        // counted as image
        int image_offset = indexOfPngSignature(textFragment);
        
        // Each match records the start of the four-byte size field preceding the box type; a later
        // match overwrites an earlier one until both boxes are found.
        for (i = 0; i + 3 < result_length; i++)
        {
            if (textFragment[i+0] == mdat_bytes[0] &&
                textFragment[i+1] == mdat_bytes[1] &&
                textFragment[i+2] == mdat_bytes[2] &&
                textFragment[i+3] == mdat_bytes[3])
            {
                // we've found the media data
                found_mdat = true;
                
                // A type found in the first four bytes gives a negative offset, rejected below for
                // moof; for mdat the check movie_offset < media_data_offset keeps it non-negative.
                media_data_offset = i-4;
            }
            if (textFragment[i+0] == moof_bytes[0] &&
                textFragment[i+1] == moof_bytes[1] &&
                textFragment[i+2] == moof_bytes[2] &&
                textFragment[i+3] == moof_bytes[3])
            {
                // we've found the movie fragment
                found_moof = true;
                
                movie_offset = i-4;
            }
            
            if (found_moof && found_mdat)
            {
                break;
            }
        }
        
        // set the beginning of the text offset to the end of the movie data, if possible
        if (found_moof && found_mdat && movie_offset >= 0 && movie_offset < media_data_offset)
        {
            int moof_size = 0;
            int mdat_size = 0;

            // parse the size fields for both movie and media data to attempt to verify
            // we're in the right ballpark
            moof_size = readInt(textFragment, movie_offset);
            mdat_size = readInt(textFragment, media_data_offset);
            
            // axe the parts of the movie data that aren't needed
            if ((movie_offset + moof_size) == media_data_offset &&
                mdat_size >= 8 &&
                mdat_size <= result_length - media_data_offset &&
                (moof_size + mdat_size) <= result_length)
            {
                result_length = media_data_offset + mdat_size;
                result_offset = media_data_offset + 8;
            }
        }

        // make sure the beginning and length make sense - but also consider the image
        // in case this is the image subtitle format
        int text_end = (image_offset >= result_offset && image_offset <= result_length) ? image_offset : result_length;
        int text_length = text_end - result_offset;

        Chunk2 chunk = new Chunk2();
        
        chunk.kind   = ChunkType.TEXT;
        chunk.data   = textFragment;
        chunk.length = text_length;
        chunk.offset = result_offset;
        
        List<Chunk2> chunks = new ArrayList<Chunk2>();
        
        chunks.add(chunk);
        
        // Images are searched only after the text, so a PNG signature found before the text start
        // yields no image chunks.
        if (image_offset >= 0)
            chunks.addAll(extractImages(textFragment, result_offset+text_length, result_length-(text_length+result_offset)));
        
        return chunks;
    }
    
    /**
     * Extract the images from the text fragment.
     *
     * @param textFragment the text fragment
     * @param start the start
     * @param length the length
     * @return the image chunks
     */
    private static List<Chunk2> extractImages(byte textFragment[],int start,int length)
    {
        int index = 1;
        
        int max = start+length;
        
        List<Chunk2> chunks = new ArrayList<Chunk2>();
        List<Integer> imageSequences = new ArrayList<Integer>();
        
        // scan the whole range up to max, staying within the buffer
        int end = Math.min(max, textFragment.length) - PNG_SIGNATURE.length;
        
        for (int i=start;i<end;i++)
        {
            boolean found=true;
            
            for (int j=0;found && j<PNG_SIGNATURE.length;j++)
            {
                if (textFragment[i+j]!=PNG_SIGNATURE[j])
                    found = false;
            }
            
            if (found)
            {
                imageSequences.add(i);
            }
        }
        
        ListIterator<Integer> iter = imageSequences.listIterator();
        
        while (iter.hasNext())
        {
             // Each image runs from its signature to the next signature, or to max for the last
             // one.
             int next,previous = iter.next();
             
             if (iter.hasNext())
             {
                 next = iter.next();
                 iter.previous();
             }
             else
                 next = max;
             
             int length1 = next - previous;
             
             Chunk2 chunk = new Chunk2();
             
             // Names are numbered from 1 in the order the images occur.
             chunk.name = String.format(IMAGE_NAME_FORMAT,index++);
             chunk.length = length1;
             chunk.offset = previous;
             chunk.data = textFragment;
             chunk.kind = ChunkType.IMAGE;
             
             chunks.add(chunk);
        }
        
        return chunks;
    }
    
    /** Return the index into textFragment that matches the PNG_SIGNATURE bytes;
     * if not found return -1.
     * 
     * @param textFragment The data to parse.
     * @return Index or -1 if not found.
     */
    private static int indexOfPngSignature(byte textFragment[])
    {
        // A signature ending on the last byte is not found because of the strict bound.
        for (int i=0;i<textFragment.length-PNG_SIGNATURE.length;i++)
        {
            boolean found=true;
            
            for (int j=0;found && j<PNG_SIGNATURE.length;j++)
            {
                if (textFragment[i+j]!=PNG_SIGNATURE[j])
                    found = false;
            }
            
            if (found)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Read int.
     *
     * @param data the data
     * @param index the index
     * @return bytes to integer.
     */
    private static int readInt(byte[] data,int index)
    {
        byte buf[] = new byte[4];
        
        buf[0] = data[index+0];
        buf[1] = data[index+1];
        buf[2] = data[index+2];
        buf[3] = data[index+3];
        
        return DRMUtilities.readInt(buf);
    }
}
