/*
 * Adds no behaviour: both constructor strings go to AuthCredentialBase unchanged.
 */
package auth;

public class UserInfoBase extends AuthCredentialBase {
    public UserInfoBase(String str, String str2) {
        super(str, str2);
    }
}
