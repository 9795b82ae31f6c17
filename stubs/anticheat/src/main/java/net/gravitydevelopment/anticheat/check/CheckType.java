// Stand-in for the AntiCheat API (see README): only what the plugin calls.
package net.gravitydevelopment.anticheat.check;

public enum CheckType {
    FLY
}
