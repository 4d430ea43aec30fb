// Stand-in for the plugin loading of a Spigot server (not served by any registry): reads plugin.yml from each
// jar in a folder and builds each main class, dependencies first, all through one class loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    public static List<JavaPlugin> loadPlugins(File folder) throws IOException {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return new ArrayList<>();
        }
        Arrays.sort(jars);
        Map<String, PluginDescriptionFile> pending = new LinkedHashMap<>();
        List<URL> urls = new ArrayList<>();
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                ZipEntry entry = file.getEntry("plugin.yml");
                if (entry == null) {
                    // A jar without plugin.yml is skipped without a message and kept off the class
                    // path, where Spigot logs that it could not load it.
                    continue;
                }
                try (InputStream in = file.getInputStream(entry)) {
                    PluginDescriptionFile description = new PluginDescriptionFile(in);
                    // A later jar with the same name replaces the earlier one silently, where
                    // Spigot reports an ambiguous plugin name.
                    pending.put(description.getName(), description);
                }
            }
            urls.add(jar.toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), JavaPluginLoader.class.getClassLoader());
        List<JavaPlugin> loaded = new ArrayList<>();
        List<String> names = new ArrayList<>();
        boolean progress = true;
        while (progress) {
            progress = false;
            for (PluginDescriptionFile description : new ArrayList<>(pending.values())) {
                // Only depend orders loading here; softdepend and loadbefore are not consulted,
                // unlike Spigot.
                if (!names.containsAll(description.getDepend())) {
                    continue;
                }
                pending.remove(description.getName());
                progress = true;
                try {
                    JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                            .getDeclaredConstructor().newInstance();
                    plugin.init(description);
                    loaded.add(plugin);
                    names.add(description.getName());
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                    Bukkit.getLogger().severe("Could not load " + description.getFullName() + ": " + ex);
                }
            }
        }
        for (PluginDescriptionFile description : pending.values()) {
            Bukkit.getLogger().severe("Could not load " + description.getFullName() + ": missing dependency " + description.getDepend());
        }
        return loaded;
    }
}
