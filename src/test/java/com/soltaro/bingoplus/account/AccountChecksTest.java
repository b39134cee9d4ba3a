/*
 * Drives the log-in, password-reset and new-account screens under Robolectric and checks that each
 * one refuses empty, malformed, unknown or taken input. Each test reaches its screen through the
 * splash and Home using the helpers imported from AccountTest. It then repeats type, click, alert
 * and ok: every refused attempt must leave one alert showing, and ok dismisses it before the next
 * attempt. red tells which field the screen blamed, by whether the field's background was made
 * from the corner_red drawable.
 */
package com.soltaro.bingoplus.account;

import static com.soltaro.bingoplus.account.AccountTest.alert;
import static com.soltaro.bingoplus.account.AccountTest.click;
import static com.soltaro.bingoplus.account.AccountTest.doc;
import static com.soltaro.bingoplus.account.AccountTest.logIn;
import static com.soltaro.bingoplus.account.AccountTest.ok;
import static com.soltaro.bingoplus.account.AccountTest.red;
import static com.soltaro.bingoplus.account.AccountTest.s;
import static com.soltaro.bingoplus.account.AccountTest.start;
import static com.soltaro.bingoplus.account.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.login.bingo_NewAccount;
import com.soltaro.bingoplus.login.bingo_RePasswordActivity;
import com.soltaro.bingoplus.login.bingo_SignUpActivity;
import com.soltaro.bingoplus.main.bingo_HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The checks the account jobs rest on: empty, wrong and taken input. */
@RunWith(RobolectricTestRunner.class)
public class AccountChecksTest {
    @Before
    public void setUp() {
        // Runs before every test, so no user, document or sign-in carries over from another test;
        // the unknown name and addresses typed below depend on that.
        AppTestSupport.freshBackend();
    }

    @Test
    public void logInRefusesEmptyWrongAndUnknownInput() {
        // alice is created and then signed out, so the splash leads to Home rather than the lobby,
        // and her address below differs from the failing attempts only in the password.
        AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        FirebaseAuth.getInstance().signOut();
        bingo_SignUpActivity login = logIn();

        // With both fields empty, the general warning shows and both fields turn red.
        click(login, R.id.btn_enter);
        assertEquals(s(R.string.general_empty_warrning), alert());
        assertTrue(red(login, R.id.txt_username) && red(login, R.id.txt_password));
        ok();
        type(login, R.id.txt_username, "alice@example.com");
        // This check runs before any new click, so typing into the username must clear the red
        // from both fields by itself.
        assertFalse(red(login, R.id.txt_username) || red(login, R.id.txt_password));
        click(login, R.id.btn_enter);
        assertEquals(s(R.string.password_empty_warrning), alert());
        assertTrue(red(login, R.id.txt_password) && !red(login, R.id.txt_username));
        ok();
        // The reverse case: the password is filled and the username is empty, so only the username
        // is blamed.
        type(login, R.id.txt_username, "");
        type(login, R.id.txt_password, "secret1");
        click(login, R.id.btn_enter);
        assertEquals(s(R.string.email_username_empty_warrning), alert());
        assertTrue(red(login, R.id.txt_username) && !red(login, R.id.txt_password));
        ok();

        type(login, R.id.txt_username, "alice@example.com");
        // A known address with a wrong password gets the general error, while the wrong-username
        // message is kept for a name that matches nothing, as the next attempt shows.
        type(login, R.id.txt_password, "wrong1");
        click(login, R.id.btn_enter);
        assertEquals(s(R.string.general_error), alert());
        ok();
        type(login, R.id.txt_username, "nobody");
        type(login, R.id.txt_password, "secret1");
        click(login, R.id.btn_enter);
        assertEquals(s(R.string.wrong_userName), alert());
        // After all five refusals nobody is signed in and the log-in screen has started no other
        // screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logInShowsAMissingUserRecordAndRefusesSlashNames() {
        String uid = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null).user_id;
        // The sign-in account stays, but its bingo_users document is deleted, so the address can
        // still authenticate while the user record is missing.
        FirebaseFirestore.getInstance().collection("bingo_users").document(uid).delete();
        FirebaseAuth.getInstance().signOut();
        bingo_SignUpActivity login = logIn();

        // al/ice holds a slash, which Firestore does not allow in a document ID, and the screen
        // answers it the same way as an unknown name.
        type(login, R.id.txt_username, "al/ice");
        type(login, R.id.txt_password, "secret1");
        click(login, R.id.btn_enter);
        assertEquals(s(R.string.wrong_userName), alert());
        ok();
        type(login, R.id.txt_username, "alice@example.com");
        click(login, R.id.btn_enter);
        assertEquals(s(R.string.general_error), alert());
        ok();
        // After the failure is dismissed, no progress dialog may remain, so the error path must
        // also hide it.
        assertFalse(progressShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Whether a progress dialog is up. */
    private static boolean progressShowing() {
        // Counts only a dialog that is showing and holds the avi view, which sets the progress
        // dialog apart from the app's alerts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.avi) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void passwordResetRefusesEmptyInvalidAndUnknownEmails() {
        // No user is created in this test, so every address typed here is unknown.
        bingo_SignUpActivity login = logIn();
        click(login, R.id.btn_forgot);
        bingo_RePasswordActivity reset = AppTestSupport.follow(login, bingo_RePasswordActivity.class);

        click(reset, R.id.btn_remember);
        assertEquals(s(R.string.email_empty_warrning), alert());
        assertTrue(red(reset, R.id.txt_email));
        ok();
        // alice@ has nothing after the at sign and is refused for its form.
        type(reset, R.id.txt_email, "alice@");
        click(reset, R.id.btn_remember);
        assertEquals(s(R.string.email_format_warrning), alert());
        ok();
        type(reset, R.id.txt_email, "nobody@example.com");
        click(reset, R.id.btn_remember);
        // The unknown address passes both checks, but the reset fails with the general error; the
        // field is not marked red and the screen stays open for another try.
        assertEquals(s(R.string.general_error), alert());
        assertFalse(red(reset, R.id.txt_email));
        assertFalse(reset.isFinishing());
    }

    /** Fills the form, saves, and gives the alert shown. */
    private static String save(bingo_NewAccount create, String username, String email, String password) {
        // All three fields are typed on every call, so each attempt fully replaces the one before,
        // and alert fails if the click did not leave a dialog showing.
        type(create, R.id.txt_username, username);
        type(create, R.id.txt_email, email);
        type(create, R.id.txt_password, password);
        click(create, R.id.btn_save);
        String message = alert();
        ok();
        return message;
    }

    @Test
    public void newAccountRefusesBadLengthsCharactersAndForms() {
        bingo_HomeActivity home = start(bingo_HomeActivity.class);
        click(home, R.id.btn_create);
        bingo_NewAccount create = AppTestSupport.follow(home, bingo_NewAccount.class);

        // The username limit message is the username label, a space, then check_word filled with
        // 16.
        String username16 = s(R.string.username) + " " + create.getString(R.string.check_word, "16");
        // bob45678901234567 has 17 characters, one over the limit; bob/b is short, but its slash
        // draws the same message.
        assertEquals(username16, save(create, "bob45678901234567", "bob@example.com", "secret2"));
        assertEquals(username16, save(create, "bob/b", "bob@example.com", "secret2"));
        // Moving focus from the username field to the email field, after refused names, must leave
        // no progress dialog showing.
        create.findViewById(R.id.txt_username).requestFocus();
        create.findViewById(R.id.txt_email).requestFocus();
        AppTestSupport.run(0);
        assertFalse(progressShowing());
        assertEquals(s(R.string.email) + " " + create.getString(R.string.check_word, "30"),
                save(create, "bob", "bob.bob.bob.bob.bob@example.com1", "secret2"));
        // secret2secret2sec has 17 characters; unlike the other limits, the password message is
        // check_word alone, with no label in front.
        assertEquals(create.getString(R.string.check_word, "16"), save(create, "bob", "bob@example.com", "secret2secret2sec"));
        // Username and password are empty while the email is filled, so only the two empty fields
        // turn red.
        assertEquals(s(R.string.general_empty_warrning), save(create, "", "bob@example.com", ""));
        assertTrue(red(create, R.id.txt_username) && red(create, R.id.txt_password) && !red(create, R.id.txt_email));
        // bob@example has no dot after the at sign and is refused for its form.
        assertEquals(s(R.string.email_format_warrning), save(create, "bob", "bob@example", "secret2"));
        assertTrue(red(create, R.id.txt_email));
        assertEquals(s(R.string.password_lenght), save(create, "bob", "bob@example.com", "12345"));
        assertTrue(red(create, R.id.txt_password));
        // None of the refused attempts signed anyone in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void newAccountRefusesTakenAndReservedNames() {
        // alice exists, so both her name and her address are taken.
        AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        FirebaseAuth.getInstance().signOut();
        bingo_HomeActivity home = start(bingo_HomeActivity.class);
        click(home, R.id.btn_create);
        bingo_NewAccount create = AppTestSupport.follow(home, bingo_NewAccount.class);

        // A taken name draws same_username_alert, leaves no progress dialog and empties the
        // username field.
        assertEquals(s(R.string.same_username_alert), save(create, "alice", "other@example.com", "secret2"));
        assertFalse(progressShowing());
        assertEquals("", ((EditText) create.findViewById(R.id.txt_username)).getText().toString());
        // A name containing bingofox draws its own alert rather than the taken-name one.
        assertEquals(s(R.string.bingofox_contain), save(create, "mybingofox", "other@example.com", "secret2"));
        // carol is free but alice's address is not, and that ends in the general error.
        assertEquals(s(R.string.general_error), save(create, "carol", "alice@example.com", "secret2"));
        // Neither refused attempt may reserve its name with a bingo_nameEmail document.
        assertNull(doc("bingo_nameEmail/mybingofox"));
        assertNull(doc("bingo_nameEmail/carol"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
