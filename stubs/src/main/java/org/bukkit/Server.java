//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

//A server in a folder that loads the plugin named by plugin.yml on the classpath and takes
//console lines: 'join NAME', 'quit NAME', 'op NAME', 'NAME: /LABEL ARGS', 'NAME: TEXT' and 'stop'.
public class Server {
	private final File folder;
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	//Lower-case name -> every player seen, online or not.
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Set<Player> online = new LinkedHashSet<Player>();
	//Lower-case command name or alias -> command.
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private JavaPlugin plugin;

	private Server(File folder, PrintStream out){
		this.folder = folder;
		this.out = out;
	}

	//Constructs the plugin, registers its commands with their aliases and enables it.
	public static Server start(File folder, PrintStream out) throws ReflectiveOperationException {
		Server server = new Server(folder, out);
		Bukkit.server = server;
		ClassLoader loader = Server.class.getClassLoader();
		String main = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml")).getMain();
		server.plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
		for(Map.Entry<String, List<String>> declared : server.plugin.getDescription().getCommands().entrySet()){
			PluginCommand command = new PluginCommand(declared.getKey());
			server.commands.put(declared.getKey().toLowerCase(), command);
			for(String alias : declared.getValue()){
				server.commands.put(alias.toLowerCase(), command);
			}
		}
		server.plugin.onEnable();
		return server;
	}

	public File getFolder(){
		return folder;
	}

	public PluginCommand getPluginCommand(String name){
		return commands.get(name.toLowerCase());
	}

	public PluginManager getPluginManager(){
		return pluginManager;
	}

	public BukkitScheduler getScheduler(){
		return scheduler;
	}

	//The online player of that name, ignoring case, else null.
	public Player getPlayer(String name){
		Player player = players.get(name.toLowerCase());
		return online.contains(player) ? player : null;
	}

	public Player getPlayer(UUID id){
		for(Player player : online){
			if(player.getUniqueId().equals(id)){
				return player;
			}
		}
		return null;
	}

	public OfflinePlayer getOfflinePlayer(String name){
		Player player = players.get(name.toLowerCase());
		if(player == null){
			player = new Player(name, plugin.getDescription().getPermissions(), out);
			players.put(name.toLowerCase(), player);
		}
		return player;
	}

	//Null for a player not seen since the server started.
	public OfflinePlayer getOfflinePlayer(UUID id){
		for(Player player : players.values()){
			if(player.getUniqueId().equals(id)){
				return player;
			}
		}
		return null;
	}

	//Handles one console line. False once it has stopped the server.
	public boolean handle(String line){
		String[] words = line.trim().split(" +", 2);
		if(words[0].equals("stop")){
			plugin.onDisable();
			return false;
		}
		if(words.length == 2 && words[0].equals("join")){
			online.add((Player) getOfflinePlayer(words[1]));
		}else if(words.length == 2 && words[0].equals("quit")){
			online.remove(getOfflinePlayer(words[1]));
		}else if(words.length == 2 && words[0].equals("op")){
			((Player) getOfflinePlayer(words[1])).setOp(true);
		}else if(words[0].endsWith(":") && getPlayer(words[0].substring(0, words[0].length() - 1)) != null){
			Player player = getPlayer(words[0].substring(0, words[0].length() - 1));
			String text = words.length == 2 ? words[1] : "";
			if(text.startsWith("/")){
				command(player, text.substring(1).split(" +"));
			}else{
				chat(player, text);
			}
		}else{
			out.println("Not understood, or the player is not online: " + line);
		}
		return true;
	}

	private void command(Player player, String[] words){
		PluginCommand command = commands.get(words[0].toLowerCase());
		if(command == null){
			player.sendMessage("Unknown command.");
			return;
		}
		try{
			command.getExecutor().onCommand(player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
		}catch(RuntimeException e){
			e.printStackTrace();
		}
	}

	private void chat(Player player, String text){
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
		pluginManager.callEvent(event);
		if(!event.isCancelled()){
			for(Player receiver : online){
				receiver.sendMessage("<" + player.getName() + "> " + text);
			}
		}
	}

	//Runs in the current folder. Console lines and due tasks are handled on this one thread,
	//at 20 ticks a second.
	public static void main(String[] args) throws Exception {
		Server server = start(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
					for(String line = in.readLine(); line != null; line = in.readLine()){
						lines.put(line);
					}
					lines.put("stop");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		long nextTick = System.currentTimeMillis() + 50;
		while(true){
			String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if(line == null){
				server.getScheduler().tick();
				nextTick += 50;
			}else if(!line.trim().isEmpty() && !server.handle(line)){
				System.exit(0);
			}
		}
	}
}
