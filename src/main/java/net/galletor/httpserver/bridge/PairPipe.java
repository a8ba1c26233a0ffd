/*
 * Joins two sockets into a two-way relay with one PipeThread per direction, each given this object
 * as owner. start launches both threads. Whichever thread ends first calls stop.
 */
package net.galletor.httpserver.bridge;

import java.io.IOException;
import java.net.Socket;

public class PairPipe {

	private PipeThread forward, backward;
	private boolean stopped = false;
	private Socket left, right;
	
	public PairPipe(Socket left, Socket right) throws IOException {
		forward = new PipeThread(left.getInputStream(), right.getOutputStream());
		backward = new PipeThread(right.getInputStream(), left.getOutputStream());
		forward.setOwner(this);
		backward.setOwner(this);
		this.left = left;
		this.right = right;
	}
	
	public void start() {
		forward.start();
		backward.start();
	}
	
	public boolean isBroken() {
		return (left.isClosed() || right.isClosed());
	}
	
	public synchronized boolean isStopped() {
		return stopped;
	}
	
	/**
	 * Closes both sockets at most once, so the other thread's blocked read also fails and that
	 * thread ends too. isBroken then reports true.
	 */
	public synchronized void stop() {
		if (!stopped) {
			stopped = true;
			try {
				left.close();
			} catch (Exception exx) {
			}
			try {
				right.close();
			} catch (Exception exx) {
			}
		}
	}
	
}
