//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//Values under dotted paths such as "Chats.chatHash.Team", kept in nested maps.
public class ConfigurationSection {
	protected final Map<String, Object> map;

	public ConfigurationSection(Map<String, Object> map){
		this.map = map;
	}

	/**
	 * deep is ignored here, and only the top-level keys come back, where Bukkit given true also
	 * lists every nested path.
	 */
	public Set<String> getKeys(boolean deep){
		return new LinkedHashSet<String>(map.keySet());
	}

	public Object get(String path){
		Object value = map;
		for(String key : path.split("\\.")){
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value;
	}

	//Null removes the entry.
	@SuppressWarnings("unchecked")
	public void set(String path, Object value){
		String[] keys = path.split("\\.");
		Map<String, Object> section = map;
		for(int i = 0; i < keys.length - 1; i++){
			if(!(section.get(keys[i]) instanceof Map)){
				section.put(keys[i], new LinkedHashMap<String, Object>());
			}
			section = (Map<String, Object>) section.get(keys[i]);
		}
		if(value == null){
			section.remove(keys[keys.length - 1]);
		}else{
			section.put(keys[keys.length - 1], value);
		}
	}

	public int getInt(String path){
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String path){
		return Boolean.TRUE.equals(get(path));
	}

	public String getString(String path){
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public List<String> getStringList(String path){
		List<String> list = new ArrayList<String>();
		Object value = get(path);
		if(value instanceof List){
			for(Object item : (List<?>) value){
				list.add(String.valueOf(item));
			}
		}
		return list;
	}

	//Null where the path holds no section.
	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path){
		Object value = get(path);
		return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
	}
}
