package org.apache.a.a.a;

/**
 * Byte queue backed by a growable ring buffer.
 */
public class b {

	// capacity given at construction, -1 if none
	private int b = -1;
	private d a;

	public b() {
		a = new d();
	}

	public b(int capacity) {
		a = new d(capacity);
		this.b = capacity;
	}

	public byte a() {
		return a.c();
	}

	public void a(byte value) {
		a.a(value);
	}

	/**
	 * Number of bytes queued and not yet taken.
	 */
	public int b() {
		return a.a();
	}
}
