/* Stand-in for Google Play services' resolvable API exception. */
package apierrors;

import com.google.android.gms.common.api.Status;

public final class ResolvableException extends ApiFailure {

    public ResolvableException(Status status) {
        super(status);
    }
}
