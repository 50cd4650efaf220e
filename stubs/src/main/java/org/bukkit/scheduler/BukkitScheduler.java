//Stand-in for the Bukkit server API, which no registry here serves.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

//Runs delayed tasks on the server's thread, one tick at a time.
public class BukkitScheduler {
	private long currentTick;
	private int lastId;
	//Task id -> the tick it is due at, and the task.
	private final Map<Integer, Long> due = new HashMap<Integer, Long>();
	private final Map<Integer, Runnable> tasks = new HashMap<Integer, Runnable>();

	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay){
		lastId++;
		due.put(lastId, currentTick + delay);
		tasks.put(lastId, task);
		return lastId;
	}

	public void cancelTask(int id){
		due.remove(id);
		tasks.remove(id);
	}

	//Moves time on by one tick and runs the tasks that are due.
	public void tick(){
		currentTick++;
		for(Integer id : new ArrayList<Integer>(due.keySet())){
			Long at = due.get(id);
			if(at != null && at <= currentTick){
				due.remove(id);
				tasks.remove(id).run();
			}
		}
	}
}
