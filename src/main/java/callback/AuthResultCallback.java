package callback;

import com.google.android.gms.common.api.Status;

/**
 * Told whether a call on the signed-in account (such as deleting it) went through.
 */
public interface AuthResultCallback {
    void onSuccess();

    void onFailure(Status status);
}
