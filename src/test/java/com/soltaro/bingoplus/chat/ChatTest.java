/*
 * Exercises the chat screens between two users: the hub of conversations, the list for starting
 * one, the conversation itself and the partner's profile. Tests create people with person and
 * switch the signed-in user with signIn. Both users' activities stay alive at once, so a change
 * made on one screen is asserted on the other user's open screen without reopening it. Screens are
 * read through inherited helpers such as row, text, bold and imageOf, and stored state through
 * user and data. messages, below, turns the message list into lines of the form "me: text" or
 * "name: text".
 */
package com.soltaro.bingoplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 31: chat between two users, and the chat partner's profile. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatTestBase {

    @Test
    public void messagesGoBothWays() {
        // The first half runs as anna, who sends hello bob; bob acts later after signIn.
        bingo_User bob = person("bob", null);
        bingo_User anna = person("anna", null);

        bingo_Chat_v2_MainActivity hub = openHubFromLobby();
        click(hub.findViewById(R.id.img_add));
        bingo_Chat_v2_AddActivity discover = AppTestSupport.follow(hub, bingo_Chat_v2_AddActivity.class);
        AppTestSupport.run(500);
        // Pressing bob's row in the discover list opens a new conversation with him.
        click(row(discover, R.id.list_add, "bob").findViewById(R.id.linear_chat));
        bingo_Chat_v2_ChatActivity chat = AppTestSupport.follow(discover, bingo_Chat_v2_ChatActivity.class);
        AppTestSupport.run(500);
        assertEquals("bob", text(chat, R.id.lbl_username));
        assertEquals("Online", text(chat, R.id.lbl_detail));
        type(chat, R.id.txt_message, "hello bob");
        click(chat.findViewById(R.id.lbl_sendMessage));
        // Sending lists the message as anna's own and empties the input.
        assertEquals(List.of("me: hello bob"), messages(chat));
        assertEquals("", text(chat, R.id.txt_message));
        // anna's hub row for bob shows the last message and the closed eye, since bob has not read
        // it yet.
        View bobRow = row(hub, R.id.list_chat, "bob");
        assertEquals("hello bob", text(bobRow, R.id.lbl_detail));
        assertEquals(R.drawable.new_eye_close, imageOf(bobRow, R.id.img_eye));

        // bob, on his phone: the hub shows anna's message unread, the chat shows it from her
        signIn(bob);
        bingo_Chat_v2_MainActivity bobHub = openHub();
        View annaRow = row(bobHub, R.id.list_chat, "anna");
        assertEquals("hello bob", text(annaRow, R.id.lbl_detail));
        // On bob's hub the unread message shows in bold.
        assertTrue(bold(annaRow, R.id.lbl_detail));
        click(annaRow.findViewById(R.id.btn_list));
        // The chat is built from the intent the hub started, which keeps bob's hub live for the
        // read checks that follow.
        ActivityController<bingo_Chat_v2_ChatActivity> bobChat = Robolectric.buildActivity(
                bingo_Chat_v2_ChatActivity.class, shadowOf(bobHub).getNextStartedActivity()).setup();
        AppTestSupport.run(500);
        assertEquals(List.of("anna: hello bob"), messages(bobChat.get()));
        // Opening the chat marks it read on both sides: the bold goes off for bob and the eye
        // opens on anna's hub.
        assertFalse(bold(row(bobHub, R.id.list_chat, "anna"), R.id.lbl_detail));
        assertEquals(R.drawable.new_eye_open, imageOf(row(hub, R.id.list_chat, "bob"), R.id.img_eye));

        // anna's screen shows bob typing, then his answer
        type(bobChat.get(), R.id.txt_message, "hi");
        // Text typed but not sent shows typing… on anna's open chat; sending returns it to Online.
        assertEquals("typing…", text(chat, R.id.lbl_detail));
        type(bobChat.get(), R.id.txt_message, "hi anna");
        click(bobChat.get().findViewById(R.id.lbl_sendMessage));
        assertEquals("Online", text(chat, R.id.lbl_detail));
        assertEquals("hi anna", text(row(bobHub, R.id.list_chat, "anna"), R.id.lbl_detail));

        // bob leaves the app: anna no longer sees him online
        bobChat.windowFocusChanged(false).pause().stop();
        AppTestSupport.run(500);
        assertFalse(user(bob.user_id).user_isonline);
        assertEquals(View.GONE, chat.findViewById(R.id.lbl_detail).getVisibility());
        // Back as anna, her chat, open all along, lists both messages in the order they were sent.
        signIn(anna);
        assertEquals(List.of("me: hello bob", "bob: hi anna"), messages(chat));
        assertEquals("hi anna", text(row(hub, R.id.list_chat, "bob"), R.id.lbl_detail));
    }

    @Test
    public void profileNoteReportDeleteAndBlock() {
        bingo_User bob = person("bob", null);
        bingo_User anna = person("anna", null);
        // The first message goes straight through bingo_Utils.sendMessage from anna to bob, so the
        // hub already has a bob row and the test ignores the callback.
        bingo_Utils.sendMessage(user(anna.user_id), user(bob.user_id), "hello bob", r -> { }, 0);
        AppTestSupport.run(0);
        bingo_Chat_v2_MainActivity hub = openHub();
        click(row(hub, R.id.list_chat, "bob").findViewById(R.id.btn_list));
        bingo_Chat_v2_ChatActivity chat = AppTestSupport.follow(hub, bingo_Chat_v2_ChatActivity.class);
        AppTestSupport.run(500);

        // a message over 1024 characters is refused
        type(chat, R.id.txt_message, "x".repeat(1025));
        click(chat.findViewById(R.id.lbl_sendMessage));
        assertEquals("The message is too long.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("me: hello bob"), messages(chat));

        click(chat.findViewById(R.id.img_more));
        bingo_Chat_v2_ProfileActivity profile = AppTestSupport.follow(chat, bingo_Chat_v2_ProfileActivity.class);
        AppTestSupport.run(500);
        assertEquals("bob", text(profile, R.id.lbl_username));

        // a private note
        profile.findViewById(R.id.txt_info).requestFocus();
        type(profile, R.id.txt_info, "plays late");
        click(profile.findViewById(R.id.lbl_send));
        assertEquals("Your note has been saved.", ShadowToast.getTextOfLatestToast());
        // The note is stored on anna's side, in her chat_list entry for bob.
        String convo = "bingo_chat/" + anna.user_id + "/chat_list/" + bob.user_id;
        assertEquals("plays late", data(convo).get("convo_user_info"));

        // a report
        click(profile.findViewById(R.id.frame_report));
        // The second segment of the report popover is stored as report_type 2, in the only entry
        // of the report document under bob's id.
        click(popover(profile).findViewById(R.id.lbl_segment2));
        assertEquals("Your report has been sent.", ShadowToast.getTextOfLatestToast());
        Map<?, ?> report = (Map<?, ?>) data("bingo_reports/" + bob.user_id).values().iterator().next();
        assertEquals(2L, report.get("report_type"));
        assertEquals(anna.user_id, report.get("report_complainant"));

        // deleting the chat empties it on this side only
        click(profile.findViewById(R.id.frame_delete));
        click(popover(profile).findViewById(R.id.lbl_action));
        assertEquals("The chat has been deleted.", ShadowToast.getTextOfLatestToast());
        // The delete option then hides, and anna's chat and hub row are empty, while bob's side
        // still holds hello bob.
        assertEquals(View.GONE, profile.findViewById(R.id.frame_delete).getVisibility());
        assertEquals(List.of(), messages(chat));
        assertEquals("No messages yet.", text(row(hub, R.id.list_chat, "bob"), R.id.lbl_detail));
        assertEquals("hello bob", data("bingo_chat/" + bob.user_id + "/chat_list/" + anna.user_id).get("convo_last_message"));

        // blocking asks first, then closes the profile and marks the conversation on both sides
        click(profile.findViewById(R.id.lbl_blockUser));
        assertEquals("Do you want to block this user?", text(popover(profile), R.id.lbl_info1));
        assertEquals("A blocked user cannot send you messages.", text(popover(profile), R.id.lbl_info2));
        click(popover(profile).findViewById(R.id.lbl_action));
        assertTrue(profile.isFinishing());
        assertEquals(List.of(bob.user_id), user(anna.user_id).user_blockArray);
        assertEquals(List.of(anna.user_id), user(bob.user_id).user_blockMeArray);
        // The conversation type reads 12 on the blocker's side and 21 on the blocked side, and
        // anna's hub then lists no conversation at all.
        assertEquals(12L, data(convo).get("convo_user_type"));
        assertEquals(21L, data("bingo_chat/" + bob.user_id + "/chat_list/" + anna.user_id).get("convo_user_type"));
        assertEquals(List.of(), usernames(hub, R.id.list_chat));
    }

    @Test
    public void fromTheGameTheScreensOpenAsDialogs() {
        person("bob", null);
        person("anna", null);
        Intent fromGame = new Intent(RuntimeEnvironment.getApplication(), bingo_Chat_v2_MainActivity.class);
        // type_activity 102 is the launch from the game in this test's name; each screen opened
        // from it must have a floating window.
        fromGame.putExtra("type_activity", 102);
        bingo_Chat_v2_MainActivity hub = Robolectric.buildActivity(bingo_Chat_v2_MainActivity.class, fromGame).setup().get();
        AppTestSupport.run(500);
        click(hub.findViewById(R.id.img_add));
        bingo_Chat_v2_AddActivity discover = AppTestSupport.follow(hub, bingo_Chat_v2_AddActivity.class);
        AppTestSupport.run(500);
        click(row(discover, R.id.list_add, "bob").findViewById(R.id.linear_chat));
        bingo_Chat_v2_ChatActivity chat = AppTestSupport.follow(discover, bingo_Chat_v2_ChatActivity.class);
        AppTestSupport.run(500);
        click(chat.findViewById(R.id.img_more));
        bingo_Chat_v2_ProfileActivity profile = AppTestSupport.follow(chat, bingo_Chat_v2_ProfileActivity.class);
        AppTestSupport.run(500);
        for (android.app.Activity screen : List.of(hub, discover, chat, profile)) {
            // The class name is the failure message, naming the screen that did not float.
            assertTrue(screen.getClass().getSimpleName(), screen.getWindow().isFloating());
        }
        assertEquals("bob", text(profile, R.id.lbl_username));
    }

    /** The messages the chat screen lists, as "me: text" or "name: text". */
    private static List<String> messages(bingo_Chat_v2_ChatActivity chat) {
        List<String> shown = new ArrayList<>();
        for (View row : rows(chat, R.id.list_messages)) {
            // A row whose frame_me is visible belongs to the signed-in user; any other row is
            // credited to the name in the chat header, so this reading holds only for a two-person
            // chat.
            if (row.findViewById(R.id.frame_me).getVisibility() == View.VISIBLE) {
                shown.add("me: " + text(row, R.id.lbl_message_me));
            } else {
                shown.add(text(chat, R.id.lbl_username) + ": " + text(row, R.id.lbl_message_chat));
            }
        }
        return shown;
    }
}
