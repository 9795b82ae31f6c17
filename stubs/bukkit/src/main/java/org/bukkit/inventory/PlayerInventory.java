// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit.inventory;

import java.util.Arrays;

/** The 36 slots of a player's inventory; it holds copies of the stacks given to it. */
public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public boolean contains(ItemStack item) {
        return Arrays.asList(slots).contains(item);
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null ? null : item.clone();
    }

    /** Puts each stack into the first empty slot; a full inventory takes no more. */
    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            int slot = Arrays.asList(slots).indexOf(null);
            if (slot >= 0) {
                setItem(slot, item);
            }
        }
    }

    public void clear() {
        Arrays.fill(slots, null);
    }
}
