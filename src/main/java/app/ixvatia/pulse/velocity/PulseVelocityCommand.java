/*
 * Handles the proxy's admin command. The first argument picks a subcommand, which checks its own
 * permission and either renders local state or passes the request to the core. Status and network
 * combine the core's snapshot, the linker's acknowledgement map and the proxy's list of servers.
 * Follow, rename and unlink send their results from the callbacks they hand to the core. All
 * output goes through send, which puts the prefix on every line.
 */
package app.ixvatia.pulse.velocity;

import app.ixvatia.pulse.common.PulseLinks;
import app.ixvatia.pulse.common.core.PulseCore;
import app.ixvatia.pulse.common.text.StatusText;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * {@code /vpulse <status|follow|network|rename|reload|unlink>}.
 */
final class PulseVelocityCommand implements SimpleCommand {

    /**
     * send places this before every message, so each reply line carries the same label.
     */
    private static final Component PREFIX = Component.text("vPulse ", NamedTextColor.AQUA)
            .append(Component.text("› ", NamedTextColor.DARK_GRAY));

    private final PulseCore core;
    private final NetworkLinker linker;
    private final ProxyServer proxy;

    PulseVelocityCommand(PulseCore core, NetworkLinker linker, ProxyServer proxy) {
        this.core = core;
        this.linker = linker;
        this.proxy = proxy;
    }

    /**
     * Gates the whole command: the source needs at least one of the two permissions, and each
     * subcommand then checks its own.
     */
    @Override
    public boolean hasPermission(SimpleCommand.Invocation invocation) {
        CommandSource source = invocation.source();
        return source.hasPermission("pulse.admin") || source.hasPermission("pulse.follow");
    }

    @Override
    public void execute(SimpleCommand.Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();
        // No arguments means status; the match ignores case, so STATUS and Status both run status.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "status" -> status(source);
            case "follow" -> follow(source);
            case "network" -> network(source);
            case "rename" -> rename(source, args);
            case "reload" -> reload(source);
            case "unlink" -> unlink(source, args);
            // An unknown subcommand gets the usage text, with no permission check.
            default -> send(source, Component.text(
                    "Usage: /vpulse <status|follow|network|rename|reload|unlink>", NamedTextColor.GRAY));
        }
    }

    private void status(CommandSource source) {
        // Repeats the gate in hasPermission, so either permission may view the status.
        if (!source.hasPermission("pulse.admin") && !source.hasPermission("pulse.follow")) {
            deny(source);
            return;
        }
        // The configured count comes from the proxy and the confirmed count from the linker's
        // snapshot.
        String extra = "Network: " + proxy.getAllServers().size() + " backend(s) in velocity.toml, "
                + linker.acknowledged().size() + " running Pulse";
        for (String line : StatusText.render(core.statusSnapshot(), "Velocity", extra)) {
            send(source, Component.text(line, NamedTextColor.GRAY));
        }
    }

    private void follow(CommandSource source) {
        // Only pulse.follow may create codes; pulse.admin alone is not enough.
        if (!source.hasPermission("pulse.follow")) {
            deny(source);
            return;
        }
        // Sent right away because the code itself is delivered through the callback below.
        send(source, Component.text("Creating a code…", NamedTextColor.GRAY));

        // The reply is sent from inside the callback, so it reaches the captured source whenever
        // the core delivers the outcome.
        core.requestFollowCode(outcome -> {
            // An outcome with an error produces just that error line and nothing else.
            if (outcome.error() != null) {
                send(source, Component.text(outcome.error(), NamedTextColor.RED));
                return;
            }
            send(source, Component.text("Enter this in the Pulse app:", NamedTextColor.GRAY));
            send(source, Component.text(outcome.code(), NamedTextColor.AQUA).decorate(TextDecoration.BOLD));
            send(source, Component.text(
                    "Valid for " + outcome.expiresInSeconds() / 60
                            + " minutes, once. Adding this proxy also offers you its backends.",
                    NamedTextColor.DARK_GRAY));
            // The same link is shown as text and opened on click.
            send(source, Component.text("No app yet? ", NamedTextColor.DARK_GRAY)
                    .append(Component.text(PulseLinks.APP_STORE,
                            NamedTextColor.AQUA)
                            .clickEvent(ClickEvent.openUrl(
                                    PulseLinks.APP_STORE))));
        });
    }

    /**
     * Lists the configured backends, busiest first, and whether each has
     * confirmed that it runs Pulse.
     */
    private void network(CommandSource source) {
        if (!source.hasPermission("pulse.admin")) {
            deny(source);
            return;
        }
        // Taken once, so the header count and every row use the same snapshot.
        Map<String, String> acked = linker.acknowledged();
        // Copied into a new list so it can be sorted here.
        List<RegisteredServer> servers = new ArrayList<>(proxy.getAllServers());
        // Sorted by connected players, highest first, with ties kept in the proxy's order;
        // backends with 5, 0 and 12 players list as 12, 5, 0.
        servers.sort(Comparator.comparingInt(
                (RegisteredServer s) -> s.getPlayersConnected().size()).reversed());

        if (servers.isEmpty()) {
            send(source, Component.text("No backends are configured in velocity.toml.", NamedTextColor.GRAY));
            return;
        }

        send(source, Component.text(servers.size() + " backend(s), "
                + acked.size() + " confirmed running Pulse:", NamedTextColor.GRAY));

        for (RegisteredServer server : servers) {
            String name = server.getServerInfo().getName();
            int players = server.getPlayersConnected().size();
            // Null means this backend has not acknowledged since the secret was last set or
            // changed.
            String version = acked.get(name);

            Component state = version != null
                    ? Component.text("ready", NamedTextColor.GREEN)
                            .append(Component.text(" (Pulse " + version + ")", NamedTextColor.DARK_GRAY))
                    : Component.text("waiting for a player to join it", NamedTextColor.YELLOW);

            send(source, Component.text("  " + name + " ", NamedTextColor.WHITE)
                    .append(Component.text(players + " online — ", NamedTextColor.DARK_GRAY))
                    .append(state));
        }

        // Without a secret no backend can be confirmed, so only that is said; otherwise the hint
        // appears only while fewer backends have acknowledged than are configured.
        if (!linker.hasSecret()) {
            send(source, Component.text(
                    "This proxy has not registered yet, so no secret has been handed out.",
                    NamedTextColor.GRAY));
        } else if (acked.size() < servers.size()) {
            send(source, Component.text(
                    "Backends are confirmed the first time a player is on them. For one that never "
                            + "sees players, copy network_secret from this proxy's config.yml into that "
                            + "server's own config.yml.", NamedTextColor.DARK_GRAY));
        }
    }

    private void rename(CommandSource source, String[] args) {
        if (!source.hasPermission("pulse.admin")) {
            deny(source);
            return;
        }
        if (args.length < 2) {
            send(source, Component.text("Usage: /vpulse rename <name>", NamedTextColor.GRAY));
            return;
        }
        // Every argument after rename is joined with single spaces, so /vpulse rename Lobby North
        // requests the name Lobby North.
        String requested = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        send(source, Component.text("Renaming…", NamedTextColor.GRAY));
        // The core reports the outcome through this callback as a plain message.
        core.rename(requested, message -> send(source, Component.text(message, NamedTextColor.GRAY)));
    }

    private void reload(CommandSource source) {
        if (!source.hasPermission("pulse.admin")) {
            deny(source);
            return;
        }
        try {
            // Only an IOException is turned into a reply; any other exception is not caught here.
            core.reloadConfig();
            send(source, Component.text("Config reloaded.", NamedTextColor.GREEN));
        } catch (IOException e) {
            send(source, Component.text("Could not read config.yml: " + e.getMessage(), NamedTextColor.RED));
        }
    }

    /**
     * Unlinking cannot be undone, so it only happens with {@code confirm} as
     * the second argument; without it, the consequences are explained instead.
     */
    private void unlink(CommandSource source, String[] args) {
        if (!source.hasPermission("pulse.admin")) {
            deny(source);
            return;
        }
        // confirm is matched regardless of case; any other or missing second argument shows the
        // warning instead.
        if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            send(source, Component.text(
                    "This revokes this proxy's token and removes every follower. Backends people "
                            + "already adopted stay in their lists as ordinary servers — only the "
                            + "network screen goes away. It cannot be undone.", NamedTextColor.RED));
            send(source, Component.text("Run /vpulse unlink confirm if you are sure.", NamedTextColor.GRAY));
            return;
        }
        // Reached only with confirm; each message from the core is relayed as it arrives.
        core.unlink(message -> send(source, Component.text(message, NamedTextColor.GRAY)));
    }

    @Override
    public List<String> suggest(SimpleCommand.Invocation invocation) {
        CommandSource source = invocation.source();
        boolean admin = source.hasPermission("pulse.admin");
        boolean follow = source.hasPermission("pulse.follow");
        String[] args = invocation.arguments();
        // The first argument is completed from the subcommands this source may run, filtered by
        // what has been typed so far.
        if (args.length <= 1) {
            // With nothing typed the prefix is empty, so every allowed subcommand is offered.
            String partial = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> available = new ArrayList<>();
            // Mirrors the checks in the subcommands: status for either permission, follow only for
            // pulse.follow, the rest only for pulse.admin.
            if (admin || follow) available.add("status");
            if (follow) available.add("follow");
            if (admin) {
                available.add("network");
                available.add("rename");
                available.add("reload");
                available.add("unlink");
            }
            List<String> options = new ArrayList<>();
            for (String option : available) {
                if (option.startsWith(partial)) options.add(option);
            }
            return options;
        }
        // The only second-argument suggestion is confirm after unlink, and only for admins.
        if (args.length == 2 && args[0].equalsIgnoreCase("unlink") && admin) {
            return List.of("confirm");
        }
        return List.of();
    }

    private void deny(CommandSource source) {
        send(source, Component.text("You do not have permission.", NamedTextColor.RED));
    }

    private void send(CommandSource source, Component message) {
        source.sendMessage(PREFIX.append(message));
    }
}
