/*
 * Handles the /pulse command and its tab completion by passing each subcommand to PulseCore and
 * sending the results back with a shared coloured prefix. onCommand picks the subcommand, and each
 * handler checks its own permission first. Slow work such as follow codes, renames and unlinking
 * answers later through callbacks that message the same sender. Status lines come from StatusText,
 * fed with the core's snapshot, the platform's software name and the tick source reported by the
 * platform's tick metrics.
 */
package app.ixvatia.pulse.bukkit;

import app.ixvatia.pulse.common.PulseLinks;
import app.ixvatia.pulse.common.core.PulseCore;
import app.ixvatia.pulse.common.text.StatusText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;

final class PulseCommand implements CommandExecutor, TabCompleter {
    /**
     * Every reply starts with this prefix, which ends with RESET so that only the colour each
     * message appends after it is in effect.
     */
    private static final String PREFIX = ChatColor.AQUA + "Pulse " + ChatColor.DARK_GRAY + "› " + ChatColor.RESET;
    private final Plugin plugin;
    private final PulseCore core;
    private final BukkitPlatform platform;

    PulseCommand(Plugin plugin, PulseCore core, BukkitPlatform platform) {
        this.plugin = plugin;
        this.core = core;
        this.platform = platform;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command falls back to status; the name is lowercased with
        // Locale.ROOT so matching does not depend on the server's default locale, and "Follow" and
        // "FOLLOW" both reach follow.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status" -> status(sender);
            case "follow" -> follow(sender);
            case "rename" -> rename(sender, args);
            case "reload" -> reload(sender);
            case "unlink" -> unlink(sender, args);
            // network is accepted but only answers with a pointer to the proxy; tab completion
            // never offers it.
            case "network" -> sender.sendMessage(PREFIX + ChatColor.GRAY +
                    "Networks are managed on the proxy. Run /vpulse network on the Velocity console — this command only ever answers for this server.");
            default -> sender.sendMessage(PREFIX + ChatColor.GRAY + "Usage: /pulse <status|follow|rename|reload|unlink>");
        }
        // Always returns true, even for unknown subcommands, so Bukkit does not add its own usage
        // message to the one sent above.
        return true;
    }

    private void status(CommandSender sender) {
        // Either permission is enough to see status, whereas follow needs pulse.follow even for
        // admins.
        if (!sender.hasPermission("pulse.admin") && !sender.hasPermission("pulse.follow")) {
            sender.sendMessage(PREFIX + ChatColor.RED + "You do not have permission.");
            return;
        }
        String trust = "Tick source: " + platform.tickMetrics().source();
        for (String line : StatusText.render(core.statusSnapshot(), platform.software(), trust)) {
            sender.sendMessage(PREFIX + ChatColor.GRAY + line);
        }
    }

    private void follow(CommandSender sender) {
        if (!sender.hasPermission("pulse.follow")) {
            sender.sendMessage(PREFIX + ChatColor.RED + "You do not have permission.");
            return;
        }
        sender.sendMessage(PREFIX + ChatColor.GRAY + "Creating a code…");
        // The code arrives through a callback, so "Creating a code…" is shown first and the result
        // lines follow once the core reports an outcome; an outcome with a non-null error gets
        // only that error line in red.
        core.requestFollowCode(outcome -> {
            // A failed delivery is only logged, never thrown out of the callback.
            try {
                if (outcome.error() != null) {
                    sender.sendMessage(PREFIX + ChatColor.RED + outcome.error());
                    return;
                }
                sender.sendMessage(PREFIX + ChatColor.GRAY + "Enter this in the Pulse app:");
                sender.sendMessage(PREFIX + ChatColor.AQUA + ChatColor.BOLD + outcome.code());
                sender.sendMessage(PREFIX + ChatColor.DARK_GRAY + "Valid for " + (outcome.expiresInSeconds() / 60)
                        + " minutes, once. Do not share it — anyone who has it can follow this server.");
                sender.sendMessage(PREFIX + ChatColor.DARK_GRAY + "No app yet? " + ChatColor.AQUA
                        + PulseLinks.APP_STORE);
            } catch (Throwable t) {
                plugin.getLogger().fine("could not deliver a follow code: " + t);
            }
        });
    }

    private void rename(CommandSender sender, String[] args) {
        if (!sender.hasPermission("pulse.admin")) {
            sender.sendMessage(PREFIX + ChatColor.RED + "You do not have permission.");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(PREFIX + ChatColor.GRAY + "Usage: /pulse rename <name>");
            return;
        }
        // Everything after the subcommand is joined with single spaces, so "/pulse rename My Test
        // Server" requests "My Test Server".
        String requested = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        sender.sendMessage(PREFIX + ChatColor.GRAY + "Renaming…");
        // The core may report several messages; each one is prefixed and sent to the same sender.
        core.rename(requested, message -> sender.sendMessage(PREFIX + ChatColor.GRAY + message));
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("pulse.admin")) {
            sender.sendMessage(PREFIX + ChatColor.RED + "You do not have permission.");
            return;
        }
        // reloadConfig runs directly inside the command call; only an IOException is turned into a
        // reply.
        try {
            core.reloadConfig();
            sender.sendMessage(PREFIX + ChatColor.GREEN + "Config reloaded.");
        } catch (IOException e) {
            sender.sendMessage(PREFIX + ChatColor.RED + "Could not read config.yml: " + e.getMessage());
        }
    }

    /** Revokes this server's token, but only after an explicit confirm. */
    private void unlink(CommandSender sender, String[] args) {
        if (!sender.hasPermission("pulse.admin")) {
            sender.sendMessage(PREFIX + ChatColor.RED + "You do not have permission.");
            return;
        }
        // Anything other than "confirm" as the second word, in any letter case, only prints the
        // warning, so a bare "/pulse unlink" never revokes.
        if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            sender.sendMessage(PREFIX + ChatColor.RED +
                    "This revokes this server's token and removes every follower. It cannot be undone.");
            sender.sendMessage(PREFIX + ChatColor.GRAY + "Run " + ChatColor.WHITE + "/pulse unlink confirm"
                    + ChatColor.GRAY + " if you are sure.");
            return;
        }
        core.unlink(message -> sender.sendMessage(PREFIX + ChatColor.GRAY + message));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean admin = sender.hasPermission("pulse.admin");
        boolean follow = sender.hasPermission("pulse.follow");
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            List<String> available = new ArrayList<>();
            if (admin || follow) available.add("status");
            if (follow) available.add("follow");
            if (admin) {
                available.add("rename");
                available.add("reload");
                available.add("unlink");
            }
            for (String option : available) {
                // Filtering is by prefix of the lowercased typed word, so "re" yields rename and
                // reload for an admin and nothing for a sender with only pulse.follow.
                if (option.startsWith(args[0].toLowerCase(Locale.ROOT))) options.add(option);
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("unlink") && admin) {
            options.add("confirm");
        }
        return options;
    }
}
