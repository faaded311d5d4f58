/*
 * Finds named resources either as files in the JAR or inside packed archives. loadDirectory reads
 * a .dir table into parallel arrays that give each name a pak number, offset and length. Lookups
 * then read the whole matching .pak into one buffer on demand, keeping only the pak loaded last.
 * openResource prefers a loose JAR file, loadImage prefers a pak entry, and loadSplitImage joins
 * two resources into one image.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static String currentDir = null;
    /**
     * -1 means pakData holds no loaded pak.
     */
    private static int currentPak = -1;
    private static byte[] pakData = null;

    private static int resourceCount = 0;
    private static byte[][] resourceNames = null;
    /**
     * Lengths and offsets are stored as shorts and read back with & 0xffff, so they cover
     * 0..65535; larger values in the table keep only their low 16 bits.
     */
    private static short[] resourceLengths = null;
    private static short[] resourceOffsets = null;
    private static byte[] resourcePaks = null;

    /**
     * Counts bytes up to the next zero; if no zero comes before the array ends it throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int stringLength(byte[] data, int offset) {
        int length = 0;
        for (int index = offset; data[index] != 0; index++)
            length++;
        return length;
    }

    private static int readIntLe(byte[] data, int offset) {
        int b0 = data[offset];
        int b1 = data[offset + 1];
        int b2 = data[offset + 2];
        int b3 = data[offset + 3];
        // Java bytes are signed, so each negative one is moved into 0..255 before combining: bytes
        // 0x10, 0x01, 0, 0 give 16 + 256 = 272.
        if (b0 < 0) b0 += 256;
        if (b1 < 0) b1 += 256;
        if (b2 < 0) b2 += 256;
        if (b3 < 0) b3 += 256;
        int value;
        return value = b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    /**
     * Each char keeps only its low 8 bits, then names are compared by length and byte by byte; the
     * first match wins, and -1 means none, including when no directory is loaded.
     */
    private static int findResource(String name) {
        int length;
        byte[] nameBytes = new byte[length = name.length()];
        for (int c = 0; c < length; c++) {
            nameBytes[c] = (byte)name.charAt(c);
        }
        int result = -1;
        for (int index = 0; index < resourceCount; index++) {
            if (nameBytes.length != resourceNames[index].length) continue;
            int matches = 1;
            for (int pos = 0; pos < nameBytes.length && matches != 0; pos++) {
                if (nameBytes[pos] != resourceNames[index][pos])
                    matches = 0;
            }
            if (matches != 0) return index;
        }
        return result;
    }

    public static void loadDirectory(String dir) {
        DataInputStream stream = null;
        boolean same;
        // Asking again for the loaded directory returns at once and keeps the current pak.
        if (same = dir.equals(currentDir)) {
            return;
        }
        String path = new StringBuffer().append("/").append(dir).append(".dir").toString();
        try {
            int count;
            // A missing file gives a null stream, so the first read throws and the catch below
            // leaves no directory loaded.
            stream = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
            byte[] header = new byte[4];
            stream.read(header);
            // The four-byte header is the table size; the table's first int is the entry count,
            // and name offsets inside it count from the table's start.
            byte[] table = new byte[count = readIntLe(header, 0)];
            stream.readFully(table);
            resourceCount = readIntLe(table, 0);
            resourceNames = new byte[resourceCount][];
            resourceLengths = new short[resourceCount];
            resourceOffsets = new short[resourceCount];
            resourcePaks = new byte[resourceCount];

            int pos = 4;
            for (int index = 0; index < resourceCount; index++) {
                int nameOffset = readIntLe(table, pos);
                pos += 4;
                int nameLength = stringLength(table, nameOffset);
                resourceNames[index] = new byte[nameLength];
                for (int k = 0; k < nameLength; k++) {
                    resourceNames[index][k] = table[nameOffset + k];
                }
            }

            for (int index = 0; index < resourceCount; index++) {
                resourceLengths[index] = (short)readIntLe(table, pos);
                pos += 4;
            }

            // skip one byte per entry, then pad to a 4-byte boundary
            for (int index = 0; index < resourceCount; index++) {
                pos += 1;
            }

            int padded = 0;
            // With 5 entries the loop above moved 5 bytes; + binds tighter than &, so (5 + 3) & ~3
            // = 8 and 3 padding bytes are skipped.
            padded = resourceCount + 3 & ~3;
            pos += padded - resourceCount;

            for (int index = 0; index < resourceCount; index++) {
                resourcePaks[index] = (byte)readIntLe(table, pos);
                pos += 4;
                resourceOffsets[index] = (short)readIntLe(table, pos);
                pos += 4;
            }

            // Set only after the whole table is parsed. Any error is swallowed and leaves no
            // directory, so a half-filled table is never searched and the next call tries again.
            currentDir = dir;
        } catch (Throwable e) {
            resourceCount = 0;
            currentDir = null;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        // Reset on both success and failure, so the next lookup reloads its pak under this
        // directory's name.
        currentPak = -1;
    }

    private static void loadPak(int pakIndex) {
        DataInputStream stream = null;
        try {
            // The file name is the directory name plus the index, so directory gfx and pak 2 give
            // /gfx2.pak; its first four bytes give the size of the rest.
            String path = new StringBuffer().append("/").append(currentDir).append(pakIndex).append(".pak").toString();
            stream = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
            byte[] header = new byte[4];
            stream.read(header);
            pakData = new byte[
                    readIntLe(header, 0)];
            stream.readFully(pakData);
            currentPak = pakIndex;
        } catch (Throwable e) {
            // pakData may already hold part of this pak, so no pak counts as loaded.
            currentPak = -1;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null for an unknown name or a pak that fails to load; the stream covers only this
     * entry's bytes within the shared buffer.
     */
    private static DataInputStream openPakStream(String name) {
        int index;
        if ((index = findResource(name)) < 0) return null;
        byte pak = resourcePaks[index];
        if (currentPak != pak) {
            loadPak(pak);
        }
        // Checked again because a failed loadPak leaves currentPak at -1.
        if (currentPak != pak) return null;
        int offset = resourceOffsets[index] & 0xffff;
        int length = resourceLengths[index] & 0xffff;
        ByteArrayInputStream stream = new ByteArrayInputStream(pakData, offset, length);
        return new DataInputStream(stream);
    }

    /**
     * Same lookup as openPakStream, but returns the whole pak buffer and writes the entry's offset
     * to info[0] and its length to info[1], so info needs at least two slots.
     */
    private static byte[] readResourceRecord(String name, int[] info) {
        int index;
        if ((index = findResource(name)) < 0) return null;
        byte pak = resourcePaks[index];
        if (currentPak != pak) {
            loadPak(pak);
        }
        if (currentPak != pak) return null;
        info[0] = resourceOffsets[index] & 0xffff;
        info[1] = resourceLengths[index] & 0xffff;
        return pakData;
    }

    /**
     * True only once a loaded directory has at least one entry.
     */
    private static boolean hasDirectory() {
        if (resourceCount > 0) {
            return true;
        }
        return false;
    }

    public static DataInputStream openResource(String name) {
        DataInputStream result = null;
        InputStream in;
        DataInputStream opened;
        // A loose file at /name wins over a packed entry of the same name; the pak is tried only
        // when that file is absent and a directory is loaded, otherwise the result is null.
        if ((in = ResourceLoader.class.getResourceAsStream(new StringBuffer().append("/").append(name).toString())) != null) {
            opened = new DataInputStream(in);
        } else {
            if (!hasDirectory()) return result;
            opened = openPakStream(name);
        }
        result = opened;
        return result;
    }

    /**
     * The first resource starts with two ints, head length then split position, followed by the
     * head bytes; the second starts with its length, then the tail. Head 10, split 4 and tail 3
     * give 13 bytes: head 0..3, tail at 4..6, head 4..9 at 7..12. An IOException returns null;
     * other failures, such as a missing resource's null stream, reach the caller.
     */
    public static final Image loadSplitImage(String name, String secondName) {
        Image image = null;
        Object placeholder = null;
        try {
            if (secondName == null) {
                image = loadImage(name);
            } else {
                DataInputStream stream = openResource(name);
                try {
                    byte[] head = new byte[stream.readInt()];
                    int splitPos = stream.readInt();
                    stream.read(head);
                    stream.close();
                    stream = null;
                    byte[] tail = new byte[(stream = openResource(secondName)).readInt()];
                    stream.read(tail);
                    stream.close();
                    stream = null;
                    byte[] joined = new byte[head.length + tail.length];
                    System.arraycopy(head, 0, joined, 0, splitPos);
                    System.arraycopy(tail, 0, joined, splitPos, tail.length);
                    System.arraycopy(head, splitPos, joined, splitPos + tail.length, head.length - splitPos);
                    image = Image.createImage(joined, 0, joined.length);
                } catch (Throwable e) {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (Exception e1) {
                    }
                    throw e;
                }
            }
        } catch (IOException e) {
        }
        return image;
    }

    public static Image loadImage(String name) {
        Image image = null;
        int[] info = new int[2];
        byte[] data;
        if ((data = readResourceRecord(name, info)) != null) {
            // Only the JAR fallback is guarded, so a pak entry that is not a decodable image
            // throws from createImage.
            image = Image.createImage(data, info[0], info[1]);
        } else {
            try {
                image = Image.createImage(new StringBuffer().append("/").append(name).toString());
            } catch (Exception e) {
            }
        }
        return image;
    }
}
