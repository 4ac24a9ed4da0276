/*
 * Immutable set of three boolean map style flags with value-based equality. The methods carry no
 * @Override annotation but still override Object's methods because their signatures match.
 */
package app.platform;

public final class StyleCommand {
    public final boolean detailed;
    public final boolean traffic;
    public final boolean poi;

    public StyleCommand(boolean detailed, boolean traffic, boolean poi) {
        this.detailed = detailed;
        this.traffic = traffic;
        this.poi = poi;
    }

    public boolean equals(Object v) {
        if (this == v) return true;
        if (!(v instanceof StyleCommand)) return false;
        StyleCommand p = (StyleCommand) v;
        if (this.detailed != p.detailed) return false;
        if (this.traffic != p.traffic) return false;
        return this.poi == p.poi;
    }

    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so (true, false, true) hashes
        // to (1231*31 + 1237)*31 + 1231 = 1222569.
        int hash = Boolean.hashCode(this.detailed);
        hash = 31 * hash + Boolean.hashCode(this.traffic);
        hash = 31 * hash + Boolean.hashCode(this.poi);
        return hash;
    }

    public String toString() {
        return "StyleCommand(detailed=" + this.detailed + ", traffic=" + this.traffic + ", poi=" + this.poi + ")";
    }
}
