// Stand-in for the Bukkit API's BossBar: prints to each player on it what the bar shows while it is visible.
package org.bukkit.boss;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Player;

public class BossBar {
    private final Set<Player> players = new LinkedHashSet<>();
    private String title;
    private BarColor color;
    private double progress = 1;
    private boolean visible = true;

    public BossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    public void setTitle(String title) {
        boolean changed = !title.equals(this.title);
        this.title = title;
        if (changed) {
            players.forEach(this::show);
        }
    }

    public void setColor(BarColor color) {
        this.color = color;
    }

    public void setProgress(double progress) {
        // Any value is kept here, whereas Bukkit's boss bar throws IllegalArgumentException for
        // progress outside 0.0 to 1.0.
        this.progress = progress;
    }

    public void setVisible(boolean visible) {
        if (this.visible && !visible) {
            players.forEach(player -> player.sendMessage("[bossbar hidden]"));
        }
        boolean shown = visible && !this.visible;
        this.visible = visible;
        if (shown) {
            players.forEach(this::show);
        }
    }

    public void addPlayer(Player player) {
        players.add(player);
        show(player);
    }

    public void removePlayer(Player player) {
        if (players.remove(player)) {
            player.sendMessage("[bossbar removed]");
        }
    }

    private void show(Player player) {
        if (visible) {
            player.sendMessage(String.format(Locale.ROOT, "[bossbar] %s (%s, %.2f)", title, color, progress));
        }
    }
}
