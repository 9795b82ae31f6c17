// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plugin.yml: name, main class, version, authors, commands and permission nodes. */
public class PluginDescriptionFile {
    private final URL url;
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(URL url) throws IOException {
        this.url = url;
        try (InputStream in = url.openStream()) {
            yaml = new Yaml().load(in);
        }
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    public String getMain() {
        return (String) yaml.get("main");
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    @SuppressWarnings("unchecked")
    public List<String> getAuthors() {
        return (List<String>) yaml.getOrDefault("authors", Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Collections.emptyMap());
    }

    /** The node's default (true, false, op or not op; op when unsaid), or null if it isn't declared. */
    @SuppressWarnings("unchecked")
    public String getPermissionDefault(String node) {
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Collections.emptyMap());
        return permissions.containsKey(node) ? String.valueOf(permissions.get(node).getOrDefault("default", "op")) : null;
    }

    /** A file that sits beside this plugin.yml, such as the bundled config.yml. */
    public URL getResource(String name) throws IOException {
        return new URL(url, name);
    }
}
