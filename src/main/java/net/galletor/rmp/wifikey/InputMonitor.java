package net.galletor.rmp.wifikey;

import android.inputmethodservice.InputMethodService;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import java.util.LinkedList;
import java.util.List;

public class InputMonitor extends Thread {

	/**
	 * The static queue is shared by every instance and is both the lock and the wait condition for
	 * enqueue and run.
	 */
	private static List queue = new LinkedList();
	public static volatile boolean running = false;
	private InputMethodService service;
	
	/**
	 * Sets running and empties the queue here, on the creating thread, so a stop enqueued before
	 * the thread runs is kept.
	 */
	public InputMonitor(InputMethodService service) {
		this.service = service;
		running = true;
		
		// make sure queue is empty when starting
		synchronized(queue) {
			// Anything left over from an earlier monitor is thrown away, so a new thread starts
			// with no stale keys.
			queue.clear();
		}
	}

	/**
	 * Commands are kept only while running is true; anything enqueued before the monitor is made or
	 * after a stop is dropped.
	 */
	public static void enqueue(KeyCommand command) {
		synchronized(queue) {
			if (running) {
				queue.add(queue.size(), command);
				queue.notifyAll();
			}
		}
	}
	
	public void setService(InputMethodService service){
		this.service = service;
	}
	
	@Override
	public void run() {
		Log.v("RWD","Monitor started...");
		
		for (;;) {
			KeyCommand command;
			synchronized(queue) {
				// wait for commands, refreshing the status bar while idle
				while (queue.isEmpty()) {
					try {
						((WiFiIME)service).requestStatusUpdate();
						queue.wait();
					} catch (Exception e) {
						// ignore
					}
				}
				// Commands are taken in arrival order from the head.
				command = (KeyCommand) queue.remove(0);
			}
			
			if (command.stop) {
				running = false;
				Log.v("RWD","Monitor stopped...");
				return;
			}
			
			try {
				// A positive keyCode is a key press; anything else commits text. Key codes not
				// listed below are ignored.
				if (command.keyCode > 0) {
					// browser key codes mapped to Android key events
					switch (command.keyCode) {

						case 13: // enter
							service.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
							break;

						case 37: // left arrow
							service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
							break;

						case 38: // up arrow
							service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
							break;

						case 39: // right arrow
							service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
							break;

						case 40: // down arrow
							service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
							break;
							
						case 8: // backspace
							service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
							break;
					}
				} else {
					InputConnection inputConnection = service.getCurrentInputConnection();
					// A cursor position of 1 leaves the cursor after the new text. A null
					// connection throws here and is caught below.
					inputConnection.commitText(command.text, 1);
				}
			} catch (Exception e) {
				// probably no input connection
				e.printStackTrace();
			}
			
		}
		
	}
	
}
