package org.apache.a.a.a;

/**
 * Growable ring buffer of bytes.
 */
class d {

	protected byte[] a;
	// index of the first valid byte
	protected int b;
	// index after the last valid byte
	protected int c;

	public d() {
		this(32);
	}

	/**
	 * Create a ring buffer with this capacity.
	 */
	public d(int size) {
		if (size <= 0)
			throw new IllegalArgumentException("The size must be greater than 0");
		// The extra slot keeps b == c meaning empty only, never full.
		a = new byte[size + 1];
		this.b = 0;
		this.c = 0;
	}

	/**
	 * Size of valid data in the ring buffer.
	 * @return size of valid data
	 */
	public int a() {
		int size;
		if (c < b) {
			// Example of a wrapped buffer: length 9, b = 7, c = 2 gives 9 - 7 + 2 = 4 bytes.
			size = a.length - b + c;
		} else {
			size = c - b;
		}
		return size;
	}

	/**
	 * Add byte at tail, expanding the array if needed.
	 * @param value
	 * @return always true
	 */
	public boolean a(byte value) {
		int size = a();
		// The array grows before the last free slot would fill. Capacity doubles, so an array of 4
		// (capacity 3) becomes 7 (capacity 6).
		if (size + 1 >= a.length) {
			// expand the array, moving the valid data to its start
			byte[] newData = new byte[(a.length - 1) * 2 + 1];
			int x = b;
			int i = 0;
			while (x != c) {
				newData[i] = a[x];
				a[x] = 0;

				i++;
				x++;
				if (x == a.length)
					x = 0;
			}
			a = newData;
			this.b = 0;
			this.c = i;
		}

		a[c] = value;
		c++;
		if (c >= a.length)
			c = 0;
		return true;
	}

	/**
	 * Determine if the size of valid data is 0.
	 * @return if empty
	 */
	public boolean b() {
		return (a() == 0);
	}

	/**
	 * Get and delete byte at head, and increment head.
	 * @return byte of data
	 */
	public byte c() {
		// Callers must check the size first, because taking from an empty buffer throws.
		if (b()) {
			throw new IllegalStateException("The buffer is already empty");
		}

		byte value = this.a[b];
		b++;
		if (b >= a.length)
			b = 0;

		return value;
	}
}
