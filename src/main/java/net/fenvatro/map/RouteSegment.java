package net.fenvatro.map;

/**
 * One step of a route: its instruction is the description, its start is the position, with its
 * length and the index of its first point in the route's path.
 */
public final class RouteSegment extends Marker {
    public int meters;
    public int pointIndex;

    public RouteSegment() {
        super(0, 0);
    }
}
