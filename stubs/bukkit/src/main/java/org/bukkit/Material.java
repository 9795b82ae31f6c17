// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit;

/** The materials the plugin and the stand-in world use, with their 1.8 ids. */
public enum Material {
    AIR(0), GRASS(2), WATER(8), STATIONARY_WATER(9), LAVA(10), STATIONARY_LAVA(11), FEATHER(288);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public static Material getMaterial(int id) {
        for (Material material : values()) {
            if (material.id == id) {
                return material;
            }
        }
        return null;
    }
}
