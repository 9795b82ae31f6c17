// Stand-in for the Bukkit API (see README): only what the plugin calls.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    boolean hasPermission(String node);

    /** Shows the text on the console with the name of whom it was sent to. */
    default void sendMessage(String message) {
        System.out.println("[to " + getName() + "] " + message);
    }

    default void sendMessage(String[] messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }
}
