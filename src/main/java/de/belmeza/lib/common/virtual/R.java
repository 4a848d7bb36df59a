package de.belmeza.lib.common.virtual;

/**
 * Platzhalter entsprechend der Android-Klasse R für dieses Paket.
 */

public final class R
{
    private R() { /* Instances are not intended */ }
}
