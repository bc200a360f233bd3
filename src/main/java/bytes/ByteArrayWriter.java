package bytes;

import java.io.ByteArrayOutputStream;

public class ByteArrayWriter extends ByteArrayOutputStream {
	public ByteArrayWriter() {
	}

	public ByteArrayWriter(int size) {
		super(size);
	}
}
