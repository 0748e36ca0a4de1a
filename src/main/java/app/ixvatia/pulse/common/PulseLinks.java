/*
 * Holds one constant outbound store link, a base address joined with campaign query parameters;
 * the private constructor keeps the class from being instantiated.
 */
package app.ixvatia.pulse.common;

/**
 * Outbound links referenced by the plugins.
 */
public final class PulseLinks {

    /**
     * App Store page of the companion app, with campaign parameters.
     */
    public static final String APP_STORE =
            "https://apps.apple.com/app/apple-store/id0000000000"
            + "?pt=000000000&ct=plugin-ingame&mt=8";

    private PulseLinks() {
    }
}
