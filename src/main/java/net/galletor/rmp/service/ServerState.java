package net.galletor.rmp.service;

/**
 * What the web desktop asked of the phone's screens; the camera screen reads it.
 */
public class ServerState {
	public boolean useFrontCamera = false;
}
