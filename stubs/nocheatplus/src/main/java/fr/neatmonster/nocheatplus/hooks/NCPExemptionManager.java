// Stand-in for the NoCheatPlus API (see README): only what the plugin calls.
package fr.neatmonster.nocheatplus.hooks;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;

import fr.neatmonster.nocheatplus.checks.CheckType;

/** Keeps which players are exempted from which checks, and prints each change. */
public final class NCPExemptionManager {
    private static final Set<String> EXEMPTIONS = new HashSet<>();

    private NCPExemptionManager() {
    }

    public static void exemptPermanently(Player player, CheckType check) {
        if (EXEMPTIONS.add(player.getName() + " " + check)) {
            System.out.println("[NoCheatPlus] " + player.getName() + " exempted from " + check);
        }
    }

    public static void unexempt(Player player, CheckType check) {
        if (EXEMPTIONS.remove(player.getName() + " " + check)) {
            System.out.println("[NoCheatPlus] " + player.getName() + " no longer exempted from " + check);
        }
    }
}
