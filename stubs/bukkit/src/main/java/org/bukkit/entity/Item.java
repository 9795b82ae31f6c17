// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item lying in the world, such as one a player dropped. */
public class Item implements Entity {
    private final ItemStack stack;

    public Item(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }
}
