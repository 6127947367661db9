package com.obmelia.drmagent.v2.internal.ocsic;

import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Builds a PlayReady envelope file header around a DRM header and an IV.
 */
public final class EnvelopeFileHeaderBuilder {

    private static String TAG = EnvelopeFileHeaderBuilder.class.getSimpleName();
    public static byte[] MAGIC = new byte[]{0x50, 0x52, 0x45, 0x07};

    public static boolean hasNoMagic(byte[] data) {
        return !(data[0] == MAGIC[0] && data[1] == MAGIC[1] && data[2] == MAGIC[2] && data[3] == MAGIC[3]);
    }

    /**
     * Writes the envelope header, the IV, the DRM header object and a zeroed signing block.
     * totalSize is the DRM header length plus 8 + 48 + 48; a 1000-byte header gives 1104.
     */
    public static byte[] buildHeader(byte[] DRMHeader, byte[] iv) throws Exception {
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(boas);
        int totalSize = DRMHeader.length + 8 + 48 + 48;

        //Begin writing the Envelope header...
        data.write(MAGIC);
        DRMUtilities.writeInt(data, (totalSize)); //set Envelope Length
        DRMUtilities.writeInt(data, (totalSize + 4)); //Envelope Length + 4
        DRMUtilities.writeShort(data, (short) 0x02); // Fixed

        DRMUtilities.writeShort(data, (short) 0x1); // Count
        DRMUtilities.writeInt(data, (short) 0x2); // Fixed
        // The IV is padded or truncated to 24 bytes.
        if (iv.length != 24) {
            byte[] realIv = new byte[24];
            System.arraycopy(iv, 0, realIv, 0, Math.min(iv.length, 24));
            iv = realIv;
        }
        data.write(iv);


        // Start Envelope Object
        DRMUtilities.writeShort(data, (short) 0x0); //Padding

        // The object length is the DRM header length plus 54, written twice.
        DRMUtilities.writeInt(data, DRMHeader.length + 54);
        DRMUtilities.writeInt(data, DRMHeader.length + 54);

        DRMUtilities.writeShort(data, (short) 0x2); // Fixed
        DRMUtilities.writeShort(data, (short) 0x1); // Fixed
        // The DRM header length is written as a short field right before the header bytes.
        DRMUtilities.writeShort(data, DRMHeader.length);
        data.write(DRMHeader);
        //END Envelope Object


        //Begin Content Signing
        DRMUtilities.writeShort(data, (short) 0x3); //Fixed
        DRMUtilities.writeShort(data, (short) 0x28); //Fixed

        //Rest is blank
        byte[] bs = new byte[0x28];
        data.write(bs);
        data.writeInt(0x0); //Fixed
        data.flush();
        data.close();

        //End Content Signing
        return boas.toByteArray();
    }


}
