package callback;

import com.google.android.gms.common.api.Status;

/**
 * LinkResultCallback that is also told when the call fails, with the failure's status code.
 */
public interface TokenResultCallback extends LinkResultCallback {
    void onFailure(Status status);
}
