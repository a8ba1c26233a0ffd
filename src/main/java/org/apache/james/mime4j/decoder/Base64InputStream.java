package org.apache.james.mime4j.decoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements a streaming reformatter that decodes Base64-encoded byte values.
 */

public class Base64InputStream extends InputStream {

	// logger that discards its messages
	private static SilentLog log = SilentLog.getInstance();

	// sextet value of each character, -1 for characters outside the alphabet
	private static byte[] BASE64_DECODE = {
			// 0
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 8
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 16
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 24
			-1, -1, -1, -1, -1, -1, -1, -1,

			// 32
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 40: '+' and '/'
			-1, -1, -1, 62, -1, -1, -1, 63,
			// 48: digits '0' to '7'
			52, 53, 54, 55, 56, 57, 58, 59,
			// 56: digits '8' and '9'
			60, 61, -1, -1, -1, -1, -1, -1,

			// 64: letters 'A' to 'G'
			-1, 0, 1, 2, 3, 4, 5, 6,
			// 72: letters 'H' to 'O'
			7, 8, 9, 10, 11, 12, 13, 14,
			// 80: letters 'P' to 'W'
			15, 16, 17, 18, 19, 20, 21, 22,
			// 88: letters 'X' to 'Z'
			23, 24, 25, -1, -1, -1, -1, -1,

			// 96: letters 'a' to 'g'
			-1, 26, 27, 28, 29, 30, 31, 32,
			// 104: letters 'h' to 'o'
			33, 34, 35, 36, 37, 38, 39, 40,
			// 112: letters 'p' to 'w'
			41, 42, 43, 44, 45, 46, 47, 48,
			// 120: letters 'x' to 'z'
			49, 50, 51, -1, -1, -1, -1, -1,

			// 128
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 136
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 144
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 152
			-1, -1, -1, -1, -1, -1, -1, -1,

			// 160
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 168
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 176
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 184
			-1, -1, -1, -1, -1, -1, -1, -1,

			// 192
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 200
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 208
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 216
			-1, -1, -1, -1, -1, -1, -1, -1,

			// 224
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 232
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 240
			-1, -1, -1, -1, -1, -1, -1, -1,
			// 248
			-1, -1, -1, -1, -1, -1, -1, -1, };

	// stream of encoded characters
	private final InputStream source;
	// decoded bytes not yet read
	private final ByteQueue byteq = new ByteQueue(3);
	// set once the '=' padding has been read
	private boolean done = false;

	public Base64InputStream(InputStream in) {
		this.source = in;
	}

	// decodes the next quad of the source into the buffer
	private void fillBuffer() throws IOException {
		byte[] nextEncoded = new byte[4];
		int count = 0;

		// Once '=' has been read, no further input is read and read() returns -1 when the buffer
		// is empty.
		while (!done) {
			int next = source.read();

			switch (next) {
			case -1:
				// A partial quad at end of input gives no bytes.
				if (count > 0)
					log.warn("Unexpected EOF in MIME parser, dropping " + count + " sextets");
				return;

			case '=':
				// Padding decodes the sextets read so far. For example, "TWE=" has three sextets,
				// which give two bytes.
				decodeAndEnqueue(nextEncoded, count);
				done = true;
				break;

			default:
				// read() returns 0 to 255 or -1, and -1 is handled above, so the 256-entry table
				// always covers next.
				byte decodedVal = BASE64_DECODE[next];
				// Characters outside the alphabet, such as line breaks, are skipped without
				// counting toward the quad.
				if (decodedVal >= 0) {
					nextEncoded[count] = decodedVal;
					count++;

					if (count == nextEncoded.length) {
						decodeAndEnqueue(nextEncoded, count);
						return;
					}
				}

			}
		}
	}

	// turns up to four sextets into up to three bytes
	private void decodeAndEnqueue(byte[] encoded, int length) {
		// Unfilled slots are still 0 from the fresh array. "TWE" gives 19, 22, 4 → 0x4D6100 →
		// bytes 0x4D, 0x61.
		int residue = encoded[0] << 18 | encoded[1] << 12 | encoded[2] << 6 | encoded[3];

		byteq.enqueue((byte) (residue >>> 16));
		if (length > 2) {
			byteq.enqueue((byte) ((residue >>> 8) & 0xFF));

			if (length > 3) {
				byteq.enqueue((byte) (residue & 0xFF));
			}
		}
	}

	@Override public void close() throws IOException {
		source.close();
	}

	@Override public int read() throws IOException {
		// One quad yields at most three bytes, which fits the capacity-3 buffer, so it is refilled
		// only once it is empty.
		if (byteq.count() == 0) {
			fillBuffer();
			if (byteq.count() == 0)
				return -1;
		}

		int ret = byteq.dequeue();

		// bytes are signed, read() must return 0 to 255
		if (ret < 0)
			ret = ret & 0xFF;

		return ret;
	}

}
