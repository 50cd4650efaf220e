//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

//A plugin's main class. Its server, description and data folder are set before the subclass's
//own fields, so those may use them.
public class JavaPlugin implements CommandExecutor {
	private final Server server = Bukkit.getServer();
	private final PluginDescriptionFile description = new PluginDescriptionFile(resource("plugin.yml"));
	private final File dataFolder = new File(server.getFolder(), "plugins/" + description.getName());
	private FileConfiguration config;

	public void onEnable(){
	}

	public void onDisable(){
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		return false;
	}

	public Server getServer(){
		return server;
	}

	public PluginDescriptionFile getDescription(){
		return description;
	}

	public File getDataFolder(){
		return dataFolder;
	}

	public PluginCommand getCommand(String name){
		return server.getPluginCommand(name);
	}

	public FileConfiguration getConfig(){
		if(config == null){
			reloadConfig();
		}
		return config;
	}

	//Reads plugins/NAME/config.yml over the defaults in the plugin's own config.yml.
	public void reloadConfig(){
		config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(resource("config.yml"), StandardCharsets.UTF_8)));
	}

	//Writes the plugin's own config.yml only when none exists yet.
	public void saveDefaultConfig(){
		File file = new File(dataFolder, "config.yml");
		if(!file.exists()){
			dataFolder.mkdirs();
			try(InputStream in = resource("config.yml")){
				Files.copy(in, file.toPath());
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	private InputStream resource(String name){
		return getClass().getClassLoader().getResourceAsStream(name);
	}
}
