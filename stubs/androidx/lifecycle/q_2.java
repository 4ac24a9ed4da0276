/* Stand-in for androidx's lifecycle owner. */
package androidx.lifecycle;

public interface q_2 {
}
