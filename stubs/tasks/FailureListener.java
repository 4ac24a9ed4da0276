/* Stand-in for Google Play services' task failure listener. */
package tasks;

public interface FailureListener {
    void handleException(Exception e);
}
