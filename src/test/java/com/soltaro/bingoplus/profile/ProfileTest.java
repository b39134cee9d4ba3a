/*
 * Robolectric tests that drive the lobby's profile screen against the backend that AppTestSupport
 * prepares. Every test first calls openProfile, which writes the signed-in user's document, builds
 * the lobby activity and taps its user button. The test then fills views of the "profile"
 * fragment, taps buttons and calls AppTestSupport.run so queued work can finish. Finally it checks
 * the stored Firestore documents, the latest alert or toast, or a fresh Firebase Auth sign-in. The
 * fields lobby, controller and me are set by openProfile and read by the helpers, so nothing can
 * look up a view or a document before openProfile has run.
 */
package com.soltaro.bingoplus.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_SharedHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

/** Job 16: the profile, opened from the lobby's user button. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The activity built by openProfile; view() reaches the profile fragment through its fragment
     * manager.
     */
    private bingo_SaloonActivity lobby;
    /**
     * Kept so the rotation test can deliver a configuration change to the same activity instance.
     */
    private org.robolectric.android.controller.ActivityController<bingo_SaloonActivity> controller;
    /**
     * The user written by openProfile; its user_id names the document every assertion reads.
     */
    private bingo_User me;

    @Before
    public void setUp() {
        // Runs before each test, so each test starts from the state freshBackend sets up and
        // writes the documents it needs itself.
        AppTestSupport.freshBackend();
    }

    @Test
    public void editAndSaveProfile() {
        // A second player exists beside anna, so the save has to act on anna's documents alone.
        AppTestSupport.newUser("bob", "bob@example.com", "secret1", 500, null);
        openProfile("anna", 1, null);

        // The three text fields are typed straight into the fragment's EditTexts; nothing reaches
        // the backend until btn_save is tapped.
        type(R.id.txt_username, "annie");
        type(R.id.txt_name, "Anna");
        type(R.id.txt_surname, "Smith");
        // The info text is edited in its own dialog; that dialog is the latest one shown, and its
        // btn_ok hands the text back to the profile.
        view(R.id.linear_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        ((EditText) info.findViewById(R.id.txView_info)).setText("I like bingo");
        info.findViewById(R.id.btn_ok).performClick();
        // Tapping btn_private is what makes the save below store user_public_type as 1.
        view(R.id.btn_private).performClick();
        Spinner country = view(R.id.spinner_country);
        // Germany is found by scanning the spinner's items rather than by a fixed index, so the
        // test does not depend on the list order; the save is expected to store the name and its
        // code DE.
        for (int i = 0; i < country.getCount(); i++) {
            if ("Germany".equals(country.getItemAtPosition(i))) {
                country.setSelection(i);
            }
        }
        // Spinner selection callbacks are posted, so run(0) lets them reach the fragment before
        // the save reads the country.
        AppTestSupport.run(0);

        view(R.id.btn_save).performClick();
        // Lets the asynchronous save and its follow-up writes finish before anything is checked.
        AppTestSupport.run(500);

        assertEquals(lobby.getString(R.string.update_succes), alertMessage());
        // The whole user document is read back once and each edited field is compared against it.
        Map<String, Object> saved = doc("bingo_users/" + me.user_id);
        assertEquals("annie", saved.get("username"));
        assertEquals("Anna", saved.get("user_name"));
        assertEquals("Smith", saved.get("user_surname"));
        assertEquals("I like bingo", saved.get("user_info"));
        assertEquals(1L, saved.get("user_public_type"));
        assertEquals("Germany", saved.get("user_country"));
        assertEquals("DE", saved.get("user_countryID"));
        // A rename moves the name-to-email mapping: the new name's document holds anna's email,
        // and the old one is gone, which doc reports as null.
        assertEquals("anna@example.com", doc("bingo_nameEmail/annie").get("email"));
        assertNull(doc("bingo_nameEmail/anna"));
    }

    @Test
    public void profileStaysOpenWhenThePhoneTurns() {
        // Only the name field is typed; that unsaved text is what has to survive the rotation.
        openProfile("anna", 1, null);
        type(R.id.txt_name, "Anna");
        // the lobby lays itself out again for the new orientation (onConfigurationChanged), as its screens expect
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange hands the "+land" configuration to the running activity.
        controller.configurationChange();
        AppTestSupport.run(500);
        // The identity check shows the activity was not recreated, which is why the unsaved name
        // is still in the same EditText.
        assertTrue(controller.get() == lobby);
        assertEquals("Anna", ((EditText) view(R.id.txt_name)).getText().toString());
    }

    @Test
    public void newPhotoUploadedAndHidden() throws Exception {
        // An existing photo URL is set, so the profile opens with a photo that the pick replaces.
        openProfile("anna", 1, u -> u.user_photoURL = "file:///old.jpg");
        // what the device (API 35) can grant: photos and the camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA);
        // A real 64x64 PNG is written so that the screen has image bytes to decode and later
        // upload.
        File picked = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", picked);

        // The photo label opens a list of choices; item 0 starts the chooser that the next line
        // collects.
        view(R.id.lbl_hidePhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(lobby).getNextStartedActivity();
        // The chooser intent is answered with RESULT_OK and the file's URI, just as a picked
        // gallery item would be returned.
        shadowOf(lobby).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ImageView photo = view(R.id.img_photo);
        // The picked image reaches the ImageView asynchronously, so this polls up to 100 times,
        // sleeping 20 ms and draining the main looper each time, which is about two seconds at
        // most.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            Thread.sleep(20);
            AppTestSupport.run(0);
        }
        assertNotNull(photo.getDrawable());

        TextView hide = view(R.id.lbl_hidePhoto);
        hide.performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Position 2 of the same choices dialog is checked to be the hide entry before it is
        // clicked, so a reordered list fails here rather than clicking the wrong item.
        assertEquals(lobby.getString(R.string.hide_photo), choices.getListView().getAdapter().getItem(2));
        shadowOf(choices).clickOnItem(2);
        // Once the photo is hidden, the same label offers to show it again.
        assertEquals(lobby.getString(R.string.show_photo), hide.getText().toString());

        view(R.id.btn_save).performClick();
        AppTestSupport.run(500);

        assertEquals(lobby.getString(R.string.update_succes), alertMessage());
        Map<String, Object> saved = doc("bingo_users/" + me.user_id);
        // The save stores the hide flag as true together with the new photo.
        assertEquals(true, saved.get("user_isHidePic"));
        // user_photoURL is a file URI here, so its path can be opened as a local file; the path
        // ends in the user's id folder and profilePhoto.JPG, and a non-zero length shows bytes
        // were written.
        File uploaded = new File(Uri.parse((String) saved.get("user_photoURL")).getPath());
        assertTrue(uploaded.getPath().endsWith(me.user_id + "/profilePhoto.JPG"));
        assertTrue(uploaded.length() > 0);
    }

    @Test
    public void usernameRefusedWhenTakenTooLongOrForbidden() {
        AppTestSupport.newUser("bob", "bob@example.com", "secret1", 500, null);
        openProfile("anna", 1, null);
        String tooLong = lobby.getString(R.string.username) + " " + lobby.getString(R.string.check_word, "16");
        String empty = lobby.getString(R.string.username) + " " + lobby.getString(R.string.username_empty_warrning);
        String taken = lobby.getString(R.string.same_username_alert);

        // Each pair is an input and its expected alert. abcdefghijklmnopq has 17 characters, one
        // over the 16 named in the message. "an@na" is short but still gets the too-long alert, so
        // that alert also covers a refused character. The empty name gets its own warning.
        String[][] cases = {
                {"bob", taken}, {"Bingo_Fox7", taken}, {"admin", taken},
                {"abcdefghijklmnopq", tooLong}, {"an@na", tooLong}, {"", empty}};
        for (String[] c : cases) {
            type(R.id.txt_username, c[0]);
            view(R.id.btn_save).performClick();
            // Each attempt gets time to finish, so the alert that is read belongs to this input
            // and not the previous one.
            AppTestSupport.run(200);
            // c[0] is the assertion message, so a failure names the input that broke.
            assertEquals(c[0], c[1], alertMessage());
        }
        // After every refusal anna's stored name and bob's mapping are unchanged, so no refused
        // attempt wrote anything.
        assertEquals("anna", doc("bingo_users/" + me.user_id).get("username"));
        assertEquals("bob@example.com", doc("bingo_nameEmail/bob").get("email"));
    }

    @Test
    public void guestSetsPasswordWithoutOldOne() throws Exception {
        // A user_type of 0 is the guest case; the stored user_password of secret1 is what the
        // change has to clear.
        openProfile("anna", 0, u -> u.user_password = "secret1");

        view(R.id.btn_cahnge_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For this user the old-password field is hidden, so only the new password and its repeat
        // are filled in.
        assertEquals(View.GONE, dialog.findViewById(R.id.txtold_password).getVisibility());
        ((EditText) dialog.findViewById(R.id.txtnew_password)).setText("newpass1");
        ((EditText) dialog.findViewById(R.id.txtrenew_password)).setText("newpass1");
        dialog.findViewById(R.id.btn_ok).performClick();
        AppTestSupport.run(500);

        assertEquals(lobby.getString(R.string.success_change_password), alertMessage());
        Map<String, Object> saved = doc("bingo_users/" + me.user_id);
        // The change empties the stored password field and raises user_type from 0 to 1.
        assertEquals("", saved.get("user_password"));
        assertEquals(1L, saved.get("user_type"));
        // Signing out and back in with the new password proves Auth itself changed; run(0)
        // completes the sign-in task before getCurrentUser is read.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@example.com", "newpass1");
        AppTestSupport.run(0);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void passwordChangeChecksTheOldOneThroughAuth() {
        // No user_password is put on this user's document here, so only Auth, which holds secret1
        // from newUser, can confirm the old password.
        openProfile("anna", 1, null);
        view(R.id.btn_cahnge_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtold_password)).setText("secret1");
        ((EditText) dialog.findViewById(R.id.txtnew_password)).setText("newpass1");
        ((EditText) dialog.findViewById(R.id.txtrenew_password)).setText("newpass1");
        dialog.findViewById(R.id.btn_ok).performClick();
        AppTestSupport.run(500);

        assertEquals(lobby.getString(R.string.success_change_password), alertMessage());
        // Even when the document had no password, the success path still writes an empty
        // user_password.
        assertEquals("", doc("bingo_users/" + me.user_id).get("user_password"));
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@example.com", "newpass1");
        AppTestSupport.run(0);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void passwordChangeChecksOldLengthAndRepeat() {
        // The stored secret1 is the old password that the first case gets wrong.
        openProfile("anna", 1, u -> u.user_password = "secret1");
        view(R.id.btn_cahnge_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The four failures in order are: wrong old password, new password equal to the old one,
        // new password too short ("abc"), and a repeat that does not match.
        String[][] cases = {
                {"wrong1", "newpass1", "newpass1", lobby.getString(R.string.old_password_wrong)},
                {"secret1", "secret1", "secret1", lobby.getString(R.string.same_pass_alert)},
                {"secret1", "abc", "abc", lobby.getString(R.string.password_lenght)},
                {"secret1", "newpass1", "newpass2", lobby.getString(R.string.renew_password)}};
        for (String[] c : cases) {
            ((EditText) dialog.findViewById(R.id.txtold_password)).setText(c[0]);
            ((EditText) dialog.findViewById(R.id.txtnew_password)).setText(c[1]);
            ((EditText) dialog.findViewById(R.id.txtrenew_password)).setText(c[2]);
            // The dialog stays open after each refusal, so the same dialog is refilled for the
            // next case.
            dialog.findViewById(R.id.btn_ok).performClick();
            AppTestSupport.run(200);
            // Refusals come as toasts, not alerts, so the latest toast text is the one compared.
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // None of the refused attempts changed the stored password.
        assertEquals("secret1", doc("bingo_users/" + me.user_id).get("user_password"));
    }

    @Test
    public void invitesOffMusicAndSoundKept() {
        openProfile("anna", 1, null);
        // The music setting is read before it is toggled, so the end check can expect the opposite
        // value whatever it started as.
        int music = bingo_SharedHelper.getMusicOn();

        // btn_six switches invites off; its icon shows, the on icon hides, and the document gets
        // type 2 with a positive user_inviteOff.
        view(R.id.btn_six).performClick();
        AppTestSupport.run(0);
        assertEquals(View.VISIBLE, view(R.id.img_invite_off_6).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.img_invite_on).getVisibility());
        assertEquals(2L, doc("bingo_users/" + me.user_id).get("user_inviteOff_type"));
        assertTrue((Long) doc("bingo_users/" + me.user_id).get("user_inviteOff") > 0);
        // Choosing btn_one afterwards overwrites the type with 1, and the reopened screen shows
        // the matching off icon.
        view(R.id.btn_one).performClick();
        AppTestSupport.run(0);
        assertEquals(1L, doc("bingo_users/" + me.user_id).get("user_inviteOff_type"));

        // img_play toggles music; the seek bar is set to 30 and sounds are toggled. The sound
        // state is read after the toggle because its starting value is not fixed.
        view(R.id.img_play).performClick();
        ((SeekBar) view(R.id.seek_voice)).setProgress(30);
        view(R.id.switch_sounds).performClick();
        boolean soundOn = bingo_SharedHelper.isSoundOn() == 1;
        // Closing the profile and letting it settle gives the screen the chance to keep the
        // settings before it reopens.
        view(R.id.btn_close).performClick();
        AppTestSupport.run(1500);

        // The profile is reopened from the lobby, so view() now returns the new fragment's views
        // and the checks read only what the reopened screen restored.
        lobby.findViewById(R.id.btn_user_click).performClick();
        AppTestSupport.run(500);
        assertEquals(1 - music, bingo_SharedHelper.getMusicOn());
        assertEquals(30, ((SeekBar) view(R.id.seek_voice)).getProgress());
        assertEquals(soundOn, ((android.widget.Switch) view(R.id.switch_sounds)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.img_invite_off_1).getVisibility());
    }

    @Test
    public void deleteAccountAsksForAReason() {
        // The user document exists before the photo is uploaded, so the user_id in the storage
        // path is known.
        openProfile("anna", 1, null);
        // the photo uploaded by an earlier save
        StorageReference upload = FirebaseStorage.getInstance().getReference().child("bingo_users/profile_photos/" + me.user_id + "/profilePhoto.JPG");
        // One byte is stored at the user's photo path so that deleting the account has a file to
        // remove.
        upload.putBytes(new byte[] {1});
        AppTestSupport.run(0);
        // The download URL is taken while the file still exists, so the last check can look at its
        // path.
        Task<Uri> photo = upload.getDownloadUrl();
        View panel = view(R.id.frame_delete_exit);
        View exit = view(R.id.btn_exit_delete);

        // The first tap only asks for confirmation; cancel leaves the reason panel hidden.
        view(R.id.btn_delete_exit).performClick();
        assertEquals(lobby.getString(R.string.delete_user_and_quit_message), alertMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        view(R.id.btn_delete_exit).performClick();
        // Confirming swaps the profile frame for the reason panel, and exit stays disabled until a
        // reason is picked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, view(R.id.frame_profile).getVisibility());
        assertFalse(exit.isEnabled());

        // Choosing the second reason enables exit, and the deleted-user record stores that choice
        // as 2.
        view(R.id.radioButton_reason2).performClick();
        assertTrue(exit.isEnabled());
        exit.performClick();
        AppTestSupport.run(1000);

        assertEquals(2L, doc("bingo_deleted_users/" + me.user_id).get("user_delete_reason_type"));
        // The photo file no longer exists, so deleting the account also removed the stored photo.
        assertFalse(new File(photo.getResult().getPath()).exists());
    }

    /** Makes the signed-in user, opens the lobby and taps the user button. */
    private void openProfile(String username, int userType, java.util.function.Consumer<bingo_User> change) {
        // The messaging token is fetched first and run(0) completes that task, so getResult inside
        // the lambda returns the token and the user document carries this device's token.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        AppTestSupport.run(0);
        me = AppTestSupport.newUser(username, username + "@example.com", "secret1", 500, u -> {
            u.user_token = token.getResult();
            u.user_type = userType;
            if (change != null) {
                change.accept(u);
            }
        });
        // setup() takes the activity through create, start and resume; the wait that follows lets
        // the lobby finish loading before its user button is tapped.
        controller = Robolectric.buildActivity(bingo_SaloonActivity.class).setup();
        lobby = controller.get();
        AppTestSupport.run(1000);
        lobby.findViewById(R.id.btn_user_click).performClick();
        AppTestSupport.run(500);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** A view of the profile fragment (the lobby has views of the same ids). */
    private <T extends View> T view(int id) {
        // requireView throws when the fragment has no view, so a closed or missing profile makes
        // the test fail at once.
        return lobby.getSupportFragmentManager().findFragmentByTag("profile").requireView().findViewById(id);
    }

    /**
     * Works only when the latest dialog is an alert holding lbl_message; any other dialog makes
     * this throw.
     */
    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lbl_message)).getText().toString();
    }

    /**
     * Returns null for a document that does not exist, which the rename and deletion checks rely
     * on.
     */
    private static Map<String, Object> doc(String path) {
        return AppTestSupport.doc(path);
    }
}
