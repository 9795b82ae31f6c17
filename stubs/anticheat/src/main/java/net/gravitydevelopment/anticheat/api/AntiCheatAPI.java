// Stand-in for the AntiCheat API (see README): only what the plugin calls.
package net.gravitydevelopment.anticheat.api;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;

import net.gravitydevelopment.anticheat.check.CheckType;

/** Keeps which players are exempted from which checks, and prints each change. */
public final class AntiCheatAPI {
    private static final Set<String> EXEMPTIONS = new HashSet<>();

    private AntiCheatAPI() {
    }

    public static void exemptPlayer(Player player, CheckType check) {
        if (EXEMPTIONS.add(player.getName() + " " + check)) {
            System.out.println("[AntiCheat] " + player.getName() + " exempted from " + check);
        }
    }

    public static void unexemptPlayer(Player player, CheckType check) {
        if (EXEMPTIONS.remove(player.getName() + " " + check)) {
            System.out.println("[AntiCheat] " + player.getName() + " no longer exempted from " + check);
        }
    }
}
