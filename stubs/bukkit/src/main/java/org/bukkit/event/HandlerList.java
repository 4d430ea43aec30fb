// Stand-in for the Bukkit API (not served by any registry): an event type's handler list. The stand-in server
// finds handlers by their parameter type, so the list itself holds nothing.
package org.bukkit.event;

public class HandlerList {
}
