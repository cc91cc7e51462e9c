/*
 * Robolectric tests that drive MainActivity's account screens the way a user would. They add
 * fragments to CoursesContentContainer by tag, fill in fields and click buttons. They then check
 * FirebaseAuth's current user, the AccountStore, AppPreferences and the mails LocalServers
 * recorded. setUp gives each test fresh process state, running local servers and network before
 * the activity is built. The helpers below advance the main looper, wait with real sleeps for the
 * HTTP threads, and search shown dialogs' view trees for text, reporting the latest toast and
 * dialog texts when a wait fails.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.internal.AccountStore;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.dashboard.FreshInstall;
import app.util.AppPreferences;
import stubs.server.LocalServers;

/**
 * Account jobs on the account screens MainActivity hosts in CoursesContentContainer: register,
 * sign in (and its refusals), other providers, password reset and change of e-mail, with the
 * auth stand-in and the auth-functions server stand-in (LocalServers) behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Credentials of the account most tests create in the AccountStore and type into the forms.
     */
    private static final String EMAIL = "ana@mail.example";
    private static final String PASSWORD = "secret12";

    /**
     * Built anew in setUp, so no screen state passes between tests.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Process state is reset first, then the servers start and the network is turned on, all
        // before buildActivity, so the activity starts against them.
        FreshInstall.resetProcess();
        LocalServers.start();
        // EventBus's default instance outlives a single test; sticky events left by an earlier
        // test could otherwise reach the new activity.
        EventBus.getDefault().removeAllStickyEvents();
        FreshInstall.network(androidx.test.core.app.ApplicationProvider.getApplicationContext(), true);
        // setup() takes the activity through create, start and resume; the idle then lets work
        // posted during startup run before the test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
    }

    /** The register form creates the account, signs it in and sends the verification mail. */
    @Test
    public void registerCreatesAccountAndSendsVerificationMail() throws Exception {
        activity.openRegister(false);
        idle(500);
        // Found by the tag openRegister adds it under; fragment fails the test if it is missing.
        RegisterFragment register = (RegisterFragment) fragment("performance_register_fragment_tag");
        register.emailEdit.setText(EMAIL);
        register.passwordEdit.setText(PASSWORD);
        register.getView().findViewById(R.id.register_button).performClick();

        // Registration finishes off the main thread, so the test polls until the dialog with the
        // acc_s_c_t text shows, and only then checks the user, the store and the preferences.
        waitFor(() -> dialogShowing(activity.getString(R.string.acc_s_c_t)));
        assertEquals(EMAIL, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertNotNull(accounts().findByEmail(EMAIL));
        assertEquals(EMAIL, AppPreferences.getUserMail(activity));
        // Sign-in type 5 is recorded both for registration and for e-mail sign-in, as the next
        // test checks too.
        assertEquals(5, AppPreferences.getUserSignInType(activity));
        // The newest recorded mail must be the verification for the new address.
        JSONObject mail = lastMail();
        assertEquals("verifyEmail", mail.getString("type"));
        assertEquals(EMAIL, mail.getString("email"));
    }

    /** E-mail and password of an existing account sign it in. */
    @Test
    public void signInWithEmailAndPassword() throws Exception {
        // The account is put straight into the store, so only sign-in goes through the form.
        accounts().create(EMAIL, PASSWORD);
        SignInFragment signIn = openSignIn();
        type(signIn, R.id.email_edit_text, EMAIL);
        type(signIn, R.id.password_edit_text, PASSWORD);
        signIn.getView().findViewById(R.id.sign_in_button).performClick();

        // The stored e-mail is the signal that sign-in has completed.
        waitFor(() -> EMAIL.equals(AppPreferences.getUserMail(activity)));
        assertEquals(EMAIL, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(activity.isUserSignedIn());
        assertEquals(5, AppPreferences.getUserSignInType(activity));
    }

    /**
     * A wrong password and an unknown e-mail are refused with their dialogs, written in
     * words (no text is a resource's name).
     */
    @Test
    public void signInRefusesWrongPasswordAndUnknownEmail() throws Exception {
        accounts().create(EMAIL, PASSWORD);
        SignInFragment signIn = openSignIn();
        type(signIn, R.id.email_edit_text, EMAIL);
        type(signIn, R.id.password_edit_text, "wrong-password");
        signIn.getView().findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> dialogShowing(activity.getString(R.string.sign_in_dialog_wrong_password_title)));
        // Checks that the first word of each text in the refusal dialog is not the name of a
        // string resource.
        assertNoResourceNames(ShadowDialog.getLatestDialog().getWindow().getDecorView());

        // The same form is reused; overwriting both fields switches to an address that has no
        // account.
        type(signIn, R.id.email_edit_text, "nobody@mail.example");
        type(signIn, R.id.password_edit_text, PASSWORD);
        signIn.getView().findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> dialogShowing(activity.getString(R.string.sign_in_dialog_account_not_exist_title)));
        // After both refusals nobody is signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** The other providers are not available here; the app says so and nobody is signed in. */
    @Test
    public void otherProvidersAnswerUnavailable() throws Exception {
        SignInFragment signIn = openSignIn();
        signIn.getView().findViewById(R.id.sign_in_facebook_button).performClick();
        idle(500);
        assertEquals(activity.getString(R.string.l_r_e_a_n_a), ShadowToast.getTextOfLatestToast());
        // Cleared so that the Microsoft check cannot pass on the Facebook toast.
        ShadowToast.reset();
        signIn.getView().findViewById(R.id.sign_in_microsoft_button).performClick();
        idle(500);
        assertEquals(activity.getString(R.string.l_r_e_a_n_a), ShadowToast.getTextOfLatestToast());
        signIn.getView().findViewById(R.id.sign_in_google_button).performClick();
        idle(500);
        // The Google button starts an activity for result; the test answers it with
        // RESULT_CANCELED, as a user backing out would.
        android.content.Intent google = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(google, android.app.Activity.RESULT_CANCELED, null);
        idle(500);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** "forgot password" sends the reset mail over the auth functions and says so. */
    @Test
    public void resetPasswordSendsMail() throws Exception {
        accounts().create(EMAIL, PASSWORD);
        SignInFragment signIn = openSignIn();
        signIn.getView().findViewById(R.id.forgot_password_button).performClick();
        idle(500);
        // The input type is compared below for equality, so any extra flag, such as a password
        // variation, fails the check.
        PasswordResetFragment reset = (PasswordResetFragment) fragment("performance_password_forgot_fragment_tag");
        // The address is readable and the send button has a label.
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, reset.emailEdit.getInputType());
        // The button's text must be the page title string.
        assertEquals(activity.getString(R.string.password_reset_page_title), ((TextView) reset.getView().findViewById(R.id.password_reset)).getText().toString());
        reset.emailEdit.setText(EMAIL);
        reset.getView().findViewById(R.id.password_reset).performClick();

        waitFor(() -> dialogShowing(activity.getString(R.string.password_forgot_title)));
        JSONObject mail = lastMail();
        assertEquals("resetPassword", mail.getString("type"));
        assertEquals(EMAIL, mail.getString("email"));
    }

    /** A reset for an e-mail without an account sends nothing and shows the server's answer. */
    @Test
    public void resetPasswordForUnknownEmailIsRefused() throws Exception {
        // Counted first, so the final check shows that no new mail was recorded, whatever mails
        // earlier steps left.
        int mails = LocalServers.authFunctions().getMails().size();
        // The reset screen is reached through onLoginCompleted with an address that has no
        // account; nothing is typed into its field before the click.
        activity.onLoginCompleted("nobody@mail.example");
        idle(500);
        PasswordResetFragment reset = (PasswordResetFragment) fragment("performance_password_forgot_fragment_tag");
        reset.getView().findViewById(R.id.password_reset).performClick();

        // The refusal shows as the d_e_v_e_m1 toast.
        waitFor(() -> activity.getString(R.string.d_e_v_e_m1).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mails, LocalServers.authFunctions().getMails().size());
    }

    /** The signed-in user's account takes the new e-mail, which then has to be verified. */
    @Test
    public void changeEmail() throws Exception {
        signInExisting();
        // Added directly under the tag the lookup below uses, without going through a menu.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.CoursesContentContainer, new ChangeEmailFragment(), "performance_change_email_fragment_tag").commit();
        idle(500);
        ChangeEmailFragment change = (ChangeEmailFragment) fragment("performance_change_email_fragment_tag");
        change.email.setText("ana.new@mail.example");
        change.getView().findViewById(R.id.change_email_button).performClick();

        waitFor(() -> dialogShowing(activity.getString(R.string.acc_s_h_t)));
        // The account has moved: the old address has no account left and the new one has.
        assertNull(accounts().findByEmail(EMAIL));
        assertNotNull(accounts().findByEmail("ana.new@mail.example"));
        assertEquals("ana.new@mail.example", AppPreferences.getUserMail(activity));
        JSONObject mail = lastMail();
        assertEquals("verifyEmail", mail.getString("type"));
        assertEquals("ana.new@mail.example", mail.getString("email"));
    }

    /** An e-mail another account has is refused. */
    @Test
    public void changeEmailToTakenAddressIsRefused() throws Exception {
        // A second account owns the target address.
        accounts().create("ben@mail.example", PASSWORD);
        signInExisting();
        // Called on the activity directly, skipping the form.
        activity.changeEmail("ben@mail.example");

        waitFor(() -> activity.getString(R.string.d_e_v_e_m3).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves both the account and the stored e-mail unchanged.
        assertNotNull(accounts().findByEmail(EMAIL));
        assertEquals(EMAIL, AppPreferences.getUserMail(activity));
    }

    /** Both names are edited in their dialogs; the user name goes over the functions server. */
    @Test
    public void editProfileNames() throws Exception {
        signInExisting();
        EditProfileFragment edit = openEditProfile();
        edit.getView().findViewById(R.id.layout_user_name_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Ana Lee");
        dialog.findViewById(R.id.save_button).performClick();
        // Saving runs in the background; the dialog closing marks it as done.
        waitFor(() -> !dialog.isShowing());
        // The new name lands on the auth user's display name and in the fragment's text.
        assertEquals("Ana Lee", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("Ana Lee", edit.userNameText.getText().toString());

        edit.getView().findViewById(R.id.layout_user_nick_name_edit).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.editText)).setText("Ana");
        nick.findViewById(R.id.save_button).performClick();
        // The first nickname is refused at once with the p_b_e8 error and the dialog stays open,
        // so the same dialog takes the second try.
        assertEquals(activity.getString(R.string.p_b_e8), ((TextView) nick.findViewById(R.id.error_text)).getText().toString());
        ((EditText) nick.findViewById(R.id.editText)).setText("ana_92");
        nick.findViewById(R.id.save_button).performClick();
        waitFor(() -> !nick.isShowing());
        // The accepted nickname is stored on the functions server under the user's uid, saved in
        // preferences and shown in the fragment.
        assertEquals("ana_92", LocalServers.functions().getUsername(FirebaseAuth.getInstance().getCurrentUser().getUid()));
        assertEquals("ana_92", AppPreferences.getUserNormalName(activity));
        assertEquals("ana_92", edit.userNickNameText.getText().toString());
    }

    /** A photo from the camera stand-in, accepted and confirmed, becomes the profile picture. */
    @Test
    public void avatarFromCamera() throws Exception {
        signInExisting();
        // Granted before the flow starts, so taking a photo is not held up by a permission
        // request.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        EditProfileFragment edit = openEditProfile();
        // The frame lies over the photo.
        assertEquals(rect(edit.getView().findViewById(R.id.user_avatar_front)), rect(edit.avatarImage));
        edit.getView().findViewById(R.id.user_avatar_front).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_profile_take).performClick();
        idle(500);
        // Capture, then accept on the show screen and confirm on the crop screen, each screen
        // found by its tag.
        fragment("performance_take_photo_fragment_tag").getView().findViewById(R.id.capture_button).performClick();
        idle(500);
        touchLabel(fragment("performance_show_photo_fragment_tag").getView(), R.string.label_accept);
        // The crop screen's buttons say what they do; a finger on Confirm crops.
        touchLabel(fragment("performance_edit_photo_fragment_tag").getView(), R.string.label_right);

        // The cropped picture is saved as big.png in the files directory.
        assertTrue(new java.io.File(activity.getFilesDir(), "big.png").exists());
        // Both photo screens are gone once the crop is confirmed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("performance_take_photo_fragment_tag"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("performance_edit_photo_fragment_tag"));
        assertNotNull(edit.avatarImage.getDrawable());
        // The Progress page's profile shows the photo under its frame too.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.CoursesContentContainer, new performance.PerformanceFragment(), "performance_fragment").commit();
        // The longer idle lets the Progress page add its profile child fragment before the lookup
        // below.
        idle(1000);
        View profile = fragment("performance_fragment").getChildFragmentManager().findFragmentByTag("performance_profile_fragment_tag").getView();
        // Checks that the frame view is visible; the next assertion uses getCreatedFromResId to
        // tell which drawable resource the frame was loaded from.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_image_view_front).getVisibility());
        // In the frame Edit profile shows, not a solid disc over the photo.
        assertEquals(R.drawable.ic_avatar_front_1, shadowOf(((android.widget.ImageView) profile.findViewById(R.id.profile_image_view_front)).getDrawable()).getCreatedFromResId());
        assertEquals(rect(profile.findViewById(R.id.profile_image_view_front)), rect(profile.findViewById(R.id.profile_image_view)));
        // Uploaded to the Storage stand-in; the profile's photo URL points at the upload.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The upload lands as a file named by the uid under the files directory, and the user's
        // photo URL must be that file's URI.
        java.io.File uploaded = new java.io.File(activity.getFilesDir(), "firebase-storage/storage-bucket.example/profile_images/" + uid + ".png");
        assertTrue(uploaded.exists());
        assertEquals(android.net.Uri.fromFile(uploaded), FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
    }

    /** A picture picked in the gallery (result 911) opens the photo screen with it. */
    @Test
    public void avatarFromGallery() throws Exception {
        signInExisting();
        // A 40 by 40 PNG in the cache directory serves as the picture the gallery returns.
        java.io.File picked = new java.io.File(activity.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        EditProfileFragment edit = openEditProfile();
        edit.getView().findViewById(R.id.user_avatar_front).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_profile_choose).performClick();
        // The choose button must have started an ACTION_PICK; the test answers RESULT_OK with the
        // file's URI as data.
        android.content.Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        idle(500);

        // The picked picture is copied to avatar.jpg, and the show-photo screen opens with it.
        assertTrue(new java.io.File(activity.getFilesDir(), "avatar.jpg").exists());
        assertNotNull(fragment("performance_show_photo_fragment_tag"));
    }

    /** Sign-out from the profile leaves nobody signed in and the user's details gone. */
    @Test
    public void signOutFromProfile() throws Exception {
        signInExisting();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.CoursesContentContainer, new performance.PerformanceFragment(), "performance_fragment").commit();
        idle(1000);
        // The profile is a child fragment of the Progress page, so it is looked up in that
        // fragment's child manager.
        Fragment profile = fragment("performance_fragment").getChildFragmentManager().findFragmentByTag("performance_profile_fragment_tag");
        profile.getView().findViewById(R.id.profile_user_sign_out).performClick();
        // The sign-out dialog's left button confirms.
        clickDialogButton(activity.getString(R.string.sign_out_dialog_title), R.id.left_btn);
        idle(1000);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Sign-out empties the stored e-mail and switches back to languages_user_data.db, but
        // leaves the account in the store.
        assertEquals("", AppPreferences.getUserMail(activity));
        assertEquals("languages_user_data.db", AppPreferences.getCurrentUserDb(activity));
        assertNotNull(accounts().findByEmail(EMAIL));
    }

    /**
     * "remove account" in the settings list signs out and opens the sign-in that confirms
     * it; that sign-in asks again and then deletes the account and its cloud data.
     */
    @Test
    public void removeAccount() throws Exception {
        signInExisting();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Writes a value under the user's node so that the final check, through FreshInstall.read,
        // can show the removal deleted cloud data.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("v1").child("users").child(uid)
                .child("cg").child("ua").updateChildren(java.util.Collections.singletonMap("st", 30));
        app.menu.MoreMenuFragment3 menu = new app.menu.MoreMenuFragment3();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.CoursesContentContainer, menu, "menu").commit();
        idle(1000);
        // Finds the adapter position of the menu item with id 21; if no item has that id, get
        // throws and the test fails.
        int position = 0;
        while (menu.menuItems.get(position).getId() != 21) position++;
        androidx.recyclerview.widget.RecyclerView list = menu.getView().findViewById(R.id.recycle_view);
        // RecyclerView binds only positions near the screen, so the list is scrolled there and
        // idled before the view holder is requested, which would otherwise be null.
        list.scrollToPosition(position);
        idle(500);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Two dialogs confirm in turn, the first with its left button and the second with its OK
        // button; after them nobody is signed in.
        clickDialogButton(activity.getString(R.string.remove_account_first_dialog_title), R.id.left_btn);
        clickDialogButton(activity.getString(R.string.remove_account_second_dialog_title), R.id.ok_btn);
        idle(500);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // The sign-in that confirms the removal opens under the usual sign-in tag.
        SignInFragment signIn = (SignInFragment) fragment("performance_sign_in_fragment_tag");
        type(signIn, R.id.email_edit_text, EMAIL);
        type(signIn, R.id.password_edit_text, PASSWORD);
        signIn.getView().findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> dialogShowing(activity.getString(R.string.remove_account_third_dialog_title)));
        // The third dialog's right button goes on to delete the account.
        clickDialogButton(activity.getString(R.string.remove_account_third_dialog_title), R.id.right_btn);
        waitFor(() -> dialogShowing(activity.getString(R.string.remove_account_confirm_dialog_title)));

        // Afterwards there is no user, no account in the store, no sign-in screen and no data
        // under the uid.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(accounts().findByEmail(EMAIL));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag"));
        assertNull(FreshInstall.read("v1/users/" + uid));
    }

    // ---------------------------------------------------------------------------------------------

    private EditProfileFragment openEditProfile() {
        // Added by tag in the same way as the other screens.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.CoursesContentContainer, new EditProfileFragment(), "performance_edit_profile_fragment_tag").commit();
        // As the profile opens it, with the bottom bar hidden.
        activity.hideBottomNavigation();
        idle(500);
        return (EditProfileFragment) fragment("performance_edit_profile_fragment_tag");
    }

    /** A finger on the label, through the window, as a user taps a button by its word. */
    private void touchLabel(View root, int label) {
        // Finds the view showing the label text and sends a down and then an up event at its
        // centre to the window's decor view. The touch goes through normal hit-testing to whatever
        // view lies on top at that point, rather than through performClick on a chosen view.
        android.graphics.Rect at = rect(FreshInstall.findText(root, activity.getString(label)));
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, at.exactCenterX(), at.exactCenterY(), 0));
        }
        idle(500);
    }

    /** A view's place in its window. */
    private static android.graphics.Rect rect(View view) {
        // getLocationInWindow gives the top-left corner; width and height complete the rectangle.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Clicks a button of the showing dialog that has the given text. */
    private static void clickDialogButton(String text, int button) {
        // Only a dialog that is still showing and whose tree contains the text is used; the first
        // match is clicked and the looper idled.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), text)) {
                dialog.findViewById(button).performClick();
                idle(500);
                return;
            }
        }
        // Fails with the latest toast and the texts of all shown dialogs.
        throw new AssertionError("no dialog " + text + "; " + shown());
    }

    private SignInFragment openSignIn() {
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.CoursesContentContainer, SignInFragment.newInstance(null), "performance_sign_in_fragment_tag").commit();
        idle(500);
        return (SignInFragment) fragment("performance_sign_in_fragment_tag");
    }

    private void signInExisting() throws Exception {
        accounts().create(EMAIL, PASSWORD);
        // Signs in through the activity rather than a form; the first argument, 4, is passed
        // through as it stands.
        activity.loginWithEmail(4, EMAIL, PASSWORD);
        // Waits for the stored e-mail, then idles longer so that work following sign-in settles.
        waitFor(() -> EMAIL.equals(AppPreferences.getUserMail(activity)));
        idle(1000);
    }

    private static JSONObject lastMail() {
        List<JSONObject> mails = LocalServers.authFunctions().getMails();
        // Throws if no mail has been recorded, since index -1 is out of range.
        return mails.get(mails.size() - 1);
    }

    private static AccountStore accounts() {
        // Reads the accounts of the default FirebaseApp; a new store object is made on each call.
        return new AccountStore(FirebaseApp.getInstance());
    }

    private Fragment fragment(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing screen is named.
        assertNotNull(tag, fragment);
        return fragment;
    }

    private static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }



    static void idle(long millis) {
        // Advances the main looper's clock by the given time, running each task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the HTTP threads run until the condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each idling the looper for 50 ms and then sleeping 50 ms of real time
        // so other threads can answer; that is about 10 s of sleep in all. The condition is
        // checked once more after the loop so that the assertion reports its final state.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertTrue("condition not reached; " + shown(), condition.getAsBoolean());
    }

    static String shown() {
        // Builds diagnostic text for failed waits: the latest toast, then each shown dialog with
        // whether it is showing and its texts.
        StringBuilder b = new StringBuilder("toast: " + ShadowToast.getTextOfLatestToast() + "; dialogs:");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            b.append(" [").append(dialog.isShowing()).append(' ');
            texts(dialog.getWindow().getDecorView(), b);
            b.append(']');
        }
        return b.toString();
    }

    static void texts(View view, StringBuilder b) {
        // Goes depth first, appending each TextView's text followed by a bar.
        if (view instanceof TextView) b.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), b);
        }
    }

    /** A dialog is showing with the given text in it. */
    static boolean dialogShowing(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs) {
            // A dialog without a window is skipped.
            if (dialog.isShowing() && dialog.getWindow() != null && hasText(dialog.getWindow().getDecorView(), text)) {
                return true;
            }
        }
        return false;
    }

    /** No text on the view is the name of a string resource (a text never written). */
    static void assertNoResourceNames(View view) {
        if (view instanceof TextView) {
            // Only the text before the first space is looked up; for example, a text "abc def"
            // checks "abc". getIdentifier returns 0 when no string resource has that name.
            String text = ((TextView) view).getText().toString().split(" ")[0];
            assertEquals(text, 0, view.getResources().getIdentifier(text, "string", view.getContext().getPackageName()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) assertNoResourceNames(((ViewGroup) view).getChildAt(i));
        }
    }

    public static boolean hasText(View view, String text) {
        // contentEquals needs the whole text to match, so a text that only contains the wanted one
        // does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
