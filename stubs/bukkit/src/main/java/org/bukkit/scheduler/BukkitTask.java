// Stand-in for the Bukkit API (not served by any registry): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();
}
