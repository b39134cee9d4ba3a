/*
 * Walks each account job end to end through the real screens: splash routing, Home, log-in by
 * email and by username, password reset, account creation with a gallery photo, sign-out and
 * deletion. The static helpers here are shared with AccountChecksTest. start builds the splash,
 * runs 3000 and follows the screen it opened. click and ok each press a view and then call
 * AppTestSupport.run(0), and alert reads the message label of the newest dialog. Tests seed users
 * with AppTestSupport.newUser, then read the Firestore documents the screens wrote through doc.
 */
package com.soltaro.bingoplus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.login.bingo_NewAccount;
import com.soltaro.bingoplus.login.bingo_RePasswordActivity;
import com.soltaro.bingoplus.login.bingo_SignUpActivity;
import com.soltaro.bingoplus.main.bingo_HomeActivity;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.main.bingo_WellcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

/** Jobs 1-7: start, Home, log in by email and by username, forgot password, create an account, sign out and delete. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
    }

    /** The launcher's splash, run through; the screen it opens is followed. */
    static <T extends Activity> T start(Class<T> next) {
        // setup takes the splash through create, start and resume; the class the caller passes
        // states which route it expects, and follow is checked against the splash as the starter.
        Activity splash = Robolectric.buildActivity(bingo_WellcomeActivity.class).setup().get();
        AppTestSupport.run(3000);
        return AppTestSupport.follow(splash, next);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Every press is followed by run(0), so callers assert straight after click without
        // running anything themselves.
        AppTestSupport.run(0);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The message of the app's alert showing last. */
    static String alert() {
        // The newest dialog must be showing, so an alert already dismissed cannot pass for a new
        // one; the text comes from lbl_message, a view of the app's own alert layout.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.lbl_message)).getText().toString();
    }

    static void ok() {
        // Presses btn_ok on the newest dialog without checking that it shows, so callers read it
        // with alert first.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AppTestSupport.run(0);
    }

    static boolean red(Activity screen, int id) {
        // A field is red only when its background was made from corner_red; any other background
        // counts as not red.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.corner_red;
    }

    static Map<String, Object> doc(String path) {
        // Callers rely on a null result for an absent document, as the deletion tests show.
        return AppTestSupport.doc(path);
    }

    static String s(int id) {
        // Expected texts are read from the app's own resources, so the assertions follow the app's
        // strings.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The log-in screen, reached from Home. */
    static bingo_SignUpActivity logIn() {
        bingo_HomeActivity home = start(bingo_HomeActivity.class);
        click(home, R.id.btn_login);
        return AppTestSupport.follow(home, bingo_SignUpActivity.class);
    }

    @Test
    public void splashRoutesSignedInUsers() {
        AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        // A signed-in user who has a record goes straight from the splash to the lobby.
        start(bingo_SaloonActivity.class);

        // another account, signed in, whose document is gone (alice's lobby keeps listening to hers)
        AppTestSupport.newUser("bob", "bob@example.com", "secret1", 1500, null);
        FirebaseFirestore.getInstance().collection("bingo_users")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).delete();
        // With the signed-in user's record deleted, the splash opens Home instead.
        start(bingo_HomeActivity.class);
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        Activity splash = Robolectric.buildActivity(bingo_WellcomeActivity.class).setup().get();
        // Back is pressed at 500, before the 3000 the splash waits; running past that point must
        // start nothing from the splash or the application, so back cancels the pending
        // navigation.
        AppTestSupport.run(500);
        splash.onBackPressed();
        AppTestSupport.run(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void homeOpensLogInAndAccountCreation() {
        bingo_HomeActivity home = start(bingo_HomeActivity.class);
        click(home, R.id.btn_login);
        AppTestSupport.follow(home, bingo_SignUpActivity.class);
        // Both buttons are pressed on the same Home, and each follow checks the screen that button
        // started, in order.
        click(home, R.id.btn_create);
        AppTestSupport.follow(home, bingo_NewAccount.class);
    }

    @Test
    public void logInByEmail() {
        String uid = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null).user_id;
        FirebaseAuth.getInstance().signOut();
        bingo_SignUpActivity login = logIn();
        type(login, R.id.txt_username, "alice@example.com");
        type(login, R.id.txt_password, "secret1");
        click(login, R.id.btn_enter);

        // The welcome alert is still up while the record already shows the user online.
        assertEquals(s(R.string.entry_wellcome), alert());
        Map<String, Object> user = doc("bingo_users/" + uid);
        assertEquals(true, user.get("user_isonline"));
        // The messaging token is fetched here and run so its result is ready; it must equal the
        // stored user_token.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        AppTestSupport.run(0);
        assertEquals(token.getResult(), user.get("user_token"));
        ok();
        // The lobby opens only after the welcome alert is confirmed.
        AppTestSupport.follow(login, bingo_SaloonActivity.class);
    }

    @Test
    public void logInByUsername() {
        AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        FirebaseAuth.getInstance().signOut();
        bingo_SignUpActivity login = logIn();
        // A name rather than an address is typed; the signed-in email afterwards shows it was
        // resolved to alice's address.
        type(login, R.id.txt_username, "alice");
        type(login, R.id.txt_password, "secret1");
        click(login, R.id.btn_enter);

        assertEquals(s(R.string.entry_wellcome), alert());
        ok();
        AppTestSupport.follow(login, bingo_SaloonActivity.class);
        assertEquals("alice@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void forgotPassword() {
        AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        FirebaseAuth.getInstance().signOut();
        bingo_SignUpActivity login = logIn();
        click(login, R.id.btn_forgot);
        bingo_RePasswordActivity reset = AppTestSupport.follow(login, bingo_RePasswordActivity.class);
        type(reset, R.id.txt_email, "alice@example.com");
        click(reset, R.id.btn_remember);

        assertEquals(s(R.string.reset_password_message), alert());
        ok();
        // Confirming the reset alert closes the reset screen.
        assertTrue(reset.isFinishing());
    }

    @Test
    public void createAccountWithGalleryPhoto() throws Exception {
        bingo_NewAccount create = bobsNewAccountForm();

        // A real 40 by 40 JPEG is written into the cache directory, so the picked file URI points
        // at a readable picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        pickFromGallery(create, Uri.fromFile(picture));

        click(create, R.id.btn_save);
        assertEquals(s(R.string.first_entry_wellcome), alert());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = doc("bingo_users/" + uid);
        assertEquals("bob", user.get("username"));
        assertEquals("bob@example.com", user.get("user_email"));
        // A new account starts with 1000 chips, and user_password is stored empty.
        assertEquals(1000L, ((Number) user.get("user_chip")).longValue());
        assertEquals("", user.get("user_password"));
        // A bingo_nameEmail document keyed by the name holds the account's address.
        assertEquals("bob@example.com", doc("bingo_nameEmail/bob").get("email"));
        String photo = (String) user.get("user_photoURL");
        // The stored photo URL must point at a file that exists.
        assertTrue(new File(Uri.parse(photo).getPath()).isFile());
        ok();
        AppTestSupport.follow(create, bingo_SaloonActivity.class);
    }

    @Test
    public void galleryPhotoWithoutAFilePath() throws Exception {
        bingo_NewAccount create = bobsNewAccountForm();

        // the gallery app shares the picture as content whose file path column is empty
        Uri picked = Uri.parse("content://gallery.example/images/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ShadowContentResolver resolver = shadowOf(create.getContentResolver());
        resolver.registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // The cursor reports a first row and answers null for any column, so the saved photo file
        // can come only from the stream registered above.
        resolver.setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return null; }
            @Override public void close() { }
        });
        pickFromGallery(create, picked);

        click(create, R.id.btn_save);
        assertEquals(s(R.string.first_entry_wellcome), alert());
        String photo = (String) doc("bingo_users/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).get("user_photoURL");
        assertTrue(new File(Uri.parse(photo).getPath()).isFile());
    }

    /** The new-account form, reached from Home, filled in for bob. */
    private static bingo_NewAccount bobsNewAccountForm() {
        bingo_HomeActivity home = start(bingo_HomeActivity.class);
        click(home, R.id.btn_create);
        bingo_NewAccount create = AppTestSupport.follow(home, bingo_NewAccount.class);
        // Valid values that pass every check in AccountChecksTest, so save goes through.
        type(create, R.id.txt_username, "bob");
        type(create, R.id.txt_email, "bob@example.com");
        type(create, R.id.txt_password, "secret2");
        return create;
    }

    /**
     * The user allowed the app the camera and photos before (what API 35 grants), takes the gallery in the photo
     * dialog, and the chooser answers with the picture.
     */
    private static void pickFromGallery(bingo_NewAccount create, Uri picture) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES);
        click(create, R.id.img_photo);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The gallery choice must start a chooser for a result; the picture is handed back as the
        // data of an OK result, as a gallery app returns it.
        Intent chooser = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(create).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        AppTestSupport.run(0);
    }

    /** The lobby of a signed-in user, reached through the splash, with its profile opened from the header. */
    static bingo_SaloonActivity lobbyProfile() {
        bingo_SaloonActivity lobby = start(bingo_SaloonActivity.class);
        // The lobby is run for 1000 before the header is pressed; the profile opens inside the
        // lobby, so the lobby itself is returned.
        AppTestSupport.run(1000);
        click(lobby, R.id.btn_user_click);
        return lobby;
    }

    @Test
    public void signOutFromTheLobby() {
        String uid = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null).user_id;
        bingo_SaloonActivity lobby = lobbyProfile();
        click(lobby, R.id.btn_quit);
        assertEquals(s(R.string.quit_alert), alert());
        ok();

        // Confirming the quit alert returns to Home, signs the user out and marks the record
        // offline.
        AppTestSupport.follow(lobby, bingo_HomeActivity.class);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(false, doc("bingo_users/" + uid).get("user_isonline"));
    }

    @Test
    public void deleteAccountFromTheProfile() {
        String uid = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null).user_id;
        bingo_SaloonActivity lobby = lobbyProfile();
        // Deletion takes a confirm alert, then a reason, then the delete button.
        click(lobby, R.id.btn_delete_exit);
        assertEquals(s(R.string.delete_user_and_quit_message), alert());
        ok();
        click(lobby, R.id.radioButton_reason0);
        click(lobby, R.id.btn_exit_delete);

        AppTestSupport.follow(lobby, bingo_HomeActivity.class);
        // The record moves from bingo_users to bingo_deleted_users and the sign-in account is
        // removed, so signing in again with the old password fails.
        assertNull(doc("bingo_users/" + uid));
        assertNotNull(doc("bingo_deleted_users/" + uid));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Task<?> signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@example.com", "secret1");
        AppTestSupport.run(0);
        assertFalse(signIn.isSuccessful());
    }
}
