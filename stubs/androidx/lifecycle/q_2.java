package androidx.lifecycle;

/** Stand-in for androidx's lifecycle owner. */
public interface q_2 {
}
