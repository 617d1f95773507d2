/*
 * Builds byte commands that start with a five-byte header, turns byte arrays into hex text, and
 * sets the music stream volume to its maximum.
 */
package app.util;

import android.content.Context;
import android.media.AudioManager;

import java.util.Random;

/**
 * Utilities for parsing and generating different type bytes.
 */
public class ByteUtils {
    public static Random random = new Random();
    /**
     * Builds a command with a five-byte header followed by random bytes.
     * @param size number of random bytes
     */
    public static byte[] buildPaddedPacket(int size) {
        // Each random byte is in 0..127, so every body byte is non-negative.
        byte[] body = new byte[size];
        for (int loop=0; loop<size; ++loop) {
            body[loop] = (byte)random.nextInt(128);
        }
        byte[] paddedBody = new byte[size+5];
        paddedBody[0] = (byte)0xf0;
        paddedBody[1] = (byte)0xc3;
        paddedBody[2] = 0;
        paddedBody[3] = 0;
        // The length byte stores only the low 8 bits of size. For example, 200 is read back as -56
        // when treated as signed, and 300 wraps to 44.
        paddedBody[4] = (byte)size;
        for (int idx=0; idx<size; ++idx) {
            paddedBody[5+idx] = body[idx];
        }
        return paddedBody;
    }

    /**
     * Builds the 0xF0C6 command carrying a two-byte value.
     */
    public static byte[] buildCommandHeader(int n) {
        byte[] mcmd = new byte[7];
        mcmd[0] = -16;
        mcmd[1] = -58;
        mcmd[2] = 0;
        mcmd[3] = 0;
        mcmd[4] = 2;
        // Bytes 5 and 6 hold n high byte first. For example, 300 gives 0x01 0x2C and 100 gives
        // 0x00 0x64. A negative n takes the first branch and keeps only its low byte.
        if (n < 255) {
            mcmd[5] = 0;
            mcmd[6] = (byte) n;
        } else {
            mcmd[5] = (byte) ((n >> 8) & 255);
            mcmd[6] = (byte) (n & 255);
        }
        return mcmd;
    }


    /**
     * Same layout as buildCommandHeader. Only byte 1 differs.
     */
    public static byte[] buildAltCommandHeader(int n) {
        byte[] mcmd = new byte[7];
        mcmd[0] = -16;
        mcmd[1] = -57;
        mcmd[2] = 0;
        mcmd[3] = 0;
        mcmd[4] = 2;
        if (n < 255) {
            mcmd[5] = 0;
            mcmd[6] = (byte) n;
        } else {
            mcmd[5] = (byte) ((n >> 8) & 255);
            mcmd[6] = (byte) (n & 255);
        }
        return mcmd;
    }

    public static String toHex(byte[] values, int length) {

        // Returns null for an empty array, a length of zero or less, or a length longer than the
        // array. Otherwise each byte becomes two lowercase digits, so 0x0A gives "0a" and -1 gives
        // "ff".
        if (values.length > 0 && length > 0 && length <= values.length) {
            StringBuilder hex = new StringBuilder("");
            for (int idx = 0; idx < length; ++idx) {
                String h = Integer.toHexString(0xff & values[idx]);
                if (h.length() < 2)
                    hex.append(0);
                hex.append(h);
            }

            return hex.toString();
        }
        return null;
    }

    //用的是系统服务
    public static void setMaxVolume(Context obj){
        // The flags value of 0 sets the volume without showing any system volume UI.
        AudioManager am = (AudioManager) obj.getSystemService(Context.AUDIO_SERVICE);
        int maxStreamVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC,maxStreamVolume,0);
    }
}
