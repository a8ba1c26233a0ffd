/*
 * Holds two package-private flags, active and ready, both false until set.
 */
package net.galletor.httpserver.handlers;

class StatusFlags
{
	boolean active = false;
	boolean ready = false;
}
