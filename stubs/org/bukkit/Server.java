/*
 * Stand-in for a Minecraft server, so that the plug-in can be run and tried without one. It loads the
 * plug-in that plugin.yml names, registers a plug-in named Vault with a small economy as the Economy
 * service (left out with --without-vault), enables the plug-in, then reads the console's lines:
 *   join NAME MONEY [PERMISSION ...]   a player comes online with that balance and those permissions
 *   NAME /lt ...   or   /lt ...        a player, or the console, types a command
 *   tick N                             runs N server ticks (20 a second)
 *   balance NAME                       prints the player's balance
 *   reload                             disables the plug-in and enables it anew, as a server's /reload
 *   stop                               disables the plug-in and exits (so does the end of the input)
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final Map<String, Player> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final PrintStream out;
    private final File pluginsFolder;
    private final Map<String, Object> description;
    private final Map<String, JavaPlugin> plugins = new HashMap<>();
    private final Set<JavaPlugin> enabled = new HashSet<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Double> balances = new HashMap<>();
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File pluginsFolder, boolean withVault, PrintStream out) throws ReflectiveOperationException {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        Bukkit.server = this;
        description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        if (withVault) {
            plugins.put("Vault", new JavaPlugin());
            services.put(Economy.class, new Economy() {
                @Override
                public boolean has(String playerName, double amount) {
                    return balances.getOrDefault(playerName, 0.0) >= amount;
                }

                @Override
                public boolean withdrawPlayer(String playerName, double amount) {
                    if (!has(playerName, amount)) {
                        return false;
                    }
                    balances.merge(playerName, -amount, Double::sum);
                    return true;
                }

                @Override
                public void depositPlayer(String playerName, double amount) {
                    balances.merge(playerName, amount, Double::sum);
                }
            });
        }
        enable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), !Arrays.asList(args).contains("--without-vault"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!server.handle(line)) {
                    return;
                }
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        server.handle("stop");
    }

    // Returns false once the server stops.
    public boolean handle(String line) throws ReflectiveOperationException {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("join")) {
            players.put(words[1], new Player(words[1], Set.copyOf(Arrays.asList(words).subList(3, words.length)), out));
            balances.put(words[1], Double.parseDouble(words[2]));
            out.println(words[1] + " joined the game");
        } else if (words[0].startsWith("/")) {
            command(console, words, 0);
        } else if (words.length > 1 && words[1].startsWith("/")) {
            if (players.containsKey(words[0])) {
                command(players.get(words[0]), words, 1);
            } else {
                out.println(words[0] + " is not online");
            }
        } else if (words[0].equals("tick")) {
            for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                scheduler.tick();
            }
        } else if (words[0].equals("balance")) {
            out.println(words[1] + " has " + balances.getOrDefault(words[1], 0.0));
        } else if (words[0].equals("reload")) {
            // Unlike a server's /reload, only this plug-in is reloaded, and its class is not
            // loaded anew.
            disablePlugin(plugin);
            enable();
        } else if (words[0].equals("stop")) {
            disablePlugin(plugin);
            return false;
        } else if (!words[0].isEmpty()) {
            out.println("Lines: join NAME MONEY [PERMISSION ...], [NAME] /lt ..., tick N, balance NAME, reload, stop");
        }
        return true;
    }

    private void enable() throws ReflectiveOperationException {
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), out);
        plugins.put(name, plugin);
        enabled.add(plugin);
        plugin.onEnable();
    }

    private void command(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1);
        // Only a command's own name matches here, so plugin.yml aliases do not. A permission
        // declared for the command is not checked, and a false result prints no usage, unlike
        // Bukkit.
        if (((Map<?, ?>) description.get("commands")).containsKey(label) && enabled.contains(plugin)) {
            plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, at + 1, words.length));
        } else {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    public Server getPluginManager() {
        return this;
    }

    public Server getServicesManager() {
        return this;
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    // As a server does: the plug-in's onDisable runs and its tasks stop.
    public void disablePlugin(JavaPlugin plugin) {
        if (enabled.remove(plugin)) {
            plugin.onDisable();
            scheduler.cancelTasks(plugin);
        }
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return services.containsKey(service) ? new RegisteredServiceProvider<>(service.cast(services.get(service))) : null;
    }
}
