package org.bukkit.plugin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Stand-in for Bukkit's PluginDescriptionFile: a plug-in's plugin.yml. */
public final class PluginDescriptionFile {
    private final Map<?, ?> map;

    public PluginDescriptionFile(InputStream stream) {
        // No field is checked here, unlike Bukkit, which rejects a plugin.yml without a name,
        // version or main; here a missing name or version reads as "null".
        map = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
    }

    public PluginDescriptionFile(String name, String version, String mainClass) {
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        values.put("version", version);
        values.put("main", mainClass);
        map = values;
    }

    public String getName() {
        return String.valueOf(map.get("name"));
    }

    public String getVersion() {
        return String.valueOf(map.get("version"));
    }

    public String getMain() {
        return (String) map.get("main");
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    /** Each command's name with its properties (description, usage, aliases, permission, permission-message). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = map.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : new LinkedHashMap<>();
    }
}
