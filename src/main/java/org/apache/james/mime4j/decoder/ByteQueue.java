package org.apache.james.mime4j.decoder;

/**
 * Byte queue backed by a growable ring buffer.
 */
public class ByteQueue {

	// capacity given at construction, -1 if none
	private int initialCapacity = -1;
	private UnboundedFifoByteBuffer buf;

	public ByteQueue() {
		buf = new UnboundedFifoByteBuffer();
	}

	public ByteQueue(int capacity) {
		buf = new UnboundedFifoByteBuffer(capacity);
		this.initialCapacity = capacity;
	}

	public byte dequeue() {
		return buf.remove();
	}

	public void enqueue(byte value) {
		buf.add(value);
	}

	/**
	 * Number of bytes queued and not yet taken.
	 */
	public int count() {
		return buf.size();
	}
}
