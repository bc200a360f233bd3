/*
 * Declares what a codec supplies: a per-type size check, key conversion, writers and a kind
 * number.
 */
package app.serial;

import java.io.OutputStream;
import java.util.List;

public interface KsonCodec {
	boolean hasVariableSize(byte type);

	Object render(KsonKey key);

	KsonKey fromList(List<?> list);

	KsonWriter createWriter(OutputStream out);

	short getKind();
}
