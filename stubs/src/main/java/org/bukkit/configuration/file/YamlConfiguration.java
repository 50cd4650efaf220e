//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
	//An empty configuration where the file is missing or can not be read.
	public static YamlConfiguration loadConfiguration(File file){
		YamlConfiguration config = new YamlConfiguration();
		if(file.exists()){
			try{
				config.load(file);
			}catch(IOException | InvalidConfigurationException e){
				e.printStackTrace();
			}
		}
		return config;
	}

	public static YamlConfiguration loadConfiguration(Reader reader){
		YamlConfiguration config = new YamlConfiguration();
		try{
			config.load(reader);
		}catch(InvalidConfigurationException e){
			e.printStackTrace();
		}
		return config;
	}

	@Override
	public void load(File file) throws IOException, InvalidConfigurationException {
		try(Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)){
			load(reader);
		}
	}

	@SuppressWarnings("unchecked")
	public void load(Reader reader) throws InvalidConfigurationException {
		try{
			Object loaded = new Yaml().load(reader);
			map.clear();
			// A top level that is not a map leaves the configuration empty here, where Bukkit
			// throws InvalidConfigurationException.
			if(loaded instanceof Map){
				map.putAll((Map<String, Object>) loaded);
			}
		}catch(YAMLException e){
			throw new InvalidConfigurationException(e);
		}
	}

	@Override
	public void save(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try(Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)){
			new Yaml(dumper).dump(map, writer);
		}
	}
}
