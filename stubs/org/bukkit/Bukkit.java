// Stand-in for the Bukkit API's Bukkit: the static calls that the plug-in makes, answered by the stand-in Server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Player getPlayer(UUID id) {
        return server.players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static void broadcastMessage(String message) {
        server.players.values().forEach(player -> player.sendMessage(message));
        server.out.println(message);
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        // The style is ignored here, unlike Bukkit.
        return new BossBar(title, color);
    }
}
