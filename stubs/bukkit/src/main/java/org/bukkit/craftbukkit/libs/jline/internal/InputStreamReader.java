// Stand-in for a server-internal class of Spigot (not served by any registry): a reader over a byte stream,
// decoding with the platform's charset.
package org.bukkit.craftbukkit.libs.jline.internal;

import java.io.InputStream;

public class InputStreamReader extends java.io.InputStreamReader {

    public InputStreamReader(InputStream in) {
        super(in);
    }
}
