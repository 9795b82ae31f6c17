// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Values and defaults kept as nested maps under dotted paths such as "item.id", read and written
 * as YAML by SnakeYAML. A value that is not set is looked up in the defaults.
 */
public class YamlConfiguration {
    private Map<String, Object> values = new LinkedHashMap<>();
    private Map<String, Object> defaults = new LinkedHashMap<>();
    private final Options options = new Options();

    public class Options {
        private boolean copyDefaults;

        /** With true, save writes the defaults beside the values. */
        public Options copyDefaults(boolean copy) {
            copyDefaults = copy;
            return this;
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                // A failed load is only printed to standard output here, whereas Bukkit logs it as
                // a severe message.
                System.out.println("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public Options options() {
        return options;
    }

    public void setDefaults(YamlConfiguration config) {
        // Only the given configuration's current values map is kept, so a later load on that
        // configuration is not seen, whereas Bukkit keeps the configuration itself.
        defaults = config.values;
    }

    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    public void set(String path, Object value) {
        put(values, path, value);
    }

    public Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** The top-level keys of the values and the defaults; nested keys are not listed. */
    public Set<String> getKeys(boolean deep) {
        // The deep argument is ignored here, whereas Bukkit also lists nested paths when it is
        // true.
        Set<String> keys = new LinkedHashSet<>(defaults.keySet());
        keys.addAll(values.keySet());
        return keys;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public boolean getBoolean(String path) {
        // A set value that is not a Boolean gives false here even when the default is true, which
        // Bukkit would return instead.
        return Boolean.TRUE.equals(get(path));
    }

    public int getInt(String path) {
        return number(path).intValue();
    }

    public long getLong(String path) {
        return number(path).longValue();
    }

    public double getDouble(String path) {
        return number(path).doubleValue();
    }

    /** A new, changeable list holding the list's elements as text; empty when there is none. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List) {
            for (Object element : (List<?>) get(path)) {
                // Every element is turned to text here, nulls and maps included, whereas Bukkit
                // keeps only strings and primitive wrappers.
                list.add(String.valueOf(element));
            }
        }
        return list;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** Replaces the values with the file's; the defaults stay. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml().load(reader);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map.");
        }
        values = root == null ? new LinkedHashMap<>() : section((Map<?, ?>) root);
    }

    /** Writes the values, and the defaults when copyDefaults is set, creating missing folders. */
    public void save(File file) throws IOException {
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml(dump).dump(options.copyDefaults ? merge(defaults, values) : values, writer);
        }
    }

    private Number number(String path) {
        Object value = get(path);
        // A set value that is not a number gives 0 here, whereas Bukkit falls back to a numeric
        // default for the path.
        return value instanceof Number ? (Number) value : 0;
    }

    private static Object find(Map<String, Object> root, String path) {
        Object current = root;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> current = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(current.get(keys[i]) instanceof Map)) {
                current.put(keys[i], new LinkedHashMap<String, Object>());
            }
            current = (Map<String, Object>) current.get(keys[i]);
        }
        if (value == null) {
            current.remove(keys[keys.length - 1]);
        } else {
            current.put(keys[keys.length - 1], value);
        }
    }

    /** Copies a parsed map with every key as text, so that a name such as 123 is found too. */
    private static Map<String, Object> section(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            copy.put(String.valueOf(entry.getKey()), value instanceof Map ? section((Map<?, ?>) value) : value);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> under, Map<String, Object> over) {
        Map<String, Object> merged = new LinkedHashMap<>(under);
        for (Map.Entry<String, Object> entry : over.entrySet()) {
            Object below = merged.get(entry.getKey());
            merged.put(entry.getKey(), below instanceof Map && entry.getValue() instanceof Map
                    ? merge((Map<String, Object>) below, (Map<String, Object>) entry.getValue()) : entry.getValue());
        }
        return merged;
    }
}
