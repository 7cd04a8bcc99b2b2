// Stand-in for the Bukkit API's scheduler: delays and periods in server ticks, run as the server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    // A negative period runs the task once.
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // Bukkit returns a BukkitTask that can cancel this one task; here nothing is returned, and
        // only cancelTasks stops it.
        tasks.add(new Task(plugin, task, currentTick + delay, period));
    }

    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.nextTick <= currentTick && tasks.contains(task)) {
                task.runnable.run();
                if (task.period < 0) {
                    tasks.remove(task);
                } else {
                    task.nextTick = currentTick + task.period;
                }
            }
        }
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }

    private static class Task {
        final JavaPlugin owner;
        final Runnable runnable;
        long nextTick;
        final long period;

        Task(JavaPlugin owner, Runnable runnable, long nextTick, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }
}
