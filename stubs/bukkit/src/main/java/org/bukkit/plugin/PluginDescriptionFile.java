// Stand-in for the Bukkit API (not served by any registry): a plugin's plugin.yml, read with SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<String, Object> map;

    /**
     * Nothing is checked here: a missing name, main or version stays null, where Bukkit rejects
     * the file with an InvalidDescriptionException.
     */
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> loaded = new Yaml().load(stream);
        this.map = loaded != null ? loaded : new LinkedHashMap<>();
    }

    private String string(String key) {
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    private List<String> list(String key) {
        List<String> result = new ArrayList<>();
        Object value = map.get(key);
        if (value instanceof List) {
            for (Object entry : (List<?>) value) {
                result.add(String.valueOf(entry));
            }
        } else if (value != null) {
            result.add(value.toString());
        }
        return result;
    }

    public String getName() {
        return string("name");
    }

    public String getVersion() {
        return string("version");
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    public String getMain() {
        return string("main");
    }

    public String getDescription() {
        return string("description");
    }

    public List<String> getAuthors() {
        List<String> authors = list("author");
        authors.addAll(list("authors"));
        return authors;
    }

    public String getWebsite() {
        return string("website");
    }

    public String getPrefix() {
        return string("prefix");
    }

    public Set<PluginAwareness> getAwareness() {
        // Always empty, whatever the file declares.
        return Collections.emptySet();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = map.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : Collections.emptyMap();
    }

    public List<String> getDepend() {
        return list("depend");
    }

    public List<String> getSoftDepend() {
        return list("softdepend");
    }

    public PluginLoadOrder getLoad() {
        return map.containsKey("load") ? PluginLoadOrder.valueOf(string("load").toUpperCase()) : PluginLoadOrder.POSTWORLD;
    }

    public List<String> getLoadBefore() {
        return list("loadbefore");
    }

    public PermissionDefault getPermissionDefault() {
        return map.containsKey("default-permission")
                ? PermissionDefault.valueOf(string("default-permission").toUpperCase()) : PermissionDefault.OP;
    }

    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        Object value = map.get("permissions");
        if (value instanceof Map) {
            for (Object name : ((Map<?, ?>) value).keySet()) {
                // Only the node's name is kept, and each permission takes the file's
                // default-permission; Bukkit also reads each node's own default, description and
                // children.
                permissions.add(new Permission(name.toString(), getPermissionDefault()));
            }
        }
        return permissions;
    }
}
