// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

/** Flat ground: grass below y 64, air above, and the single blocks that were set. */
public class World {
    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(blocks, x + "," + y + "," + z, y < 64 ? Material.GRASS : Material.AIR);
    }

    public void playEffect(Location location, Effect effect, int data) {
        System.out.println("[" + name + "] effect " + effect + " at " + location);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        System.out.println("[" + name + "] sound " + sound + " at " + location);
    }
}
