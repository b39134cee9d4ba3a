/*
 * Checks the lobby's help screens for a freshly created user: open() goes through the bottom menu,
 * screen() reads views inside the fragment tagged helper, and row() and tapRow() reach a list row
 * and the detail dialog it opens. After each click the test calls AppTestSupport.run so that what
 * the click started has settled before views are read.
 */
package com.soltaro.bingoplus.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Job 19, help: the FAQ and how-to lists of the lobby's bottom menu and their detail dialog. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Captured when the test object is built so tearDown can undo the German default set in the
     * language test; without it, later tests in the same JVM would run in German.
     */
    private final Locale deviceLocale = Locale.getDefault();
    private bingo_SaloonActivity lobby;
    private org.robolectric.android.controller.ActivityController<bingo_SaloonActivity> controller;

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        AppTestSupport.newUser("reader", "reader@example.com", "secret12", 500, null);
        controller = Robolectric.buildActivity(bingo_SaloonActivity.class).setup();
        lobby = controller.get();
        AppTestSupport.run(1000);
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void faqAndHowToListsWithTheirDetail() {
        open(R.id.lbl_faq);
        assertEquals(lobby.getString(R.string.faq_title), text(screen(R.id.lbl_title)));
        assertEquals("What do cinko and bingo pay?", text(row(1).findViewById(R.id.lbl_title)));
        Dialog detail = tapRow(1);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.frame_help_lbl).getVisibility());
        assertEquals("Each of cinko 1 to 4 pays a tenth of the chips on the desk, and the bingo pays six tenths.",
                text(detail.findViewById(R.id.lbl_help)));
        // The dialog and the FAQ screen are closed first, so the how-to list is opened from the
        // lobby like the FAQ was.
        detail.findViewById(R.id.btn_close_lbl).performClick();
        screen(R.id.btn_close).performClick();
        AppTestSupport.run(0);

        open(R.id.lbl_how);
        assertEquals(lobby.getString(R.string.how_do_title), text(screen(R.id.lbl_title)));
        assertEquals("How do I open a desk?", text(row(0).findViewById(R.id.lbl_title)));
        // Row 0 is only checked for its title; the answer read here is row 1's.
        assertEquals("Open the friends screen, find the player in the list and send a friend request. Once it is accepted you can chat and send chips.",
                text(tapRow(1).findViewById(R.id.lbl_help)));
    }

    @Test
    public void theDeviceLanguagePicksTheDocumentAndAMediaEntryPlaysItsVideo() {
        Locale.setDefault(Locale.GERMAN);
        open(R.id.lbl_faq);
        // With no German document in the backend the helper fragment is never added, and the lobby
        // shows its general error dialog instead.
        assertNull(lobby.getSupportFragmentManager().findFragmentByTag("helper"));
        assertEquals(lobby.getString(R.string.general_error), text(ShadowDialog.getLatestDialog().findViewById(R.id.lbl_message)));

        Map<String, Object> entry = new HashMap<>();
        entry.put("faq_id", 1);
        entry.put("faq_question", "Wie spiele ich?");
        entry.put("faq_answer", "");
        entry.put("faq_photo", "");
        entry.put("faq_media", "https://example.invalid/spielen.mp4");
        // The document id is the language code and each entry is keyed by its id; this entry has
        // an empty answer and photo but a media URL, so its detail should show the video frame and
        // hide the text frame.
        FirebaseFirestore.getInstance().collection("bingo_faq").document("de").set(java.util.Collections.singletonMap("1", entry));
        AppTestSupport.run(0);
        open(R.id.lbl_faq);
        assertEquals("Wie spiele ich?", text(row(0).findViewById(R.id.lbl_title)));
        Dialog detail = tapRow(0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.frame_video).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.frame_help_lbl).getVisibility());
        assertEquals("https://example.invalid/spielen.mp4",
                shadowOf((VideoView) detail.findViewById(R.id.videoView_help)).getVideoURIString());
    }

    /** The help screen comes back with its list when the lobby is made again (a rotation, or the process restored). */
    @Test
    public void helpListKeptWhenTheLobbyIsRecreated() {
        open(R.id.lbl_faq);
        // recreate() replaces the activity, so the field must point at the new one; screen() then
        // finds the restored helper fragment there.
        lobby = controller.recreate().get();
        AppTestSupport.run(1000);
        assertEquals(lobby.getString(R.string.faq_title), text(screen(R.id.lbl_title)));
        assertEquals("What do cinko and bingo pay?", text(row(1).findViewById(R.id.lbl_title)));
    }

    private void open(int menuItem) {
        lobby.findViewById(R.id.btn_faq).performClick();
        lobby.findViewById(menuItem).performClick();
        AppTestSupport.run(0);
    }

    /** A view of the help screen (the lobby has views with the same ids). */
    private <T extends View> T screen(int id) {
        // Throws if no fragment is tagged helper or its view does not exist yet, so call it only
        // after open().
        return lobby.getSupportFragmentManager().findFragmentByTag("helper").requireView().findViewById(id);
    }

    private View row(int position) {
        ListView list = screen(R.id.list_help);
        // A fresh row view is built from the adapter with nothing to recycle, so rows can be read
        // even when the ListView has not laid them out.
        return list.getAdapter().getView(position, null, list);
    }

    private Dialog tapRow(int position) {
        ListView list = screen(R.id.list_help);
        // The position is passed both as the position and as the item id.
        list.performItemClick(row(position), position, position);
        AppTestSupport.run(0);
        // If the tap opened no dialog, this still returns whichever dialog was shown last.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
