package net.fenvatro.map.extra;

/**
 * A flag that a running source raises while it is active; reset lowers it.
 */
public final class FlagHolder {
    public boolean active = false;

    public void reset() {
        active = false;
    }
}
