/*
 * Runs the plug-in end to end by feeding console lines to the Server from the stubs folder, then
 * checks what it prints, the files it writes under a temporary plug-ins folder, and players'
 * balances. Within a test, one server is built on the first run call and kept until restart, so
 * plug-in state and online players carry across that test's calls. A config change takes two
 * steps: editConfig rewrites config.yml on disk, then a "/lt reload" line or a restart makes the
 * plug-in read it.
 */
package lty.minecolab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in server, line by line as the console does. */
class LotteryTest {
    /**
     * A join line giving alice 1000 money and the lottery.use permission; bob is refused in
     * helpAndPermission for lacking that permission.
     */
    private static final String ALICE = "join alice 1000 lottery.use";
    /**
     * alice's UUID as Player.getUniqueId derives it from her name; tickets.yml keeps each player's
     * tickets under this key.
     */
    private static final String ALICE_ID = "40f5db53-a47a-33ee-b1f6-db0e20deded4";
    /**
     * 72000 ticks is one hour at 20 ticks a second; the tests expect one draw in that span, e.g.
     * the jackpot rising once from 1000 to 1500.
     */
    private static final String DRAW = "tick 72000";

    @TempDir
    File folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /**
     * The server is created only when absent, and its constructor already enables the plug-in, so
     * a test's first run also returns the enable messages; the reset comes before construction so
     * those are kept.
     */
    private String run(String... lines) throws Exception {
        out.reset();
        if (server == null) {
            server = new Server(folder, true, new PrintStream(out, true, StandardCharsets.UTF_8));
        }
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * "stop" makes the plug-in's onDisable run and its tasks stop; dropping the server makes the
     * next run build a new one on the same folder, so the plug-in starts from its saved files with
     * no players online.
     */
    private void restart() throws Exception {
        run("stop");
        server = null;
    }

    private Path file(String name) {
        return folder.toPath().resolve("Lottery").resolve(name);
    }

    /**
     * A plain text replace: if from does not occur, the file is left unchanged without error.
     */
    private void editConfig(String from, String to) throws Exception {
        Files.writeString(file("config.yml"), Files.readString(file("config.yml")).replace(from, to));
    }

    /**
     * Counts matching lines, not occurrences, so a line holding part twice counts once.
     */
    private long count(String text, String part) {
        return text.lines().filter(line -> line.contains(part)).count();
    }

    @Test
    void enableCreatesTheFiles() throws Exception {
        assertTrue(run().contains("[Lottery plugin enabled]"));
        for (String name : List.of("config.yml", "tickets.yml", "winners.log")) {
            assertTrue(Files.exists(file(name)), name);
        }
    }

    @Test
    void withoutVaultThePluginIsDisabledCleanly() throws Exception {
        // Built here without Vault so the constructor's output is checked before run, whose reset
        // would discard it; run then reuses this server.
        server = new Server(folder, false, new PrintStream(out, true, StandardCharsets.UTF_8));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("[SEVERE] [Lottery] §cVault is not installed"));
        assertTrue(run("/lt").contains("Unknown command"));
        assertTrue(Files.exists(file("tickets.yml")));
    }

    @Test
    void helpAndPermission() throws Exception {
        String text = run(ALICE, "/lt", "alice /tl nothing", "join bob 1000", "bob /lt");
        assertEquals(8, count(text, " - "));
        assertTrue(text.contains("bob: §cYou do not have permission"));
    }

    @Test
    void buyTicket() throws Exception {
        // Two purchases at the price of 100 take alice from 1000 to 800.
        String text = run(ALICE, "alice /lt bt", "alice /lt buyticket 12345", "balance alice");
        assertEquals(2, count(text, "alice: §aYou bought ticket"));
        assertTrue(text.contains("ticket §612345") && text.contains("alice has 800.0"));
        // Index 1 is the second purchase, the custom 12345, as tickets are stored in buying order.
        List<Integer> saved = YamlConfiguration.loadConfiguration(file("tickets.yml").toFile()).getIntegerList(ALICE_ID);
        assertEquals(12345, saved.get(1));

        editConfig("allow_custom_numbers: true", "allow_custom_numbers: false");
        text = run("/lt reload", "alice /lt bt 12345", "alice /lt tickets");
        // Only the ticket list may show 12345; a second match would mean the custom number was
        // honoured after the switch.
        assertEquals(1, count(text, "§612345"));
    }

    @Test
    void buyTicketRefusals() throws Exception {
        // The console is not a player, 1234 and 123456 have the wrong digit count for five digits,
        // abc is no number, and bob's 99 is below the price of 100.
        String text = run(ALICE, "/lt bt", "alice /lt bt 1234", "alice /lt bt 123456", "alice /lt bt abc",
                "join bob 99 lottery.use", "bob /lt bt", "balance bob");
        assertTrue(text.contains("This command can only be executed by a player."));
        assertEquals(2, count(text, "alice: §cNúmero de ticket inválido."));
        assertTrue(text.contains("alice: §cDebes ingresar un número válido."));
        assertTrue(text.contains("bob: §cYou do not have enough money.") && text.contains("bob has 99.0"));

        editConfig("lottery_digits: 5", "lottery_digits: 1");
        run("/lt reload");
        text = run(Collections.nCopies(10, "alice /lt bt").toArray(String[]::new));
        assertEquals(9, count(text, "You bought ticket"));
        assertTrue(text.contains("alice: §cYou cannot buy more tickets."));
    }

    @Test
    void ticketsList() throws Exception {
        assertTrue(run(ALICE, "alice /lt tickets").contains("alice: §eYou have no lottery tickets."));
        String text = run("alice /lt bt 12345", "alice /lt bt 54321", "alice /lt tickets");
        assertTrue(text.contains("alice: §eYour lottery tickets:\nalice: §612345\nalice: §654321"));
    }

    @Test
    void infoAndBossBarFor200Ticks() throws Exception {
        String text = run(ALICE, "alice /lt info", "tick 199");
        assertTrue(text.contains("alice: §eJackpot: §6$1000\nalice: §eLast winning number: §60\nalice: §eTicket price: §6$100"));
        assertTrue(text.contains("alice: [bossbar] §eNext draw in") && !text.contains("[bossbar removed]"));
        assertTrue(run("tick 1").contains("alice: [bossbar removed]"));
    }

    @Test
    void reloadReadsTicketPriceAndJackpotAgain() throws Exception {
        run(ALICE);
        editConfig("ticket_price: 100", "ticket_price: 7");
        editConfig("starting_amount: 1000", "starting_amount: 2000");
        // The new price of 7 leaves alice 1000 - 7 = 993.
        String text = run("/lt reload", "/lt info", "alice /lt bt", "balance alice");
        assertTrue(text.contains("Lottery config reloaded successfully."));
        assertTrue(text.contains("Jackpot: §6$2000") && text.contains("Ticket price: §6$7") && text.contains("alice has 993.0"));
    }

    @Test
    void jackpotGrowsWithoutWinnerAndOutlastsARestart() throws Exception {
        // No tickets were sold, so the draw adds 500 to the starting 1000.
        assertTrue(run(DRAW, "/lt info").contains("Jackpot: §6$1500"));
        restart();
        assertTrue(run("/lt info").contains("Jackpot: §6$1500"));
    }

    @Test
    void drawPaysJackpotAndPartialPrizeAndLogsTheWinners() throws Exception {
        run(ALICE.replace("1000", "10000"), "join bob 1000 lottery.use", "bob /lt bt 12345");
        editConfig("lottery_digits: 5", "lottery_digits: 2");
        editConfig("digits: 4", "digits: 1");
        run("/lt reload");
        // Ninety purchases at 100 cost 9000, leaving alice 1000 of her 10000.
        for (int number = 10; number <= 99; number++) {
            run("alice /lt bt " + number);
        }
        String text = run(DRAW, "tick 200", "balance alice", "/lt info", "alice /lt tickets");
        assertEquals(4, count(text, "alice: [title] §6Lottery"));
        // 1000 left, plus the 1000 jackpot, plus the 100 prize, gives 2100, matching the two
        // prizes in winners.log.
        assertTrue(text.contains("alice has 2100.0") && text.contains("Jackpot: §6$1000"));
        assertTrue(text.contains("alice: §eYou have no lottery tickets."));
        String winners = Files.readString(file("winners.log"));
        assertTrue(winners.contains("Ganador: alice | Ticket: ") && winners.contains("Premio: $1000 ") && winners.contains("Premio: $100 "));
        String log = Files.readString(file("log.yml"));
        assertTrue(log.contains("winners:\n    - alice\n") && !log.contains("bob"));
        assertFalse(Files.readString(file("tickets.yml")).contains(ALICE_ID));
    }

    @Test
    void announcementsEveryInterval() throws Exception {
        assertFalse(run(ALICE, "tick 35999").contains("buy a ticket"));
        String text = run("tick 1");
        // broadcastMessage sends to each online player and then prints the bare line, hence
        // alice's copy followed by the console's.
        assertTrue(text.contains("alice: §6Lottery: buy a ticket with §e/lt bt§6!\n§6Lottery: buy a ticket"));
    }

    @Test
    void bossBarBlueThenRedThenHidden() throws Exception {
        assertTrue(run(ALICE, "tick 1", "alice /lt info").contains("(BLUE, 1.00)"));
        editConfig("draw_interval: 60", "draw_interval: 1");
        assertTrue(run("/lt reload", "tick 20").contains("(RED, 1.00)"));
        editConfig("draw_interval: 1", "draw_interval: 0");
        assertTrue(run("/lt reload", "tick 20").contains("alice: [bossbar hidden]"));
    }

    @Test
    void ticketsOutlastARestartUntilDrawn() throws Exception {
        run(ALICE, "alice /lt bt 12345", "join bob 1000 lottery.use", "bob /lt bt 54321");
        restart();
        assertTrue(run(ALICE, "reload", "alice /lt tickets").contains("alice: §612345"));
        run(DRAW, "reload");
        assertTrue(run("alice /lt tickets").contains("You have no lottery tickets."));
        String saved = Files.readString(file("tickets.yml"));
        // bob never rejoined after the restart; his ticket is expected to stay saved while alice's
        // is gone after the draw.
        assertTrue(!saved.contains(ALICE_ID) && saved.contains("54321"));
    }
}
