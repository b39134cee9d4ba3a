/*
 * Drives the friends hub, the people lists and the chat screen through Robolectric to check how
 * links between users appear on screen and how they change. All users live on one device, so a
 * test switches the signed-in account with signIn to act as the other side, and opens that side's
 * hub with openHub. Setup writes links straight into bingo_users documents: the person callback
 * fills one user's arrays, and link writes the matching array on the other user. Results are
 * checked on screen through rows and labels, and in the stored documents read back through user
 * and data.
 */
package com.soltaro.bingoplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.firestore.FirebaseFirestore;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 29 and 30: the friends hub and the people lists. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends ChatTestBase {

    @Test
    public void hubShowsConversationsNewestFirst() throws Exception {
        bingo_User bob = person("bob", null);
        bingo_User carol = person("carol", null);
        bingo_User dave = person("dave", null);
        // Bob's id in anna's user_inviteMeArray is the one pending invite behind the Invites (1)
        // header checked below.
        bingo_User anna = person("anna", u -> u.user_inviteMeArray.add(bob.user_id));
        signIn(bob);
        bingo_Utils.sendMessage(user(bob.user_id), user(anna.user_id), "hello anna", r -> { }, 0);
        AppTestSupport.run(0);
        // The pause makes anna's message to carol stored later than bob's message to anna, which
        // the newest-first order below depends on.
        Thread.sleep(5);
        signIn(anna);
        bingo_Utils.sendMessage(user(anna.user_id), user(carol.user_id), "hi carol", r -> { }, 0);
        AppTestSupport.run(0);

        bingo_Chat_v2_MainActivity hub = openHubFromLobby();
        // Carol comes first because anna's message to her was sent after bob's message to anna.
        assertEquals(List.of("carol", "bob"), usernames(hub, R.id.list_chat));
        View carolRow = row(hub, R.id.list_chat, "carol");
        View bobRow = row(hub, R.id.list_chat, "bob");
        assertEquals("hello anna", text(bobRow, R.id.lbl_detail));
        // Bob's row holds a message anna received and has not opened, so its detail is bold.
        // Carol's row holds anna's own message, so it is not bold, and its closed eye means carol
        // has not read it yet.
        assertTrue(bold(bobRow, R.id.lbl_detail));
        assertFalse(bold(carolRow, R.id.lbl_detail));
        assertEquals(R.drawable.new_eye_close, imageOf(carolRow, R.id.img_eye));
        assertEquals("Invites (1)", text(hub.findViewById(R.id.list_chat), R.id.lbl_invites_header));

        // carol reads anna's message on her phone: anna's hub shows the read mark
        signIn(carol);
        // Opening the chat as carol, with anna's id, is the step that marks anna's message as
        // read.
        Intent chat = new Intent(RuntimeEnvironment.getApplication(), bingo_Chat_v2_ChatActivity.class);
        chat.putExtra("user_id", anna.user_id);
        Robolectric.buildActivity(bingo_Chat_v2_ChatActivity.class, chat).setup();
        AppTestSupport.run(500);
        // Back as anna, the hub opened earlier is checked again without being reopened, so the
        // open eye has to reach it while it stays on screen.
        signIn(anna);
        assertEquals(R.drawable.new_eye_open, imageOf(row(hub, R.id.list_chat, "carol"), R.id.img_eye));

        // dave's invite arrives; a pull to refresh shows it
        FirebaseFirestore.getInstance().collection("bingo_users").document(anna.user_id)
                .update("user_inviteMeArray", List.of(bob.user_id, dave.user_id));
        AppTestSupport.run(0);
        // The test relies on the pull to bring the invite written straight into anna's document
        // into the header, which then reads Invites (2).
        pullToRefresh(hub.findViewById(R.id.swipe_chatList));
        assertEquals("Invites (2)", text(hub.findViewById(R.id.list_chat), R.id.lbl_invites_header));
    }

    @Test
    public void addThenAcceptMakesFriends() {
        bingo_User bob = person("bob", null);
        person("carol", null);
        // Anna is made last, so she is the signed-in account whose hub opens.
        bingo_User anna = person("anna", null);

        bingo_Chat_v2_MainActivity hub = openHubFromLobby();
        click(hub.findViewById(R.id.img_add));
        bingo_Chat_v2_AddActivity discover = AppTestSupport.follow(hub, bingo_Chat_v2_AddActivity.class);
        AppTestSupport.run(500);
        // The discover list leaves out anna herself. The names are compared as a set because the
        // order of bob and carol is not fixed here.
        assertEquals(Set.of("bob", "carol"), new HashSet<>(usernames(discover, R.id.list_add)));
        // lbl_count_add starts at 100 and drops to 99 with the invite to bob, and bob's row leaves
        // the list.
        assertEquals("100", text(discover, R.id.lbl_count_add));
        click(row(discover, R.id.list_add, "bob").findViewById(R.id.linear_action));
        assertEquals(List.of("carol"), usernames(discover, R.id.list_add));
        assertEquals("99", text(discover, R.id.lbl_count_add));

        // bob, on his phone, sees the invite in his hub and accepts it
        signIn(bob);
        // Bob's hub is opened directly, as on his own phone, and anna's invite shows in his
        // header.
        bingo_Chat_v2_MainActivity bobHub = openHub();
        assertEquals("Invites (1)", text(bobHub.findViewById(R.id.list_chat), R.id.lbl_invites_header));
        click(bobHub.findViewById(R.id.lbl_invites_header));
        bingo_Chat_v2_AddActivity invites = AppTestSupport.follow(bobHub, bingo_Chat_v2_AddActivity.class);
        AppTestSupport.run(500);
        View annaRow = row(invites, R.id.list_add, "anna");
        assertEquals("Accept", text(annaRow, R.id.lbl_add));
        // Accepting finishes the invites screen and writes both sides: each user's friends array
        // holds the other's id, and anna's user_invitedArray is emptied.
        click(annaRow.findViewById(R.id.linear_action));
        assertTrue(invites.isFinishing());
        assertEquals(List.of(anna.user_id), user(bob.user_id).user_friendsArray);
        assertEquals(List.of(bob.user_id), user(anna.user_id).user_friendsArray);
        assertEquals(List.of(), user(anna.user_id).user_invitedArray);

        // The friends list is reached through the hub's more menu and shows anna under the Friends
        // title.
        click(bobHub.findViewById(R.id.img_more));
        click(bobHub.findViewById(R.id.lbl_friends));
        bingo_Chat_v2_AddActivity friends = AppTestSupport.follow(bobHub, bingo_Chat_v2_AddActivity.class);
        AppTestSupport.run(500);
        assertEquals("Friends", text(friends, R.id.lbl_title));
        assertEquals(List.of("anna"), usernames(friends, R.id.list_add));
    }

    @Test
    public void listsShowWhoIsLinkedHow() {
        bingo_User friend = person("fred", null);
        bingo_User invited = person("ivy", null);
        bingo_User inviter = person("mia", null);
        bingo_User blocked = person("ben", null);
        bingo_User blocker = person("bea", null);
        // Pia gets user_public_type 1 and quinn gets no link. The discover check below shows quinn
        // alone, so pia is left out along with every linked user.
        person("pia", u -> u.user_public_type = 1);
        person("quinn", null);
        // The callback fills anna's five arrays, and link then writes the matching array on each
        // other user so that both sides agree.
        bingo_User anna = person("anna", u -> {
            u.user_friendsArray.add(friend.user_id);
            u.user_invitedArray.add(invited.user_id);
            u.user_inviteMeArray.add(inviter.user_id);
            u.user_blockArray.add(blocked.user_id);
            u.user_blockMeArray.add(blocker.user_id);
        });
        link(friend, "user_friendsArray", anna);
        link(invited, "user_inviteMeArray", anna);
        link(inviter, "user_invitedArray", anna);
        link(blocked, "user_blockMeArray", anna);
        link(blocker, "user_blockArray", anna);

        bingo_Chat_v2_MainActivity hub = openHub();
        // Each list shows one person. The blocked list has ben, whom anna blocked, while bea, who
        // blocked anna, appears in none of the lists checked here.
        assertEquals(List.of("quinn"), usernames(list(hub, 0), R.id.list_add));
        assertEquals(List.of("fred"), usernames(list(hub, R.id.lbl_friends), R.id.list_add));
        assertEquals(List.of("ivy"), usernames(list(hub, R.id.lbl_invited), R.id.list_add));
        assertEquals(List.of("mia"), usernames(list(hub, R.id.lbl_invite_me), R.id.list_add));
        assertEquals(List.of("ben"), usernames(list(hub, R.id.lbl_block), R.id.list_add));

        // with no one in a list, the hub says so and opens nothing
        FirebaseFirestore.getInstance().collection("bingo_users").document(anna.user_id)
                .update("user_blockArray", List.of());
        AppTestSupport.run(0);
        // After user_blockArray is emptied in the stored document, the block option shows a toast
        // and no activity is started.
        click(hub.findViewById(R.id.img_more));
        click(hub.findViewById(R.id.lbl_block));
        assertEquals("You have not blocked anyone.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, org.robolectric.Shadows.shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void friendStatesMove() {
        bingo_User ivy = person("ivy", null);
        bingo_User mia = person("mia", null);
        bingo_User fred = person("fred", null);
        bingo_User erin = person("erin", null);
        bingo_User anna = person("anna", u -> {
            u.user_invitedArray.add(ivy.user_id);
            u.user_inviteMeArray.add(mia.user_id);
            u.user_friendsArray.add(fred.user_id);
            // A daily invite limit of 0 makes the first add below be refused.
            u.user_inviteDailyLimit = 0;
        });
        link(ivy, "user_inviteMeArray", anna);
        link(mia, "user_invitedArray", anna);
        link(fred, "user_friendsArray", anna);
        // Anna's message to erin gives erin a conversation in anna's hub, which blocking hides and
        // unblocking brings back.
        bingo_Utils.sendMessage(user(anna.user_id), user(erin.user_id), "hi erin", r -> { }, 0);
        AppTestSupport.run(0);
        bingo_Chat_v2_MainActivity hub = openHub();

        // no invites left today: adding is refused
        bingo_Chat_v2_AddActivity discover = list(hub, 0);
        click(row(discover, R.id.list_add, "erin").findViewById(R.id.linear_action));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invite_limit_full_message), ShadowToast.getTextOfLatestToast());
        // Erin's user_inviteMeArray stays empty, so the refused add wrote nothing.
        assertEquals(List.of(), user(erin.user_id).user_inviteMeArray);

        // blocking asks first and marks the conversation on both sides; unblocking undoes it
        click(row(discover, R.id.list_add, "erin").findViewById(R.id.btn_block));
        assertEquals("Do you want to block this user?", text(popover(discover), R.id.lbl_info1));
        assertEquals("A blocked user cannot send you messages.", text(popover(discover), R.id.lbl_info2));
        // Confirming writes both users' block arrays and a convo_user_type on each side's
        // chat_list entry. The two sides get different values: 12 on the blocker's entry and 21 on
        // the blocked user's.
        click(popover(discover).findViewById(R.id.lbl_action));
        assertEquals(List.of(erin.user_id), user(anna.user_id).user_blockArray);
        assertEquals(List.of(anna.user_id), user(erin.user_id).user_blockMeArray);
        assertEquals(12L, data("bingo_chat/" + anna.user_id + "/chat_list/" + erin.user_id).get("convo_user_type"));
        assertEquals(21L, data("bingo_chat/" + erin.user_id + "/chat_list/" + anna.user_id).get("convo_user_type"));
        // The discover screen finishes, and the hub's conversation list is empty because erin's
        // conversation is now hidden.
        assertTrue(discover.isFinishing());
        assertEquals(List.of(), usernames(hub, R.id.list_chat));

        // Unblocking from the block list is a single tap with no popover. It clears both arrays,
        // resets erin's entry to 0 and brings erin's conversation back.
        click(row(list(hub, R.id.lbl_block), R.id.list_add, "erin").findViewById(R.id.linear_action));
        assertEquals(List.of(), user(anna.user_id).user_blockArray);
        assertEquals(List.of(), user(erin.user_id).user_blockMeArray);
        assertEquals(0L, data("bingo_chat/" + erin.user_id + "/chat_list/" + anna.user_id).get("convo_user_type"));
        assertEquals(List.of("erin"), usernames(hub, R.id.list_chat));

        // cancel my invite, reject mia's
        click(row(list(hub, R.id.lbl_invited), R.id.list_add, "ivy").findViewById(R.id.linear_action));
        click(row(list(hub, R.id.lbl_invite_me), R.id.list_add, "mia").findViewById(R.id.btn_block));
        // On the invited list, linear_action cancelled anna's invite to ivy; on the invite_me
        // list, btn_block rejected mia's invite. Each clears the ids on both users.
        assertEquals(List.of(), user(ivy.user_id).user_inviteMeArray);
        assertEquals(List.of(), user(mia.user_id).user_invitedArray);
        bingo_User me = user(anna.user_id);
        assertEquals(List.of(), me.user_invitedArray);
        assertEquals(List.of(), me.user_inviteMeArray);

        // removing a friend asks first
        bingo_Chat_v2_AddActivity friends = list(hub, R.id.lbl_friends);
        click(row(friends, R.id.list_add, "fred").findViewById(R.id.linear_action));
        assertEquals("Do you want to remove this friend?", text(popover(friends), R.id.lbl_info1));
        // Until the popover's action is tapped, fred is still a friend: the first tap only asks.
        assertEquals(List.of(fred.user_id), user(anna.user_id).user_friendsArray);
        click(popover(friends).findViewById(R.id.lbl_action));
        // Confirming removes the link from both anna and fred.
        assertEquals(List.of(), user(anna.user_id).user_friendsArray);
        assertEquals(List.of(), user(fred.user_id).user_friendsArray);
    }

    /** Opens a people list from the hub: 0 is the add button, else the label of the hub's options. */
    private static bingo_Chat_v2_AddActivity list(bingo_Chat_v2_MainActivity hub, int label) {
        // A label of 0 means the add button; any other value is a view id in the more menu, which
        // is opened first. Every call starts a new AddActivity from the hub and follows it.
        if (label == 0) {
            click(hub.findViewById(R.id.img_add));
        } else {
            click(hub.findViewById(R.id.img_more));
            click(hub.findViewById(label));
        }
        bingo_Chat_v2_AddActivity list = AppTestSupport.follow(hub, bingo_Chat_v2_AddActivity.class);
        AppTestSupport.run(500);
        return list;
    }

    /** Adds the other user's id to one of the user's lists, as the other side of a link. */
    private static void link(bingo_User user, String field, bingo_User other) {
        // Sets the field to a list holding just the other user's id, replacing whatever the field
        // held; for the fresh users here that amounts to adding one id.
        List<String> ids = new java.util.ArrayList<>(List.of(other.user_id));
        FirebaseFirestore.getInstance().collection("bingo_users").document(user.user_id).update(field, ids);
        AppTestSupport.run(0);
    }

    @Test
    public void hubLoadsLeaveNoDialogOrListenerBehind() throws Exception {
        bingo_User bob = person("bob", null);
        bingo_User anna = person("anna", null);
        // There is one conversation, anna to bob, so a finished load shows exactly bob.
        bingo_Utils.sendMessage(user(anna.user_id), user(bob.user_id), "hello bob", r -> { }, 0);
        AppTestSupport.run(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), bingo_Chat_v2_MainActivity.class);

        // a pull to refresh while the list is still loading: no dialog stays up
        ActivityController<bingo_Chat_v2_MainActivity> hub = started(intent);
        // Runs main-looper tasks one at a time until two dialogs have been shown or 50 tasks have
        // run, so the pull below lands while the first load is still under way.
        for (int i = 0; i < 50 && ShadowDialog.getShownDialogs().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // After the pull, the list shows bob and every dialog shown so far is closed.
        pullToRefresh(hub.get().findViewById(R.id.swipe_chatList));
        assertEquals(List.of("bob"), usernames(hub.get(), R.id.list_chat));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        hub.pause().stop().destroy();

        // the hub is left before the user has loaded: the list is not loaded into it afterwards
        ActivityController<bingo_Chat_v2_MainActivity> left = started(intent).pause().stop().destroy();
        // The second hub was destroyed before anything it asked for was answered. After this run
        // its list still has no adapter, so the late answer is not applied to it.
        AppTestSupport.run(500);
        assertNull(((ListView) left.get().findViewById(R.id.list_chat)).getAdapter());

        // the user record is gone: the hub stays open
        FirebaseFirestore.getInstance().collection("bingo_users").document(anna.user_id).delete();
        // With anna's user document deleted, a newly opened hub is still not finishing.
        assertFalse(openHub().isFinishing());
    }

    /** The hub brought to the foreground, with nothing it asked for answered yet. */
    private static ActivityController<bingo_Chat_v2_MainActivity> started(Intent intent) {
        // No AppTestSupport.run follows the lifecycle calls, so the caller decides when pending
        // backend work proceeds.
        return Robolectric.buildActivity(bingo_Chat_v2_MainActivity.class, intent).create().start().postCreate(null).resume();
    }

    /** The user's pull: the layout calls its refresh listener. */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // SwipeRefreshLayout's setRefreshing does not call its listener, so the private mListener
        // field is read by reflection and called as a user's pull would call it. The run
        // afterwards lets the refresh's work proceed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppTestSupport.run(500);
    }
}
