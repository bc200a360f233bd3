/*
 * Converts Java values to and from tagged byte keys. encodeValue picks a one-byte type tag from
 * the value's class and writes it through a KsonWriter, and render and the reader's readValue map
 * each tag back to an object. A list, set or map is encoded into a separate buffer as a count
 * followed by each tagged element, and decoded by opening a new reader over that body. Readers and
 * writers come from createReader and createWriter, and the per-type helpers can be overridden. A
 * subclass that changes the encoding on one side must change the other to keep the byte layout
 * symmetric.
 */
package app.serial;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.codec.ByteSequence;
import java.io.ByteArrayOutputStream;
import convert.ByteConverter;
import app.codec.KsonIo;

public class ValueCodec implements KsonCodec {

	@Override
	public final boolean hasVariableSize(final byte typeId) {
		// A negative fixed size marks a tag as variable-size; tag 7 counts as variable here,
		// although writers emit no payload for it.
		return getFixedSize(typeId) < 0;
	}

	@Override
	public final Object render(final KsonKey key) {
		// A missing key and a key without data both render as null.
		if (key == null) {
			return null;
		}
		final byte type = key.type;
		final ByteSequence data = key.data;
		if (data == null) {
			return null;
		}
		return switch (type) {
			case 7 -> null;

			case 12 -> ByteConverter.getBoolean(data.array, data.offset);

			case 2, 15 -> decodeString(data);

			// Tag 1 yields the stored ByteSequence unchanged.
			case 1 -> key.data;

			case 0 -> KsonIo.bytesToUuid(data.array, data.offset);

			case 11 -> new Date(decodeLong(data));

			case 10 -> decodeSet(key.data);

			case 14 -> new KsonHeader(key.data);

			case 4 -> ByteConverter.getDouble(data.array, data.offset);

			case 5 -> ByteConverter.getFloat(data.array, data.offset);

			case 13 -> decodeShort(data);

			case 6 -> decodeInt(data);

			case 3 -> decodeLong(data);

			case 8 -> decodeList(key.data);

			case 9 -> decodeMap(key.data);

			default -> throw new RuntimeException("Unknown type " + type);
		};
	}

	final <K, V> Map<K, V> decodeMap(final ByteSequence data) {
		try {
			final KsonReader input = readerFor(data);
			// The body starts with an element count; a map body then holds that many key-value
			// pairs, each read as a tagged value.
			final int size = input.readUnsignedShort();
			final ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
			for (int i = 0; i < size; i++) {
				@SuppressWarnings("unchecked")
				final K key = (K) input.readValue();
				@SuppressWarnings("unchecked")
				final V value = (V) input.readValue();
				// Entries whose key or value decodes to null are dropped, so the result can hold
				// fewer than size entries; a repeated key makes the Guava builder throw on build.
				if (key != null && value != null) {
					builder.put(key, value);
				}
			}
			return builder.build();
		}
		catch (final Throwable cause) {
			throw sneakyThrow(cause);
		}
	}

	final <K> List<K> decodeList(final ByteSequence data) {
		try {
			final KsonReader input = readerFor(data);
			final int size = input.readUnsignedShort();
			final List<K> elements = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				@SuppressWarnings("unchecked")
				final K value = (K) input.readValue();
				// Null elements are skipped rather than stored, so the list can be shorter than
				// the encoded count.
				if (value != null) {
					elements.add(value);
				}
			}
			return ImmutableList.copyOf(elements);
		}
		catch (final Throwable cause) {
			throw sneakyThrow(cause);
		}
	}

	final <K> Set<K> decodeSet(final ByteSequence data) {
		try {
			final KsonReader input = readerFor(data);
			final int size = input.readUnsignedShort();
			final ImmutableSet.Builder<K> builder = ImmutableSet.builder();
			for (int i = 0; i < size; i++) {
				@SuppressWarnings("unchecked")
				final K value = (K) input.readValue();
				// Nulls are skipped and ImmutableSet.Builder collapses duplicates, so the set can
				// be smaller than the count.
				if (value != null) {
					builder.add(value);
				}
			}
			return builder.build();
		}
		catch (final Throwable cause) {
			throw sneakyThrow(cause);
		}
	}

	private byte[] encodeCollection(final Collection<?> collection) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (final KsonWriter out = createWriter(baos)) {
			// The count is written through writeUnsignedShort, so a size above 32767 is refused
			// before any byte is written.
			if (collection.size() > Short.MAX_VALUE) {
				throw new IllegalArgumentException("Too big map");
			}
			out.writeUnsignedShort((short) collection.size());
			for (final Object value : collection) {
				// Each element is written with its own tag, so a collection can mix types and nest
				// further collections.
				encodeValue(value, out);
			}
			return baos.toByteArray();
		}
		catch (final IOException cause) {
			throw sneakyThrow(cause);
		}
	}

	private byte[] encodeMap(final Map<?, ?> map) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			try (final KsonWriter out = createWriter(baos)) {
				if (map.size() > Short.MAX_VALUE) {
					throw new IllegalArgumentException("Too big map");
				}
				// Keys and values alternate, each with its own tag, in the map's iteration order.
				out.writeUnsignedShort((short) map.size());
				for (final Map.Entry<?, ?> entry : map.entrySet()) {
					encodeValue(entry.getKey(), out);
					encodeValue(entry.getValue(), out);
				}
			}
			return baos.toByteArray();
		}
		catch (final IOException cause) {
			throw sneakyThrow(cause);
		}
	}

	@Override
	public final KsonKey fromList(final List<?> value) {
		final byte[] bytes = encodeCollection(value);
		// Tag 8 marks the body as a list, which readValue and render decode with decodeList.
		return new KsonKey((byte) 8, bytes);
	}

	private static KsonKey wrapRaw(final ByteSequence sequence) {
		// Packs the sequence into a byte array behind tag 1, which decodes back as a raw
		// ByteSequence.
		final byte[] bytes = sequence.toByteArray();
		return new KsonKey((byte) 1, bytes);
	}

	public KsonReader createReader(final byte[] bytes, final int offset, final int length) {
		return new ByteArrayDataReader(this, bytes, offset, length);
	}

	@Override
	public KsonWriter createWriter(final OutputStream out) {
		return new StreamDataWriter(this, out);
	}

	private KsonReader readerFor(final ByteSequence data) {
		return createReader(data.array, data.offset, data.length);
	}

	public final String decodeString(final ByteSequence data) {
		return ByteConverter.getString(data.array, data.offset, data.length);
	}

	public static boolean isScalarType(final byte type) {
		// Tags 0 through 15 inclusive are accepted; any other byte makes the size lookups throw.
		return type >= 0 && type <= 15;
	}

	/**
	 * Size of a key's payload after its tag, or -1 when a length prefix is needed. It differs from
	 * getFixedSize only for tag 7, which reports 0 so that readers take an empty payload.
	 */
	public int getWireSize(final byte type) {
		if (!isScalarType(type)) {
			throw new IllegalArgumentException("Bad scalar type " + type);
		}
		return switch (type) {
			case 3, 11, 4 -> 8;
			case 6, 5 -> 4;
			case 13 -> 2;
			case 0 -> 16;
			case 12 -> 1;
			case 7 -> 0;
			default -> -1;
		};
	}

	public int getFixedSize(final byte type) {
		if (!isScalarType(type)) {
			throw new IllegalArgumentException("Bad scalar type " + type);
		}
		return switch (type) {
			case 3, 11, 4 -> 8;
			case 6, 5 -> 4;
			case 13 -> 2;
			case 0 -> 16;
			case 12 -> 1;
			default -> -1;
		};
	}

	/**
	 * These fixed-width helpers can be overridden, so a subclass can change the integer encoding
	 * used by render, and by encodeValue for dates and integers.
	 */
	public long decodeLong(final ByteSequence data) {
		return ByteConverter.getLong(data.array, data.offset);
	}

	public int decodeInt(final ByteSequence data) {
		return ByteConverter.getInt(data.array, data.offset);
	}

	public short decodeShort(final ByteSequence data) {
		return ByteConverter.getShort(data.array, data.offset);
	}

	public byte[] encodeInt(final int value) {
		return ByteConverter.fromInt(value);
	}

	public byte[] encodeLong(final long value) {
		return ByteConverter.fromLong(value);
	}

	public byte[] encodeShort(final short value) {
		return ByteConverter.fromShort(value);
	}

	@Override
	public short getKind() {
		return 1;
	}

	private void encodeValue(final Object value, final KsonWriter out) {
		try {
			// An existing key is written unchanged, and null goes through writeKey as the bare
			// null tag.
			if (value instanceof KsonKey || value == null) {
				KsonKey key = (KsonKey) value;
				out.writeKey(key);
			}
			else if (value instanceof KsonHeader) {
				final KsonHeader header = (KsonHeader) value;
				out.writeKey(new KsonKey((byte) 14, header.data));
			}
			else if (value instanceof Boolean) {
				final byte[] bytes = ByteConverter.fromBoolean((Boolean) value);
				out.writeKey(new KsonKey((byte) 12, bytes));
			}
			else if (value instanceof Float) {
				final byte[] bytes = ByteConverter.fromFloat((Float) value);
				out.writeKey(new KsonKey((byte) 5, bytes));
			}
			else if (value instanceof Double) {
				final byte[] bytes = ByteConverter.fromDouble((Double) value);
				out.writeKey(new KsonKey((byte) 4, bytes));
			}
			else if (value instanceof final Date date) {
				// A date is stored as its epoch milliseconds under tag 11, encoded with encodeLong
				// so that a subclass's long encoding applies.
				out.writeKey(new KsonKey((byte) 11, encodeLong(date.getTime())));
			}
			else if (value instanceof String) {
				final byte[] bytes = ByteConverter.fromString((String) value);
				out.writeKey(new KsonKey((byte) 2, bytes));
			}
			else if (value instanceof ByteSequence) {
				final KsonKey buffer = wrapRaw((ByteSequence) value);
				out.writeKey(buffer);
			}
			else if (value instanceof byte[]) {
				final KsonKey buffer = wrapRaw(new ByteSequence((byte[]) value));
				out.writeKey(buffer);
			}
			else if (value instanceof UUID) {
				final byte[] bytes = KsonIo.uuidToBytes((UUID) value);
				out.writeKey(new KsonKey((byte) 0, bytes));
			}
			else if (value instanceof URL) {
				// A URL is stored as its string form under tag 15; readers decode tag 15 as a
				// String, not a URL.
				final byte[] bytes = ByteConverter.fromString(((URL) value).toString());
				out.writeKey(new KsonKey((byte) 15, bytes));
			}
			else if (value instanceof Short) {
				// Integral boxes go through the overridable write hooks, so a subclass can change
				// how they are tagged and encoded.
				writeShortTo((Short) value, out);
			}
			else if (value instanceof Long) {
				writeLongTo((Long) value, out);
			}
			else if (value instanceof Integer) {
				writeIntTo((Integer) value, out);
			}
			else if (value instanceof Set) {
				final byte[] bytes = encodeCollection((Set<?>) value);
				out.writeKey(new KsonKey((byte) 10, bytes));
			}
			else if (value instanceof List) {
				@SuppressWarnings("unchecked")
				final KsonKey key = fromList((List<? extends Object>) value);
				out.writeKey(key);
			}
			else if (value instanceof Map) {
				final byte[] bytes = encodeMap((Map<?, ?>) value);
				out.writeKey(new KsonKey((byte) 9, bytes));
			}
			else {
				// Any other type has no tag and is rejected with an exception.
				throw new CrawlDatabaseException();
			}
		}
		catch (final IOException cause) {
			throw sneakyThrow(cause);
		}
	}

	protected void writeShortTo(final short value, final KsonWriter out) throws IOException {
		out.writeKey(new KsonKey((byte) 13, encodeShort(value)));
	}

	protected void writeIntTo(final int value, final KsonWriter out) throws IOException {
		out.writeKey(new KsonKey((byte) 6, encodeInt(value)));
	}

	protected void writeLongTo(final long value, final KsonWriter out) throws IOException {
		out.writeKey(new KsonKey((byte) 3, encodeLong(value)));
	}

	// Rethrows a checked exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable cause) throws T {
		throw (T) cause;
	}
}
