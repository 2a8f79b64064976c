/*
 * Turns a compiled binary XML buffer into indented text XML and writes each start and end element
 * into an in-memory byte buffer, which getOutput returns. parse reads the string count from the
 * header and locates the string-offset table with the string pool after it. It then scans forward
 * to the first start-element chunk and walks the chunks in order, resolving tag and attribute
 * names through resolveString. Nesting depth sets the indentation and is shared by the start and
 * end branches. Output is never cleared, so parsing twice with one instance appends both results.
 */
package net.qualeren.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BinaryXmlDecoder {
    /**
     * Chunk type words, compared in parse against the first 32-bit value of each chunk.
     */
    public static int TYPE_END_NAMESPACE = 0x00100101;
    public static int TYPE_START_ELEMENT = 0x00100102;
    public static int TYPE_END_ELEMENT = 0x00100103;
    /**
     * writeIndentedLine takes two spaces per depth level from this string, capped at its length.
     */
    public static String INDENT = "                                             ";
    private static final String TAG = "net.qualeren.sdk.r";

    private ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Encodes with the platform default charset. No separator is added, so consecutive elements
     * run together in the output.
     */
    private void writeText(String str) {
        try {
            output.write(str.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Little-endian 32-bit integer
    public int readInt32(byte[] data, int offset) {
        int length = 0;
        // The byte at offset+3 is the most significant. Masking each shifted byte strips sign
        // extension from negative bytes. Example: bytes 02 01 10 00 give 0x00100102, which is
        // TYPE_START_ELEMENT.
        length |= (data[offset + 3] << 24) & 0xff000000;
        length |= (data[offset + 2] << 16) & 0x00ff0000;
        length |= (data[offset + 1] << 8) & 0x0000ff00;
        length |= data[offset] & 0xff;
        return length;
    }

    // Length-prefixed UTF-16 string, keeping only the low byte of each char
    public String readUtf16String(byte[] data, int offset) {
        int count = 0;
        // The first two bytes hold the character count, little-endian. Characters start at
        // offset+2 and sit two bytes apart, so i=1 reads offset+4.
        count |= (data[offset + 1] << 8) & 0xff00;
        count |= data[offset] & 0xff;
        byte[] raw = new byte[count];
        for (int i = 0; i < count; ++i) {
            raw[i] = data[offset + 2 + i * 2];
        }

        // Decodes with the platform default charset.
        return new String(raw);
    }

    public BinaryXmlDecoder() {

    }

    public BinaryXmlDecoder(byte[] data) {
        parse(data);
    }

    public String resolveString(byte[] data, int stringOffset, int strings,
                                int stringIndex) {
        // Any negative index, including -1, returns null without touching the table.
        if (stringIndex < 0) {
            return null;
        }
        // Each table entry is 4 bytes and holds the string's position relative to the pool start.
        // Index 3 reads stringOffset+12.
        int id = readInt32(data, stringOffset + stringIndex * 4);
        return readUtf16String(data, strings + id);
    }

    public void writeIndentedLine(int indent, String str) {
        // Example: indent 3 puts six spaces before str.
        writeText(INDENT.substring(0, Math.min(indent * 2, INDENT.length())) + str);
    }

    public void parse(byte[] data) {
        // The header value at byte 16 is the number of entries in the string table.
        int stringCount = readInt32(data, 16);
        // The offset table starts at byte 36 (4 * 9) and the pool follows it. With 10 strings the
        // pool starts at 36 + 40 = 76.
        int stringOffset = 4 * (4 * 2 + 1);
        int stringPoolOffset = stringOffset + stringCount * 4;

        // Skip ahead to the first start-element chunk
        int type = readInt32(data, 4 * 3);
        int offset = type;

        // If no start element is found, type keeps the header value and the walk below begins from
        // there.
        while (offset < data.length - 4) {
            if (readInt32(data, offset) == TYPE_START_ELEMENT) {
                type = offset;
                break;
            }
            offset += 4;
        }

        int depth = 0;
        // Holds the line of the most recently opened element, so an end element reports the range
        // starting at the last start seen, which need not be its own opening tag.
        int startLine = -2;
        int line = 0;
        offset = type;
        while (offset < data.length) {
            type = readInt32(data, offset);
            // Every chunk shares this prefix: line number at +8, comment at +16 and name index at
            // +20.
            line = readInt32(data, offset + 4 * 2);
            int comment = readInt32(data, offset + 4 * 4);
            int tag = readInt32(data, offset + 4 * 5);
            if (type == TYPE_START_ELEMENT) {
                int atrFlags = readInt32(data, offset + 4 * 6);
                int attrCount = readInt32(data, offset + 4 * 7);
                // The start-element header spans 36 bytes. The attributes follow it as 20-byte
                // records of five ints.
                offset += 4 * 9;

                String tagStr = resolveString(data, stringOffset, stringPoolOffset, tag);

                StringBuffer attribs = new StringBuffer();
                for (int i = 0; i < attrCount; i++) {
                    int attrNsIndex = readInt32(data, offset);
                    int attrIndex = readInt32(data, offset + 0x4);
                    int attrStringValueIndex = readInt32(data, offset + 0x8);
                    int attrType = readInt32(data, offset + 0xc);
                    int attrData = readInt32(data, offset + 0x10);
                    offset += 4 * 5;

                    String key = resolveString(data, stringOffset, stringPoolOffset, attrIndex);
                    // A value index of -1 means there is no string value, so the raw data word is
                    // shown in hex instead. For example, data 255 prints resourceID 0xff.
                    String value = attrStringValueIndex != -1 ? resolveString(data, stringOffset, stringPoolOffset, attrStringValueIndex) : "resourceID 0x" + Integer.toHexString(attrData);
                    attribs.append(" " + key + "=\"" + value + "\"");
                }

                writeIndentedLine(depth + 0, "<" + tagStr + attribs + ">");
                // Depth rises after the tag is written, so children indent one level deeper.
                ++depth;
                startLine = line;
            } else if (type == TYPE_END_ELEMENT) {
                // Depth drops before the tag is written, so the closing tag lines up with its
                // opening tag.
                --depth;
                // End-element chunks are 24 bytes long.
                offset += 4 * 6;
                String tagStr = resolveString(data, stringOffset, stringPoolOffset, tag);
                writeIndentedLine(depth, "</" + tagStr + ">" + "  (line " + startLine + "-" + line + ")");
            } else {
                // Any other chunk type stops the walk and leaves the output as written so far.
                break;
            }
        }
    }

    public byte[] getOutput() {
        return output.toByteArray();
    }
}
