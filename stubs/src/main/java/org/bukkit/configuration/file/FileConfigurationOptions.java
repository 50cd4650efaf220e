//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
	//Only a saved config would show the copied defaults, and the plugin never saves its config;
	//missing values are read from the defaults either way.
	public FileConfigurationOptions copyDefaults(boolean value){
		return this;
	}
}
