package de.dorsalix.shutdown.bungee.utils;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Reads and writes the YAML files of a folder under plugins/, so folder "ShutDown" means plugins/ShutDown.
 * Errors are printed, not thrown, so the caller carries on.
 */
public class FileManager {

    private final ConfigurationProvider provider = ConfigurationProvider.getProvider(YamlConfiguration.class);

    public File getFile(String file, String folder) {
        return new File("plugins/" + folder, file);
    }

    public boolean exists(String file, String folder) {
        return getFile(file, folder).exists();
    }

    public void createNewFile(String file, String folder) {
        try {
            getFile(file, folder).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the file afresh on every call; an unreadable file gives an empty configuration.
     */
    public Configuration getConfiguration(String file, String folder) {
        try {
            return provider.load(getFile(file, folder));
        } catch (IOException e) {
            e.printStackTrace();
            return new Configuration();
        }
    }

    public void saveFile(File file, Configuration cfg) {
        try {
            provider.save(cfg, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
