/*
 * Runs a timed lottery as a Bukkit plugin. Players buy numbered tickets with Vault money, a
 * repeating task hands each draw to LotteryDraw, and a boss bar counts down to the next draw.
 * onEnable loads config.yml and tickets.yml and connects to the Vault economy, then schedules the
 * draw, the announcement broadcasts and a boss bar refresh every second. Tickets live in a map
 * keyed by online Player objects, and that same map instance is handed to LotteryDraw, so when a
 * draw clears it the plugin's tickets are emptied too. The jackpot is kept in config.yml through
 * setJackpot, and lastDrawTime drives the countdown shown in the bar.
 */
package lty.minecolab;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Lottery extends JavaPlugin implements Listener {
    private Economy economy;
    private int jackpot;
    private int ticketPrice;
    /**
     * Stays 0 until the first draw calls setLastWinningNumber; showLotteryInfo prints whatever it
     * holds.
     */
    private int lastWinningNumber = 0;
    /**
     * Epoch seconds of the last draw; updateBossBar and formatRemainingTime count down from it, so
     * it must be reset after every draw.
     */
    private long lastDrawTime = 0;
    /**
     * Keyed by Player objects, so loadTickets can only place tickets for players online at enable;
     * LotteryDraw receives and clears this exact map.
     */
    private Map<Player, List<Integer>> tickets = new HashMap<>();
    private BossBar bossBar;
    private File ticketsFile;
    private FileConfiguration ticketsConfig;
    private File logFile;
    private LotteryDraw lotteryDraw;

    public void onEnable() {
        saveDefaultConfig();

        // The jackpot written by setJackpot, or starting_amount when it has never been written.
        jackpot = getConfig().getInt("jackpot", getConfig().getInt("starting_amount"));
        ticketPrice = getConfig().getInt("ticket_price");

        // Before the Vault check, so that onDisable can save the tickets when the plugin is disabled.
        createTicketsFile();
        loadTickets();

        // Without a provider the plugin disables itself here, before any task or LotteryDraw
        // exists.
        if (!setupEconomy()) {
            getLogger().severe(ChatColor.RED + "Vault is not installed or a compatible economy plugin has not been found.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // LotteryDraw keeps a reference to the tickets map, not a copy, so purchases made later
        // are seen by the next draw.
        lotteryDraw = new LotteryDraw(this, economy, tickets);

        // Nothing shown loads this from disk, so on enable the countdown starts from the current
        // time.
        if (lastDrawTime == 0) {
            lastDrawTime = System.currentTimeMillis() / 1000;
        }

        createLogFile();

        // Agregar la tarea programada para realizar el sorteo
        int drawIntervalTicks = getConfig().getInt("draw_interval") * 60 * 20;
        Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                // The drawn tickets leave tickets.yml; entries of players not loaded stay.
                tickets.keySet().forEach(player -> ticketsConfig.set(player.getUniqueId().toString(), null));
                lotteryDraw.draw();
                // The map is empty after draw(), so this save only writes out the removals made
                // just above.
                saveTickets();
                // Restarts the countdown the boss bar shows; set after the draw so the bar reaches
                // zero before it resets.
                lastDrawTime = System.currentTimeMillis() / 1000 ;
            }
        }, drawIntervalTicks, drawIntervalTicks);        
        
        scheduleAnnouncementMessages();

        createBossBar();


        getLogger().info(ChatColor.GREEN + "[Lottery plugin enabled]");
    }
    public void onDisable() {
        saveTickets();
        getLogger().info(ChatColor.DARK_RED + "Lottery plugin disabled!");
    }

    private void createTicketsFile() {
    ticketsFile = new File(getDataFolder(), "tickets.yml");

    if (!ticketsFile.exists()) {
        // Creates the data folder if needed, so the bundled resource has somewhere to be copied.
        ticketsFile.getParentFile().mkdirs();
        // Copies tickets.yml out of the plugin jar; false keeps an existing file from being
        // overwritten.
        saveResource("tickets.yml", false);
    }

    ticketsConfig = YamlConfiguration.loadConfiguration(ticketsFile);
}    
    private void loadTickets() {
        // Top-level keys are player UUID strings; UUID.fromString throws IllegalArgumentException
        // on a key that is not a UUID.
        for (String uuid : ticketsConfig.getKeys(false)) {
            // Bukkit.getPlayer returns null for offline players, so their tickets are skipped here
            // and stay in the file.
            Player player = Bukkit.getPlayer(UUID.fromString(uuid));
            if (player != null) {
                List<Integer> playerTickets = ticketsConfig.getIntegerList(uuid);
                tickets.put(player, playerTickets);
            }
        }
    }
    /**
     * Only writes entries for players in the map; the draw removes the keys of the tickets it drew.
     */
    public void saveTickets() {
        // Keys of players not in the map are left as they are in the file.
        for (Player player : tickets.keySet()) {
            ticketsConfig.set(player.getUniqueId().toString(), tickets.get(player));
        }

        try {
            ticketsConfig.save(ticketsFile);
        } catch (IOException e) {
            // A failed write is only printed; the in-memory tickets stay, so the next save tries
            // again.
            e.printStackTrace();
        }
    }

    private void createLogFile() {
        logFile = new File(this.getDataFolder(), "winners.log");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public void logWinner(Player winner, int prize, int ticketNumber) {
        // true opens the file in append mode, so each winner adds one line.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            String logEntry = "Ganador: " + winner.getName() + " | Ticket: " + ticketNumber + " | Premio: $" + prize + " | Fecha: " + new Date() + "\n";
            writer.write(logEntry);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void setJackpot(int jackpot) {
        this.jackpot = jackpot;
        // Stored under "jackpot", the key that onEnable and reload read first, so the value
        // survives restarts.
        getConfig().set("jackpot", jackpot);
        saveConfig();
    }
    private void scheduleAnnouncementMessages() {
        // Each entry needs an integer "interval" in minutes and a "message" string; the casts
        // below throw ClassCastException on other types.
        List<Map<?, ?>> announcementMessages = getConfig().getMapList("announcement_messages");

        for (Map<?, ?> announcementMessage : announcementMessages) {
            int interval = (int) announcementMessage.get("interval") * 20 * 60; // Convertir minutos a ticks (20 ticks por segundo)
            String message = (String) announcementMessage.get("message");

            // One independent repeating task per entry; each first fires after its own interval.
            new BukkitRunnable() {
                @Override
                public void run() {
                    Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
                }
            }.runTaskTimer(this, interval, interval);
        }
    }
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Only lt and tl are handled; returning false makes Bukkit show the command's usage.
        if (!(cmd.getName().equalsIgnoreCase("lt") || cmd.getName().equalsIgnoreCase("tl"))) {
            return false;
        }

        if (!sender.hasPermission("lottery.use")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("buyticket") || args[0].equalsIgnoreCase("bt")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "This command can only be executed by a player.");
                return true;
            }
        
            Player player = (Player) sender;
        
            // Custom numbers are read only when allow_custom_numbers is true; otherwise an extra
            // argument is ignored and a random number is bought.
            if (args.length > 1 && getConfig().getBoolean("allow_custom_numbers")) {
                try {
                    int customNumber = Integer.parseInt(args[1]);
                    if (isNumberValid(customNumber)) {
                        return buyTicket(player, customNumber);
                    } else {
                        player.sendMessage(ChatColor.RED + "Número de ticket inválido.");
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + "Debes ingresar un número válido.");
                }
                // Returns true after invalid input so Bukkit does not also print the usage text.
                return true;
            }
        
            return buyTicket(player, null);
        }else if (args[0].equalsIgnoreCase("info")) {
            showLotteryInfo(sender);
            return true;
        } else if (args[0].equalsIgnoreCase("tickets")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "This command can only be executed by a player.");
                return true;
            }
            Player player = (Player) sender;
            return showTickets(player);
        } else if (args[0].equalsIgnoreCase("reload")) {
            // Re-reads config.yml, and jackpot and ticketPrice from it as on enable.
            reloadConfig();
            jackpot = getConfig().getInt("jackpot", getConfig().getInt("starting_amount"));
            ticketPrice = getConfig().getInt("ticket_price");
            sender.sendMessage(ChatColor.GREEN + "Lottery config reloaded successfully.");
            return true;
        }

        // Any unknown subcommand falls through to the help list.
        showHelp(sender);
        return true;
    }
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "/lt info" + ChatColor.WHITE + " - " + ChatColor.YELLOW + "Displays lottery information");
        sender.sendMessage(ChatColor.GOLD + "/lt buyticket /lt bt" + ChatColor.WHITE + " - " + ChatColor.YELLOW + "Buys a lottery ticket");
        sender.sendMessage(ChatColor.GOLD + "/lt tickets" + ChatColor.WHITE + " - " + ChatColor.YELLOW + "Shows purchased lottery tickets");
        sender.sendMessage(ChatColor.GOLD + "/lt reload" + ChatColor.WHITE + " - " + ChatColor.YELLOW + "Reloads lottery configuration");
    }
    public boolean buyTicket(Player player, Integer customNumber) {
        // For a new buyer this is a fresh list that is not yet in the map; it is put there only
        // once the purchase succeeds.
        List<Integer> playerTickets = tickets.getOrDefault(player, new ArrayList<>());
        // With lottery_digits 5 this is 10^5 - 1 = 99999 tickets per player.
        int maxTickets = (int) Math.pow(10, getConfig().getInt("lottery_digits", 5)) - 1;
    
        if (playerTickets.size() >= maxTickets) {
            player.sendMessage(getConfigMessage("messages.full_tickets"));
            return true;
        }
    
        int ticketNumber;
        // A random number is not checked against the player's tickets, so the list can hold
        // duplicates.
        if (customNumber == null) {
            ticketNumber = generateRandomNumber();
        } else {
            ticketNumber = customNumber;
        }
    
        // Money is checked and withdrawn before the ticket is stored, and the file is saved right
        // away so the ticket outlasts a crash.
        if (hasEnoughMoney(player, ticketPrice)) {
            subtractMoney(player, ticketPrice);
            playerTickets.add(ticketNumber);
            tickets.put(player, playerTickets);
            saveTickets();
            player.sendMessage(getConfigMessage("messages.buy_ticket_success").replace("%ticket_number%", String.valueOf(ticketNumber)));
            getLogger().info("Tickets de " + player.getName() + ": " + tickets.get(player).toString());
        } else {
            player.sendMessage(getConfigMessage("messages.not_enough_money"));
        }
    
        return true;
    }
    private boolean isNumberValid(int number) {
        int digits = getConfig().getInt("lottery_digits", 5);
        // For 5 digits the range is 10000..99999, so numbers with a leading zero cannot be chosen.
        int min = (int) Math.pow(10, digits - 1);
        int max = (int) Math.pow(10, digits) - 1;
    
        return number >= min && number <= max;
    }
    public boolean showTickets(Player player) {
        // The empty default is immutable but is only read here.
        List<Integer> playerTickets = tickets.getOrDefault(player, Collections.emptyList());

        if (!playerTickets.isEmpty()) {
            player.sendMessage(getConfigMessage("messages.your_lottery_tickets"));
            playerTickets.forEach(ticketNumber -> player.sendMessage(ChatColor.GOLD + "" + ticketNumber));
        } else {
            player.sendMessage(ChatColor.YELLOW + getConfigMessage("messages.no_tickets"));
        }
        return true;
    }

    public Economy getEconomy() {
        return economy;
    }
    public int getJackpot() {
        return jackpot;
    }

    public int getTicketPrice() {
        return ticketPrice;
    }

    public Map<Player, List<Integer>> getTickets() {
        return tickets;
    }

    public int getLastWinningNumber() {
        return lastWinningNumber;
    }

    public void setLastWinningNumber(int lastWinningNumber) {
        this.lastWinningNumber = lastWinningNumber;
    }

    private boolean setupEconomy() {
        // Both the Vault plugin and a registered Economy provider are required; either missing
        // returns false.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }

        economy = rsp.getProvider();
        return economy != null;

    }
    public int generateRandomNumber() {
        int digits = getConfig().getInt("lottery_digits", 5);
        int min = (int) Math.pow(10, digits - 1);
        int max = (int) Math.pow(10, digits) - 1;
    
        // nextInt excludes its upper bound, hence max + 1 so that 99999 can be drawn with 5
        // digits.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
    private boolean hasEnoughMoney(Player player, double amount) {
        // Uses Vault's name-based String overloads, as does subtractMoney.
        return economy.has(player.getName(), amount);
    }
    private void subtractMoney(Player player, double amount) {
        economy.withdrawPlayer(player.getName(), amount);
    }
    private String getConfigMessage(String path) {
        // Turns & colour codes from config.yml into chat colour codes.
        return ChatColor.translateAlternateColorCodes('&', getConfig().getString(path));
    }
    private void showLotteryInfo(CommandSender sender) {
        sender.sendMessage(getConfigMessage("messages.lottery_info"));
        sender.sendMessage(getConfigMessage("messages.prize_amount").replace("%jackpot%", String.valueOf(jackpot)));
        sender.sendMessage(getConfigMessage("messages.last_winner").replace("%last_winner%", String.valueOf(lastWinningNumber)));
        sender.sendMessage(getConfigMessage("messages.ticket_price_info").replace("%ticket_price%", String.valueOf(ticketPrice)));

        
        if (sender instanceof Player) {
            // Only players get the boss bar; the console just receives the text lines.
            showBossBar((Player) sender);
        }
    }
    
    private void createBossBar() {
        // One shared bar for all players; it starts hidden and players are added only through
        // showLotteryInfo.
        bossBar = Bukkit.createBossBar("", BarColor.BLUE, BarStyle.SOLID);
        bossBar.setVisible(false);
    
        new BukkitRunnable() {
            @Override
            public void run() {
                updateBossBar();
            }
        }.runTaskTimer(this, 0L, 20L); // Actualiza el BossBar cada segundo
    }
    private void updateBossBar() {
        int drawIntervalSeconds = getConfig().getInt("draw_interval") * 60;
        long currentTime = System.currentTimeMillis() / 1000;
        long elapsedTime = currentTime - lastDrawTime;
        // For example, with a 60-minute interval (3600 s) and 1800 s elapsed, 1800 s remain, so
        // the else branch shows a blue bar at 1800 / 3600 = 0.5.
        long remainingTime = drawIntervalSeconds - elapsedTime;
    
        // Once the interval has passed but the draw task has not yet reset lastDrawTime, the bar
        // is hidden.
        if (remainingTime <= 0) {
            bossBar.setProgress(0);
            bossBar.setVisible(false);
        } else if (remainingTime <= 60 && remainingTime > 0) {
            // Último minuto: barra llena, color rojo y tiempo en cuenta regresiva
            bossBar.setProgress(1);
            bossBar.setColor(BarColor.RED);
            String bossBarMessage = getConfigMessage("messages.bossbar_message").replace("%time%", formatRemainingTime());
            bossBar.setTitle(bossBarMessage);
            bossBar.setVisible(true);
        } else {
            // Resto del tiempo: barra proporcional al tiempo restante, color azul y tiempo en cuenta regresiva
            double progress = (double) remainingTime / drawIntervalSeconds;
            bossBar.setProgress(progress);
            String bossBarMessage = getConfigMessage("messages.bossbar_message").replace("%time%", formatRemainingTime());
            bossBar.setTitle(bossBarMessage);
            bossBar.setColor(BarColor.BLUE);
            bossBar.setVisible(true);
        }
    }
    
    private void showBossBar(Player player) {
        // Each call schedules its own removal 200 ticks later, so repeated info commands do not
        // extend the time the bar is shown.
        bossBar.addPlayer(player);
        new BukkitRunnable() {
            @Override
            public void run() {
                bossBar.removePlayer(player);
            }
        }.runTaskLater(this, 200L); // Elimina al jugador del BossBar después de 10 segundos
    }
    private String formatRemainingTime() {
        int drawIntervalSeconds = getConfig().getInt("draw_interval") * 60;
        long currentTime = System.currentTimeMillis() / 1000;
        // Same calculation as updateBossBar, done again so the text matches the moment of
        // formatting.
        long remainingTime = drawIntervalSeconds - (currentTime - lastDrawTime);
    
        if (remainingTime <= 0) {
            return "00:00:00";
        }
    
        // For example, 3725 s gives 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes and 3725 % 60 = 5
        // seconds, so "01:02:05".
        long hours = remainingTime / 3600;
        long minutes = (remainingTime % 3600) / 60;
        long seconds = remainingTime % 60;
    
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    
}
