/*
 * Round-trips values of fourteen types through two ValueCodec instances, a new one and the one
 * CodecProvider returns. Each list is written as one key followed by a null key, then read back
 * whole and item by item. A second test checks that a byte slice taken at an offset compresses and
 * decompresses intact.
 */
package app.serial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import app.codec.ByteSequence;
import app.codec.KsonIo;
import convert.ByteConverter;

class KsonCodecTest {

	@Test
	void everyTypeRoundTripsThroughBothCodecs() throws Exception {
		// The header is built from the provider codec's kind written as a short, so the KsonHeader
		// type is covered too.
		KsonHeader header = new KsonHeader(new ByteSequence(ByteConverter.fromShort(CodecProvider.getCodec().getKind())));
		List<Object> values = List.of(UUID.randomUUID(), new ByteSequence(new byte[] { 1, -2, 3 }), "tëxt", -(1L << 40), 2.5d, 1.5f,
				-70000, Map.of("k", 1, 2L, List.of("x")), Set.of("a", "b"), new Date(1234567890123L), true, (short) -300, header,
				new URL("http://example.com/a?b=1"));
		List<Object> expected = new ArrayList<>(values);
		// A URL renders as its string form, so index 13, the URL's slot in the list, expects text.
		expected.set(13, "http://example.com/a?b=1");

		for (ValueCodec codec : List.of(new ValueCodec(), (ValueCodec) CodecProvider.getCodec())) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			KsonWriter writer = codec.createWriter(out);
			writer.writeKey(codec.fromList(values));
			// The trailing null key checks that reading stops at the list's end and that a null
			// key renders as null.
			writer.writeKey(null);
			byte[] bytes = out.toByteArray();
			KsonReader reader = codec.createReader(bytes, 0, bytes.length);
			KsonKey key = reader.readKey();
			assertEquals(expected, codec.render(key));
			assertNull(codec.render(reader.readKey()));

			// The list key's data is itself a stream: an unsigned short count followed by that
			// many keys.
			KsonReader items = codec.createReader(key.data.array, key.data.offset, key.data.length);
			List<Object> rendered = new ArrayList<>();
			for (int i = items.readUnsignedShort(); i > 0; i--) {
				rendered.add(codec.render(items.readKey()));
			}
			assertEquals(expected, rendered);
		}
	}

	@Test
	void sliceOfABufferCompressesAndDecompresses() {
		byte[] text = "a slice of text to compress".getBytes(StandardCharsets.UTF_8);
		// The three leading 9s are skipped, because compress reads text.length bytes starting at
		// offset 3.
		byte[] compressed = new KsonIo().compress(ByteSequence.concat(new byte[] { 9, 9, 9 }, text), 3, text.length);
		byte[] stored = ByteSequence.concat(new byte[] { 7, 7 }, compressed);
		// Two 7s before the compressed bytes make the slice at offset 2, of compressed.length
		// bytes, exactly the compressed data.
		assertArrayEquals(text, new ByteSequence(stored, 2, compressed.length).decompress());
	}
}
