package de.belmeza.lib.apicache;

public final class R {
    private R() {}
}
