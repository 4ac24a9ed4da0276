/* Stand-in for Google Play services' API exception. */
package apierrors;

import com.google.android.gms.common.api.Status;

public class ApiFailure extends Exception {
    public final Status status;

    public ApiFailure(Status status) {
        super(String.valueOf(status.getStatusCode()));
        this.status = status;
    }
}
