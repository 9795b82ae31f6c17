/*
 * Turns the client's flight toggle into a double jump. On each move, a grounded player who is
 * eligible is allowed to fly, and the flight-toggle event that follows is cancelled and replaced
 * by a velocity boost. The constructor checks the configured mode, effect and sound against known
 * values, falling back to cooldown, SMOKE and PISTON_EXTEND, and then registers the listener. The
 * tasks map holds a scheduler id per jumping player; while a name is in it, the move and toggle
 * handlers skip that player and fall damage is cancelled or scaled. The cooldowntimers timestamps
 * drive the cooldown and power modes, and other handlers hand out, lock and use a toggle item or
 * react to fly commands.
 */
package main;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.ItemStack;

public class DoubleJumpEvents implements Listener {
    private DoubleJump plugin;
    /**
     * Maps a player name to the task id returned by runDoubleJumpTask; a present key marks a jump
     * in progress and blocks a new boost.
     */
    public HashMap<String, Integer> tasks = new HashMap<>();
    /**
     * Maps a player name to a millisecond timestamp compared against System.currentTimeMillis; the
     * power-mode XP updater stores -1 once charging is complete.
     */
    public HashMap<String, Long> cooldowntimers = new HashMap<>();
    /**
     * Stays null when the config says NONE, and that null is what gets passed to
     * runDoubleJumpTask.
     */
    private Effect effect;
    private Sound sound;
    /**
     * Set by the matching loops in the constructor; if it is still false after a loop, the
     * configured name matched no constant.
     */
    private boolean effectsucceed = false;
    private boolean soundsucceed = false;

    public DoubleJumpEvents(DoubleJump plugin) {
        // Any mode other than cooldown, food or power, case ignored, is overwritten with cooldown
        // before the config is reloaded.
        if (!plugin.getConfig().getString("mode").equalsIgnoreCase("cooldown") && !plugin.getConfig().getString("mode").equalsIgnoreCase("food") && !plugin.getConfig().getString("mode").equalsIgnoreCase("power")) {
            System.err.println(plugin.prefix + "You didn't chose a valid mode, reset to default!");
            plugin.getConfig().set("mode", "cooldown");
            plugin.loadConfig();
        }

        // The NONE check sits inside the loop and breaks on its first pass. Names match the enum
        // constant case-insensitively, so "smoke" selects Effect.SMOKE.
        for (Effect e : Effect.values()) {
            if (plugin.getConfig().getString("boost.effect").equalsIgnoreCase("NONE")) {
                effect = null;
                System.out.println(plugin.prefix + " Didn't load an effect! You can change this in config file!");
                effectsucceed = true;
                break;
            }
            if (plugin.getConfig().getString("boost.effect").equalsIgnoreCase(e.toString())) {
                effect = e;
                System.out.println(plugin.prefix + " Successfully loaded effect " + e.toString());
                effectsucceed = true;
                break;
            }
        }

        // An unknown name falls back to SMOKE and is written back, so the config holds a valid
        // value afterwards.
        if (!effectsucceed) {
            effect = Effect.SMOKE;
            plugin.getConfig().set("boost.effect", "SMOKE");
            plugin.loadConfig();
            System.out.println(plugin.prefix + " §4Couldn't find your named effect! Restored default value!");
        }
        // Same scheme as the effect loop: NONE gives a null sound, a case-insensitive match
        // selects the constant, and anything else falls back to PISTON_EXTEND.
        for (Sound s : Sound.values()) {
            if (plugin.getConfig().getString("boost.sound").equalsIgnoreCase("NONE")) {
                sound = null;
                System.out.println(plugin.prefix + " Didn't load a sound! You can change this in config file!");
                soundsucceed = true;
                break;
            }
            if (plugin.getConfig().getString("boost.sound").equalsIgnoreCase(s.toString())) {
                sound = s;
                System.out.println(plugin.prefix + " Successfully loaded sound " + s.toString());
                soundsucceed = true;
                break;
            }
        }
        if (!soundsucceed) {
            sound = Sound.PISTON_EXTEND;
            plugin.getConfig().set("boost.sound", "PISTON_EXTEND");
            plugin.loadConfig();
            System.err.println(plugin.prefix + " §4Couldn't find your named sound! Restored default value!");
        }
        // Registration happens inside the constructor, so creating this object is enough to
        // activate every handler below.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        // Flight permission lets the client send a flight toggle when jump is double-tapped, and
        // onPlayerTryFly intercepts that toggle. The ground test reads the block one below the
        // player's location, so standing on stone at y 64 checks y 63.
        Player p = e.getPlayer();
        //if the player isn't already jumping, has doublejump enabled, doublejump is enabled in config, the world is in the list of worlds, the player has permission to jump, the player's gamemode isn't creative, the player isn't in flight but he has a block under him...
        if (!tasks.containsKey(p.getName()) && plugin.playerscfg.getBoolean(p.getName()) && plugin.getConfig().getBoolean("enabled") && plugin.getConfig().getStringList("worlds").contains(p.getWorld().getName()) && p.hasPermission("doublejump.use") && (!p.getGameMode().equals(GameMode.CREATIVE) && (!p.isFlying() && !(p.getLocation().subtract(0, 1, 0).getBlock().getType().equals(Material.AIR))))) {

            //checks whether the player stands in a liquid
            p.getLocation().add(0, 1, 0);
            // With allowinliquids false, lava or water, flowing or still, at the player's position
            // removes flight permission so no jump can start there.
            if (!plugin.getConfig().getBoolean("allowinliquids") && (p.getLocation().getBlock().getType().equals(Material.LAVA) || p.getLocation().getBlock().getType().equals(Material.STATIONARY_LAVA) || p.getLocation().getBlock().getType().equals(Material.WATER) || p.getLocation().getBlock().getType().equals(Material.STATIONARY_WATER))) {
                p.setAllowFlight(false);
                return;
            }
            p.setAllowFlight(true);
        } else if (plugin.playerscfg.getBoolean(p.getName()) && plugin.getConfig().getBoolean("enabled") && (!plugin.getConfig().getStringList("worlds").contains(p.getWorld().getName()) || !p.hasPermission("doublejump.use")) && !p.getGameMode().equals(GameMode.CREATIVE) && !p.isFlying()) {
            // Outside the listed worlds or without doublejump.use, the flight granted above is
            // withdrawn, as toggleDoublejump does, since onPlayerTryFly does not cancel it there.
            p.setAllowFlight(false);
        }
    }

    @EventHandler
    public void onPlayerTryFly(PlayerToggleFlightEvent e) {
        Player p = e.getPlayer();
        // Same eligibility as onPlayerMove, minus the ground test. Cancelling keeps the player
        // from really flying, and flight permission stays off until a later move restores it on
        // the ground.
        if (!tasks.containsKey(p.getName()) && plugin.playerscfg.getBoolean(p.getName()) && plugin.getConfig().getBoolean("enabled") && plugin.getConfig().getStringList("worlds").contains(p.getWorld().getName()) && p.hasPermission("doublejump.use") && (!p.getGameMode().equals(GameMode.CREATIVE)) && !p.isFlying()) {
            e.setCancelled(true);
            p.setAllowFlight(false);
            p.setFlying(false);
            if (plugin.getConfig().getString("mode").equalsIgnoreCase("cooldown")) {
                if (cooldowntimers.containsKey(p.getName())) {
                    // Remaining wait in milliseconds is the cooldown times 1000 minus the elapsed
                    // time. With a cooldown of 3 and 1200 ms elapsed this gives 1800, then 1.8
                    // seconds, and the message keeps one digit after the point.
                    double timedifference = ((plugin.getConfig().getDouble("cooldown") * 1000) - (System.currentTimeMillis() - cooldowntimers.get(p.getName())));
                    timedifference /= 1000;
                    String[] differencestrings = String.valueOf(timedifference).split("\\.");
                    String behindpoint = differencestrings[1].substring(0, 1);
                    p.sendMessage("§6" + plugin.prefix + " §7You have to wait §6" + differencestrings[0] + "." + behindpoint + "§7 seconds!");
                } else {
                    // The look direction is scaled by forwardmultiplier, and its Y is then
                    // replaced rather than added to by boost.upwards.
                    p.setVelocity(p.getLocation().getDirection().multiply(plugin.getConfig().getInt("boost.forwardmultiplier")).setY(plugin.getConfig().getInt("boost.upwards")));
                    tasks.put(p.getName(), plugin.runDoubleJumpTask(p, effect, sound));
                }
            } else if (plugin.getConfig().getString("mode").equalsIgnoreCase("food")) {
                // Food mode spends the cooldown value as hunger points. At food 20 with cooldown 6
                // the jump leaves 14; at food 5 there is no jump and no message.
                if ((p.getFoodLevel() - plugin.getConfig().getInt("cooldown")) >= 0) {
                    p.setFoodLevel(p.getFoodLevel() - plugin.getConfig().getInt("cooldown"));
                    p.setVelocity(p.getLocation().getDirection().multiply(plugin.getConfig().getInt("boost.forwardmultiplier")).setY(plugin.getConfig().getInt("boost.upwards")));
                    tasks.put(p.getName(), plugin.runDoubleJumpTask(p, effect, sound));
                }
            } else if (plugin.getConfig().getString("mode").equalsIgnoreCase("power")) {

                // With no timestamp for the player, power mode gives a full-strength boost.
                if (!cooldowntimers.containsKey(p.getName())) {
                    p.setVelocity(p.getLocation().getDirection().multiply(plugin.getConfig().getInt("boost.forwardmultiplier")).setY(plugin.getConfig().getInt("boost.upwards")));
                } else {
                    // Elapsed seconds with their fraction: 2500 ms gives 2.5. A stored -1 gives a
                    // huge difference, so power becomes 1.
                    double timedifference = (System.currentTimeMillis() - cooldowntimers.get(p.getName())) / 1000.0;
                    double power;
                    // Power is elapsed time divided by cooldown, capped at 1. At 1.5 s into a 3 s
                    // cooldown it is 0.5, which halves the whole velocity, upward part included.
                    if (timedifference >= plugin.getConfig().getDouble("cooldown")) {
                        power = 1;
                    } else {
                        power = timedifference/plugin.getConfig().getDouble("cooldown");
                    }
                    p.setVelocity(p.getLocation().getDirection().multiply(plugin.getConfig().getInt("boost.forwardmultiplier")).setY(plugin.getConfig().getInt("boost.upwards")).multiply(power));
                }
                // Unlike food mode, power mode always records a jump, even when power is close to
                // 0.
                tasks.put(p.getName(), plugin.runDoubleJumpTask(p, effect, sound));
                // exptasks limits each player to one XP-bar updater.
                if (plugin.getConfig().getBoolean("usexpbar") && !plugin.exptasks.containsKey(p.getName())) {
                    // Repeats every 5 ticks starting at once, showing the charge fraction as XP
                    // bar progress.
                    plugin.exptasks.put(p.getName(), Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            float power = 0F;
                            // With no timestamp, or with -1, power stays 0 and the bar shows
                            // empty.
                            if (cooldowntimers.containsKey(p.getName()) && cooldowntimers.get(p.getName()) != -1) {
                                double timedifference = (System.currentTimeMillis() - cooldowntimers.get(p.getName())) / 1000.0;
                                power = (float) (timedifference / plugin.getConfig().getDouble("cooldown"));
                            }

                            // Once the charge passes 1, the timestamp becomes -1 and the task
                            // cancels and unregisters itself, so the next jump can start a fresh
                            // updater.
                            if (power > 1F) {
                                cooldowntimers.put(p.getName(), -1L);
                                Bukkit.getScheduler().cancelTask(plugin.exptasks.get(p.getName()));
                                plugin.exptasks.remove(p.getName());
                            } else {
                                p.setExp(power);
                            }
                        }
                    }, 0, 5));
                }
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        // While the plugin is disabled, nothing runs, not even player registration.
        if (!plugin.getConfig().getBoolean("enabled")) {
            return;
        }

        // addDefault only supplies a value for names that have none set, so a player's stored
        // choice is not reset on join.
        plugin.playerscfg.addDefault(e.getPlayer().getName(), true);
        if (!plugin.saveFile(plugin.players, plugin.playerscfg)) {
            System.err.println(plugin.prefix + " §4Couldn't save player data to file for player §7" + e.getPlayer().getName() + "§4!");
        }
        if (plugin.getConfig().getBoolean("item.onjoin")) {
            // If any stack in the inventory is similar to plugin.item, no new item is handed out.
            for (ItemStack item : e.getPlayer().getInventory().getContents()) {
                if (item != null && item.isSimilar(plugin.item)) {
                    //if the player already posses the doublejump item
                    return;
                }
            }
            // slotid 0 adds the item to the first free slot, and 1 to 36 map to zero-based indexes
            // 0 to 35. Any other value hands out nothing.
            if (plugin.getConfig().getInt("item.slotid") == 0) {
                e.getPlayer().getInventory().addItem(plugin.item);
            } else if (plugin.getConfig().getInt("item.slotid") > 0 && plugin.getConfig().getInt("item.slotid") < 37) {
                e.getPlayer().getInventory().setItem(plugin.getConfig().getInt("item.slotid") - 1, plugin.item);
            }
        }
    }

    @EventHandler
    public void onPlayerDamage(EntityDamageEvent e) {
        if (!plugin.getConfig().getBoolean("enabled")) {
            return;
        }
        if (e.getEntity() instanceof Player) {
            // Only fall damage during a jump task is changed. It is cancelled when falldamage is
            // false and otherwise scaled, so 4 damage with damagemultiplier 0.5 becomes 2.
            if (e.getCause().equals(EntityDamageEvent.DamageCause.FALL)) {
                Player p = (Player) e.getEntity();
                if (tasks.containsKey(p.getName())) {
                    if (!plugin.getConfig().getBoolean("falldamage")) {
                        e.setCancelled(true);
                    } else {
                        e.setDamage((e.getDamage() * plugin.getConfig().getDouble("damagemultiplier")));
                    }
                }
            }
        }
    }

    @EventHandler
    public void onToggleItemUse(PlayerInteractEvent e) {
        if (!plugin.getConfig().getBoolean("enabled")) {
            return;
        }
        // Only items with meta are compared with plugin.item, and only right clicks on air or a
        // block toggle.
        if (e.getItem() != null && e.getItem().hasItemMeta()) {
            if (e.getItem().isSimilar(plugin.item)) {
                final Player p = e.getPlayer();
                if (p.hasPermission("doublejump.toggle")) {

                    if (e.getAction().equals(Action.RIGHT_CLICK_AIR) || e.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {

                        // An entry means the last toggle is still within togglecooldown seconds;
                        // the remaining time is shown with one decimal, as in onPlayerTryFly.
                        if (plugin.togglecooldowns.containsKey(p.getName())) {
                            double timedifference = ((plugin.getConfig().getDouble("togglecooldown") * 1000) - (System.currentTimeMillis() - plugin.togglecooldowns.get(p.getName())));
                            timedifference /= 1000;
                            String[] differencestrings = String.valueOf(timedifference).split("\\.");
                            String behindpoint = differencestrings[1].substring(0, 1);
                            p.sendMessage("§6" + plugin.prefix + " §7You have to wait §6" + differencestrings[0] + "." + behindpoint + "§7 seconds!");
                            return;
                        }
                        // The player needs a key in the players file, matched case-insensitively;
                        // a name with no entry gets no toggle and no cooldown.
                        for (String name : plugin.playerscfg.getKeys(false)) {
                            if (name.equalsIgnoreCase(p.getName())) {
                                plugin.togglecooldowns.put(p.getName(), System.currentTimeMillis());
                                plugin.toggleDoublejump(p);
                                // The cooldown entry is removed after togglecooldown seconds at 20
                                // ticks each, so 1.5 s becomes a 30-tick delay.
                                Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                                    @Override
                                    public void run() {
                                        plugin.togglecooldowns.remove(p.getName());
                                    }
                                }, (long) (plugin.getConfig().getDouble("togglecooldown") * 20));
                            }
                        }
                    }
                }
            }
        }
    }

    @EventHandler
    public void onToggleItemClick(InventoryClickEvent e) {
        if (!plugin.getConfig().getBoolean("enabled")) {
            return;
        }
        // With item.locked, any click on the item in an inventory is cancelled, so it cannot be
        // moved.
        if (plugin.getConfig().getBoolean("item.locked")) {
            if ((e.getCurrentItem() != null) && (e.getCurrentItem().isSimilar(plugin.item))) {
                e.setCancelled(true);
            }
        }
    }
    @EventHandler
    public void onToggleItemDrop(PlayerDropItemEvent e){
        // Only item.locked is checked here, so dropping the item is blocked even while the plugin
        // is disabled.
        if (plugin.getConfig().getBoolean("item.locked")){
            if ((e.getItemDrop() != null) && (e.getItemDrop().getItemStack().isSimilar(plugin.item))){
                e.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        if (!plugin.getConfig().getBoolean("enabled")) {
            return;
        }
        if (plugin.getConfig().getBoolean("item.locked")) {
            // Drops are matched by equals, so only a stack equal to plugin.item is removed and the
            // locked item never lands on the ground.
            if (e.getDrops().contains(plugin.item)) {
                e.getDrops().remove(plugin.item);
            }
        }
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent e) {
        if (!plugin.getConfig().getBoolean("enabled")) {
            return;
        }
        if (plugin.getConfig().getBoolean("item.locked")) {
            // A nonzero slotid overwrites the zero-based slot slotid - 1 with the item on every
            // respawn, whatever that slot held.
            if (plugin.getConfig().getInt("item.slotid") != 0) {
                e.getPlayer().getInventory().setItem((plugin.getConfig().getInt("item.slotid") - 1), plugin.item);
            } else if (!e.getPlayer().getInventory().contains(plugin.item)) {
                // Slot 0 means the first free slot, as in onPlayerJoin. An item kept through the
                // respawn is not given twice.
                e.getPlayer().getInventory().addItem(plugin.item);
            }
        }
    }

    @EventHandler
    public void onPlayerFlyCommand(PlayerCommandPreprocessEvent e) {
        // The whole message, leading slash included, must equal an entry in flycommands exactly,
        // case included.
        if (plugin.getConfig().getStringList("flycommands").contains(e.getMessage())) {
            if (!e.getPlayer().isFlying()) {
                // For a player not yet flying, any running jump task is cancelled and its mark
                // cleared, so the move and toggle handlers no longer skip the player.
                if (tasks.containsKey(e.getPlayer().getName())) {
                    Bukkit.getScheduler().cancelTask(tasks.get(e.getPlayer().getName()));
                    tasks.remove(e.getPlayer().getName());
                }
                // toggleDoublejump is called only when the player's stored value is true.
                if (plugin.playerscfg.getBoolean(e.getPlayer().getName())) {
                    plugin.toggleDoublejump(e.getPlayer());
                }
            }
        }
    }
}
