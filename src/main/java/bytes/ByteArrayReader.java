package bytes;

import java.io.ByteArrayInputStream;

public class ByteArrayReader extends ByteArrayInputStream {
	public ByteArrayReader(byte[] buf) {
		super(buf);
	}

	public ByteArrayReader(byte[] buf, int offset, int length) {
		super(buf, offset, length);
	}
}
