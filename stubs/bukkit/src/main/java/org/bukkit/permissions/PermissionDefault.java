// Stand-in for the Bukkit API (not served by any registry): who holds a permission nobody set.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP
}
