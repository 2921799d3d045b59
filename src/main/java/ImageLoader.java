/*
 * Turns a compact image resource into a byte stream that Image.createImage can decode, and falls
 * back to a plain ".png" resource when that fails. loadImage reads a size, width, height and
 * colour count from "name.p" and copies the body into an array at offset 41. writeInt then fills a
 * fixed 41-byte head and a 12-byte tail around the body; crc32 runs over the block buildHeader
 * returns, and its result goes to offset 29. A few small integer helpers sit alongside.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    private static Random random = new Random();
    private static int signature = 0x89504E47;
    private static int lineEnding = 0xd0a1a0a;
    private static int headerTag = 0x49484452;
    private static DataInputStream reader = null;
    private static long[] crcTable = new long[256];
    private static int crcReady = 0;

    public static int randomInRange(int min, int max) {
        // Example: min 3 and max 5 give 3 plus a remainder mod 3, so 3, 4 or 5.
        return min + java.lang.Math.abs(random.nextInt()) % (max - min + 1);
    }

    public static int square(int value) {
        return value * value;
    }

    public static int combineBytes(byte hi, byte lo) {
        // Example: 0x12 and 0x34 give 0x1234; a high byte of 0x80 or more yields a negative
        // result, as a signed 16-bit value.
        return (short) ((short) (hi & 0xFF) << 8) | (short) (lo & 0xFF);
    }

    public static Image loadImage(String name) {
        int size = 0;
        byte[] header = new byte[4];
        try {
            reader = new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append(name).append(".p").toString()));
            reader.readFully(header);
            size = header[0] << 24 & 0xff000000 | header[1] << 16 & 0xff0000 | header[2] << 8 & 0xff00 | header[3] & 0xff;

            short width = reader.readShort();
            short height = reader.readShort();
            int colors = reader.readByte() & 0xff;

            // Example: a stored size of 100 gives a 148-byte array; 95 body bytes fill offsets 41
            // to 135 and the last 12 bytes take the three tail ints.
            size += 48;
            byte[] png = new byte[size];
            reader.readFully(png, 41, size - 41 - 12);
            writeInt(png, 0, signature);
            writeInt(png, 4, lineEnding);
            writeInt(png, 8, 13);
            writeInt(png, 12, headerTag);
            writeInt(png, 16, width);
            writeInt(png, 20, height);
            png[24] = 8;
            writeInt(png, 25, 50331648);

            byte[] var;
            // Offsets 12 to 28 hold the same 17 bytes buildHeader returns, so this CRC covers that
            // block.
            writeInt(png, 29, (int) crc32(var = buildHeader(width, height), var.length));

            writeInt(png, 33, colors * 3);
            writeInt(png, 37, 1347179589);
            writeInt(png, size - 12, 0);
            writeInt(png, size - 8, 1229278788);
            writeInt(png, size - 4, -1371381630);
            Image image = Image.createImage(png, 0, size);
            reader.close();
            reader = null;
            return image;
        } catch (Exception e) {
            try {
                reader.close();
            } catch (Exception closing) {
            }
            reader = null;
            // Prints a message naming the resource before trying the ".png" fallback; null comes
            // back if that also fails.
            System.out.println(new StringBuffer().append("加载图片").append(name).append("失败").toString());
            try {
                return Image.createImage(new StringBuffer().append(name).append(".png").toString());
            } catch (IOException ex) {
                return null;
            }
        }
    }

    private static byte[] buildHeader(int width, int height) {
        byte[] header = new byte[17];
        writeInt(header, 0, headerTag);
        writeInt(header, 4, width);
        writeInt(header, 8, height);
        header[12] = 8;
        writeInt(header, 13, 50331648);
        return header;
    }

    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    private static long crc32(byte[] data, int length) {
        // Reflected CRC-32 with polynomial 0xEDB88320; the table is filled on first use and
        // crcReady marks it done.
        if (crcReady == 0) {
            for (int n = 0; n < 256; n++) {
                long n1 = n;
                for (int k = 0; k < 8; k++) {
                    if ((int) (n1 & 1) != 0) {
                        n1 = 0xEDB88320L ^ (n1 >> 1);
                    } else {
                        n1 = n1 >> 1;
                    }
                }
                crcTable[n] = n1;
            }
            crcReady = 1;
        }
        long crc = 0xFFFFFFFFL;
        for (int n = 0; n < length; n++) {
            crc = crcTable[(int) (crc ^ data[n]) & 0xFF] ^ (crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }

    public static int indexOf(int base, int stride, int index) {
        // index is 1-based: base 10, stride 4 and index 3 give 18.
        return base + (index - 1) * stride;
    }
}
