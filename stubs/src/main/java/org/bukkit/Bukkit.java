//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit;

public final class Bukkit {
	//Set by the server when it starts.
	static Server server;

	public static Server getServer(){
		return server;
	}
}
