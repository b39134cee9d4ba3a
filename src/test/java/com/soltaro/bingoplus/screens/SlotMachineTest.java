/*
 * Drives the lobby's slot machine for a user created with a chosen chip count, rights and last
 * slot date, then checks the screen's labels and the user's stored document. openSlot builds a new
 * lobby per test and opens the slot fragment; spin clicks play and waits for the spin to finish;
 * stopReels calls the fragment's result step by reflection so payouts can be tested on chosen
 * symbols. user() reads chips, rights and date back from bingo_users.
 */
package com.soltaro.bingoplus.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.fragments.bingo_SlotFragment;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.utils.bingo_Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/** Job 18, the slot machine opened from the lobby's img_openSlot. */
@RunWith(RobolectricTestRunner.class)
public class SlotMachineTest {
    private bingo_SaloonActivity lobby;
    private String uid;

    @Before
    public void setUp() {
        // Only the backend is reset here, because each test creates its own user through openSlot.
        AppTestSupport.freshBackend();
    }

    @Test
    public void dailyFreeSpinTopsRightsUpToFive() {
        openSlot(500, 2, "");
        // A slot date other than today makes this the day's free spin: play reads Free and the bet
        // is 100.
        assertEquals("Free", text(R.id.btn_play));
        assertEquals("100", text(R.id.lbl_betvalue));

        spin();

        int win = Integer.parseInt(text(R.id.lbl_win));
        Map<String, Object> user = user();
        // Nothing is staked, so the balance only gains the win, and the rights rise from 2 to 5.
        assertEquals(5L, user.get("user_slotRights"));
        assertEquals(500L + win, user.get("user_chip"));
        assertEquals(today(), user.get("user_slotDate"));
        assertEquals("5", text(R.id.btn_play));
    }

    @Test
    public void paidSpinTakesTheStepBetAndPays() {
        openSlot(500, 3, today());
        // Today's date is already stored, so the spin is paid: play shows the 3 rights and the bet
        // starts at 10.
        assertEquals("3", text(R.id.btn_play));
        assertEquals("10", text(R.id.lbl_betvalue));

        click(R.id.frame_betView);
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.frame_bets).getVisibility());
        // lbl_50 sets the step and img_plusSlot adds it, 10 + 50 = 60; the chips label shows the
        // balance less the bet, 500 - 60 = 440.
        click(R.id.lbl_50);
        click(R.id.img_plusSlot);
        assertEquals("60", text(R.id.lbl_betvalue));
        assertEquals("440", text(R.id.lbl_chips));

        spin();

        int win = Integer.parseInt(text(R.id.lbl_win));
        // The win is the bet of 60 times one of the table's multipliers 0, 1, 2, 3 or 5.
        assertTrue(Arrays.asList(0, 60, 120, 180, 300).contains(win));
        Map<String, Object> user = user();
        assertEquals(2L, user.get("user_slotRights"));
        assertEquals(500L - 60 + win, user.get("user_chip"));
        assertEquals("2", text(R.id.btn_play));
    }

    /** The last 10 chips are lost on reels that match nothing; the bet of 10 is still set, but play spins no more. */
    @Test
    public void noPaidSpinWithoutChips() throws Exception {
        openSlot(10, 3, today());
        // Symbols 0, 1, 2 match nothing, so the bet of 10 is lost and the balance drops to 0; the
        // result step also uses a right, 3 to 2.
        stopReels(0, 1, 2);
        AppTestSupport.run(0);
        assertEquals(":(", text(R.id.btn_play));
        assertEquals("10", text(R.id.lbl_betvalue));

        // The refused spin stores nothing: rights stay 2 and chips stay 0.
        spin();
        assertEquals(lobby.getString(R.string.less_chip_slot), dialogText(ShadowDialog.getLatestDialog(), R.id.lbl_message));
        Map<String, Object> user = user();
        assertEquals(2L, user.get("user_slotRights"));
        assertEquals(0L, user.get("user_chip"));
    }

    @Test
    public void noRightsOffersAnAdThatGivesOne() {
        openSlot(500, 0, today());
        click(R.id.btn_play);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(lobby.getString(R.string.slot_rights_zero), dialogText(offer, R.id.lbl_message));
        // btn_second takes the ad offer; after the ad's OK the right is granted and play shows 1.
        offer.findViewById(R.id.btn_second).performClick();
        AppTestSupport.run(0);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertEquals(lobby.getString(R.string.ads_free_100), dialogText(ad, R.id.lbl_message));
        ad.findViewById(R.id.btn_ok).performClick();
        AppTestSupport.run(500);

        assertEquals(lobby.getString(R.string.chip_slot_right), dialogText(ShadowDialog.getLatestDialog(), R.id.lbl_message));
        assertEquals(1L, user().get("user_slotRights"));
        assertEquals("1", text(R.id.btn_play));
    }

    /** The code's table: three bingos 5x, three alike 3x, two bingos 3x, two alike 2x, one bingo 1x, else nothing. */
    @Test
    public void payoutTable() throws Exception {
        openSlot(1000, 9, today());
        // By the table above, 4 is the bingo symbol: 444 pays 5 x 10 = 50, 222 pays 30, 414 pays
        // 30, 131 pays 20, 084 pays 10 and 012 pays nothing.
        int[][] reels = {{4, 4, 4}, {2, 2, 2}, {4, 1, 4}, {1, 3, 1}, {0, 8, 4}, {0, 1, 2}};
        String[] wins = {"50", "30", "30", "20", "10", "0"};
        for (int i = 0; i < reels.length; i++) {
            stopReels(reels[i][0], reels[i][1], reels[i][2]);
            assertEquals(wins[i], text(R.id.lbl_win));
            AppTestSupport.run(0);
        }
        Map<String, Object> user = user();
        // Each result step stakes 10 and uses a right: 1000 - 60 + 140 = 1080 chips and 9 - 6 = 3
        // rights.
        assertEquals(1000L - 6 * 10 + 140, user.get("user_chip"));
        assertEquals(3L, user.get("user_slotRights"));
    }

    @Test
    public void betStepsStayWithinChipsAndAboveZero() {
        openSlot(30, 3, today());
        // With 30 chips, 10 + 25 = 35 would pass the balance, so the bet stays 10; with step 10 it
        // goes to 20, then 30, and then stops at 30.
        click(R.id.lbl_25);
        click(R.id.img_plusSlot);
        assertEquals("10", text(R.id.lbl_betvalue));
        click(R.id.lbl_10);
        click(R.id.img_plusSlot);
        click(R.id.img_plusSlot);
        click(R.id.img_plusSlot);
        assertEquals("30", text(R.id.lbl_betvalue));
        assertEquals("0", text(R.id.lbl_chips));
        click(R.id.lbl_25);
        // 30 - 25 = 5; the next minus would take the bet below zero, so it stays 5.
        click(R.id.img_minesSlot);
        assertEquals("5", text(R.id.lbl_betvalue));
        click(R.id.img_minesSlot);
        assertEquals("5", text(R.id.lbl_betvalue));
    }

    private void openSlot(int chips, int rights, String slotDate) {
        uid = AppTestSupport.newUser("slotty", "slotty@example.com", "secret12", chips, u -> {
            u.user_slotRights = rights;
            u.user_slotDate = slotDate;
        }).user_id;
        lobby = Robolectric.buildActivity(bingo_SaloonActivity.class).setup().get();
        AppTestSupport.run(1000);
        lobby.findViewById(R.id.img_openSlot).performClick();
        AppTestSupport.run(1000);
    }

    private void spin() {
        click(R.id.btn_play);
        // The longer run lets the spin reach its result step before lbl_win is read.
        AppTestSupport.run(4000);
    }

    private void click(int id) {
        lobby.findViewById(id).performClick();
        AppTestSupport.run(0);
    }

    private String text(int id) {
        return ((TextView) lobby.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String today() {
        // Uses the same ddMMyyyy format that the stored user_slotDate is compared against.
        return bingo_Utils.getCurrentDate("ddMMyyyy", new Date());
    }

    private Map<String, Object> user() {
        // The array holds the result because the lambda cannot assign a local; run(0) lets the
        // listener fire first, and null comes back if it did not.
        Object[] data = new Object[1];
        FirebaseFirestore.getInstance().collection("bingo_users").document(uid).get()
                .addOnSuccessListener(s -> data[0] = s.getData());
        AppTestSupport.run(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) data[0];
        return map;
    }

    /** The reels stop on the given symbols: the slot machine's own result step, which its spin ends with. */
    private void stopReels(int first, int second, int third) throws Exception {
        bingo_SlotFragment slot = (bingo_SlotFragment) lobby.getSupportFragmentManager().findFragmentByTag("slot");
        // getDeclaredMethod needs the exact parameter types, and setAccessible gets past Java's
        // access checks; any exception the method throws comes back wrapped in
        // InvocationTargetException.
        Method calculateWin = bingo_SlotFragment.class.getDeclaredMethod("calculateWin", int.class, int.class, int.class);
        calculateWin.setAccessible(true);
        calculateWin.invoke(slot, first, second, third);
    }
}
