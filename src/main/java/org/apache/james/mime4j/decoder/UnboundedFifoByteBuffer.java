package org.apache.james.mime4j.decoder;

/**
 * Growable ring buffer of bytes.
 */
class UnboundedFifoByteBuffer {

	protected byte[] buffer;
	// index of the first valid byte
	protected int head;
	// index after the last valid byte
	protected int tail;

	public UnboundedFifoByteBuffer() {
		this(32);
	}

	/**
	 * Create a ring buffer with this capacity.
	 */
	public UnboundedFifoByteBuffer(int size) {
		if (size <= 0)
			throw new IllegalArgumentException("The size must be greater than 0");
		// The extra slot keeps head == tail meaning empty only, never full.
		buffer = new byte[size + 1];
		this.head = 0;
		this.tail = 0;
	}

	/**
	 * Size of valid data in the ring buffer.
	 * @return size of valid data
	 */
	public int size() {
		int size;
		if (tail < head) {
			// Example of a wrapped buffer: length 9, head = 7, tail = 2 gives 9 - 7 + 2 = 4 bytes.
			size = buffer.length - head + tail;
		} else {
			size = tail - head;
		}
		return size;
	}

	/**
	 * Add byte at tail, expanding the array if needed.
	 * @param value
	 * @return always true
	 */
	public boolean add(byte value) {
		int size = size();
		// The array grows before the last free slot would fill. Capacity doubles, so an array of 4
		// (capacity 3) becomes 7 (capacity 6).
		if (size + 1 >= buffer.length) {
			// expand the array, moving the valid data to its start
			byte[] newData = new byte[(buffer.length - 1) * 2 + 1];
			int x = head;
			int i = 0;
			while (x != tail) {
				newData[i] = buffer[x];
				buffer[x] = 0;

				i++;
				x++;
				if (x == buffer.length)
					x = 0;
			}
			buffer = newData;
			this.head = 0;
			this.tail = i;
		}

		buffer[tail] = value;
		tail++;
		if (tail >= buffer.length)
			tail = 0;
		return true;
	}

	/**
	 * Determine if the size of valid data is 0.
	 * @return if empty
	 */
	public boolean isEmpty() {
		return (size() == 0);
	}

	/**
	 * Get and delete byte at head, and increment head.
	 * @return byte of data
	 */
	public byte remove() {
		// Callers must check the size first, because taking from an empty buffer throws.
		if (isEmpty()) {
			throw new IllegalStateException("The buffer is already empty");
		}

		byte value = this.buffer[head];
		head++;
		if (head >= buffer.length)
			head = 0;

		return value;
	}
}
