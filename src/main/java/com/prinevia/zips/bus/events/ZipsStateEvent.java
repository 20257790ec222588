package com.prinevia.zips.bus.events;

/**
 * The app's state changed (detection started).
 */
public class ZipsStateEvent {
}
