package io.waypoint.models;

/**
 * An event of a person's events list. Nothing reads a member of it yet.
 */
public class Event {
}
