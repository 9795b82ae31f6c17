// Stand-in for the AntiCheat plugin (see README): installed, it checks nothing.
package net.gravitydevelopment.anticheat;

import org.bukkit.plugin.java.JavaPlugin;

public class AntiCheat extends JavaPlugin {
}
