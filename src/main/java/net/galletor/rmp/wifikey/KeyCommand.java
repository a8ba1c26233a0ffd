/*
 * One queued monitor command: a stop, a positive key code, or text to commit.
 */
package net.galletor.rmp.wifikey;

public class KeyCommand {
	
	public boolean stop = false;
	public int keyCode = -1;
	public String text;
	
}
