/*
 * Runs the DoubleJump plugin end to end on the Server from org.bukkit. Each test wipes plugins/
 * and starts a Server, which loads every plugin.yml on the classpath except the names passed to
 * start. The test then drives it with console lines through type and moves time forward with tick.
 * Both helpers clear the captured System.out first and return only what that step printed. Results
 * are read back from the server's Player objects and from the YAML files the plugin writes under
 * plugins/DoubleJump. start must be each test's first call, because type and tick use the server
 * field it sets.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

/** Starts the stand-in server with the plugin in a fresh plugins/ folder and types lines as the console does. */
public class DoubleJumpTest {
    /**
     * The exact toString the toggle item must give: material, then the display name with its
     * section-sign colour codes.
     */
    private static final String ITEM = "FEATHER '§6DoubleJump §7(right-click to toggle)'";
    /**
     * Passed to start so that neither anti-cheat plugin is loaded; Server skips every plugin.yml
     * whose name is in this list.
     */
    private static final String[] NO_ANTICHEAT = {"NoCheatPlus", "AntiCheat"};
    /**
     * Saved before any test replaces System.out, so that restoreConsole can put it back.
     */
    private final PrintStream console = System.out;
    /**
     * Collects everything the server and plugins print; type and tick reset it so each returns
     * only its own step's text.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    private void start(String... without) throws IOException {
        if (Files.exists(Paths.get("plugins"))) {
            // Reverse order puts each child before its folder, since File.delete fails on a folder
            // that still has entries; without the wipe, files from the previous test would be read
            // instead of fresh defaults.
            Files.walk(Paths.get("plugins")).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        // Redirected before the Server is built, because the constructor already loads and enables
        // the plugins and their output belongs in out; autoflush keeps out current after each
        // println.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        server = new Server(without);
    }

    /** Starts without the anti-cheat plugins; Steve joins and steps onto the ground. */
    private void startWithSteve() throws IOException {
        start(NO_ANTICHEAT);
        type("join Steve", "move Steve 0.5 64 0.5");
    }

    /**
     * Resets the buffer once, then sends the lines in order, so the returned text joins the output
     * of all of them.
     */
    private String type(String... lines) throws UnsupportedEncodingException {
        out.reset();
        for (String line : lines) {
            server.type(line);
        }
        // Decoded as UTF-8 to match the PrintStream set up in start; with another default charset,
        // the section sign in expected strings would not compare equal.
        return out.toString("UTF-8");
    }

    /**
     * Each tick moves every player and then runs the due tasks; the returned text is only what was
     * printed during these ticks.
     */
    private String tick(int ticks) throws UnsupportedEncodingException {
        out.reset();
        server.tick(ticks);
        return out.toString("UTF-8");
    }

    private Player steve() {
        return server.getPlayer("Steve");
    }

    private static Path file(String name) {
        // Relative to the working directory, inside the plugins/ folder that start deletes.
        return Paths.get("plugins/DoubleJump", name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> yaml(String name) throws IOException {
        // SnakeYAML loads an empty file as null; that null becomes an empty map, so get gives null
        // instead of throwing.
        return Optional.ofNullable((Map<String, Object>) new Yaml().load(new String(Files.readAllBytes(file(name)), StandardCharsets.UTF_8))).orElse(new HashMap<>());
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a text ending in part still counts, and
        // quote matches characters like '.' literally; for example, "a sound X sound X" with part
        // "sound X" splits into 3 pieces, giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @After
    public void restoreConsole() {
        // Runs after every test, failing ones included, so later output goes to the real console
        // again.
        System.setOut(console);
    }

    @Test
    public void startWritesEveryDefaultBuildsTheItemAndAnswers() throws IOException {
        startWithSteve();
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            // Compared as parsed maps, so key order and formatting do not matter, only that every
            // bundled key is written with its default value.
            assertEquals(new Yaml().load(bundled), yaml("config.yml"));
        }
        assertEquals(ITEM, steve().getInventory().getItem(8).toString());
        assertTrue(steve().getAllowFlight());
        // The full command name, sent from the console, answers with the same version line as /dj.
        assertTrue(type("/doublejump").contains("§6Version: §71.0"));
    }

    @Test
    public void reloadResetsBadValuesAndAddsPlayersAlreadyOnline() throws IOException {
        start(NO_ANTICHEAT);
        // Alex joins while the plugin is disabled, and invalid values are written for mode,
        // boost.effect and boost.sound; the reload must then repair them.
        type("/dj modify set enabled false", "join Alex", "/dj modify set enabled true", "/dj modify set mode jumping",
                "/dj modify set boost.effect FOG", "/dj modify set boost.sound BOOM");
        // The join done while disabled did not store Alex.
        assertNull(yaml("players.yml").get("Alex"));
        // A plain reload is a server line: Server.load makes new plugin instances, whose onEnable
        // runs with Alex already online.
        type("reload");
        assertEquals("cooldown", yaml("config.yml").get("mode"));
        assertEquals("{effect=SMOKE, sound=PISTON_EXTEND, forwardmultiplier=1, upwards=1}", yaml("config.yml").get("boost").toString());
        assertEquals(true, yaml("players.yml").get("Alex"));
    }

    @Test
    public void infoPageShowsAuthorsAndVersionAndTooManyArgumentsGetTheHint() throws IOException {
        start(NO_ANTICHEAT);
        String page = type("/dj");
        assertTrue(page.contains("§6Author: §7[DoubleJump developers]") && page.contains("§6Version: §71.0"));
        // Five arguments fit no form of /dj, so the whole reply is the help hint; trim drops the
        // line break println adds.
        assertEquals("[to CONSOLE] §6/dj help", type("/dj a b c d e").trim());
    }

    @Test
    public void helpListsCommandsAndCommandsAnswerNotEnabled() throws IOException {
        startWithSteve();
        // chat with a leading slash makes Server fire PlayerCommandPreprocessEvent and, unless it
        // is cancelled, run the command with Steve as sender.
        assertTrue(type("chat Steve /dj help").contains("§6/dj getitem §8- §7Gives you the toggle item!"));
        type("/dj modify set enabled false");
        for (String command : new String[] {"help", "toggle", "getitem"}) {
            // The subcommand is the assertion message, so a failure names the one that answered
            // otherwise.
            assertTrue(command, type("chat Steve /dj " + command).contains("The plugin is currently not enabled!"));
        }
    }

    @Test
    public void toggleFlipsTheStoredValueAndFlightWithACooldown() throws IOException {
        startWithSteve();
        assertTrue(type("chat Steve /dj toggle").contains("Toggled Doublejump to: §6false"));
        assertEquals(false, yaml("players.yml").get("Steve"));
        assertFalse(steve().getAllowFlight());
        // The second toggle comes before any tick, so the cooldown is still running and the reply
        // shows the wait left.
        assertTrue(type("chat Steve /dj toggle").contains("You have to wait §64."));
        // After 100 ticks the same command is accepted and flips the stored value and flight back.
        tick(100);
        type("chat Steve /dj toggle");
        assertEquals(true, yaml("players.yml").get("Steve"));
        assertTrue(steve().getAllowFlight());
    }

    @Test
    public void toggleIsRefusedToTheConsoleWithoutPermissionAndWhileFlying() throws IOException {
        startWithSteve();
        assertTrue(type("/dj toggle").contains("You can't use this command in console!"));
        assertTrue(type("perm Steve doublejump.toggle false", "chat Steve /dj toggle").contains("You don't have the needed permission!"));
        // In creative the plugin does not cancel the double-tap, so Server's jump line toggles
        // flying itself and prints flying true; the toggle command must then refuse.
        assertTrue(type("perm Steve doublejump.toggle true", "gamemode Steve creative", "jump Steve").contains("flying true"));
        assertTrue(type("chat Steve /dj toggle").contains("You can't toggle doublejump while flying!"));
        assertEquals(true, yaml("players.yml").get("Steve"));
    }

    @Test
    public void reloadRereadsBothFilesAndNeedsPermission() throws IOException {
        startWithSteve();
        assertTrue(type("chat Steve /dj reload").contains("You don't have the needed permission!"));
        // Valid YAML that leaves out every other key, to show that the reload reads enabled from
        // disk.
        Files.write(file("config.yml"), "enabled: false\n".getBytes(StandardCharsets.UTF_8));
        // An unclosed flow sequence, so parsing players.yml fails; the reply must report that
        // while the config part still succeeds.
        Files.write(file("players.yml"), "Steve: [\n".getBytes(StandardCharsets.UTF_8));
        String reply = type("/dj reload");
        assertTrue(reply.contains("Config reloaded!") && reply.contains("Could not reload players.yml!"));
        // The reloaded enabled false now holds for the console too.
        assertTrue(type("/dj help").contains("not enabled"));
    }

    @Test
    public void getItemGivesTheItemOnce() throws IOException {
        start(NO_ANTICHEAT);
        // With item.onjoin false the join gives no item, so the item the test finds in slot 0
        // comes from getitem.
        type("/dj modify set item.onjoin false", "join Steve", "chat Steve /dj getitem");
        assertEquals(ITEM, steve().getInventory().getItem(0).toString());
        assertTrue(type("chat Steve /dj getitem").contains("You already got the doublejump item!"));
    }

    @Test
    public void modifySetsAddsAndRemovesAndSaves() throws IOException {
        start(NO_ANTICHEAT);
        assertTrue(type("/dj modify set cooldown 5").contains("Value for §6cooldown §7set to §65§7!"));
        type("/dj modify set falldamage true", "/dj modify set mode food", "/dj modify add worlds nether", "/dj modify remove flycommands /fly");
        Map<String, Object> config = yaml("config.yml");
        // Read back as the double 5.0, so the typed 5 was saved as a number with a fraction, not
        // as text or an int.
        assertEquals(5.0, config.get("cooldown"));
        assertEquals(true, config.get("falldamage"));
        assertEquals("food", config.get("mode"));
        // The add appends nether after the default entry world.
        assertEquals(Arrays.asList("world", "nether"), config.get("worlds"));
        // Removing the only entry leaves an empty list in the file rather than dropping the key.
        assertEquals(Collections.emptyList(), config.get("flycommands"));
    }

    @Test
    public void modifyAnswersEachWrongLine() throws IOException {
        startWithSteve();
        // Each pair is a line and a part of the reply it must give. Every line after the first
        // comes from the console, which Server grants every permission; the first comes from
        // Steve, who lacks the permission.
        String[][] cases = {
            {"chat Steve /dj modify set enabled false", "You don't have the needed permission!"},
            {"/dj modify set enabled yes", "You have to insert a boolean value"},
            {"/dj modify set cooldown two", "You have to insert a number!"},
            {"/dj modify set boost x", "Your config isn't correct!"},
            {"/dj modify set jumps 1", "This path doesn't exist!"},
            {"/dj modify add mode x", "You can only add values to lists!"},
            {"/dj modify remove mode x", "You can only remove values from lists!"},
            {"/dj modify add worlds world", "already contains"},
            {"/dj modify remove worlds nether", "doesn't contain"},
            {"/dj modify put worlds x", "/dj modify set/add/remove <path> <value>"},
            {"/dj modify set worlds", "/dj modify set/add/remove <path> <value>"},
        };
        for (String[] line : cases) {
            // The line itself is the failure message, naming the case that broke.
            assertTrue(line[0], type(line[0]).contains(line[1]));
        }
        // None of the refused lines changed the file: mode still holds its default cooldown.
        assertEquals("cooldown", yaml("config.yml").get("mode"));
    }

    @Test
    public void flightIsGrantedOnTheGroundButNotInLiquids() throws IOException {
        startWithSteve();
        assertTrue(steve().getAllowFlight());
        // Location.getBlock floors 0.5 64 0.5 to 0 64 0, so the water fills the block Steve stands
        // in; the repeated move gives the plugin a fresh move to react to.
        type("block world 0 64 0 water", "move Steve 0.5 64 0.5");
        assertFalse(steve().getAllowFlight());
        // After allowinliquids is switched on, the same move grants flight again.
        type("/dj modify set allowinliquids true", "move Steve 0.5 64 0.5");
        assertTrue(steve().getAllowFlight());
    }

    @Test
    public void flightIsNotGrantedOrKeptElsewhereWithoutPermissionInTheAirOrInCreative() throws IOException {
        startWithSteve();
        // Each player breaks one condition. A moves from world to nether, which is not in worlds;
        // B loses doublejump.use; C stands at y 70 in the air; D is in creative.
        type("join A", "move A 0.5 64 0.5", "move A 0.5 64 0.5 0 0 nether", "join B", "move B 0.5 64 0.5", "perm B doublejump.use false", "move B 0.5 64 0.5",
                "join C", "move C 0.5 70 0.5", "join D", "gamemode D creative", "move D 0.5 64 0.5");
        for (String name : new String[] {"A", "B", "C", "D"}) {
            assertFalse(name, server.getPlayer(name).getAllowFlight());
        }
    }

    @Test
    public void doubleJumpBoostsAndGivesFlightBackOnLandingThenWaitsForTheCooldown() throws IOException {
        startWithSteve();
        // Steve may fly, so Server fires PlayerToggleFlightEvent; the plugin cancels it and
        // applies the boost instead.
        String jump = type("jump Steve");
        assertTrue(jump.contains("the flight toggle was cancelled"));
        // Location.getDirection at yaw 0 and pitch 0 gives x = -sin(0) = -0.0, which formats as
        // -0.00, and z 1; upwards 1 gives y 1.
        assertEquals("-0.00 1.00 1.00", steve().getVelocity().toString());
        assertFalse(steve().getAllowFlight());
        String flight = tick(30);
        // The sound plays once for the jump across both outputs, while the smoke effect repeats
        // through the flight.
        assertEquals(1, count(jump + flight, "sound PISTON_EXTEND"));
        assertTrue(count(flight, "effect SMOKE") > 5);
        assertTrue(flight.contains("Steve took no fall damage"));
        // Landing gives flight back, but a second jump inside the cooldown is refused.
        assertTrue(steve().isOnGround() && steve().getAllowFlight());
        assertTrue(type("jump Steve").contains("You have to wait §61."));
    }

    @Test
    public void fallDamageIsMultipliedWhenConfigured() throws IOException {
        startWithSteve();
        type("/dj modify set falldamage true", "jump Steve");
        // With falldamage true the same landing now costs 1.5, where the earlier test saw no
        // damage.
        assertTrue(tick(40).contains("Steve took 1.5 fall damage"));
    }

    @Test
    public void foodModeCostsFoodAndRefusesBelowZero() throws IOException {
        startWithSteve();
        type("/dj modify set mode food", "jump Steve");
        assertEquals(18, steve().getFoodLevel());
        tick(40);
        // With 1 food point left the jump's cost cannot be paid: the level stays 1 and there is no
        // upward push.
        type("food Steve 1", "jump Steve");
        assertEquals(1, steve().getFoodLevel());
        assertEquals(0, steve().getVelocity().getY(), 0);
    }

    @Test
    public void powerModeGrowsWithTimeAndShowsItOnTheXpBar() throws IOException, InterruptedException {
        startWithSteve();
        type("/dj modify set mode power", "jump Steve");
        // The first power jump gets the full y of 1.
        assertEquals(1, steve().getVelocity().getY(), 0);
        tick(40);
        type("jump Steve");
        // Straight after landing the power has hardly built up, so y stays within 0.05 of 0.
        assertEquals(0, steve().getVelocity().getY(), 0.05);
        // The power grows with wall-clock time, not with ticks, so the test sleeps a little over a
        // second before ticking to update the XP bar.
        Thread.sleep(1100);
        tick(5);
        assertEquals(0.55, steve().getExp(), 0.04);
        type("chat Steve /dj toggle");
        tick(10);
        // Turning double jump off empties the XP bar within ten ticks.
        assertEquals(0, steve().getExp(), 0);
    }

    @Test
    public void joinStoresNewNamesKeepsKnownOnesAndGivesTheItem() throws IOException {
        start(NO_ANTICHEAT);
        // Steve toggles off and then joins again, so his stored false must survive the second
        // join; Alex joins only after the slot is set to 0.
        type("join Steve", "chat Steve /dj toggle", "join Steve", "/dj modify set item.slotid 0", "join Alex");
        assertEquals(false, yaml("players.yml").get("Steve"));
        assertEquals(true, yaml("players.yml").get("Alex"));
        assertEquals(ITEM, server.getPlayer("Alex").getInventory().getItem(0).toString());
    }

    @Test
    public void theToggleItemTogglesWithTheCooldown() throws IOException {
        startWithSteve();
        // use fires a right-click with the item in slot 8, where the join put it.
        assertTrue(type("use Steve 8").contains("Toggled Doublejump to: §6false"));
        assertTrue(type("use Steve 8").contains("You have to wait §64."));
        assertEquals(false, yaml("players.yml").get("Steve"));
    }

    @Test
    public void aLockedItemStaysAndComesBackOnRespawn() throws IOException {
        startWithSteve();
        // Moving the locked item from slot 8 to slot 0 is cancelled.
        assertTrue(type("click Steve 8 0").contains("The click was cancelled"));
        assertTrue(type("drop Steve 8").contains("The drop was cancelled"));
        // Server prints the drops list after the event, so the empty list shows the plugin took
        // the item out of the death drops.
        assertTrue(type("die Steve").contains("Steve died and dropped []"));
        type("respawn Steve");
        assertEquals(ITEM, steve().getInventory().getItem(8).toString());
        // After item.slotid changes to 0, a respawn puts the item in the new slot.
        type("/dj modify set item.slotid 0", "die Steve", "respawn Steve");
        assertEquals(ITEM, steve().getInventory().getItem(0).toString());
        // With item.locked false the drop goes through and Server empties the slot.
        assertTrue(type("/dj modify set item.locked false", "drop Steve 0").contains("Steve dropped " + ITEM));
    }

    @Test
    public void aFlyCommandEndsTheJumpAndTurnsDoubleJumpOff() throws IOException {
        startWithSteve();
        type("jump Steve");
        // /fly is among the default flycommands. The plugin reacts in the preprocess event and
        // turns double jump off. No plugin declares /fly, so Server then answers Unknown command.
        String reply = type("chat Steve /fly");
        assertTrue(reply.contains("Toggled Doublejump to: §6false") && reply.contains("Unknown command"));
        // No smoke after the toggle-off: the running jump's effect stopped.
        assertFalse(tick(40).contains("effect SMOKE"));
        assertFalse(steve().getAllowFlight());
    }

    @Test
    public void jumpsAreExemptedFromInstalledAntiCheatsUntilLanding() throws IOException {
        // All plugins load here, both anti-cheats included.
        start();
        // Without the config switch and permission, the jump exempts nobody.
        assertFalse(type("join Steve", "move Steve 0.5 64 0.5", "jump Steve").contains("exempted"));
        tick(40);
        // The config change counts only after /dj reload; with it and doublejump.bypassanticheat,
        // the jump exempts Steve in both anti-cheats.
        String jump = type("/dj modify set bypassnocheatplus true", "/dj reload", "perm Steve doublejump.bypassanticheat true", "jump Steve");
        assertTrue(jump.contains("[NoCheatPlus] Steve exempted from MOVING") && jump.contains("[AntiCheat] Steve exempted from FLY"));
        // Landing within 40 ticks ends both exemptions.
        String landing = tick(40);
        assertTrue(landing.contains("[NoCheatPlus] Steve no longer exempted from MOVING") && landing.contains("[AntiCheat] Steve no longer exempted from FLY"));
    }

    @Test
    public void noExemptionWhenTheAntiCheatIsNotInstalled() throws IOException {
        start(NO_ANTICHEAT);
        // Every setting and a bypass permission are in place, but with both plugins left out,
        // nothing can be exempted.
        type("/dj modify set bypassnocheatplus true", "/dj modify set bypassanticheat true", "reload", "join Steve", "move Steve 0.5 64 0.5", "perm Steve doublejump.bypassncp true");
        assertFalse(type("jump Steve").contains("exempted"));
    }

    @Test
    public void theExemptionEndsAfterMaxCheckExemptionTimeInTheAir() throws IOException {
        // Only AntiCheat is left out, so NoCheatPlus is the one loaded anti-cheat.
        start("AntiCheat");
        // An upward boost of 4 keeps Steve in the air longer than the one-second limit.
        type("/dj modify set bypassnocheatplus true", "/dj modify set boost.upwards 4", "/dj modify set maxcheckexemptiontime 1", "reload",
                "join Steve", "move Steve 0.5 64 0.5", "jump Steve");
        // 21 ticks is just past one second at 20 ticks a second, and Steve is still airborne, so
        // time ended the exemption, not landing.
        assertTrue(tick(21).contains("[NoCheatPlus] Steve no longer exempted from MOVING"));
        assertFalse(steve().isOnGround());
    }
}
