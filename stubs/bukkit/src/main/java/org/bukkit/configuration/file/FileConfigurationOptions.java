// Stand-in for the Bukkit API (not served by any registry): how a configuration file is saved.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {

    private boolean copyDefaults;
    private String header;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** When set, save writes every default whose path the file lacks. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    /** A comment written at the top of the saved file. */
    public FileConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
