/*
 * Helper routines for a binary codec and for crawler setup. Byte arrays are deflated and inflated
 * in the zlib format by compress and decompress, and UUIDs are packed into 16 big-endian bytes and
 * back. Integers are written to a stream as base-128 varints, with signed ones zig-zag mapped
 * first, and are read back from a byte array at an offset; varIntLength gives the byte count so a
 * caller can advance. parseDataType and getDataTypeOrdinals turn type names and enum constants
 * into DataType.Type values and integer codes, and buildSettings copies a CrawlerConfig into a
 * CrawlConfig. The only shared state is the lazily filled static code table.
 */
package app.codec;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.ByteSink;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import com.syvifen.scraper.data.DataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import crawl.CrawlConfig;
import lombok.SneakyThrows;
import urlpattern.UrlPatternGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class KsonIo {
    @SneakyThrows
    public final byte[] compress(byte[] data, int offset, int len) {
        // Null or empty input is returned as is, with no zlib header. The check looks at the whole
        // array, not at len, so a zero len on a non-empty array still yields a compressed empty
        // stream.
        if (data == null || data.length == 0) {
            return data;
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length + 100)) {
            // The anonymous ByteSink hands back gout so writeFrom copies all of in into the
            // deflater. Closing gout at the end of this inner block finishes the deflate stream
            // into baos, so toByteArray has to run after the block, as it does.
            try (InputStream in = new ByteArrayInputStream(data, offset, len); DeflaterOutputStream gout = new DeflaterOutputStream(baos)) {
                new ByteSink() {
                    @Override
                    public final OutputStream openStream() {
                        return gout;
                    }
                }.writeFrom(in);
            }
            return baos.toByteArray();
        }
    }

    @SneakyThrows
    public final byte[] decompress(byte[] data, int offset, int len) {
        // The capacity of one and a half times the input length is only a sizing hint; for len 10
        // it starts at 15 and grows as needed.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream((int) (len * 1.5))) {
            try {
                // A null array or zero length skips inflation, so the result is an empty array
                // rather than null.
                if (data != null && len != 0) {
                    try (InflaterInputStream gin = new InflaterInputStream(new ByteArrayInputStream(data, offset, len))) {
                        ByteStreams.copy(gin, out);
                    }
                }
            } catch (IOException e) {
                // Read errors, including a corrupt zlib stream, surface as unchecked exceptions.
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        }
    }

    /**
     * Returns null for null, empty or whitespace-only input, because trim removes every character
     * up to the space code; otherwise it returns s unchanged.
     */
    public static String nullIfBlank(String s) {
        if (s != null && s.trim().length() != 0) {
            return s;
        } else {
            return null;
        }
    }

    /**
     * Known forms such as type/int are matched first, and type/double and type/float both give
     * DOUBLE. Anything else must be an exact constant name, for example FLOAT, or valueOf throws
     * IllegalArgumentException; a null dt throws NullPointerException.
     */
    public static DataType.Type parseDataType(String dt) {
        if (dt.equals("type/text")) {
            return DataType.Type.STRING;
        } else if (dt.equals("type/datetime")) {
            return DataType.Type.DATE;
        } else if (dt.equals("type/int")) {
            return DataType.Type.INT;
        } else if (dt.equals("type/double") || dt.equals("type/float")) {
            return DataType.Type.DOUBLE;
        } else if (dt.equals("type/lang")) {
            return DataType.Type.LANG;
        } else if (dt.equals("type/boolean")) {
            return DataType.Type.BOOLEAN;
        } else if (dt.equals("type/uri")) {
            return DataType.Type.URL;
        } else if (dt.equals("type/image")) {
            return DataType.Type.IMAGE;
        } else if (dt.equals("type/currency")) {
            return DataType.Type.CURRENCY;
        } else {
            return DataType.Type.valueOf(dt);
        }
    }

    public static CrawlConfig buildSettings(CrawlerConfig crawlerConfig) {
        CrawlConfig config = new CrawlConfig();

        config.crawlUrlRegexp = compilePattern(UrlPatternGenerator.fromUrls(crawlerConfig.getCrawlTemplate()));
        config.noCrawlUrlRegexp = compilePattern(UrlPatternGenerator.fromUrls(crawlerConfig.getNoCrawlTemplate()));
        config.dataUrlRegexp = compilePattern(UrlPatternGenerator.fromUrls(crawlerConfig.getDataTemplate()));

        // The flag is inverted because CrawlerConfig stores enabled while CrawlConfig stores
        // disabled.
        config.cookiesDisabled = !crawlerConfig.isCookiesEnabled();
        config.ignoreRobots = crawlerConfig.isRobotsDisabled();
        config.ignoreCanonical = crawlerConfig.isCanonicalDisabled();
        config.threadCount = crawlerConfig.getConnections();
        config.pauseSeconds = crawlerConfig.getPause();

        // Start URLs are copied into a new list. A null list becomes an empty list, which cannot
        // be modified.
        config.seedUrls = crawlerConfig.getStartUrls() == null ? Collections.emptyList() : Lists.newArrayList(crawlerConfig.getStartUrls());
        config.maxDepth = crawlerConfig.getMaxDepth();

        return config;
    }

    /**
     * A null expression stays null, so an absent template leaves its pattern unset. An invalid
     * expression throws PatternSyntaxException.
     */
    public static Pattern compilePattern(String re) {
        return re == null ? null : Pattern.compile(re);
    }

    /**
     * Cache for getDataTypeOrdinals. Indices are DataType.Type ordinals, values are integer codes,
     * and any constant not listed gets 0.
     */
    public static int[] dataTypeOrdinals;

    // Lazily built table from DataType.Type ordinals to type codes
    public static int[] getDataTypeOrdinals() {
        if (KsonIo.dataTypeOrdinals != null) {
            return KsonIo.dataTypeOrdinals;
        }
        int[] arr = new int[DataType.Type.values().length];
        // Each entry has its own catch, so a constant missing from the DataType.Type loaded at run
        // time only leaves its slot at 0 instead of aborting the whole table.
        try {
            arr[DataType.Type.BOOLEAN.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.COUNTRY.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.CURRENCY.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.DATE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.DOUBLE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.FLOAT.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.HTML.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.IMAGE.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.INT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.LANG.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.MAP.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.STRING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[DataType.Type.URL.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        // The array is stored only after all slots are set.
        KsonIo.dataTypeOrdinals = arr;
        return arr;
    }

    /**
     * The most significant long is written first and each long is big-endian, so byte 0 is the top
     * byte of getMostSignificantBits; bytesToUuid reverses this layout.
     */
    public static byte[] uuidToBytes(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        final byte[] b = new byte[16];
        long high = uuid.getMostSignificantBits();
        b[0] = (byte) (high >>> 56);
        b[1] = (byte) (high >>> 48);
        b[2] = (byte) (high >>> 40);
        b[3] = (byte) (high >>> 32);
        b[4] = (byte) (high >>> 24);
        b[5] = (byte) (high >>> 16);
        b[6] = (byte) (high >>> 8);
        b[7] = (byte) (high);
        long low = uuid.getLeastSignificantBits();
        b[8] = (byte) (low >>> 56);
        b[9] = (byte) (low >>> 48);
        b[10] = (byte) (low >>> 40);
        b[11] = (byte) (low >>> 32);
        b[12] = (byte) (low >>> 24);
        b[13] = (byte) (low >>> 16);
        b[14] = (byte) (low >>> 8);
        b[15] = (byte) (low);
        return b;
    }

    /**
     * The array must hold offset plus 16 bytes, or an ArrayIndexOutOfBoundsException is thrown.
     * Masking with 0xff keeps a negative byte from sign-extending over the bits already shifted
     * in.
     */
    public static UUID bytesToUuid(byte[] data, int offset) {
        if (data == null) {
            return null;
        }
        long msb = 0;
        long lsb = 0;
        for (int i = offset; i < offset + 8; i++) {
            msb = (msb << 8) | (data[i] & 0xff);
        }
        for (int i = offset + 8; i < offset + 16; i++) {
            lsb = (lsb << 8) | (data[i] & 0xff);
        }
        return new UUID(msb, lsb);
    }

    @SneakyThrows
    public static void writeVarLong(long value, OutputStream out) {
        // Zig-zag encoding:
        value = (value << 1) ^ (value >> 63);
        // After zig-zag, 0, -1, 1 and -2 become 0, 1, 2 and 3, so small magnitudes of either sign
        // need few bytes. For example, 300 becomes 600 and is written low group first as 0xD8
        // 0x04.
        long u = value;
        // The unsigned shift ends the loop even when the zig-zagged value has its top bit set,
        // which takes at most ten bytes.
        while ((u & ~0x7F) != 0) {
            out.write(((int) u & 0x7F) | 0x80);
            u >>>= 7;
        }
        out.write((int) u & 0x7F);
    }

    public static void writeVarInt(int value, OutputStream out) {
        // Zig-zag encoding:
        value = (value << 1) ^ (value >> 31);
        writeUnsignedVarInt(value, out);
    }

    @SneakyThrows
    public static void writeUnsignedVarInt(int value, OutputStream out) {
        // The int is treated as unsigned: 1 is written as 0x01 and 128 as 0x80 0x01, while any
        // negative value takes five bytes because >>> shifts in zeros.
        int u = value;
        while ((u & ~0x7F) != 0) {
            out.write((u & 0x7F) | 0x80);
            u >>>= 7;
        }
        out.write(u & 0x7F);
    }

    public static int readVarInt(byte[] data, int offset) {
        // For raw 3 the low bit is set, so 3 XOR -1 gives -4, and shifting right gives -2.
        int value = readUnsignedVarInt(data, offset);
        // Undo zig-zag encoding:
        return (value ^ ((value << 31) >> 31)) >> 1 ^ (value & 0x80000000); // the last XOR clears the top bit copied in by the arithmetic shift
    }

    /**
     * Counts bytes up to and including the first byte whose high bit is clear, so 0xD8 0x04 gives
     * 2. There is no bounds check, so a truncated varint at the end of data throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int varIntLength(byte[] data, int offset) {
        int o = offset;
        while ((data[o] & 0x80) != 0) {
            o++;
        }
        return o - offset + 1;
    }

    public static long readVarLong(byte[] data, int offset) {
        int off = offset;
        long result = 0;
        long in;
        int shift = 0;
        while (((in = data[off]) & 0x80) != 0) {
            // Masking with 0x7F drops the continuation bit and keeps the sign-extended byte from
            // spilling into higher bits.
            result = result | ((in & 0x7F) << shift);
            shift += 7;
            off++;
            // Both checks run after advancing, so a varint cut off at the end of the array, or one
            // longer than ten bytes, throws IllegalArgumentException. The first byte at offset is
            // not checked this way.
            Preconditions.checkArgument(off < data.length, "Not enough data");
            Preconditions.checkArgument(shift <= 63, "Variable length quantity is too long");
        }
        // For 0xD8 0x04 this gives 88 | 4 << 7 = 600, which decodes to 300.
        result = result | (in << shift);
        // Undo zig-zag encoding:
        return (result ^ ((result << 63) >> 63)) >> 1 ^ (result & 0x8000000000000000L); // the last XOR clears the top bit copied in by the arithmetic shift
    }

    /**
     * Uses the same loop as readVarLong on an int without zig-zag. Input that passes the shift
     * limit of 35 throws IllegalArgumentException.
     */
    public static int readUnsignedVarInt(byte[] data, int offset) {
        int off = offset;
        int result = 0;
        int in;
        int shift = 0;
        while (((in = data[off]) & 0x80) != 0) {
            result = result | ((in & 0x7F) << shift);
            shift += 7;
            off++;
            Preconditions.checkArgument(off < data.length, "Not enough data");
            Preconditions.checkArgument(shift <= 35, "Variable length quantity is too long");
        }
        result = result | (in << shift);
        return result;
    }
}
