package de.belmeza.app.libyfapl;

public final class R {

    private R() {//NOSONAR
    }
}
