/*
 * Checks chip gifts sent from the hub, the people list and the profile, tracing amounts through
 * the stored user_chip and the GiftVal entry of user_giftLimit. Each person starts with 500 chips
 * and, as the first test shows, a GiftVal of 100, so a 25-chip gift moves the two users to 525 and
 * 475 and leaves 75. A gift goes through a popover: tapping a segment picks the amount, and
 * lbl_send sends it.
 */
package com.soltaro.bingoplus.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Job 32: chip gifts from the hub, the people list and the profile, and the allowance they draw on. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest extends ChatTestBase {

    @Test
    public void giftFromTheHub() {
        bingo_User bob = person("bob", null);
        bingo_User anna = person("anna", null);
        bingo_Utils.sendMessage(user(anna.user_id), user(bob.user_id), "hello bob", r -> { }, 0);
        AppTestSupport.run(0);

        bingo_Chat_v2_MainActivity hub = openHubFromLobby();
        // Tapping the gift icon on bob's conversation row opens the amount popover over the hub.
        click(row(hub, R.id.list_chat, "bob").findViewById(R.id.img_gift));
        View gift = popover(hub);
        // The largest segment shows the full allowance of 100, and segment2 reads 25, which is the
        // amount sent.
        assertEquals("100", text(gift, R.id.lbl_segment4));
        click(gift.findViewById(R.id.lbl_segment2));
        assertEquals("25", text(gift, R.id.lbl_segment2));
        click(gift.findViewById(R.id.lbl_send));
        assertEquals("Your gift has been sent.", ShadowToast.getTextOfLatestToast());
        // Bob goes to 500 + 25 = 525 and anna to 500 - 25 = 475, with 100 - 25 = 75 left of her
        // allowance. The conversation's detail line becomes the gift message.
        assertEquals(525, user(bob.user_id).user_chip);
        bingo_User me = user(anna.user_id);
        assertEquals(475, me.user_chip);
        assertEquals(75L, me.user_giftLimit.get("GiftVal"));
        assertEquals("anna : a gift of 25 chips.", text(row(hub, R.id.list_chat, "bob"), R.id.lbl_detail));
    }

    @Test
    public void giftsFromListAndProfileUseUpTheAllowanceThenAnAdRestoresIt() {
        bingo_User bob = person("bob", null);
        bingo_User anna = person("anna", null);
        // Leaves anna 30 of her allowance before any screen opens.
        allowance(anna, 30);
        bingo_Chat_v2_MainActivity hub = openHub();

        // from the people list: the largest gift is what is left of the allowance
        click(hub.findViewById(R.id.img_add));
        bingo_Chat_v2_AddActivity discover = AppTestSupport.follow(hub, bingo_Chat_v2_AddActivity.class);
        AppTestSupport.run(500);
        click(row(discover, R.id.list_add, "bob").findViewById(R.id.img_gift));
        View gift = popover(discover);
        // With 30 left, segment3 reads 30 and segment4 is disabled.
        assertEquals("30", text(gift, R.id.lbl_segment3));
        assertEquals(false, gift.findViewById(R.id.lbl_segment4).isEnabled());
        click(gift.findViewById(R.id.lbl_segment3));
        click(gift.findViewById(R.id.lbl_send));
        // Bob goes from 500 to 530, the list row's coin label follows, and anna's allowance is
        // used up at 0.
        assertEquals(530, user(bob.user_id).user_chip);
        assertEquals("530", text(row(discover, R.id.list_add, "bob"), R.id.lbl_coins));
        assertEquals(0L, user(anna.user_id).user_giftLimit.get("GiftVal"));

        // from the profile: nothing left, so an ad is offered; watching it restores the allowance
        click(row(discover, R.id.list_add, "bob").findViewById(R.id.linear_chat));
        bingo_Chat_v2_ChatActivity chat = AppTestSupport.follow(discover, bingo_Chat_v2_ChatActivity.class);
        AppTestSupport.run(500);
        click(chat.findViewById(R.id.img_more));
        bingo_Chat_v2_ProfileActivity profile = AppTestSupport.follow(chat, bingo_Chat_v2_ProfileActivity.class);
        AppTestSupport.run(500);
        // Tapping send with nothing left brings up an alert instead of the popover. Two rounds of
        // send and OK end with the alert saying the gift chips were added, and GiftVal is back at
        // 100.
        click(profile.findViewById(R.id.lbl_send_gift));
        assertEquals("You do not have enough chips. Do you want to get more?", alertMessage());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        click(profile.findViewById(R.id.lbl_send_gift));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertEquals("Your gift chips have been added.", alertMessage());
        assertEquals(100L, user(anna.user_id).user_giftLimit.get("GiftVal"));

        click(profile.findViewById(R.id.lbl_send_gift));
        click(popover(profile).findViewById(R.id.lbl_segment1));
        click(popover(profile).findViewById(R.id.lbl_send));
        assertEquals("Your gift has been sent.", ShadowToast.getTextOfLatestToast());
        // Segment1 sends 10: bob reaches 530 + 10 = 540, shown on the profile; anna reaches 500 -
        // 30 - 10 = 460; and her allowance drops to 100 - 10 = 90.
        assertEquals(540, user(bob.user_id).user_chip);
        assertEquals("540", text(profile, R.id.lbl_chips));
        assertEquals(460, user(anna.user_id).user_chip);
        assertEquals(90L, user(anna.user_id).user_giftLimit.get("GiftVal"));
    }

    @Test
    public void giftCountsOnTheChipsStoredWhenSent() {
        bingo_User bob = person("bob", null);
        bingo_User anna = person("anna", null);
        bingo_Utils.sendMessage(user(anna.user_id), user(bob.user_id), "hello bob", r -> { }, 0);
        AppTestSupport.run(0);
        bingo_Chat_v2_MainActivity hub = openHubFromLobby();

        // both win chips at a desk while the hub is open
        FirebaseFirestore.getInstance().collection("bingo_users").document(bob.user_id).update("user_chip", 700);
        // Both balances change in the stored documents after the hub has already loaded them.
        FirebaseFirestore.getInstance().collection("bingo_users").document(anna.user_id).update("user_chip", 800);
        AppTestSupport.run(0);
        click(row(hub, R.id.list_chat, "bob").findViewById(R.id.img_gift));
        View gift = popover(hub);
        click(gift.findViewById(R.id.lbl_segment2));
        click(gift.findViewById(R.id.lbl_send));
        assertEquals("Your gift has been sent.", ShadowToast.getTextOfLatestToast());
        // The 25 chips are added to and taken from the newer stored values, 700 and 800, not the
        // 500 the hub loaded.
        assertEquals(725, user(bob.user_id).user_chip);
        assertEquals(775, user(anna.user_id).user_chip);
    }

    /** Sets what is left of the user's gift allowance today. */
    private static void allowance(bingo_User user, long left) {
        // Copies the stored map and replaces just GiftVal, so the map written back keeps its other
        // entries.
        Map<String, Object> limit = new HashMap<>(user(user.user_id).user_giftLimit);
        limit.put("GiftVal", left);
        FirebaseFirestore.getInstance().collection("bingo_users").document(user.user_id).update("user_giftLimit", limit);
        AppTestSupport.run(0);
    }

    @Test
    public void giftFromTheProfileWithoutOwnUserRecordSaysSo() {
        bingo_User bob = person("bob", null);
        bingo_User anna = person("anna", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), bingo_Chat_v2_ProfileActivity.class);
        intent.putExtra("user_id", bob.user_id);
        // The profile is for bob, seen by anna, who is the signed-in account.
        bingo_Chat_v2_ProfileActivity profile = Robolectric.buildActivity(bingo_Chat_v2_ProfileActivity.class, intent).setup().get();
        AppTestSupport.run(500);
        // Anna's own user document is deleted after the profile has loaded, so the tap below finds
        // no record for the sender and shows the general error alert.
        FirebaseFirestore.getInstance().collection("bingo_users").document(anna.user_id).delete();
        click(profile.findViewById(R.id.lbl_send_gift));
        assertEquals(profile.getString(R.string.general_error), alertMessage());
    }
}
