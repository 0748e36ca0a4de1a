/*
 * Holds the version string of this proxy plugin build.
 */
package app.ixvatia.pulse.velocity;

/** Constants describing this build. */
final class BuildConstants {

    /** The plugin's version. */
    static final String VERSION = "1.1.3";

    private BuildConstants() {
    }
}
