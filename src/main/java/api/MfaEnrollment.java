package api;

/**
 * One second-factor enrollment as the sign-in service lists it for an account.
 */
public class MfaEnrollment {
    public final String enrollmentId;
    public final String displayName;
    public final long enrolledAt;
    public final String phoneInfo;

    public MfaEnrollment(String enrollmentId, String displayName, long enrolledAt, String phoneInfo) {
        this.enrollmentId = enrollmentId;
        this.displayName = displayName;
        this.enrolledAt = enrolledAt;
        this.phoneInfo = phoneInfo;
    }

    public final String getEnrollmentId() {
        return this.enrollmentId;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final long getEnrolledAt() {
        return this.enrolledAt;
    }

    /**
     * The enrolled phone number; empty for a factor that is not a phone.
     */
    public final String getPhoneInfo() {
        return this.phoneInfo;
    }
}
