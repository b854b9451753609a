package zentaren.java;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base of all attributes of a class file (name, length and the big-endian readers of the subclasses)
 */
public abstract class Attribute {

	protected String sAttributeName;
	protected long lAttributeLength;

	public String getSAttributeName() {
		return sAttributeName;
	}

	public void display(String spaces) {
		System.out.println(spaces + "name: " + sAttributeName + "  length: " + lAttributeLength);
	}

	// u1
	protected byte read8Bit(FileInputStream file) throws IOException {
		int b = file.read();
		if (b == -1) throw new EOFException();
		return (byte) b;
	}

	// unsigned big-endian u2
	protected int read16Bit(FileInputStream file) throws IOException {
		// Java evaluates the left read first, so the first byte in the file is the high one.
		return ((read8Bit(file) & 0xFF) << 8) | (read8Bit(file) & 0xFF);
	}

	// unsigned big-endian u4
	protected long read32Bit(FileInputStream file) throws IOException {
		// The cast keeps a first half of 0x8000 or more from turning negative: ff ff ff ff gives
		// 4294967295, not -1.
		return ((long) read16Bit(file) << 16) | read16Bit(file);
	}
}
