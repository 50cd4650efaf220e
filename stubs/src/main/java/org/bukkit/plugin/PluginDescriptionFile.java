//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

//What a plugin's plugin.yml says of it.
public class PluginDescriptionFile {
	private final Map<String, Object> yaml;

	public PluginDescriptionFile(InputStream stream){
		this.yaml = new Yaml().load(stream);
	}

	/**
	 * A missing name gives the text "null" here, where Bukkit rejects a plugin.yml without name,
	 * version or main with InvalidDescriptionException.
	 */
	public String getName(){
		return String.valueOf(yaml.get("name"));
	}

	public String getVersion(){
		return String.valueOf(yaml.get("version"));
	}

	public String getMain(){
		return String.valueOf(yaml.get("main"));
	}

	//Command name -> its aliases.
	@SuppressWarnings("unchecked")
	public Map<String, List<String>> getCommands(){
		Map<String, List<String>> commands = new LinkedHashMap<String, List<String>>();
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yaml.get("commands");
		for(String name : declared.keySet()){
			Object aliases = declared.get(name).get("aliases");
			commands.put(name, aliases == null ? new ArrayList<String>() : (List<String>) aliases);
		}
		return commands;
	}

	//Permission -> its default: true, false or op.
	@SuppressWarnings("unchecked")
	public Map<String, String> getPermissions(){
		Map<String, String> permissions = new LinkedHashMap<String, String>();
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yaml.get("permissions");
		for(String name : declared.keySet()){
			permissions.put(name, String.valueOf(declared.get(name).get("default")));
		}
		return permissions;
	}
}
