//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
	private boolean copyDefaults;

	//True writes the default values into the file on save.
	public FileConfigurationOptions copyDefaults(boolean value){
		copyDefaults = value;
		return this;
	}

	public boolean copyDefaults(){
		return copyDefaults;
	}
}
