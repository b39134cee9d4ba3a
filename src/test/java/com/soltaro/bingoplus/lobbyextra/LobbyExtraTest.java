/*
 * Robolectric tests cover the lobby's extra features: rewarded-ad bonus chips and their countdown,
 * the chip shop and its signature check, and the first-run tour. They also cover screens kept
 * across configuration changes and the server settings for bet limits, app version and penalties.
 * Each test seeds the backend through the static helpers and opens the lobby with openLobby, which
 * keeps the controller and activity in fields. It then clicks views and answers alerts found by
 * their message text, and an AppTestSupport.run call follows every write or click. The purchase
 * signing key is a static on BillingClient that tearDown clears after each test.
 */
package com.soltaro.bingoplus.lobbyextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.main.bingo_HomeActivity;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Lobby jobs 14, 15, 22 and 23: bonus chips, the shop, the first-run tour, server settings, version and penalty. */
@RunWith(RobolectricTestRunner.class)
public class LobbyExtraTest {
    /**
     * Set by openLobby; tests that remake the activity refresh it from controller.get().
     */
    private bingo_SaloonActivity lobby;
    private org.robolectric.android.controller.ActivityController<bingo_SaloonActivity> controller;

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        // The user has the lobby music off (the profile's setting): Robolectric's media player slows down with every
        // loop of the looping lobby music, and some of these tests run the lobby for a minute.
        RuntimeEnvironment.getApplication().getSharedPreferences("PUS", 0).edit().putInt("musicIsOn", 0).commit();
    }

    @After
    public void tearDown() {
        // The key is static, so clearing it keeps one test's signing key out of later tests in the
        // same JVM.
        BillingClient.testPurchaseSigningKey = null;
    }

    // ---- helpers

    private static bingo_User user(int chips, Consumer<bingo_User> change) {
        // Makes the test user with a fixed name, email and password and the given chips; change
        // may be null, otherwise it edits the user first.
        return AppTestSupport.newUser("lexi", "lexi@example.com", "secret1", chips, change);
    }

    /**
     * Each call builds a new lobby to the resumed, visible state and replaces both fields, so a
     * second call reads the stored user afresh.
     */
    private bingo_SaloonActivity openLobby() {
        controller = Robolectric.buildActivity(bingo_SaloonActivity.class).setup();
        lobby = controller.get();
        AppTestSupport.run(1000);
        return lobby;
    }

    private static Map<String, Object> doc(String collection, String id) {
        return AppTestSupport.doc(collection + "/" + id);
    }

    private static void put(String collection, String id, Map<String, Object> data) {
        FirebaseFirestore.getInstance().collection(collection).document(id).set(data);
        // A 500 ms run follows the write, time for an open lobby to react to the changed document.
        AppTestSupport.run(500);
    }

    private static void update(String collection, String id, String field, Object value) {
        FirebaseFirestore.getInstance().collection(collection).document(id).update(field, value);
        AppTestSupport.run(500);
    }

    private static long number(Map<String, Object> doc, String field) {
        // Firestore returns whole numbers as Long, so the field is read through Number.
        return ((Number) doc.get(field)).longValue();
    }

    private void click(int id) {
        lobby.findViewById(id).performClick();
        AppTestSupport.run(1000);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The showing dialog that holds the given view, newest first. */
    private static Dialog dialogWith(int id) {
        // Returns null instead of failing when no showing dialog has the view.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The showing alert with the given message, or null. */
    private static Dialog alert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A null result proves an alert is absent; a match is a showing dialog whose
            // lbl_message text equals message.
            if (d.isShowing() && d.findViewById(R.id.lbl_message) != null && message.equals(text(d.getWindow().getDecorView(), R.id.lbl_message))) {
                return d;
            }
        }
        return null;
    }

    private static void answer(Dialog d, int button) {
        d.findViewById(button).performClick();
        AppTestSupport.run(1000);
    }

    private static List<String> items(Spinner spinner) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // The bet and player-count spinners hold strings, so each item is cast to String.
            list.add((String) spinner.getAdapter().getItem(i));
        }
        return list;
    }

    private static String s(int id, Object... args) {
        // The args fill the resource's format arguments, as the chip count does in chip_bought.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    // ---- job 14: bonus chips by a rewarded ad

    @Test
    public void bonusChipsByRewardedAdThenCountdown() {
        // 500 chips plus the 100-chip rewarded bonus give 600.
        String uid = user(500, null).user_id;
        openLobby();
        click(R.id.frame_bonus_chip);
        // OK on the ads_free_100 offer plays the rewarded ad; the chip_bought alert for 100
        // confirms the reward.
        answer(alert(s(R.string.ads_free_100)), R.id.btn_ok);

        assertNotNull(alert(s(R.string.chip_bought, "100")));
        Map<String, Object> u = doc("bingo_users", uid);
        assertEquals(600, number(u, "user_chip"));
        // The label reads 09 minutes and some seconds, so under ten minutes remain, and
        // user_rewardTime lies more than nine minutes ahead.
        assertTrue(number(u, "user_rewardTime") > System.currentTimeMillis() + 9 * 60000);
        assertEquals("600", text(lobby.getWindow().getDecorView(), R.id.lbl_chip));
        assertTrue(text(lobby.getWindow().getDecorView(), R.id.lbl_bonus).matches("09:\\d\\d"));
        assertFalse(lobby.findViewById(R.id.frame_bonus_chip).isEnabled());

        // back in the lobby later, still in the countdown: how long is left
        openLobby();
        click(R.id.frame_bonus_chip);
        Dialog wait = dialogWith(R.id.lbl_message);
        assertTrue(text(wait.getWindow().getDecorView(), R.id.lbl_message).matches(s(R.string.please_wait) + ": 09:\\d\\d"));
        assertEquals(600, number(doc("bingo_users", uid), "user_chip"));
    }

    /** The countdown's end frees the bonus again and clears user_rewardTime. */
    @Test
    public void countdownEndOffersTheAdAgain() {
        // 60 seconds are left at open, so the label reads 00 minutes; the 61000 ms run passes the
        // end.
        String uid = user(500, u -> u.user_rewardTime = System.currentTimeMillis() + 60000).user_id;
        openLobby();
        assertTrue(text(lobby.getWindow().getDecorView(), R.id.lbl_bonus).matches("00:[0-5]\\d"));
        AppTestSupport.run(61000);
        assertEquals(s(R.string.bonus_chip), text(lobby.getWindow().getDecorView(), R.id.lbl_bonus));
        // At the end the lobby writes user_rewardTime back to 0 and shows the bonus label, and the
        // next click offers the ad again.
        assertEquals(0, number(doc("bingo_users", uid), "user_rewardTime"));
        click(R.id.frame_bonus_chip);
        assertNotNull(alert(s(R.string.ads_free_100)));
    }

    // ---- job 15: buy chips

    @Test
    public void shopListsFivePacksAndAnUnpaidPurchaseChangesNothing() {
        String uid = user(500, null).user_id;
        openLobby();
        // Without the bingo_AndroidPurchaseID document the shop does not open and the lobby shows
        // general_error.
        click(R.id.frame_buy_chip);
        Dialog error = alert(s(R.string.general_error));
        assertNotNull(error);
        answer(error, R.id.btn_ok);

        // With no purchase signing key set, the btn_first purchase brings no chips: the balance
        // stays 500 and no chip_bought alert for 1000 shows.
        put("bingo_AndroidPurchaseID", "purchase", Collections.singletonMap("purchaseID", "licence-key-of-the-run"));
        click(R.id.frame_buy_chip);
        View shop = lobby.getWindow().getDecorView();
        // The first pack costs $0.99 for 1000 chips and the fifth $29.99 for 50000.
        assertEquals("$0.99", text(shop, R.id.lbl_first));
        assertEquals("1000 Chips", text(shop, R.id.lbl_1000));
        assertEquals("$29.99", text(shop, R.id.lbl_fifth));
        assertEquals("50000 Chips", text(shop, R.id.lbl_50000));
        click(R.id.btn_first);
        assertEquals(500, number(doc("bingo_users", uid), "user_chip"));
        assertNull(alert(s(R.string.chip_bought, "1000")));
    }

    /** The one paid store: a purchase counts only when its signature checks against the licence key. */
    @Test
    public void paidPurchaseAddsChipsOnlyWithValidSignature() throws Exception {
        // The public half of licence becomes the key the lobby checks purchases against. The other
        // pair signs a purchase the check must refuse.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair licence = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        String uid = user(500, null).user_id;
        put("bingo_AndroidPurchaseID", "purchase", Collections.singletonMap("purchaseID",
                Base64.encodeToString(licence.getPublic().getEncoded(), Base64.NO_WRAP)));
        openLobby();
        click(R.id.frame_buy_chip);

        // Signed with the wrong private key, the third pack is refused and the chips stay at 500.
        BillingClient.testPurchaseSigningKey = other.getPrivate();
        click(R.id.btn_third);
        assertEquals(500, number(doc("bingo_users", uid), "user_chip"));

        BillingClient.testPurchaseSigningKey = licence.getPrivate();
        // Signed with the licence's private key, the 10000-chip third pack is added: 500 + 10000 =
        // 10500, shown as 10,500.
        click(R.id.btn_third);
        assertEquals(10500, number(doc("bingo_users", uid), "user_chip"));
        assertNotNull(alert(s(R.string.chip_bought, "10000")));
        assertEquals("10,500", text(lobby.getWindow().getDecorView(), R.id.lbl_chip));
    }

    // ---- job 22: the first-run tour

    @Test
    public void firstRunTourEndsInTutorialDeskAgainstBingoFox() {
        // user_saloonTooltipShown false starts the tour, whose start message shows first.
        String uid = user(500, u -> u.user_saloonTooltipShown = false).user_id;
        openLobby();
        View root = lobby.getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.linear_startMessage).getVisibility());
        // btn_start opens the first tooltip; nine btn_next clicks reach the last step, whose
        // message offers to start a game.
        click(R.id.btn_start);
        assertEquals(s(R.string.tool_saloon1), text(root, R.id.lbl_up));
        for (int i = 0; i < 9; i++) {
            click(R.id.btn_next);
        }
        assertEquals(s(R.string.tool_saloon_start_game), text(root, R.id.lbl_message));
        // Starting from the tour writes a game_type 0 BINGOFOX desk for the user, marks the tour
        // as shown and opens the game on that desk.
        click(R.id.btn_start);

        Map<String, Object> u = doc("bingo_users", uid);
        String deskId = (String) u.get("user_activeGameID");
        assertTrue(deskId.startsWith("BINGOFOX"));
        assertEquals(true, u.get("user_saloonTooltipShown"));
        Map<String, Object> desk = doc("bingo_desks", deskId);
        assertEquals(0, number(desk, "game_type"));
        assertEquals(uid, desk.get("game_creator"));
        assertEquals(deskId, ((Map<?, ?>) u.get("active_game")).get("game_id"));
        Intent game = shadowOf(lobby).getNextStartedActivity();
        assertEquals(bingo_GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(deskId, game.getStringExtra("game_id"));
    }

    /** The first-run tour comes back as the first-run tour when the lobby is made again (a rotation, or the process restored). */
    @Test
    public void firstRunTourKeptWhenTheLobbyIsRecreated() {
        user(500, u -> u.user_saloonTooltipShown = false);
        openLobby();
        // recreate remakes the activity with its saved state, so the fragment manager restores the
        // tour; controller.get() yields the new lobby.
        lobby = controller.recreate().get();
        AppTestSupport.run(1000);
        // the restored tour is the first one (the new lobby may add its own after it)
        for (androidx.fragment.app.Fragment restored : lobby.getSupportFragmentManager().getFragments()) {
            if (restored instanceof com.soltaro.bingoplus.fragments.bingo_SaloonToolFragment) {
                assertEquals(View.VISIBLE, restored.requireView().findViewById(R.id.linear_startMessage).getVisibility());
                return;
            }
        }
        throw new AssertionError("no tour after the lobby was made again");
    }

    /** Night mode comes on with the profile, the slot machine and the shop open: the lobby is made again, turns, and opens the profile anew. */
    @Test
    public void openScreensSurviveNightModeAndTheLobbyStillTurns() {
        user(500, u -> u.user_name = "Lexi");
        // The purchase document lets the shop open, so the profile, the slot machine and the shop
        // are all up when night mode comes on.
        put("bingo_AndroidPurchaseID", "purchase", Collections.singletonMap("purchaseID", "licence-key-of-the-run"));
        openLobby();
        click(R.id.btn_user_click);
        click(R.id.img_openSlot);
        click(R.id.frame_buy_chip);
        RuntimeEnvironment.setQualifiers("+night");
        // Robolectric remakes the activity for the unhandled configuration change, so the lobby is
        // taken again from the controller.
        controller.configurationChange();
        lobby = controller.get();
        AppTestSupport.run(1000);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AppTestSupport.run(1000);
        // The profile opens anew after both changes, and its name field must show the stored user
        // name.
        click(R.id.btn_user_click);
        assertEquals("Lexi", text(lobby.getSupportFragmentManager().findFragmentByTag("profile").requireView(), R.id.txt_name));
    }

    // ---- job 23: server settings, version, penalty

    @Test
    public void serverLimitsReachNewDeskDialog() {
        // A copy of the current Android settings keeps their other fields while limit_bet and
        // total_user change.
        Map<String, Object> settings = new HashMap<>(doc("bingo_settings", "Android"));
        settings.put("limit_bet", 300);
        settings.put("total_user", 4);
        put("bingo_settings", "Android", settings);
        user(1500, null);
        openLobby();
        click(R.id.frame_button3);
        Dialog d = dialogWith(R.id.spinner_bet);
        // With 1500 chips the bets stop at limit_bet, 100 to 300, and the seat counts run down
        // from total_user 4 to 2.
        assertEquals(List.of("100", "200", "300"), items(d.findViewById(R.id.spinner_bet)));
        assertEquals(List.of("4", "3", "2"), items(d.findViewById(R.id.spinner_count_player)));
    }

    /** The bets stop at the user's chips; a single allowed bet is offered and played. */
    @Test
    public void betsCappedByChipsAndSingleBet() {
        // 250 chips allow bets of 100 and 200 only, and 150 chips only 100.
        String uid = user(250, null).user_id;
        openLobby();
        click(R.id.frame_button1);
        Dialog d = dialogWith(R.id.spinner_bet);
        assertEquals(List.of("100", "200"), items(d.findViewById(R.id.spinner_bet)));
        answer(d, R.id.btn_cancel);

        update("bingo_users", uid, "user_chip", 150);
        click(R.id.frame_button1);
        d = dialogWith(R.id.spinner_bet);
        assertEquals(List.of("100"), items(d.findViewById(R.id.spinner_bet)));
        // The desk id is read before start, because start closes the dialog.
        String deskId = text(d.getWindow().getDecorView(), R.id.lbl_id);
        answer(d, R.id.btn_start);
        assertEquals(100, number(doc("bingo_desks", deskId), "game_bet"));
    }

    @Test
    public void newerVersionShowsUpdatePrompt() {
        // A version document with version_code 2 and force false brings the img_version badge and
        // an optional prompt; its OK starts an ACTION_VIEW intent.
        put("bingo_version", "And", Map.of("version", "1.1", "version_code", 2, "force", false));
        user(500, null);
        openLobby();
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.img_version).getVisibility());
        answer(alert(s(R.string.version_update)), R.id.btn_ok);
        Intent store = shadowOf(lobby).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
    }

    /** A prompt the user has answered stays away; a forced update asks at every start, with no way past. */
    @Test
    public void updatePromptOnceUnlessForced() {
        put("bingo_version", "And", Map.of("version", "1.1", "version_code", 2, "force", false));
        user(500, null);
        openLobby();
        // Cancel answers the optional prompt; the next lobby shows no prompt but keeps the badge.
        answer(alert(s(R.string.version_update)), R.id.btn_cancel);
        openLobby();
        assertNull(alert(s(R.string.version_update)));
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.img_version).getVisibility());

        // With force true the have_to_version_update prompt appears on opening, and its cancel
        // button is gone.
        put("bingo_version", "And", Map.of("version", "1.1", "version_code", 2, "force", true));
        openLobby();
        Dialog forced = alert(s(R.string.have_to_version_update));
        assertNotNull(forced);
        assertEquals(View.GONE, forced.findViewById(R.id.btn_cancel).getVisibility());
    }

    @Test
    public void penaltyPanelForPenalisedUser() {
        // A type 2 penalty started 30 minutes ago shows the panel with penalty_reason and
        // reason_2, and an end label that begins 01:29 and a parenthesis.
        user(500, u -> {
            u.user_penaltyCount = 1;
            u.user_penaltyType = 2;
            u.user_penaltyStartTime = System.currentTimeMillis() - 30 * 60000;
        });
        openLobby();
        View root = lobby.getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.frame_penalty).getVisibility());
        assertEquals(s(R.string.penalty_reason), text(root, R.id.lbl_penalty));
        assertEquals(s(R.string.reason_2), text(root, R.id.lbl_penalty_reason));
        assertTrue(text(root, R.id.lbl_penalty_end).startsWith("01:29 ("));
    }

    /** A penalty that has run out is cleared; more than six penalties suspend the account, whose exit signs out. */
    @Test
    public void penaltyExpiryAndSuspension() {
        // Three hours after its start a type 1 penalty has run out, so the lobby hides the panel
        // and writes user_penaltyStartTime back to 0.
        String uid = user(500, u -> {
            u.user_penaltyCount = 1;
            u.user_penaltyType = 1;
            u.user_penaltyStartTime = System.currentTimeMillis() - 3 * 3600000;
        }).user_id;
        openLobby();
        View root = lobby.getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.frame_penalty).getVisibility());
        assertEquals(0, number(doc("bingo_users", uid), "user_penaltyStartTime"));

        // Seven penalties, more than six, turn the panel into account_suspended; the open lobby
        // reacts to the update without reopening.
        update("bingo_users", uid, "user_penaltyCount", 7);
        assertEquals(View.VISIBLE, root.findViewById(R.id.frame_penalty).getVisibility());
        assertEquals(s(R.string.account_suspended), text(root, R.id.lbl_penalty));
        // The suspended panel's button leaves the lobby for the home activity, which follow
        // expects to be started.
        click(R.id.btn_penalty);
        AppTestSupport.follow(lobby, bingo_HomeActivity.class);
    }
}
