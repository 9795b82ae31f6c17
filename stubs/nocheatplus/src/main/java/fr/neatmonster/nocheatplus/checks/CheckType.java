// Stand-in for the NoCheatPlus API (see README): only what the plugin calls.
package fr.neatmonster.nocheatplus.checks;

public enum CheckType {
    MOVING
}
