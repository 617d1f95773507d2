/*
 * Turns a buffer of 8-bit gray samples into a four-bytes-per-pixel image. The size code passed in
 * picks the width and height from a fixed table. Each sample is then copied into the first three
 * bytes of its pixel, and the fourth byte is set to 255.
 */
package app.fingerprint;

public class PixelBuffer {
    public byte[] pixels;

    public int height, width;

    public int code;

    public PixelBuffer(byte[] image, int imageSize) {
        code = imageSize;

        // Codes are checked in pairs, and each code in a pair selects its own width and height.
        if (code == 0x144d8 || code == 0x05136) {
            if (code == 0x144d8) {
                width = 252;
                height = 330;
            } else {
                width = 126;
                height = 165;
            }
        } else if (code == 0x1d4c0 || code == 0x07530) {
            if (code == 0x1d4c0) {
                width = 300;
                height = 400;
            } else {
                width = 150;
                height = 200;
            }
        } else if (code == 0x130b0 || code == 0x04c2c) {
            if (code == 0x130b0) {
                width = 260;
                height = 300;
            } else {
                width = 130;
                height = 150;
            }
        } else {
            // Any code not matched above ends up here, so an unknown code gets 129 by 168 unless
            // it equals 0x152a0.
            if (code == 0x152a0) {
                width = 258;
                height = 336;
            } else {
                width = 129;
                height = 168;
            }
        }

        pixels = new byte[width * height * 4];

        // The copy stops at the smallest of the code, the input length and the pixel count, so it
        // can never read past image or write past pixels. Pixels beyond that stay all zero,
        // including alpha.
        int count = Math.min(code, Math.min(image.length, width * height));

        for (int i = 0; i < count; i++) {
            pixels[i * 4 + 2] = image[i];
            pixels[i * 4 + 1] = image[i];
            pixels[i * 4] = image[i];
            pixels[i * 4 + 3] = (byte) 255;
        }
    }
}
