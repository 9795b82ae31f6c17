// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE
}
