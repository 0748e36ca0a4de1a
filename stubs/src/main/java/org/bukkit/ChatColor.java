/*
 * Stand-in for the Bukkit API's ChatColor: the colours and formats Pulse uses, each printed as
 * the section sign followed by its code.
 */
package org.bukkit;

/** Legacy chat colour and format codes. */
public enum ChatColor {
    AQUA('b'),
    DARK_GRAY('8'),
    GRAY('7'),
    GREEN('a'),
    RED('c'),
    WHITE('f'),
    BOLD('l'),
    RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
