// Stand-in for com.brilabex.sdk.remoteapi.model.Position of the Brilabex remote API SDK (not served by
// any registry). Only what NavigatorBrilabex calls.
package com.brilabex.sdk.remoteapi.model;

/** A position in 1/100000 degree, longitude first. */
public class Position {
    private final int mX;
    private final int mY;

    public Position(int x, int y) {
        mX = x;
        mY = y;
    }
}
