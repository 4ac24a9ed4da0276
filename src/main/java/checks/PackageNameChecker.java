/*
 * Equality that tolerates null: two nulls are equal, and a single null never is.
 */
package checks;

import java.util.Objects;

public final class PackageNameChecker {

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
