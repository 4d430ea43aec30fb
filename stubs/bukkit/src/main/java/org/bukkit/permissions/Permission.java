// Stand-in for the Bukkit API (not served by any registry): a named permission node.
package org.bukkit.permissions;

public class Permission {

    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
