package owner;

/** Stand-in for androidx's component owner. */
public interface ComponentOwner {
}
