// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/** A player of the stand-in server: position, motion, abilities, food, exp, inventory, rights. */
public class Player implements CommandSender, Entity {
    private final String name;
    private final Server server;
    private final PlayerInventory inventory = new PlayerInventory();
    /** Nodes granted (true) or taken (false) by the server; others follow the plugin.yml defaults. */
    public final Map<String, Boolean> permissions = new HashMap<>();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private double highest;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op, allowFlight, flying;
    private int foodLevel = 20;
    private float exp;

    public Player(String name, Server server, Location location) {
        this.name = name;
        this.server = server;
        this.location = location;
        highest = location.getY();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) {
            return set;
        }
        switch (server.getPluginManager().getPermissionDefault(node)) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Puts the player at the location, still; it counts as a move. */
    public void teleport(Location to) {
        location = to;
        highest = to.getY();
        velocity = new Vector(0, 0, 0);
        server.getPluginManager().callEvent(new PlayerMoveEvent(this));
    }

    /** True when the block under the feet is not air. */
    public boolean isOnGround() {
        return location.getWorld().getBlockAt((int) Math.floor(location.getX()), (int) Math.ceil(location.getY()) - 1,
                (int) Math.floor(location.getZ())).getType() != Material.AIR;
    }

    public Vector getVelocity() {
        return velocity;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    /**
     * One tick of motion: moves by the velocity under gravity and drag, and lands on the ground.
     * Landing after a fall of more than 3 blocks does a point of fall damage a block past 3.
     */
    public void tick() {
        boolean still = velocity.getX() == 0 && velocity.getY() == 0 && velocity.getZ() == 0;
        if (flying || (still && isOnGround())) {
            return;
        }
        location.add(velocity.getX(), velocity.getY(), velocity.getZ());
        highest = Math.max(highest, location.getY());
        velocity.setY(velocity.getY() - 0.08).multiply(0.98);
        int below = (int) Math.floor(location.getY());
        if (velocity.getY() < 0 && location.getWorld().getBlockAt((int) Math.floor(location.getX()), below,
                (int) Math.floor(location.getZ())).getType() != Material.AIR) {
            double fall = highest - (below + 1);
            teleport(new Location(getWorld(), location.getX(), below + 1, location.getZ(), location.getYaw(), location.getPitch()));
            if (fall > 3) {
                EntityDamageEvent damage = server.getPluginManager().callEvent(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.FALL, Math.ceil(fall - 3)));
                System.out.println(name + (damage.isCancelled() ? " took no fall damage" : " took " + damage.getDamage() + " fall damage"));
            }
        } else {
            server.getPluginManager().callEvent(new PlayerMoveEvent(this));
        }
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    /** Withdrawing flight also ends flying. */
    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        flying &= allowFlight;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }
}
