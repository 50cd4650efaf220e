/*
 * Runs a group-chat plugin in which players create named chats, invite others and send messages
 * only to members, either with /c or by having their normal chat redirected. State lives in
 * in-memory maps keyed by player UUID string or chat name: chatHash holds members per color-coded
 * chat name, playerHash maps each player back to their chat, chatOwner maps owners to the plain
 * chat name, and toggleHash holds each player's mode. onEnable reads config values and restores
 * the maps from data.yml, and onDisable writes them back. In between, onCommand and the chat
 * listener read and update these maps together. A chat stays open while some chatOwner entry still
 * names it; when the leave, remove or clear-player path sees none left, every member is dropped.
 */
package mc.jesterface23.jgroupchat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the event listener and the command executor for all three commands, so every
 * handler below reads and writes the same maps and config fields.
 */
public class JGroupChat extends JavaPlugin implements Listener {
	//Fetch the config file.
	private FileConfiguration config = getConfig();
		//Config values.
		private int maxChatCharacters;
		/**
		 * When true, members without an owner entry need the matching override permission to
		 * invite or remove; it is read by both the invite and remove subcommands.
		 */
		private boolean ownerInvite;
		/**
		 * Chooses between getDisplayName and getName wherever a player's name is shown; each such
		 * site tests it as true and then as false, so exactly one branch sets the name.
		 */
		private boolean useDisplayName;
		/**
		 * Prefix for plugin replies; values() converts its & codes to section-sign codes once, at
		 * enable and on reload.
		 */
		private String helpColor;
		/**
		 * Message template with %chatName, %playerName and %chatLine placeholders, filled in by
		 * both the chat listener and the /c command.
		 */
		private String chatLine;
		
	//Chat and player names are stored as String ChatName -> List<Player-UUID's>
	private HashMap<String, List<String>> chatHash = new HashMap<String, List<String>>();
	//Player names are stored as String Player-UUID -> String ChatName
	private HashMap<String, String> playerHash = new HashMap<String, String>();
	//Player UUID String -> String ChatName without the color code.
	private HashMap<String, String> chatOwner = new HashMap<String, String>();
	//Player UUID String -> Boolean value (true = '/c', false = '')
	private HashMap<String, Boolean> toggleHash = new HashMap<String, Boolean>();
	//Player UUID String -> String ChatName
	private HashMap<String, String> inviteHash = new HashMap<String, String>();
	//Player UUID String -> Integer scheduleID
	private HashMap<String, Integer> scheduleHash = new HashMap<String, Integer>();
	
	//Initiate data files.
	private File dataFile = new File(getDataFolder() + "/data.yml");
	/**
	 * Loaded when the plugin object is built and loaded again by loadFiles; saveHash fills it and
	 * saveFiles writes it back to data.yml.
	 */
	private FileConfiguration pdata = YamlConfiguration.loadConfiguration(dataFile);
		
	/**
	 * Registers this object as listener and executor, then loads data.yml, reads config values and
	 * restores the maps. values() must run before any command is handled, because replies start
	 * with helpColor. loadHash runs after loadFiles so that the maps are built from the freshly
	 * loaded file.
	 */
	@Override
	//Actions upon enabling the plugin.
	public void onEnable(){
		//Starts the config file.
		getConfig().options().copyDefaults(true);
		// copyDefaults lets keys missing from config.yml fall back to the bundled defaults, and
		// saveDefaultConfig writes the bundled file only when none exists yet.
		this.saveDefaultConfig();
		//Adds Listener
		getServer().getPluginManager().registerEvents(this, this);
		//Command executers
		getCommand("jgroupchat").setExecutor(this);
		// All three command names share this onCommand, which tells them apart by cmd.getName().
		getCommand("jgc").setExecutor(this);
		getCommand("c").setExecutor(this);
		//Initiates 'data.yml'.
		YamlConfiguration.loadConfiguration(dataFile);
		//Loads files
		loadFiles();
		//gets config values.
		values();
		//Loads saved values
		loadHash();
	}
	/**
	 * Writes chats, members, owners and toggle modes to data.yml. Pending invites and their expiry
	 * timers are not written, so they end with the server.
	 */
	@Override
	//Actions upon disabling the plugin.
	public void onDisable(){
		//Saves HashMaps
		saveHash();
	}
	
	//What is done when a player chats or chat is sent to a player.
	@EventHandler
	public void chatting(AsyncPlayerChatEvent e){
		// Redirects a line to the sender's group only when the sender is in a chat, has toggle set
		// to false and holds jgroupchat.chat. In every other case the event is left alone and the
		// line goes to public chat.
		String playerUUID = e.getPlayer().getUniqueId().toString();
		if(playerHash.containsKey(playerUUID) == false){return;}
		// false in toggleHash means normal chat goes to the group; true means the player must use
		// /c, so their normal chat stays public.
		if(toggleHash.get(playerUUID) == false){
			if(e.getPlayer().hasPermission("jgroupchat.chat")){
				// Cancelling stops the server from also broadcasting the line to everyone.
				e.setCancelled(true);
				String messageLine = e.getMessage();
				// The three strips remove only the codes the sender may not use, so permitted
				// codes survive to the final replaceAll. For example, "&a&lHi" from a player with
				// color but not format permission becomes "&aHi" and is sent as "§aHi".
				if(!e.getPlayer().hasPermission("jgroupchat.color")){
					messageLine = messageLine.replaceAll("(&([a-f0-9]))", "");
				}
				if(!e.getPlayer().hasPermission("jgroupchat.format")){
					messageLine = messageLine.replaceAll("(&([l-o]))", "");
				}
				if(!e.getPlayer().hasPermission("jgroupchat.magic")){
					messageLine = messageLine.replaceAll("&k", "");
				}
				String chatName = playerHash.get(playerUUID);
				String senderName = null;
				if(useDisplayName == true){
					senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getDisplayName();}
				if(useDisplayName == false){
					senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getName();}
				// Sends to each member UUID in the chat, the sender included. getPlayer returns
				// null for an offline member, and the resulting exception is swallowed, so that
				// member is skipped and the loop goes on.
				for(String players : chatHash.get(chatName)){
					try{
						// The template is filled first and the codes are converted last, so &
						// codes in the chat name, sender name and message all become colors. For
						// example, a template "[%chatName] %playerName: %chatLine" with chat
						// "&cRed", sender "Ann" and message "hi" gives "[§cRed] Ann: hi".
						Bukkit.getServer().getPlayer(UUID.fromString(players))
							.sendMessage(chatLine
								.replace("%chatName", chatName)
								.replace("%playerName", senderName)
								.replace("%chatLine", messageLine)
								.replaceAll("(&([a-fk-o0-9]))", "§$2"));
					} catch (Exception c){
					}
				}
				return;
			}
		}
	}
	
	//Saves all of the files.
	public void saveFiles(){
		// A failed write only prints the stack trace; the in-memory maps are left unchanged.
		try{
			pdata.save(dataFile);
		} catch (IOException ex){
			ex.printStackTrace();}
	}
	
	//Loads all files.
	public void loadFiles(){
		// Reloads pdata from data.yml when the file exists, or otherwise writes the empty pdata to
		// create it. Read and write errors are ignored, leaving pdata as it was.
		if(this.dataFile.exists()){
			try{
				pdata.load(dataFile);
			} catch (IOException | InvalidConfigurationException ex){
			}
		}else{
			try{
				pdata.save(dataFile);
			} catch (IOException ex){
			}
		}
		
	}
	
	//Sets values to variables.
	public void values(){
		// Copies config values into fields; called from onEnable and from the reload subcommand
		// after the config object has been replaced.
		this.maxChatCharacters = config.getInt("MaxChatCharacters");
		this.ownerInvite = config.getBoolean("OwnerInvite");
		this.useDisplayName = config.getBoolean("UseDisplayName");
		// Converts &x to §x for x in a–f, l–o and 0–9, so "&6" becomes "§6"; k is not in this set,
		// so "&k" stays as typed.
		this.helpColor = config.getString("MessageColor").replaceAll("(&([a-fl-o0-9]))", "§$2");
		this.chatLine = config.getString("ChatLine");
	}
	
	//Saves the hash maps.
	public void saveHash(){
		// Clearing the whole Chats section first drops chats and players removed since the last
		// save, which set would otherwise keep, because it only overwrites the keys it is given.
		pdata.set("Chats", null);
		for(String chats : chatHash.keySet()){
			// Each map becomes its own subsection under Chats.<map>.<key>, and loadHash reads it
			// back with the same paths.
			pdata.set("Chats.chatHash." + chats, chatHash.get(chats));
		}
		for(String players : playerHash.keySet()){
			pdata.set("Chats.playerHash." + players, playerHash.get(players));
		}
		for(String players : chatOwner.keySet()){
			pdata.set("Chats.chatOwner." + players, chatOwner.get(players));
		}
		for(String players : toggleHash.keySet()){
			pdata.set("Chats.toggleHash." + players, toggleHash.get(players));
		}
		saveFiles();
	}
	
	//Loads saved hash maps.
	public void loadHash(){
		// Sections are read in the order they were saved. If a section is absent,
		// getConfigurationSection returns null and the resulting exception is caught, so that map
		// and every map read after it stay empty.
		try{
			for(String chats : pdata.getConfigurationSection("Chats.chatHash").getKeys(false)){
				chatHash.put(chats, pdata.getStringList("Chats.chatHash." + chats));
			}
			for(String players : pdata.getConfigurationSection("Chats.playerHash").getKeys(false)){
				playerHash.put(players, pdata.getString("Chats.playerHash." + players));
			}
			for(String players : pdata.getConfigurationSection("Chats.chatOwner").getKeys(false)){
				chatOwner.put(players, pdata.getString("Chats.chatOwner." + players));
			}
			for(String players : pdata.getConfigurationSection("Chats.toggleHash").getKeys(false)){
				toggleHash.put(players, pdata.getBoolean("Chats.toggleHash." + players));
			}
		}catch (Exception c){
			
		}
	}
	
	//Help menu
	public void helpMessage(CommandSender sender){
		// Lists only the abilities and subcommands the sender holds permission for, so two players
		// can see different menus.
		sender.sendMessage(helpColor + "JGroupChat " + this.getDescription().getVersion());
		if(sender.hasPermission("jgroupchat.color")){
			sender.sendMessage(helpColor + "You have the ablity to make colored chat.");
		}
		if(sender.hasPermission("jgroupchat.format")){
			sender.sendMessage(helpColor + "You have the ablity to make formated chat.");
		}
		if(sender.hasPermission("jgroupchat.magic")){
			sender.sendMessage(helpColor + "You have the ablity to make magic chat.");
		}
		if(sender.hasPermission("jgroupchat.invite.override")){
			sender.sendMessage(helpColor + "You have the ability to send invites in any chat.");
		}
		if(sender.hasPermission("jgroupchat.remove.override")){
			sender.sendMessage(helpColor + "You have the ability to remove anyone from your current chat.");
		}
		sender.sendMessage(helpColor + "Commands:");	
		sender.sendMessage(helpColor + "/JGroupChat or /JGC or /Chat - A list of JGroupChat permissions and commands.");	
		if(sender.hasPermission("jgroupchat.chat")){
			sender.sendMessage(helpColor + "/C (Message) - Send a message in your current chat if toggled on.");	
		}
		if(sender.hasPermission("jgroupchat.create")){
			sender.sendMessage(helpColor + "/Jgc Create (Chat Name) - Create a chat.");	
		}
		if(sender.hasPermission("jgroupchat.leave")){
			sender.sendMessage(helpColor + "/Jgc Leave - Leave your current chat.");	
		}
		if(sender.hasPermission("jgroupchat.toggle")){
			sender.sendMessage(helpColor + "/Jgc Toggle - Toggle between '/c' and normal chat to send a message.");	
		}
		if(sender.hasPermission("jgroupchat.invite")){
			sender.sendMessage(helpColor + "/Jgc Invite (Player) - Invite a player to your chat.");	
		}
		if(sender.hasPermission("jgroupchat.accept")){
			sender.sendMessage(helpColor + "/Jgc Accept - Accept an invite request.");	
		}
		if(sender.hasPermission("jgroupchat.deny")){
			sender.sendMessage(helpColor + "/Jgc Deny - Decline an invite request.");	
		}
		if(sender.hasPermission("jgroupchat.list")){
			sender.sendMessage(helpColor + "/Jgc List - List all players in your current chat.");	
		}
		if(sender.hasPermission("jgroupchat.remove")){
			sender.sendMessage(helpColor + "/Jgc Remove (Player) - Remove a player from your chat.");	
		}
		if(sender.hasPermission("jgroupchat.addowner")){
			sender.sendMessage(helpColor + "/Jgc AddOwner (Player) - Allow another player in your chat to be chat owner.");	
		}
		if(sender.hasPermission("jgroupchat.admin.clear")){
			sender.sendMessage(helpColor + "/Jgc Clear Player/Chat (Player)/(Chat) - Remove a player from a chat or delete a chat.");	
		}
		if(sender.hasPermission("jgroupchat.admin.chatlist")){
			sender.sendMessage(helpColor + "/Jgc ChatList - A list of all current chats.");	
		}
		if(sender.hasPermission("jgroupchat.admin.info")){
			sender.sendMessage(helpColor + "/Jgc Info (Player)/(Chat) - Info on what chat a player is in or player that are in a chat.");	
		}
		if(sender.hasPermission("jgroupchat.admin.join")){
			sender.sendMessage(helpColor + "/Jgc Join (Chat) - Join any chat.");	
		}
		if(sender.hasPermission("jgroupchat.admin.reload")){
			sender.sendMessage(helpColor + "/Jgc Reload - Reload the JGroupChat config.");	
		}
	}
	
	//Commands
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		//JGC Commands
		if((cmd.getName().equalsIgnoreCase("jgroupchat") || cmd.getName().equalsIgnoreCase("jgc")) && sender instanceof Player){
			//Help menu
			if(args.length == 0 || args[0].equalsIgnoreCase("help")){
				// With no arguments, or with "help", the menu is shown. Each later branch matches
				// only when the sender also holds that subcommand's permission, so a subcommand
				// the sender may not use falls through to the final else and gets the menu too.
				helpMessage(sender);
				return true;
			}
			
			//Creates a new chat.
			else if(args[0].equalsIgnoreCase("create") && sender.hasPermission("jgroupchat.create")){
				if(args.length < 2){
					sender.sendMessage(helpColor + "You must enter a chat name.");
					// Returning false on a refused request makes the server also print the
					// command's usage line.
					return false;
				}
				// The sender's UUID comes from the player record looked up by name; every
				// subcommand keys the maps by this string form.
				String playerUUID = Bukkit.getServer().getOfflinePlayer(sender.getName()).getUniqueId().toString();
				if(playerHash.containsKey(playerUUID)){
					sender.sendMessage(helpColor + "You are already in a chat.");
					return false;
				}
				// Uniqueness is checked on the plain name against the owner entries, so "&aRed"
				// and "&cRed" count as the same chat.
				if(chatOwner.containsValue(args[1].replaceAll("(&([a-fk-o0-9]))", ""))){
					sender.sendMessage(args[1].replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + " is already in use.");
					return false;
				}
				// The length limit counts the plain name: "&aRed" counts as 3 characters, so it
				// passes when MaxChatCharacters is 3.
				if(args[1].replaceAll("(&([a-fk-o0-9]))", "").length() > maxChatCharacters){
					sender.sendMessage(helpColor + "The max chat name length is " + maxChatCharacters + " characters.");
					return false;
				}
				// Codes the creator may not use are stripped after the checks above, so the stored
				// key can be shorter than the name that was checked, but never longer.
				String chatName = args[1];
				if(!sender.hasPermission("jgroupchat.color")){
					chatName = chatName.replaceAll("(&([a-f0-9]))", "");
				}
				if(!sender.hasPermission("jgroupchat.format")){
					chatName = chatName.replaceAll("(&([l-o]))", "");
				}
				if(!sender.hasPermission("jgroupchat.magic")){
					chatName = chatName.replaceAll("&k", "");
				}
				// The new chat starts with its creator as its only member and its only owner.
				chatHash.put(chatName, Arrays.asList(playerUUID));
				playerHash.put(playerUUID, chatName);
				chatOwner.put(playerUUID, chatName.replaceAll("(&([a-fk-o0-9]))", ""));
				// A toggle choice kept from an earlier chat is preserved; a player with no entry
				// starts in /c mode.
				if(!toggleHash.containsKey(playerUUID)){
					toggleHash.put(playerUUID, true);}
				sender.sendMessage(helpColor + "You have created the chat: " + chatName.replaceAll("(&([a-fk-o0-9]))", "§$2"));
				return true;
			}
			
			//Removes the player from a chat.
			else if(args[0].equalsIgnoreCase("leave") && sender.hasPermission("jgroupchat.leave")){
				String playerUUID = Bukkit.getServer().getOfflinePlayer(sender.getName()).getUniqueId().toString();
				if(!playerHash.containsKey(playerUUID)){
					sender.sendMessage(helpColor + "You are not in a chat.");
					return false;
				}
				String chatName = playerHash.get(playerUUID);
				String senderName = null;
				if(useDisplayName == true){
					senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getDisplayName();}
				if(useDisplayName == false){
					senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getName();}
				// The leave notice goes to every member, the leaver included, before any map
				// changes.
				for(String playersInChat : chatHash.get(chatName)){
					try{
						Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
							.sendMessage(chatName.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + ": " + senderName + helpColor + " has left the chat.");
					} catch (Exception c) {
					}
				}
				// The leaver's owner entry is dropped first, so that the next test can see whether
				// another owner still names this chat.
				chatOwner.remove(playerUUID);
				// With no owner left, the chat closes: each member, the leaver included, gets the
				// notice and loses their playerHash entry, and then the chat key is removed.
				if(chatOwner.containsValue(chatName.replaceAll("(&([a-fk-o0-9]))", "")) == false){
					for(String playersInChat : chatHash.get(chatName)){
						try{
							Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
								.sendMessage(chatName.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + ": The chat has closed.");
						} catch (Exception c) {
						}
						playerHash.remove(playersInChat);
					}
					chatHash.remove(chatName);
					return true;
				}
				// The member list is rendered as text without brackets, so a chat holding only
				// UUID "u1" renders as "u1". The test asks whether the leaver's UUID string
				// contains that text; when it does not, other members remain and the leaver is
				// taken out of the list.
				if((playerUUID.contains(chatHash.get(playerHash.get(playerUUID)).toString().replace("[","").replace("]", ""))) == false){
					List<String> chatPlayers = chatHash.get(playerHash.get(playerUUID));
					chatPlayers.remove(playerUUID);
					chatHash.put(playerHash.get(playerUUID), chatPlayers);
				}
				// When the rendered list is contained in the leaver's UUID, the chat key itself is
				// removed.
				if(playerUUID.contains(chatHash.get(playerHash.get(playerUUID)).toString().replace("[","").replace("]", ""))){
					chatHash.remove(playerHash.get(playerUUID));
				}
				// This is removed last, because the lookups above go through
				// playerHash.get(playerUUID).
				playerHash.remove(playerUUID);
				return true;
			}
			
			//Invites a player to the chat.
			else if(args[0].equalsIgnoreCase("invite") && sender.hasPermission("jgroupchat.invite")){
				String playerUUID = Bukkit.getServer().getOfflinePlayer(sender.getName()).getUniqueId().toString();
				if(!playerHash.containsKey(playerUUID)){
					sender.sendMessage(helpColor + "You are not in a chat.");
					return false;
				}
				// Owners may always invite. A non-owner is refused only when OwnerInvite is true
				// and they lack the override permission.
				if(chatOwner.containsKey(playerUUID) == false && ownerInvite == true && sender.hasPermission("jgroupchat.invite.override") == false){
					sender.sendMessage(helpColor + "You do not have access to invite a player.");
					return false;
				}
				if(args.length < 2){
					sender.sendMessage(helpColor + "You must enter a player's username.");
					return false;
				}
				Player inviteReceiver = null;
				try{
					// getPlayer(String) finds an online player by name and returns null otherwise,
					// so both the exception and the null case report the name as offline.
					inviteReceiver = Bukkit.getServer().getPlayer(args[1]);
				}catch (Exception ex){
					sender.sendMessage(helpColor + args[1] + " is not online.");
					return false;
				}
				if(inviteReceiver == null){
					sender.sendMessage(helpColor + args[1] + " is not online.");
					return false;
				}
				// The anonymous Runnable below needs a final copy to capture.
				final Player finalInviteReceiver = inviteReceiver;
				String receiverName = null;
				if(useDisplayName == true){
					receiverName = Bukkit.getServer().getPlayer(inviteReceiver.getUniqueId()).getDisplayName();}
				if(useDisplayName == false){
					receiverName = Bukkit.getServer().getPlayer(inviteReceiver.getUniqueId()).getName();}
				// A player already in any chat cannot be invited.
				if(playerHash.containsKey(inviteReceiver.getUniqueId().toString())){
					sender.sendMessage(helpColor + receiverName + helpColor + " is already in a chat.");
					return false;
				}
				String playerChat = playerHash.get(playerUUID);
				String senderName = null;
				if(useDisplayName == true){
					senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getDisplayName();}
				if(useDisplayName == false){
					senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getName();}
				// Each receiver holds one pending invite, so a later invite overwrites an earlier
				// one and cancels its expiry task.
				if(scheduleHash.containsKey(inviteReceiver.getUniqueId().toString())){
					this.getServer().getScheduler().cancelTask(scheduleHash.get(inviteReceiver.getUniqueId().toString()));}
				// The invite stores the chat key with its color codes, which accept later looks up
				// in chatHash directly.
				inviteHash.put(inviteReceiver.getUniqueId().toString(), playerChat);
				sender.sendMessage(helpColor + receiverName + helpColor + " was invited to " + playerChat.replaceAll("(&([a-fk-o0-9]))", "§$2"));
				inviteReceiver.sendMessage(helpColor + senderName + helpColor + " invited you to join " +
				playerChat.replaceAll("(&([a-fk-o0-9]))", "§$2"));
				//Invite expires after 1200 ticks.
				int invite = Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					@Override
					public void run(){
						inviteHash.remove(finalInviteReceiver.getUniqueId().toString());
						scheduleHash.remove(finalInviteReceiver.getUniqueId().toString());
					}
				}, 1200L);
				// The task id is kept so that accept, deny or a newer invite can cancel the
				// pending expiry.
				scheduleHash.put(inviteReceiver.getUniqueId().toString(), invite);
				return true;
			}
			
			//Accepts an invite request.
			else if(args[0].equalsIgnoreCase("accept") && sender.hasPermission("jgroupchat.accept")){
				String playerUUID = Bukkit.getServer().getOfflinePlayer(sender.getName()).getUniqueId().toString();
				if(!inviteHash.containsKey(playerUUID)){
					sender.sendMessage(helpColor + "You do not have an invite.");
					return false;
				}
				if(playerHash.containsKey(playerUUID)){
					sender.sendMessage(helpColor + "You are already in a chat.");
					return false;
				}
				// The chat may have closed since the invite was sent; the stale invite and its
				// timer are then cleared.
				if(chatHash.containsKey(inviteHash.get(playerUUID)) == false){
					sender.sendMessage(helpColor + "The chat you were invited to no longer exists.");
					inviteHash.remove(playerUUID);
					this.getServer().getScheduler().cancelTask(scheduleHash.get(playerUUID));
					scheduleHash.remove(playerUUID);
					return false;
				}
				String chatName = inviteHash.get(playerUUID);
				// The members are copied into a new ArrayList before the newcomer is added, and
				// that growable list replaces the one stored in chatHash.
				List<String> chatList = new ArrayList<String>();
				chatList.addAll(chatHash.get(chatName));
				chatList.add(playerUUID);
				chatHash.put(chatName, chatList);
				String senderName = null;
				if(useDisplayName == true){
					senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getDisplayName();}
				if(useDisplayName == false){
					senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getName();}
				// The join notice is sent after the list update, so the newcomer receives it too.
				for(String playersInChat : chatHash.get(chatName)){
					try{
						Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
							.sendMessage(chatName.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + ": " + senderName + helpColor + " has joined the chat.");
					} catch (Exception c) {
					}
				}
				playerHash.put(playerUUID, chatName);
				if(!toggleHash.containsKey(playerUUID)){
					toggleHash.put(playerUUID, true);}
				inviteHash.remove(playerUUID);
				// Cancelling the expiry task keeps it from later removing a newer invite stored
				// under this player's key.
				this.getServer().getScheduler().cancelTask(scheduleHash.get(playerUUID));
				scheduleHash.remove(playerUUID);
				return true;
			}
			
			//DEnies an invite request.
			else if(args[0].equalsIgnoreCase("deny") && sender.hasPermission("jgroupchat.deny")){
				// Declining only clears the invite and its timer; the inviting chat is not told.
				String playerUUID = Bukkit.getServer().getOfflinePlayer(sender.getName()).getUniqueId().toString();
				if(!inviteHash.containsKey(playerUUID)){
					sender.sendMessage(helpColor + "You do not have an invite.");
					return false;
				}
				if(chatHash.containsKey(inviteHash.get(playerUUID)) == false){
					sender.sendMessage(helpColor + "The chat you were invited to no longer exists.");
					inviteHash.remove(playerUUID);
					this.getServer().getScheduler().cancelTask(scheduleHash.get(playerUUID));
					scheduleHash.remove(playerUUID);
					return false;
				}
				sender.sendMessage(helpColor + "You have declined the invite request.");
				inviteHash.remove(playerUUID);
				this.getServer().getScheduler().cancelTask(scheduleHash.get(playerUUID));
				scheduleHash.remove(playerUUID);
				return true;
			}
			
			//Lists all players in the chat.
			else if(args[0].equalsIgnoreCase("list") && sender.hasPermission("jgroupchat.list")){
				// Names come from offline-player records, so members who are offline are still
				// listed; a lookup that throws skips that member.
				String playerUUID = Bukkit.getServer().getOfflinePlayer(sender.getName()).getUniqueId().toString();
				if(!playerHash.containsKey(playerUUID)){
					sender.sendMessage(helpColor + "You are not in a chat.");
					return false;
				}
				List<String> playerList = new ArrayList<String>();
				for(String players : chatHash.get(playerHash.get(playerUUID))){
					try{
						playerList.add(Bukkit.getServer().getOfflinePlayer(UUID.fromString(players)).getName());
					}catch (Exception c){
					}
				}
				sender.sendMessage(playerHash.get(playerUUID).replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor
					+ " player list: " + playerList.toString().replace("[", "").replace("]", ""));
				return true;
			}
			
			//Removes a player from the chat.
			else if(args[0].equalsIgnoreCase("remove") && sender.hasPermission("jgroupchat.remove")){
				if(args.length <= 1){
					sender.sendMessage(helpColor + "You must enter a player's username.");
					return false;
				}
				String playerUUID = Bukkit.getServer().getOfflinePlayer(sender.getName()).getUniqueId().toString();
				if(!playerHash.containsKey(playerUUID)){
					sender.sendMessage(helpColor + "You are not in a chat.");
					return false;
				}
				// This uses the same rule as invite: owners always, non-owners unless OwnerInvite
				// is true and they lack the remove override.
				if(chatOwner.containsKey(playerUUID) == false && ownerInvite == true && sender.hasPermission("jgroupchat.remove.override") == false){
					sender.sendMessage(helpColor + "You do not have access to remove a player.");
					return false;
				}
				// Self-removal is refused by comparing the typed name with the sender's name,
				// case-sensitively.
				if(args[1].equals(sender.getName())){
					sender.sendMessage(helpColor + "You can not remove yourself from a chat.");
					return false;
				}
				String removingUUID = null;
				try{
					removingUUID = Bukkit.getServer().getOfflinePlayer(args[1]).getUniqueId().toString();
				} catch (Exception d){
					sender.sendMessage(helpColor + args[1] + " is not a player.");
					return false;
				}
				String removeName = null;
				// getPlayer(UUID) returns null for an offline player, and the method call on it
				// then throws, so the target must be online to be removed.
				if(useDisplayName == true){
					try{
						removeName = Bukkit.getServer().getPlayer(UUID.fromString(removingUUID)).getDisplayName();
					} catch (Exception c){
						sender.sendMessage(helpColor + args[1] + " is not a player.");
						return false;
					}
				}
				if(useDisplayName == false){
					try{
						removeName = Bukkit.getServer().getPlayer(UUID.fromString(removingUUID)).getName();
					} catch (Exception c){
						sender.sendMessage(helpColor + args[1] + " is not a player.");
						return false;
					}
				}
				// Only a member of the sender's own chat can be removed.
				if((chatHash.get(playerHash.get(playerUUID)).contains(removingUUID)) == false){
					sender.sendMessage(helpColor + removeName + helpColor + " is not in your chat.");
					return false;
				}
				String chatName = playerHash.get(playerUUID);
				// The removal notice reaches every member, including the one being removed.
				for(String playersInChat : chatHash.get(chatName)){
					try{
						Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
							.sendMessage(chatName.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + ": " + removeName + helpColor + " was removed from the chat.");
					} catch (Exception c) {
					}
				}
				List<String> playerList = new ArrayList<String>();
				playerList = chatHash.get(chatName);
				// The target leaves the member list and playerHash before the owner test, so if
				// the chat then closes, they get no closing notice.
				playerList.remove(removingUUID);
				chatHash.put(chatName, playerList);
				playerHash.remove(removingUUID);
				// The removed player's owner entry goes too, and the chat closes when no owner
				// entry still names it.
				chatOwner.remove(removingUUID);
				// When the removed player was the last owner, every remaining member is told and
				// dropped, and the chat key is deleted.
				if(chatOwner.containsValue(chatName.replaceAll("(&([a-fk-o0-9]))", "")) == false){
					for(String playersInChat : chatHash.get(chatName)){
						try{
							Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
								.sendMessage(chatName.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + ": The chat has closed.");
						} catch (Exception c) {
						}
						playerHash.remove(playersInChat);
					}
					chatHash.remove(chatName);
					return true;
				}			
				return true;
			}
			
			//Makes another player a chat owner.
			else if(args[0].equalsIgnoreCase("addowner") && sender.hasPermission("jgroupchat.addowner")){
				if(args.length <= 1){
					sender.sendMessage(helpColor + "You must enter a player's username.");
					return false;
				}
				String playerUUID = Bukkit.getServer().getOfflinePlayer(sender.getName()).getUniqueId().toString();
				if(!playerHash.containsKey(playerUUID)){
					sender.sendMessage(helpColor + "You are not in a chat.");
					return false;
				}
				// Only an owner can make another member an owner.
				if(chatOwner.containsKey(playerUUID) == false){
					sender.sendMessage(helpColor + "You do not have access to add an owner.");
					return false;
				}
				String ownerReceiver = null;
				try{
					ownerReceiver = Bukkit.getServer().getOfflinePlayer(args[1]).getUniqueId().toString();
				} catch (Exception d){
					sender.sendMessage(helpColor + args[1] + " is not a player.");
					return false;
				}
				String chatName = playerHash.get(playerUUID);
				String toName = null;
				if(useDisplayName == true){
					try{
						toName = Bukkit.getServer().getPlayer(UUID.fromString(ownerReceiver)).getDisplayName();
					} catch (Exception c){
						sender.sendMessage(helpColor + args[1] + " is not a player.");
						return false;
					}
				}
				if(useDisplayName == false){
					try{
						toName = Bukkit.getServer().getPlayer(UUID.fromString(ownerReceiver)).getName();
					} catch (Exception c){
						sender.sendMessage(helpColor + args[1] + " is not a player.");
						return false;
					}
				}
				// The new owner must already be a member of the sender's chat; an offline target
				// is refused earlier by the getPlayer lookup.
				if((chatHash.get(chatName).contains(ownerReceiver)) == false){
					sender.sendMessage(helpColor + toName + helpColor + " is not in your chat.");
					return false;
				}
				// This notice names the player as typed in the command rather than by display
				// name, and carries no helpColor prefix.
				for(String playersInChat : chatHash.get(chatName)){
					try{
						Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
							.sendMessage(chatName.replaceAll("(&([a-fk-o0-9]))", "§$2") + ": " + args[1] + " is now a chat owner.");
					} catch (Exception c) {
					}
				}
				// The owner entry holds the plain chat name, matching what create stores, so the
				// closing tests and name lookups find it.
				chatOwner.put(ownerReceiver, chatName.replaceAll("(&([a-fk-o0-9]))" , ""));
				return true;
			}
			
			//Removes a player from a chat or removes a chat.
			else if(args[0].equalsIgnoreCase("clear") && sender.hasPermission("jgroupchat.admin.clear")){
				if(args.length <= 1){
					sender.sendMessage(helpColor + "Use '/JGroupChat Clear Player/Chat (Player)/(Chat)'."); 
					return false;
				}
				
				//Removes a player from a chat.
				if(args[1].equalsIgnoreCase("player")){
					if(args.length <= 2){
						sender.sendMessage(helpColor + "You must enter a player's username.");
						return false;
					}
					String removedPlayer = null;
					try{
						removedPlayer = Bukkit.getServer().getOfflinePlayer(args[2]).getUniqueId().toString();
					} catch (Exception d){
						sender.sendMessage(helpColor + args[2] + " is not a player.");
						return false;
					}
					String removeName = null;
					if(useDisplayName == true){
						try{
							removeName = Bukkit.getServer().getPlayer(UUID.fromString(removedPlayer)).getDisplayName();
						} catch (Exception c){
							sender.sendMessage(helpColor + args[2] + " is not a player.");
							return false;
						}
					}
					if(useDisplayName == false){
						try{
							removeName = Bukkit.getServer().getPlayer(UUID.fromString(removedPlayer)).getName();
						} catch (Exception c){
							sender.sendMessage(helpColor + args[2] + " is not a player.");
							return false;
						}
					}
					// Only a player currently in a chat can be cleared, and the target must also
					// be online for the name lookup above to succeed.
					if(playerHash.containsKey(removedPlayer) == false){
						sender.sendMessage(helpColor + removeName + helpColor + " is not in a chat.");
						return false;
					}
					String chatName = playerHash.get(removedPlayer);
					for(String playersInChat : chatHash.get(chatName)){
						try{
							Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
								.sendMessage(chatName.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + ": " + removeName + helpColor + " was removed from the chat.");
						} catch (Exception c) {
						}
					}
					// Unlike remove, the owner test runs before the member list changes, so if the
					// chat closes, the cleared player also gets the closing notice and is dropped
					// with everyone else.
					chatOwner.remove(removedPlayer);
					if(chatOwner.containsValue(chatName.replaceAll("(&([a-fk-o0-9]))", "")) == false){
						for(String playersInChat : chatHash.get(chatName)){
							try{
								Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
									.sendMessage(chatName.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + ": The chat has closed.");
							} catch (Exception c) {
							}
							playerHash.remove(playersInChat);
						}
						chatHash.remove(chatName);
						return true;
					}
					// Otherwise the player leaves the member list and playerHash, and the admin is
					// told, using the name as typed.
					List<String> playerList = new ArrayList<String>();
					playerList = chatHash.get(chatName);
					playerList.remove(removedPlayer);
					chatHash.put(chatName, playerList);
					playerHash.remove(removedPlayer);
					sender.sendMessage(helpColor + args[2] + " was removed from their current chat.");
					return true;
				}
				
				//REmoves a chat and all players.
				else if(args[1].equalsIgnoreCase("chat")){
					if(args.length <= 2){
						sender.sendMessage(helpColor + "You must enter a chat name.");
						return false;
					}
					
					//Removes all chats.
					if(args[2].equalsIgnoreCase("all")){
						// With "all", every member of each chat is notified, and then chats,
						// memberships and owners are cleared together. toggleHash and pending
						// invites are kept; an invite to a cleared chat is caught later by accept
						// or deny.
						for(String chats : chatHash.keySet()){
							for(String playersInChat : chatHash.get(chats)){
								try{
									Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
										.sendMessage(chats.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + ": The chat has closed.");
								} catch (Exception c){
								}
							}
						}
						chatHash.clear();
						playerHash.clear();
						chatOwner.clear();
						sender.sendMessage(helpColor + "All chats have been removed.");
						return true;
					}
					
					//Removes a chat.
					if(!chatOwner.containsValue(args[2])){
						sender.sendMessage(helpColor + args[2] + " is not a chat.");
					}
					for(String chats : chatHash.keySet()){
						// Matching is on the plain name, because chatHash keys keep their color
						// codes.
						String noColorChatName = chats.replaceAll("(&([a-fk-o0-9]))", "");
						if(args[2].equals(noColorChatName)){
							for(String playersInChat : chatHash.get(chats)){
								// Each member loses both ownership and membership of the closed
								// chat.
								chatOwner.remove(playersInChat);
								playerHash.remove(playersInChat);
								try{
									Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
										.sendMessage(chats.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + ": The chat has closed.");
								} catch (Exception c) {
								}
								playerHash.remove(playersInChat);
							}
							// Returning right after removing the key ends the keySet loop, which
							// must not go on after the map has changed.
							chatHash.remove(chats);
							sender.sendMessage(helpColor + chats.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + " was removed.");
							return true;
						}
					}
					return false;
				}
				return false;
			}
			
			//Shows the list of chats.
			else if(args[0].equalsIgnoreCase("chatlist") && sender.hasPermission("jgroupchat.admin.chatlist")){
				// Each name is converted to colors and followed by helpColor, so the color of one
				// name does not run into the separator and the next entry.
				List<String> chatList = new ArrayList<String>();
				for(String chats : chatHash.keySet()){
					chatList.add(chats.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor);
				}
				sender.sendMessage(helpColor + "Chat list: " + chatList.toString().replace("[", "").replace("]", ""));
				return true;
			}
			
			//Gets info on where a player is in or a list of all players in a chat.
			else if (args[0].equalsIgnoreCase("info") && sender.hasPermission("jgroupchat.admin.info")){
				if(args.length <= 1){
					sender.sendMessage(helpColor + "Use '/JGroupChat Info Player/Chat (Player)/(Chat)'.");
					return false;
				}
				
				//Gets info on where a player is in.
				if(args[1].equalsIgnoreCase("player")){
					if(args.length <= 2){
						sender.sendMessage(helpColor + "You must enter a player's username.");
						return false;
					}
					String playerInfo = null;
					try{
						playerInfo = Bukkit.getServer().getOfflinePlayer(args[2]).getUniqueId().toString();
					} catch (Exception d){
						sender.sendMessage(helpColor + args[2] + " is not a player.");
						return false;
					}
					// As in remove, the name lookup uses getPlayer, so info on an offline player
					// reports that the name is not a player.
					String infoName = null;
					if(useDisplayName == true){
						try{
							infoName = Bukkit.getServer().getPlayer(UUID.fromString(playerInfo)).getDisplayName();
						} catch (Exception c){
							sender.sendMessage(helpColor + args[2] + " is not a player.");
							return false;
						}
					}
					if(useDisplayName == false){
						try{
							infoName = Bukkit.getServer().getPlayer(UUID.fromString(playerInfo)).getName();
						} catch (Exception c){
							sender.sendMessage(helpColor + args[2] + " is not a player.");
							return false;
						}
					}
					if(!playerHash.containsKey(playerInfo)){
						sender.sendMessage(helpColor + infoName + helpColor + " is not in a chat.");
						return false;
					}
					sender.sendMessage(helpColor + infoName + helpColor + " is in the chat: "
							+ playerHash.get(playerInfo).replaceAll("(&([a-fk-o0-9]))", "§$2"));
					return true;
				}
				
				//Gets info on what players are in a chat.
				else if(args[1].equalsIgnoreCase("chat")){
					if(args.length <= 2){
						sender.sendMessage(helpColor + "You must enter a chat name.");
						return false;
					}
					// The chat must be named without color codes, since it is matched against
					// owner entries and then against the stripped keys.
					if(!chatOwner.containsValue(args[2])){
						sender.sendMessage(helpColor + args[2] + " is not a chat.");
						return false;
					}
					for(String chats : chatHash.keySet()){
						String noColorChat = chats.replaceAll("(&([a-fk-o0-9]))", "");
						if(noColorChat.equals(args[2])){
							List<String> playerList = new ArrayList<String>();
							for(String players : chatHash.get(chats)){
								try{
									playerList.add(Bukkit.getServer().getOfflinePlayer(UUID.fromString(players)).getName());
								} catch (Exception c){									
								}
							}
							sender.sendMessage(chats.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor +
							" player list: " + playerList.toString().replace("[", "").replace("]", ""));
							return true;
						}
					}
				}
				// Reached when the second argument is neither player nor chat, or when no key
				// matches; the menu is shown.
				helpMessage(sender);
				return false;
			}
			
			//Reloads the config files.
			else if(args[0].equalsIgnoreCase("reload") && sender.hasPermission("jgroupchat.admin.reload")){
				// reloadConfig replaces the object that getConfig returns, so the field must be
				// fetched again before values() reads it. data.yml and the maps are not reloaded.
				reloadConfig();
				config = getConfig();
				values();
				sender.sendMessage(helpColor + "JGroupChat has been reloaded.");
				return true;
			}
			
			//Toggles between '/c' and normal chat to talk.
			else if(args[0].equalsIgnoreCase("toggle") && sender.hasPermission("jgroupchat.toggle")){
				String playerUUID = Bukkit.getServer().getOfflinePlayer(sender.getName()).getUniqueId().toString();
				if(!playerHash.containsKey(playerUUID)){
					sender.sendMessage(helpColor + "You are not in a chat.");
					return false;
				}
				// Flips between /c mode (true) and normal-chat mode (false); the normal-chat reply
				// has no helpColor prefix.
				if(toggleHash.get(playerUUID) == true){
					toggleHash.put(playerUUID, false);
					sender.sendMessage("You can now send messages though normal chat.");
					return true;
				}
				if(toggleHash.get(playerUUID) == false){
					toggleHash.put(playerUUID, true);
					sender.sendMessage(helpColor + "You can now send messages with '/c'.");
					return true;
				}
			}
			
			//Joins a chat.
			else if(args[0].equalsIgnoreCase("join") && sender.hasPermission("jgroupchat.admin.join")){
				// An admin join needs no invite. The chat is named without color codes, and the
				// sender must not already be in a chat.
				String playerUUID = Bukkit.getServer().getOfflinePlayer(sender.getName()).getUniqueId().toString();
				if(args.length <= 1){
					sender.sendMessage(helpColor + "You must enter a chat name.");
					return false;
				}
				if(playerHash.containsKey(playerUUID)){
					sender.sendMessage(helpColor + "You are already in a chat.");
					return false;
				}
				if(!chatOwner.containsValue(args[1])){
					sender.sendMessage(helpColor + args[1] + " is not a chat.");
					return false;
				}
				String senderName = null;
				if(useDisplayName == true){
					senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getDisplayName();}
				if(useDisplayName == false){
					senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getName();}	
				for(String chats : chatHash.keySet()){
					String noColorChatName = chats.replaceAll("(&([a-fk-o0-9]))", "");
					if(args[1].equals(noColorChatName)){
						// Uses the same copy-then-add as accept, then sets playerHash and a
						// default toggle; the join notice goes to every member, the admin
						// included.
						List<String> chatList = new ArrayList<String>();
						chatList.addAll(chatHash.get(chats));
						chatList.add(playerUUID);
						chatHash.put(chats, chatList);
						playerHash.put(playerUUID, chats);
						if(!toggleHash.containsKey(playerUUID)){
							toggleHash.put(playerUUID, true);}
						for(String playersInChat : chatHash.get(chats)){
							try{
								Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
									.sendMessage(chats.replaceAll("(&([a-fk-o0-9]))", "§$2") + helpColor + ": " + senderName + helpColor + " has joined the chat.");
							} catch (Exception c) {
							}
						}
						return true;
					}
				}
			}else{
				helpMessage(sender);
				return false;
			}
		}
		
		//Sends a chat
		if(cmd.getName().equalsIgnoreCase("c") && sender instanceof Player && sender.hasPermission("jgroupchat.chat")){
			// Only players with jgroupchat.chat reach this branch; everyone else falls through to
			// the final return false.
			String playerUUID = Bukkit.getServer().getOfflinePlayer(sender.getName()).getUniqueId().toString();
			if(!playerHash.containsKey(playerUUID)){
				sender.sendMessage(helpColor + "You are not in a chat.");
				return false;
			}
			// /c works only in /c mode; in normal-chat mode the listener already routes ordinary
			// messages to the group.
			if(toggleHash.get(playerUUID) == false){
				sender.sendMessage(helpColor + "To use '/c', type '/Chat Toggle'.");
				return false;
			}
			String messageLine = "";
			// Arguments are joined with a space after each one, so "/c hi all" gives "hi all "
			// with a trailing space.
			for(int i = 0; i < args.length; i++){
				String arg = args[i] + " ";
				messageLine = messageLine + arg;	
			}
			if(!sender.hasPermission("jgroupchat.color")){
				messageLine = messageLine.replaceAll("(&([a-f0-9]))", "");
			}
			if(!sender.hasPermission("jgroupchat.format")){
				messageLine = messageLine.replaceAll("(&([l-o]))", "");
			}
			if(!sender.hasPermission("jgroupchat.magic")){
				messageLine = messageLine.replaceAll("&k", "");
			}
			String chatName = playerHash.get(playerUUID);
			String senderName = null;
			if(useDisplayName == true){
				senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getDisplayName();}
			if(useDisplayName == false){
				senderName = Bukkit.getServer().getPlayer(UUID.fromString(playerUUID)).getName();}
			// Delivery matches the chat listener: the same template, the same code conversion, and
			// offline members skipped through the caught exception.
			for(String playersInChat : chatHash.get(chatName)){
				try{
					Bukkit.getServer().getPlayer(UUID.fromString(playersInChat))
						.sendMessage(chatLine.replace("%chatName", chatName)
						.replace("%playerName", senderName)
						.replace("%chatLine", messageLine)
						.replaceAll("(&([a-fk-o0-9]))", "§$2"));
				} catch (Exception c){
				}
			}
			return true;
		}
		// Reached by console senders, by /c without permission, and by subcommand branches that
		// end without returning, such as join with no matching chat.
		return false;
	}
}
