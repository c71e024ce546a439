/*
 * Tells the image type of a file from its first bytes (the signature), so a saved image can be
 * checked against the type the page declared for it.
 */
package app.garnotro.nativeclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class NativeSelectedImageFileProvider {
    /**
     * Bytes read from the start of the file; enough for every signature and an ISO BMFF ftyp box
     * with a few dozen compatible brands.
     */
    private static final int HEADER = 256;

    private NativeSelectedImageFileProvider() {
    }

    /**
     * image/png, image/jpeg, image/gif, image/webp, image/bmp, image/heif or image/avif from the
     * file's signature; "" when the bytes match none of them or cannot be read. Never throws.
     */
    static String actualImageMime(File file) {
        byte[] head = new byte[HEADER];
        int length = 0;
        try (InputStream input = new FileInputStream(file)) {
            for (int size; length < HEADER
                    && (size = input.read(head, length, HEADER - length)) != -1; ) {
                length += size;
            }
        } catch (Exception ignored) {
            return "";
        }
        if (starts(head, length, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) return "image/png";
        if (starts(head, length, 0, 0xFF, 0xD8, 0xFF)) return "image/jpeg";
        if (starts(head, length, 0, 'G', 'I', 'F', '8', '7', 'a')
                || starts(head, length, 0, 'G', 'I', 'F', '8', '9', 'a')) return "image/gif";
        if (starts(head, length, 0, 'R', 'I', 'F', 'F')
                && starts(head, length, 8, 'W', 'E', 'B', 'P')) return "image/webp";
        if (starts(head, length, 0, 'B', 'M')) return "image/bmp";
        if (starts(head, length, 4, 'f', 't', 'y', 'p')) return isoMime(head, length);
        return "";
    }

    /**
     * Reads the ftyp box: its major brand at offset 8 and the compatible brands from offset 16 to
     * the box end (cut to the bytes read). AVIF wins when both AVIF and HEIF brands appear.
     */
    private static String isoMime(byte[] head, int length) {
        long box = ((head[0] & 0xFFL) << 24) | ((head[1] & 0xFF) << 16)
                | ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
        if (box < 16) return "";
        int end = (int) Math.min(box, length);
        boolean heif = false;
        for (int offset = 8; offset + 4 <= end; offset += offset == 8 ? 8 : 4) {
            String brand = new String(head, offset, 4, StandardCharsets.ISO_8859_1);
            switch (brand) {
                case "avif":
                case "avis":
                    return "image/avif";
                case "heic":
                case "heix":
                case "hevc":
                case "hevx":
                case "heim":
                case "heis":
                case "mif1":
                case "msf1":
                    heif = true;
                    break;
                default:
                    break;
            }
        }
        return heif ? "image/heif" : "";
    }

    /** True when the bytes from offset on equal expected (given as unsigned values). */
    private static boolean starts(byte[] head, int length, int offset, int... expected) {
        if (offset + expected.length > length) return false;
        for (int index = 0; index < expected.length; index++) {
            if ((head[offset + index] & 0xFF) != expected[index]) return false;
        }
        return true;
    }
}
