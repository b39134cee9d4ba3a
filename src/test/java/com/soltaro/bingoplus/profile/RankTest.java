/*
 * Robolectric tests of the lobby's rank screen. other() writes players straight into bingo_users,
 * and openRank then creates the signed-in anna with a chosen chip count, builds the lobby and taps
 * its rank button. The list rows are read by building them from the list's adapter. Tapping a row
 * opens a pager of user cards, and cardButton finds a card's button by the list position in its
 * tag. Gifts, greetings and friend requests go through those cards and are checked in the stored
 * documents. The fields lobby and me are set by openRank, which has to run before any helper.
 */
package com.soltaro.bingoplus.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_Rank;
import com.soltaro.bingoplus.objects.bingo_User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Job 17: the rank, opened from the lobby's rank button. */
@RunWith(RobolectricTestRunner.class)
public class RankTest {
    private bingo_SaloonActivity lobby;
    private bingo_User me;

    @Before
    public void setUp() {
        // Each test starts from a freshly prepared backend, so players written by one test never
        // rank in another.
        AppTestSupport.freshBackend();
    }

    @Test
    public void topByChipsAndByPoints() {
        // The arguments are chips, wins, cinkos and losses, in that order.
        other("bob", 300, 1, 0, 0);
        other("carol", 200, 5, 2, 0);
        other("dave", 100, 0, 0, 3);
        openRank(500);

        // By chips, anna's 500 puts her above bob's 300, carol's 200 and dave's 100.
        assertRows("Me 500", "bob 300", "carol 200", "dave 100");
        view(R.id.btn_online).performClick();
        AppTestSupport.run(500);
        // The expected points fit 100 per win and 10 per cinko: carol has 5×100 + 2×10 = 520, bob
        // has 1×100 = 100, and dave's 3 losses add nothing.
        assertRows("carol 520", "bob 100", "Me 0", "dave 0");
    }

    @Test
    public void rankShowsTheTop100() {
        // These 100 players hold 1000 to 1099 chips, all above anna's 10, so by chips she falls
        // outside the top 100.
        for (int i = 0; i < 100; i++) {
            other("user" + i, 1000 + i, 0, 0, 0);
        }
        // pat holds 5 chips but 3 wins, so by points pat's 300 leads.
        other("pat", 5, 3, 0, 0);
        openRank(10);

        ListView list = view(R.id.list_rank);
        assertEquals(100, list.getAdapter().getCount());
        // user99 holds the most chips (1099), so it heads the list.
        assertEquals("user99", rowTitle(0));
        // Every row's rank_user_id is compared against anna's id, which shows she is missing from
        // the whole list and not just from the first rows.
        for (int i = 0; i < 100; i++) {
            assertFalse(me.user_id.equals(((bingo_Rank) list.getAdapter().getItem(i)).rank_user_id));
        }

        // By points every player counts, however few chips he holds.
        view(R.id.btn_online).performClick();
        AppTestSupport.run(500);
        // The list is still capped at 100 of the 102 players.
        assertEquals(100, ((ListView) view(R.id.list_rank)).getAdapter().getCount());
        assertRows("pat 300");
    }

    @Test
    public void giftGoesToTheCardShown() {
        other("bob", 300, 0, 0, 0);
        other("carol", 200, 0, 0, 0);
        openRank(500);

        // Row 1 is bob, because anna's 500 chips come first; the card pager then opens at his
        // card.
        shadowOf((ListView) view(R.id.list_rank)).performItemClick(1);
        AppTestSupport.run(0);
        ((ViewPager) view(R.id.viewPage_users)).setCurrentItem(2);
        // Moving the pager to page 2 shows carol's card, so the gift has to go to the card on
        // screen and not to the row that was tapped.
        AppTestSupport.run(0);
        cardButton(R.id.img_gift, 2).performClick();
        AppTestSupport.run(200);

        Dialog gift = ShadowDialog.getLatestDialog();
        // The gift dialog names carol, the user of the card shown.
        assertEquals("carol", ((TextView) gift.findViewById(R.id.lbl_username)).getText().toString());
        // Meanwhile carol wins 100 chips at her desk and I win 50 at mine.
        FirebaseFirestore.getInstance().collection("bingo_users").document("carol-id").update("user_chip", 300);
        // These two updates land while the dialog is open; the totals below show that the gift is
        // applied to the new values and not to the ones read when the dialog opened.
        FirebaseFirestore.getInstance().collection("bingo_users").document(me.user_id).update("user_chip", 550);
        AppTestSupport.run(0);
        // btn_b is the 25-chip amount, the same label the next test checks.
        gift.findViewById(R.id.btn_b).performClick();
        gift.findViewById(R.id.btn_send).performClick();
        AppTestSupport.run(500);

        assertEquals("anna " + lobby.getString(R.string.send_gift_message, 25), alertMessage());
        // Sending closes the card pager.
        assertEquals(View.GONE, view(R.id.frame_users).getVisibility());
        // Carol ends with 300 + 25 = 325, and anna with 550 − 25 = 525; bob keeps his 300.
        assertEquals(325L, doc("bingo_users", "carol-id").get("user_chip"));
        assertEquals(300L, doc("bingo_users", "bob-id").get("user_chip"));
        Map<String, Object> mine = doc("bingo_users", me.user_id);
        assertEquals(525L, mine.get("user_chip"));
        // The day's remaining allowance drops to 75 after the 25-chip gift.
        assertEquals(75L, ((Map<?, ?>) mine.get("user_giftLimit")).get("GiftVal"));
    }

    @Test
    public void giftRefusedWithoutChipsOrAllowance() {
        other("bob", 300, 0, 0, 0);
        // anna holds only 100 chips, below bob's 300, so bob fills row 0 and his card is at
        // position 0.
        openRank(100);

        shadowOf((ListView) view(R.id.list_rank)).performItemClick(0);
        AppTestSupport.run(0);
        cardButton(R.id.img_gift, 0).performClick();
        // With 100 chips the gift is refused before any dialog opens.
        assertEquals(lobby.getString(R.string.less_chip_process), alertMessage());

        // Enough chips but no allowance left gives a different refusal.
        allowance(500, 0);
        cardButton(R.id.img_gift, 0).performClick();
        assertEquals(lobby.getString(R.string.gift_less_amount_alert), alertMessage());

        // With 40 left, btn_d is disabled, btn_c shows 40, capped to what is left, and btn_b still
        // offers 25.
        allowance(500, 40);
        cardButton(R.id.img_gift, 0).performClick();
        AppTestSupport.run(200);
        Dialog gift = ShadowDialog.getLatestDialog();
        assertFalse(gift.findViewById(R.id.btn_d).isEnabled());
        assertEquals("40", ((TextView) gift.findViewById(R.id.btn_c)).getText().toString());
        assertEquals("25", ((TextView) gift.findViewById(R.id.btn_b)).getText().toString());
        // the first amount starts chosen, and the rest left is counted from it
        assertEquals(lobby.getString(R.string.chip_remain, "30"), ((TextView) gift.findViewById(R.id.lbl_userChip)).getText().toString());
        // The dialog only opened and nothing was sent, so bob still holds 300.
        assertEquals(300L, doc("bingo_users", "bob-id").get("user_chip"));
    }

    @Test
    public void cardSaysHelloAndSendsAFriendRequest() {
        other("bob", 300, 0, 0, 0);
        openRank(500);

        // Row 1 is bob here, because anna's 500 chips put her first.
        shadowOf((ListView) view(R.id.list_rank)).performItemClick(1);
        AppTestSupport.run(0);
        cardButton(R.id.img_message, 1).performClick();
        // The message button first asks whether to greet bob by name.
        assertEquals(lobby.getString(R.string.send_message_user, "bob"), alertMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AppTestSupport.run(500);
        // The greeting is stored under bingo_chat/bob-id in a subcollection named by anna's id;
        // run(0) completes the read.
        Task<QuerySnapshot> chat = FirebaseFirestore.getInstance().collection("bingo_chat").document("bob-id")
                .collection(me.user_id).get();
        AppTestSupport.run(0);
        assertEquals(lobby.getString(R.string.hello), chat.getResult().getDocuments().get(0).get("chat_message"));

        cardButton(R.id.img_invite_new, 1).performClick();
        AppTestSupport.run(500);
        // The request is stored on both sides: bob's id in anna's invited list and anna's id in
        // bob's list.
        assertEquals(List.of("bob-id"), doc("bingo_users", me.user_id).get("user_invitedArray"));
        // Anna's daily limit drops to 99 after one request.
        assertEquals(99L, doc("bingo_users", me.user_id).get("user_inviteDailyLimit"));
        assertEquals(List.of(me.user_id), doc("bingo_users", "bob-id").get("user_inviteMeArray"));
        // The invite button is disabled once the request is sent.
        assertFalse(cardButton(R.id.img_invite_new, 1).isEnabled());
    }

    /** Sets my chips and what is left of today's gift allowance, then taps the list's first row again. */
    private void allowance(int chips, long left) {
        // The lobby's in-memory gift limit is copied, so its other keys are kept and only GiftVal
        // is replaced.
        Map<String, Object> limit = new java.util.HashMap<>(lobby.bingoUser.user_giftLimit);
        limit.put("GiftVal", left);
        // Chips and limit change in one update, and the pause before the tap lets the lobby see
        // the change, so the card reopens with the new values.
        FirebaseFirestore.getInstance().collection("bingo_users").document(me.user_id)
                .update("user_chip", chips, "user_giftLimit", limit);
        AppTestSupport.run(200);
        shadowOf((ListView) view(R.id.list_rank)).performItemClick(0);
        AppTestSupport.run(0);
    }

    /** Writes another player's document, as their own sign-up would have. */
    private static void other(String username, int chips, int wins, int cinkos, int losses) {
        bingo_User user = new bingo_User(RuntimeEnvironment.getApplication());
        // The id is the username plus "-id", which is how the tests address "bob-id" and
        // "carol-id".
        user.user_id = username + "-id";
        user.username = username;
        user.user_type = 1;
        user.user_chip = chips;
        user.user_victoryGameCount = wins;
        user.user_cinkoCount = cinkos;
        user.user_loseGameCount = losses;
        // set writes the whole bingo_User as the document's fields.
        FirebaseFirestore.getInstance().collection("bingo_users").document(user.user_id).set(user);
    }

    /** Makes the signed-in user (signed in on this device), opens the lobby and taps the rank button. */
    private void openRank(int chips) {
        // As in openRank's own comment, the token is fetched and completed first, so the user
        // document carries this device's token.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        AppTestSupport.run(0);
        me = AppTestSupport.newUser("anna", "anna@example.com", "secret1", chips, u -> {
            u.user_token = token.getResult();
            u.user_type = 1;
        });
        // setup() takes the lobby through create, start and resume; the wait lets it load before
        // the rank button is tapped.
        lobby = Robolectric.buildActivity(bingo_SaloonActivity.class).setup().get();
        AppTestSupport.run(1000);
        lobby.findViewById(R.id.img_rank).performClick();
        AppTestSupport.run(500);
    }

    private void assertRows(String... rows) {
        for (int i = 0; i < rows.length; i++) {
            // Each row is built fresh from the adapter with no view to reuse and no parent, so the
            // check reads the adapter's own data for that position.
            View row = ((ListView) view(R.id.list_rank)).getAdapter().getView(i, null, null);
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.lbl_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.lbl_point)).getText());
        }
    }

    private String rowTitle(int i) {
        View row = ((ListView) view(R.id.list_rank)).getAdapter().getView(i, null, null);
        return ((TextView) row.findViewById(R.id.lbl_title)).getText().toString();
    }

    /** The button of the card for the given list position, among the pages the pager holds. */
    private View cardButton(int id, int position) {
        // The pager holds only some pages as children at a time, so cards are matched by their tag
        // and not by child index.
        ViewGroup pager = view(R.id.viewPage_users);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(id);
            // Integer.valueOf keeps the comparison by value, because the tag is a boxed list
            // position.
            if (Integer.valueOf(position).equals(button.getTag())) {
                return button;
            }
        }
        // Reached when no page held by the pager carries that position's card.
        throw new AssertionError("no card for position " + position);
    }

    private <T extends View> T view(int id) {
        // The fragment is looked up by its tag "rank"; requireView throws if the screen is not
        // showing.
        return lobby.getSupportFragmentManager().findFragmentByTag("rank").requireView().findViewById(id);
    }

    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lbl_message)).getText().toString();
    }

    private static Map<String, Object> doc(String collection, String id) {
        // Returns null when the document does not exist.
        return AppTestSupport.doc(collection + "/" + id);
    }
}
