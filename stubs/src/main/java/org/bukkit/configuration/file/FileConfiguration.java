//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

//A configuration read from and written to a file, falling back to its defaults for missing values.
public abstract class FileConfiguration extends ConfigurationSection {
	private final FileConfigurationOptions options = new FileConfigurationOptions();
	private FileConfiguration defaults;

	public FileConfiguration(){
		super(new LinkedHashMap<String, Object>());
	}

	public FileConfigurationOptions options(){
		return options;
	}

	public void setDefaults(FileConfiguration defaults){
		this.defaults = defaults;
	}

	@Override
	public Object get(String path){
		Object value = super.get(path);
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	public abstract void load(File file) throws IOException, InvalidConfigurationException;

	//Missing folders are created.
	public abstract void save(File file) throws IOException;
}
