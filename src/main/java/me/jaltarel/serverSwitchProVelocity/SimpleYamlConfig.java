package me.jaltarel.serverSwitchProVelocity;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The Velocity plug-in's config.yml, read once with SnakeYAML; values are looked up by their path of keys.
 */
public class SimpleYamlConfig {
    private final Object root;

    public SimpleYamlConfig(final Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            this.root = new Yaml().load(reader);
        }
    }

    /**
     * The value at the path, or null when a key along it is missing.
     */
    private Object get(final String... path) {
        Object value = root;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public boolean getBoolean(final boolean def, final String... path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(final int def, final String... path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public String getStringWithDefault(final String def, final String... path) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    /**
     * Each entry as text; empty, not null, when the path holds no list.
     */
    public List<String> getStringList(final String... path) {
        Object value = get(path);
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            ((List<?>) value).forEach(entry -> list.add(String.valueOf(entry)));
        }
        return list;
    }
}
