package net.galletor.rmp.service;

/**
 * The app-wide camera frame holder that RemoteMobileApp.getServerSettings creates once.
 */
public class FrameSender {
}
