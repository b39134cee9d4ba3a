/*
 * Robolectric tests of the contact screen, opened through the lobby's bottom menu. All of a user's
 * messages live as fields of one bingo_contacts document named by the user's id, each keyed by its
 * day in ddMMyyyy form. That is why entry() reads one field of that document, and why a test's
 * message is found under today's key. setUp creates the user and the lobby for each test, and the
 * helpers look up views inside the "contactFragment" fragment and advance queued work after each
 * tap.
 */
package com.soltaro.bingoplus.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.utils.bingo_Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.Map;

/** Job 20, contact: opened from the lobby's bottom menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private bingo_SaloonActivity lobby;
    private String uid;

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        // The user's id is kept because it names the contacts document every test reads and
        // writes.
        uid = AppTestSupport.newUser("writer", "writer@example.com", "secret12", 500, null).user_id;
        lobby = Robolectric.buildActivity(bingo_SaloonActivity.class).setup().get();
        // The lobby is given time to load before any test opens its menu.
        AppTestSupport.run(1000);
    }

    @Test
    public void sendListReadTheAnswerAndDelete() {
        openContact();
        // With no entries, the empty-list label shows.
        assertEquals(View.VISIBLE, screen(R.id.lbl_notyet).getVisibility());
        // btn_advice chooses the advice type, which is stored as 2 and listed as the advice label.
        click(R.id.btn_advice);
        type("Please add a night theme.");
        click(R.id.btn_send);

        assertEquals(lobby.getString(R.string.contact_success), dialogText(R.id.lbl_message));
        // The expected key is today's date in the same ddMMyyyy form the screen uses, so the test
        // finds the entry it just sent.
        String id = bingo_Utils.getCurrentDate("ddMMyyyy", new Date());
        Map<String, Object> sent = entry(id);
        assertEquals(2L, sent.get("contact_type"));
        assertEquals("Please add a night theme.", sent.get("contact_message"));
        View row = row(0);
        assertEquals(lobby.getString(R.string.advice), ((TextView) row.findViewById(R.id.lbl_type)).getText().toString());

        // the back office answers; the screen opened again shows it
        FirebaseFirestore.getInstance().collection("bingo_contacts").document(uid).update(id + ".contact_answer", "Coming soon.");
        // The answer is written into the nested field through the dotted path
        // "<key>.contact_answer".
        AppTestSupport.run(0);
        // Closing and reopening the screen reloads the list, and tapping the row then shows the
        // stored answer under the sent message.
        click(R.id.btn_close);
        openContact();
        tapRow(0);
        assertEquals(View.VISIBLE, screen(R.id.linear_answer).getVisibility());
        assertEquals("Coming soon.", text(R.id.txt_answer));
        assertEquals("Please add a night theme.", text(R.id.txt_senderMessage));

        // Confirming the delete removes the entry's field, and the screen returns to the empty
        // label with the answer panel hidden.
        click(R.id.btn_delete_contact);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AppTestSupport.run(0);
        assertNull(entry(id));
        assertEquals(View.VISIBLE, screen(R.id.lbl_notyet).getVisibility());
        assertEquals(View.GONE, screen(R.id.linear_answer).getVisibility());
    }

    @Test
    public void emptyAndOverlongMessagesAreRefusedAndCancelKeepsAnEntry() {
        openContact();
        // Send is disabled while the message is empty.
        assertFalse(screen(R.id.btn_send).isEnabled());
        // 3001 characters are refused with the long-message alert, and nothing is stored under
        // today's key.
        type(repeat(3001));
        click(R.id.btn_send);
        assertEquals(lobby.getString(R.string.long_message), dialogText(R.id.lbl_message));
        assertNull(entry(bingo_Utils.getCurrentDate("ddMMyyyy", new Date())));

        // Exactly 3000 characters are accepted, so 3000 is the largest allowed length.
        type(repeat(3000));
        click(R.id.btn_send);
        String id = bingo_Utils.getCurrentDate("ddMMyyyy", new Date());
        // No type button was tapped, and the stored type is 1.
        assertEquals(1L, entry(id).get("contact_type"));

        tapRow(0);
        // An entry without an answer shows the not-answered text in the answer field.
        assertEquals(lobby.getString(R.string.not_answer_yet), text(R.id.txt_answer));
        click(R.id.btn_delete_contact);
        // Cancelling the delete leaves the entry stored and the list on screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        AppTestSupport.run(0);
        assertTrue(entry(id) != null);
        assertEquals(View.VISIBLE, screen(R.id.list_contact).getVisibility());
    }

    /** Clear keeps the highlighted type; a send reloads the list, so the entry open before it is closed. */
    @Test
    public void clearKeepsTheTypeAndASendClosesTheOpenEntry() {
        // An older entry under its own key is written straight into the document, so the list
        // opens with a row to expand.
        com.soltaro.bingoplus.objects.bingo_Contact old = new com.soltaro.bingoplus.objects.bingo_Contact();
        old.contact_id = "01012020";
        old.contact_message = "An old message.";
        old.contact_type = 2L;
        FirebaseFirestore.getInstance().collection("bingo_contacts").document(uid).set(java.util.Collections.singletonMap(old.contact_id, old));
        AppTestSupport.run(0);
        openContact();
        tapRow(0);
        assertEquals(View.VISIBLE, screen(R.id.linear_answer).getVisibility());

        // Complaint is chosen before clear; the stored type 3 below shows that clear kept it.
        click(R.id.btn_complaint);
        click(R.id.btn_clear);
        type("The chips went missing.");
        click(R.id.btn_send);

        assertEquals(3L, entry(bingo_Utils.getCurrentDate("ddMMyyyy", new Date())).get("contact_type"));
        // The send reloaded the list, so the answer panel of the entry that was open is gone.
        assertEquals(View.GONE, screen(R.id.linear_answer).getVisibility());
    }

    /** A write that fails says so and keeps the message. */
    @Test
    public void aFailedSendKeepsTheMessage() {
        // An empty document exists first, so the send finds it when it reads.
        FirebaseFirestore.getInstance().collection("bingo_contacts").document(uid).set(new java.util.HashMap<String, Object>());
        AppTestSupport.run(0);
        openContact();
        type("Please add a night theme.");
        // Clicked without running queued work, so the delete below takes effect before the send's
        // update runs.
        screen(R.id.btn_send).performClick();
        // the document goes away after the send has read it, so its update fails
        FirebaseFirestore.getInstance().collection("bingo_contacts").document(uid).delete();
        AppTestSupport.run(0);

        // The failure shows the general error alert, keeps the typed text and dismisses the
        // progress dialog.
        assertEquals(lobby.getString(R.string.general_error), dialogText(R.id.lbl_message));
        assertEquals("Please add a night theme.", text(R.id.txt_message));
        assertFalse(lobby.progress.isShowing());
    }

    private void openContact() {
        // btn_faq opens the lobby's bottom menu; lbl_contact there opens the contact fragment.
        lobby.findViewById(R.id.btn_faq).performClick();
        lobby.findViewById(R.id.lbl_contact).performClick();
        AppTestSupport.run(0);
    }

    private void type(String message) {
        ((EditText) screen(R.id.txt_message)).setText(message);
    }

    private View row(int position) {
        ListView list = screen(R.id.list_contact);
        // The row is built with the list as its parent, as the list itself would build it.
        return list.getAdapter().getView(position, null, list);
    }

    private void tapRow(int position) {
        ListView list = screen(R.id.list_contact);
        // The row's position doubles as its id in the click.
        list.performItemClick(row(position), position, position);
        AppTestSupport.run(0);
    }

    /** A view of the contact screen (the lobby has views with the same ids, btn_close among them). */
    private <T extends View> T screen(int id) {
        // The fragment is looked up by its tag "contactFragment"; requireView throws if the screen
        // is closed.
        return lobby.getSupportFragmentManager().findFragmentByTag("contactFragment").requireView().findViewById(id);
    }

    private void click(int id) {
        screen(id).performClick();
        AppTestSupport.run(0);
    }

    private String text(int id) {
        return ((TextView) screen(id)).getText().toString();
    }

    /** The text in the last alert shown (the progress dialog may have come after it). */
    private static String dialogText(int id) {
        // Dialogs are scanned newest first, skipping any that are dismissed or that lack the id,
        // such as a progress dialog shown after the alert.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return ((TextView) shown.get(i).findViewById(id)).getText().toString();
            }
        }
        // Returns null when no showing dialog has that view.
        return null;
    }

    private static String repeat(int length) {
        // A new char array is all '\0', so replacing those gives length copies of 'a'; for
        // example, 3000 gives a 3000-character message.
        return new String(new char[length]).replace('\0', 'a');
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> entry(String id) {
        // The one-element array lets the listener hand back its result; run(0) completes the read
        // before returning, and a missing field gives null.
        Object[] data = new Object[1];
        FirebaseFirestore.getInstance().collection("bingo_contacts").document(uid).get()
                .addOnSuccessListener(s -> data[0] = s.get(id));
        AppTestSupport.run(0);
        return (Map<String, Object>) data[0];
    }
}
