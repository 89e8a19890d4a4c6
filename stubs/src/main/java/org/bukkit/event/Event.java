// Stand-in for the Paper API (not the real one): the base of every event; isAsynchronous tells an event fired off
// the server thread.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    protected Event() { this(false); }
    protected Event(boolean async) { this.async = async; }
    public final boolean isAsynchronous() { return async; }
}
