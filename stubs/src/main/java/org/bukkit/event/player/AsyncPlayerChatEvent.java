//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

//A player typed a line in normal chat. Cancelled, it is not shown to everyone.
public class AsyncPlayerChatEvent {
	private final Player player;
	private final String message;
	private boolean cancelled;

	public AsyncPlayerChatEvent(Player player, String message){
		this.player = player;
		this.message = message;
	}

	public Player getPlayer(){
		return player;
	}

	public String getMessage(){
		return message;
	}

	public boolean isCancelled(){
		return cancelled;
	}

	public void setCancelled(boolean cancelled){
		this.cancelled = cancelled;
	}
}
