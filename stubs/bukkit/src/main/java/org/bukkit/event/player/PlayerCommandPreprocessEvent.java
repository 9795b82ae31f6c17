// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A line starting with '/' that a player typed, before its command runs. */
public class PlayerCommandPreprocessEvent extends PlayerEvent {
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
