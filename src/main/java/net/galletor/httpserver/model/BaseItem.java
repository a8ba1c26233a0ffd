package net.galletor.httpserver.model;

/**
 * Common superclass of the items listed by the file manager; the fields live in the subclasses.
 */
public class BaseItem {
}
