// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plugin's main class. Its data folder is plugins/<name> in the server's working folder. */
public class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private YamlConfiguration config;
    private final List<Command> commands = new ArrayList<>();

    /** Called by the server that loads the plugin, before onEnable. */
    @SuppressWarnings("unchecked")
    public final void init(Server server, PluginDescriptionFile description) {
        this.server = server;
        this.description = description;
        dataFolder = new File("plugins", description.getName());
        for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
            Map<String, Object> entry = command.getValue() == null ? Collections.emptyMap() : command.getValue();
            commands.add(new Command(command.getKey(), (List<String>) entry.getOrDefault("aliases", Collections.emptyList()),
                    String.valueOf(entry.getOrDefault("usage", "/" + command.getKey()))));
        }
    }

    public void onEnable() {
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    /** The command that plugin.yml declares under this name or alias, or null. */
    public Command getCommand(String name) {
        for (Command command : commands) {
            if (command.isCalled(name)) {
                return command;
            }
        }
        return null;
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the config.yml in the plugin's jar as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (Reader reader = new InputStreamReader(description.getResource("config.yml").openStream(), StandardCharsets.UTF_8)) {
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.load(reader);
            config.setDefaults(defaults);
        } catch (FileNotFoundException e) {
            // The plugin bundles no config.yml: no defaults.
        } catch (IOException | InvalidConfigurationException e) {
            System.out.println("Cannot load the bundled config.yml of " + description.getName() + ": " + e.getMessage());
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            System.out.println("Cannot save config.yml of " + description.getName() + ": " + e.getMessage());
        }
    }
}
