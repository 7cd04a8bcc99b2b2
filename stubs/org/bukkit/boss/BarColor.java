// Stand-in for the Bukkit API's BarColor.
package org.bukkit.boss;

public enum BarColor {
    /**
     * Bukkit also has GREEN, PINK, PURPLE, WHITE and YELLOW.
     */
    BLUE, RED
}
