//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

//A player known to the server. Every message it receives is printed as '[NAME] message'.
public class Player implements CommandSender, OfflinePlayer {
	private final String name;
	private final UUID uniqueId;
	//Permission -> its default in plugin.yml: true, false or op.
	private final Map<String, String> permissions;
	private final PrintStream out;
	private boolean op;

	public Player(String name, Map<String, String> permissions, PrintStream out){
		this.name = name;
		//The same name gives the same UUID on every start, so saved data still matches the player.
		this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		this.permissions = permissions;
		this.out = out;
	}

	public String getName(){
		return name;
	}

	public String getDisplayName(){
		return name;
	}

	public UUID getUniqueId(){
		return uniqueId;
	}

	public void setOp(boolean op){
		this.op = op;
	}

	public void sendMessage(String message){
		out.println("[" + name + "] " + message);
	}

	public boolean hasPermission(String permission){
		//A permission that plugin.yml does not declare is for operators only.
		String given = permissions.get(permission);
		return "true".equals(given) || (given == null || "op".equals(given)) && op;
	}
}
