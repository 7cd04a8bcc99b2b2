/*
 * Carries out one lottery draw on the tickets map it shares with Lottery. It picks a number in the
 * lottery_digits range, plays a digit-by-digit title reveal to the ticket holders, pays the
 * jackpot and any partial prizes for matching leading digits, records the draw in log.yml and then
 * clears the map. Because the map is the plugin's own, clearing it empties the plugin's tickets;
 * the scheduled caller removes the matching tickets.yml keys before calling draw. Jackpot changes
 * go back through Lottery.setJackpot.
 */
package lty.minecolab;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

// Clase que se encarga del sorteo de la lotería y la distribución de premios:
public class LotteryDraw {
    private final Lottery plugin;
    private final Economy economy;
    /**
     * The same map instance Lottery holds, not a copy.
     */
    private final Map<Player, List<Integer>> tickets;

    public LotteryDraw(Lottery plugin, Economy economy, Map<Player, List<Integer>> tickets) {
        this.plugin = plugin;
        this.economy = economy;
        this.tickets = tickets;
    }

    public void draw() {
        // The steps below all read tickets, so tickets.clear() must stay last; the player list
        // from announceWinningNumber is reused by the payout and log steps.
        int winningNumber = generateWinningNumber();
        List<Player> playersWithTickets = announceWinningNumber(winningNumber);
        distributePrize(winningNumber, playersWithTickets);
        logPreviousDraw(winningNumber, playersWithTickets);
        plugin.setLastWinningNumber(winningNumber);
        tickets.clear();
    }

    private int generateWinningNumber() {
        int digits = plugin.getConfig().getInt("lottery_digits", 5);
        int min = (int) Math.pow(10, digits - 1);
        int max = (int) Math.pow(10, digits) - 1;

        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    private List<Player> announceWinningNumber(int winningNumber) {
        String winningNumberStr = String.valueOf(winningNumber);
        int length = winningNumberStr.length();
        // A snapshot of the holders, so the delayed title tasks still have recipients after the
        // map is cleared.
        List<Player> playersWithTickets = new ArrayList<>(tickets.keySet());

        String title = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.lottery_title"));

        // Runs length + 1 steps: step i shows the first i digits and a magic '*' for each other
        // digit, at 40 * (i + 1) ticks; for 5 digits that is 40 to 240 ticks, with step 0 fully
        // hidden.
        for (int i = 0; i <= length; i++) {
            final int index = i;
            new BukkitRunnable() {
                public void run() {
                    StringBuilder subtitle = new StringBuilder();
                    for (int j = 0; j < length; j++) {
                        if (j < index) {
                            subtitle.append(winningNumberStr.charAt(j));
                        } else {
                            subtitle.append(ChatColor.MAGIC).append('*');
                        }
                    }
                    String subtitleStr = subtitle.toString();

                    for (Player player : playersWithTickets) {
                        sendTitle(player, title, ChatColor.GREEN + subtitleStr);
                    }
                }
            }.runTaskLater(plugin, 40L * (i + 1));
        }

        // The final title with the full number runs at 30 * (length + 1) + 90 ticks, which is 270
        // ticks for 5 digits.
        new BukkitRunnable() {
            public void run() {
                for (Player player : playersWithTickets) {
                    sendTitle(player, title, ChatColor.GREEN + winningNumberStr);
                }
            }
        }.runTaskLater(plugin, 30L * (length + 1) + 90L);

        return playersWithTickets;
    }

    private void sendTitle(Player player, String title, String subtitle) {
        // Fade in 10, stay 40 and fade out 20 ticks.
        player.sendTitle(title, subtitle, 10, 40, 20);
    }

    private void distributePrize(int winningNumber, List<Player> playersWithTickets) {
        // Read once before any payout, so partial prizes are figured from the pre-draw jackpot
        // even after a winner resets it.
        int jackpot = plugin.getJackpot();
        int sumaJackpot = plugin.getConfig().getInt("jackpot_sum_amount");
        int startingAmount = plugin.getConfig().getInt("starting_amount");
        boolean partialPrizesEnabled = plugin.getConfig().getBoolean("partial_prizes.enabled", true);
        List<Map<?, ?>> partialPrizeLevels = plugin.getConfig().getMapList("partial_prizes.levels");
    
        boolean hasWinner = false;
        List<Player> winners = new ArrayList<>();
        Map<Player, Integer> partialWinners = new HashMap<>();
    
        // Checked ticket by ticket: a player with two winning tickets is added twice and gets two
        // shares, and an exact match is never also counted as a partial one.
        for (Player player : playersWithTickets) {
            List<Integer> playerTickets = tickets.get(player);
    
            for (int ticket : playerTickets) {
                if (ticket == winningNumber) {
                    hasWinner = true;
                    winners.add(player);
                } else if (partialPrizesEnabled) {
                    // Levels are tried in config order and the first matching one is taken
                    // (break); across a player's tickets only the highest percentage is kept.
                    for (Map<?, ?> level : partialPrizeLevels) {
                        int digits = (int) level.get("digits");
                        int percentage = (int) level.get("percentage");
    
                        if (matchesPartial(ticket, winningNumber, digits)) {
                            // Almacena el porcentaje de premio parcial más alto obtenido por el jugador
                            if (!partialWinners.containsKey(player)) {
                                partialWinners.put(player, percentage);
                                break;
                            } else {
                                partialWinners.put(player, Math.max(partialWinners.get(player), percentage));
                                break;
                            }
                        }
                    }
                }
            }
        }
    
        if (hasWinner) {
            // Integer division; for example, a jackpot of 1000 over 3 winning entries pays 333
            // each and leaves the remainder unpaid.
            int prizePerWinner = jackpot / winners.size();
            for (Player winner : winners) {
                economy.depositPlayer(winner.getName(), prizePerWinner);
                winner.sendMessage(ChatColor.GREEN + "¡Felicidades! Has ganado el premio mayor de la lotería: $" + prizePerWinner);
                plugin.logWinner(winner, prizePerWinner, winningNumber);
            }
            // Reset to starting_amount only when someone won the jackpot.
            plugin.setJackpot(startingAmount);
        }
        
        if (!partialWinners.isEmpty()) {
            for (Map.Entry<Player, Integer> entry : partialWinners.entrySet()) {
                Player partialWinner = entry.getKey();
                int percentage = entry.getValue();
                // For example, a 1000 jackpot at 10 percent pays 1000 * 10 / 100 = 100;
                // multiplying first keeps precision under integer division.
                int partialPrize = jackpot * percentage / 100;
                economy.depositPlayer(partialWinner.getName(), partialPrize);
                partialWinner.sendMessage(ChatColor.GOLD + "¡Has ganado un premio parcial de $" + partialPrize + " por acertar parcialmente con " + percentage + "% del premio acumulado!");
                plugin.logWinner(partialWinner, partialPrize, winningNumber);
            }
        }
        
        
        if (!hasWinner) {
            // Rollover adds jackpot_sum_amount to the pre-draw jackpot; partial payouts do not
            // lower it.
            plugin.setJackpot(jackpot + sumaJackpot);
            plugin.getLogger().info("No hubo ganadores en este sorteo.");
        }
    }
    private boolean matchesPartial(int ticket, int winningNumber, int digits) {
        String ticketStr = String.valueOf(ticket);
        String winningStr = String.valueOf(winningNumber);
    
        // Compares leading digits as decimal strings; for example, ticket 12345 and number 12399
        // match at 3 digits ("123") but not at 4.
        if (ticketStr.length() < digits || winningStr.length() < digits) {
            return false;
        }
    
        return ticketStr.substring(0, digits).equals(winningStr.substring(0, digits));
    }
    
    private void logPreviousDraw(int winningNumber, List<Player> playersWithTickets) {
        // log.yml is reloaded and rewritten on each draw; each draw gets its own key from the
        // current time in milliseconds.
        File logFile = new File(plugin.getDataFolder(), "log.yml");
        FileConfiguration logConfig = YamlConfiguration.loadConfiguration(logFile);
        String drawKey = "draws." + System.currentTimeMillis();
        logConfig.set(drawKey + ".winning_number", winningNumber);
        List<String> winnerNames = new ArrayList<>();
        for (Player player : playersWithTickets) {
            // Each player appears at most once here, even with several winning tickets.
            if (tickets.get(player).contains(winningNumber)) {
                winnerNames.add(player.getName());
            }
        }
        logConfig.set(drawKey + ".winners", winnerNames);

        try {
            logConfig.save(logFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
