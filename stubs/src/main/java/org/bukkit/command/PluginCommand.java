//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit.command;

//A command that plugin.yml declares, handed to its executor.
public class PluginCommand extends Command {
	private CommandExecutor executor;

	public PluginCommand(String name){
		super(name);
	}

	public void setExecutor(CommandExecutor executor){
		this.executor = executor;
	}

	public CommandExecutor getExecutor(){
		return executor;
	}
}
