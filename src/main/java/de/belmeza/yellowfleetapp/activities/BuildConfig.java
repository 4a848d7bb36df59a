package de.belmeza.yellowfleetapp.activities;

/**
 * Build constants of the app; the sources are those of the Play Store flavour.
 */
public final class BuildConfig {
    public static final String FLAVOR = "playstore";

    private BuildConfig() {}
}
