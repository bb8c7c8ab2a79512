// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.command;

import java.util.List;

import org.bukkit.Bukkit;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    /**
     * Tells the sender, and echoes it to the console when the sender is someone else.
     */
    public static void broadcastCommandMessage(CommandSender source, String message) {
        source.sendMessage(message);
        CommandSender console = Bukkit.getConsoleSender();
        if (source != console) {
            console.sendMessage("[" + source.getName() + ": " + message + "]");
        }
    }
}
