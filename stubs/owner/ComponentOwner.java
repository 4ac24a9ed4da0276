/* Stand-in for androidx's component owner. */
package owner;

public interface ComponentOwner {
}
