// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit.event;

/** An event; the stand-in lets any of them be cancelled, and the server heeds it where it matters. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
