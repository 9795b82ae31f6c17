// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit.block;

import java.util.Map;

import org.bukkit.Material;

public class Block {
    private final Map<String, Material> blocks;
    private final String position;
    private final Material ground;

    public Block(Map<String, Material> blocks, String position, Material ground) {
        this.blocks = blocks;
        this.position = position;
        this.ground = ground;
    }

    public Material getType() {
        return blocks.getOrDefault(position, ground);
    }

    public void setType(Material type) {
        blocks.put(position, type);
    }
}
