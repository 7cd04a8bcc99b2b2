// Stand-in for Vault's Economy service: the calls by player name that the plug-in makes.
package net.milkbowl.vault.economy;

public interface Economy {
    boolean has(String playerName, double amount);

    /**
     * Vault returns an EconomyResponse here, not a boolean.
     */
    boolean withdrawPlayer(String playerName, double amount);

    void depositPlayer(String playerName, double amount);
}
