// Stand-in for the NoCheatPlus plugin (see README): installed, it checks nothing.
package fr.neatmonster.nocheatplus;

import org.bukkit.plugin.java.JavaPlugin;

public class NoCheatPlus extends JavaPlugin {
}
