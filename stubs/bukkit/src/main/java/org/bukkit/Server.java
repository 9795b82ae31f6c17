// Stand-in for a Minecraft server (see README): it loads the plugins and turns typed lines into what players do.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final List<String> without;
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };
    private PluginManager pluginManager;
    private BukkitScheduler scheduler;

    /** Starts with every plugin.yml on the classpath, but for the plugins named here. */
    public Server(String... without) {
        this.without = Arrays.asList(without);
        Bukkit.setServer(this);
        load();
    }

    /** Reads the plugin.yml files, creates each main class, then enables them all. */
    private void load() {
        pluginManager = new PluginManager();
        scheduler = new BukkitScheduler();
        ClassLoader loader = Server.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
                PluginDescriptionFile description = new PluginDescriptionFile(url);
                if (!without.contains(description.getName())) {
                    JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
                    plugin.init(this, description);
                    pluginManager.getPlugins().add(plugin);
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            e.printStackTrace();
        }
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            System.out.println("Enabling " + plugin.getDescription().getName() + " " + plugin.getDescription().getVersion());
            try {
                plugin.onEnable();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(String name) {
        // An exact, case-sensitive lookup here; Bukkit's getPlayer(String) also matches an online
        // name by case-insensitive prefix.
        return players.get(name);
    }

    public World getWorld(String name) {
        // An unknown name creates a new, empty world here, while Bukkit's getWorld returns null
        // for a world that is not loaded.
        return worlds.computeIfAbsent(name, World::new);
    }

    /** Moves the players, then runs the tasks that are due, once a tick. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            for (Player player : getOnlinePlayers()) {
                player.tick();
            }
            scheduler.tick();
        }
    }

    /** Does what one typed line says; the README lists the lines. */
    public void type(String line) {
        String[] words = line.trim().split(" +");
        try {
            if (words[0].startsWith("/")) {
                command(console, line.trim().substring(1));
            } else if (words[0].equals("reload")) {
                // Reload here builds a new plugin manager and scheduler and new plugin instances
                // without calling onDisable on the old plugins, and tasks on the old scheduler
                // stop running; Bukkit's reload disables every plugin before loading them again.
                load();
            } else if (words[0].equals("join")) {
                Player player = new Player(words[1], this, new Location(getWorld("world"), 0.5, 64, 0.5, 0, 0));
                players.put(words[1], player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
                System.out.println(words[1] + " joined");
            } else if (words[0].equals("block")) {
                getWorld(words[1]).getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]))
                        .setType(Material.valueOf(words[5].toUpperCase()));
            } else if (words.length > 1 && players.containsKey(words[1])) {
                act(players.get(words[1]), words, line);
            } else {
                System.out.println("Unknown line, or no such player online: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("Cannot do '" + line + "': " + e);
        }
    }

    private void act(Player player, String[] words, String line) {
        ItemStack[] slots = player.getInventory().getContents();
        int number = words.length > 2 && words[2].matches("\\d+") ? Integer.parseInt(words[2]) : -1;
        switch (words[0]) {
            case "chat":
                String text = line.trim().split(" +", 3)[2];
                if (!text.startsWith("/")) {
                    System.out.println("<" + player.getName() + "> " + text);
                } else if (!pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                    command(player, text.substring(1));
                }
                break;
            case "move":
                Location at = player.getLocation();
                player.teleport(new Location(words.length > 7 ? getWorld(words[7]) : at.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), words.length > 5 ? Float.parseFloat(words[5]) : at.getYaw(), words.length > 6 ? Float.parseFloat(words[6]) : at.getPitch()));
                break;
            case "jump":
                if (!player.getAllowFlight()) {
                    if (player.isOnGround()) {
                        player.getVelocity().setY(Math.max(player.getVelocity().getY(), 0.42));
                    }
                    System.out.println(player.getName() + " jumps: flight is not allowed");
                } else if (pluginManager.callEvent(new PlayerToggleFlightEvent(player)).isCancelled()) {
                    System.out.println(player.getName() + " double-tapped jump: the flight toggle was cancelled");
                } else {
                    player.setFlying(!player.isFlying());
                    System.out.println(player.getName() + " double-tapped jump: flying " + player.isFlying());
                }
                break;
            case "use":
                pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, slots[number]));
                break;
            case "click":
                int to = Integer.parseInt(words[3]);
                if (pluginManager.callEvent(new InventoryClickEvent(slots[number])).isCancelled()) {
                    System.out.println("The click was cancelled");
                } else {
                    player.getInventory().setItem(number, slots[to]);
                    player.getInventory().setItem(to, slots[number]);
                    System.out.println(player.getName() + " moved slot " + number + " to slot " + to);
                }
                break;
            case "drop":
                if (slots[number] == null) {
                    System.out.println("Slot " + number + " is empty");
                } else if (pluginManager.callEvent(new PlayerDropItemEvent(player, new Item(slots[number]))).isCancelled()) {
                    System.out.println("The drop was cancelled");
                } else {
                    player.getInventory().setItem(number, null);
                    System.out.println(player.getName() + " dropped " + slots[number]);
                }
                break;
            case "die":
                List<ItemStack> drops = new ArrayList<>(Arrays.asList(slots));
                drops.removeAll(Collections.singleton(null));
                pluginManager.callEvent(new PlayerDeathEvent(drops));
                player.getInventory().clear();
                System.out.println(player.getName() + " died and dropped " + drops);
                break;
            case "respawn":
                pluginManager.callEvent(new PlayerRespawnEvent(player));
                System.out.println(player.getName() + " respawned");
                break;
            case "gamemode":
                player.setGameMode(GameMode.valueOf(words[2].toUpperCase()));
                break;
            case "food":
                player.setFoodLevel(number);
                break;
            case "op":
                player.setOp(Boolean.parseBoolean(words[2]));
                break;
            case "perm":
                player.permissions.put(words[2], Boolean.valueOf(words[3]));
                break;
            case "show":
                System.out.println(player.getName() + " at " + player.getLocation() + ", velocity " + player.getVelocity() + ", on ground " + player.isOnGround()
                        + ", allowFlight " + player.getAllowFlight() + ", flying " + player.isFlying() + ", " + player.getGameMode() + ", food " + player.getFoodLevel()
                        + ", exp " + player.getExp() + ", op " + player.isOp());
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] != null) {
                        System.out.println("  slot " + i + ": " + slots[i]);
                    }
                }
                break;
            default:
                System.out.println("Unknown line: " + line);
        }
    }

    /** Runs the command that a plugin declares by this name or alias, as the sender. */
    private void command(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            Command command = plugin.getCommand(words[0]);
            if (command != null) {
                try {
                    command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                } catch (RuntimeException e) {
                    // A failing command is only printed to the console here; Bukkit's command
                    // dispatch also tells the sender that an internal error occurred.
                    e.printStackTrace();
                }
                return;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    /** Starts a server, leaving out the plugins named as arguments, and takes lines until "stop". */
    public static void main(String[] args) throws IOException {
        Server server = new Server(args);
        Thread ticks = new Thread(() -> {
            while (true) {
                synchronized (server) {
                    server.tick(1);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        ticks.setDaemon(true);
        ticks.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            synchronized (server) {
                server.type(line);
            }
        }
        System.out.println("Server stopped");
    }
}
