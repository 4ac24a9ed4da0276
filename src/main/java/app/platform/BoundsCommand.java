/*
 * Immutable value that carries a list of map points and four padding amounts, one per side, with
 * value-based equality and hashing. The constructor stores the list reference as passed. Because
 * equals and hashCode read the list's contents, changing the list after the object has been used
 * as a hash key changes its hash.
 */
package app.platform;

import java.util.List;

public final class BoundsCommand {
    public final List<MapPoint> points;
    public final double paddingTop;
    public final double paddingRight;
    public final double paddingBottom;
    public final double paddingLeft;

    public BoundsCommand(List<MapPoint> points, double paddingTop, double paddingRight, double paddingBottom, double paddingLeft) {
        this.points = points;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.paddingLeft = paddingLeft;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BoundsCommand)) return false;
        BoundsCommand boundsCommand = (BoundsCommand) other;
        // The points field must be non-null, because calling equals on a null list throws
        // NullPointerException here and in hashCode.
        if (!this.points.equals(boundsCommand.points)) return false;
        // Double.compare counts two NaN paddings as equal and 0.0 as different from -0.0, which
        // keeps equals consistent with Double.hashCode.
        if (Double.compare(this.paddingTop, boundsCommand.paddingTop) != 0) return false;
        if (Double.compare(this.paddingRight, boundsCommand.paddingRight) != 0) return false;
        if (Double.compare(this.paddingBottom, boundsCommand.paddingBottom) != 0) return false;
        if (Double.compare(this.paddingLeft, boundsCommand.paddingLeft) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The fields are combined in the same order equals checks them, each step multiplying the
        // running hash by 31.
        int hash = this.points.hashCode();
        hash = 31 * hash + Double.hashCode(this.paddingTop);
        hash = 31 * hash + Double.hashCode(this.paddingRight);
        hash = 31 * hash + Double.hashCode(this.paddingBottom);
        hash = 31 * hash + Double.hashCode(this.paddingLeft);
        return hash;
    }

    @Override
    public String toString() {
        return "BoundsCommand(" +
                "points=" + this.points + ", " +
                "paddingTop=" + this.paddingTop + ", " +
                "paddingRight=" + this.paddingRight + ", " +
                "paddingBottom=" + this.paddingBottom + ", " +
                "paddingLeft=" + this.paddingLeft + ")";
    }
}
