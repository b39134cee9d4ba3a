/*
 * Robolectric tests drive the lobby activity, bingo_SaloonActivity, against a backend that
 * AppTestSupport.freshBackend resets before each test. They check both the screen and the
 * Firestore documents the lobby writes. Each test seeds users, saloons and desks through the
 * helpers and opens the lobby with openLobby, which stores the controller and activity in shared
 * fields. It then clicks views and reads dialogs, pager pages and documents. An AppTestSupport.run
 * call follows each write or click, so the lobby's listeners have delivered before the assertions.
 */
package com.soltaro.bingoplus.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_Game;
import com.soltaro.bingoplus.objects.bingo_Saloon;
import com.soltaro.bingoplus.objects.bingo_User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Lobby jobs 8-13: header and presence, new desks, the saloon's public desks, saloons, own saloon, invitations. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    /**
     * Set by openLobby or by a test that builds the activity itself; lifecycle steps such as stop,
     * restart and configuration changes go through it.
     */
    private ActivityController<bingo_SaloonActivity> controller;
    /**
     * The lobby activity taken from the controller; view and page look views up in it, and
     * startedGame reads the intents it started.
     */
    private bingo_SaloonActivity lobby;

    @Before
    public void setUp() {
        // Each test starts from a backend without the documents an earlier test wrote.
        AppTestSupport.freshBackend();
        // screen frames follow the clock, as on a device (the game screen animates without end)
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Makes the test user with a fixed name, email and password and the given chips; change may be
     * null, otherwise it edits the user first, and the returned user_id keys the user's documents.
     */
    private bingo_User user(int chips, java.util.function.Consumer<bingo_User> change) {
        return AppTestSupport.newUser("alice", "alice@example.com", "secret1", chips, change);
    }

    private void openLobby() {
        // setup() runs create, start, postCreate, resume and visible, so the lobby is fully on
        // screen; the 1000 ms run then lets its first reads arrive.
        controller = Robolectric.buildActivity(bingo_SaloonActivity.class).setup();
        lobby = controller.get();
        AppTestSupport.run(1000);
    }

    /**
     * Writes data as the whole document collection/id; the zero-length run after it lets the write
     * land before the caller opens or inspects the lobby.
     */
    static void put(String collection, String id, Object data) {
        FirebaseFirestore.getInstance().collection(collection).document(id).set(data);
        AppTestSupport.run(0);
    }

    /** A second saloon, s2, named Poker Room. */
    static void pokerRoom() {
        // saloon_id matches the document id s2, so a user whose user_saloon is s2 resolves to this
        // saloon's name.
        bingo_Saloon saloon = new bingo_Saloon();
        saloon.saloon_id = "s2";
        saloon.saloon_name = "Poker Room";
        put("bingo_saloon", "s2", saloon);
    }

    /**
     * Reads a stored document back as a map, or null once it is gone, which the assertNull checks
     * after deletions rely on.
     */
    static Map<String, Object> doc(String collection, String id) {
        return AppTestSupport.doc(collection + "/" + id);
    }

    /**
     * Builds a live multiplayer desk (game_type 1, four seats, one player so far) whose admin is
     * its creator; isPublic is 1 for public and 0 for private, and bet is in chips.
     */
    static bingo_Game desk(String id, String saloon, int isPublic, int bet, String creator) {
        bingo_Game g = new bingo_Game();
        g.game_id = id;
        g.game_saloon = saloon;
        g.game_isPublic = isPublic;
        g.game_bet = bet;
        g.game_creator = creator;
        g.game_admin = creator;
        g.game_type = 1;
        g.game_playerCount = 4;
        g.game_totalPlayers = 1;
        g.game_isAlive = 1;
        return g;
    }

    /** The newest showing dialog that holds the view. */
    static Dialog dialogWith(int id) {
        // Robolectric keeps every dialog ever shown in this list, dismissed ones included. The
        // loop therefore walks back from the newest and skips dialogs no longer showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        // Failing here instead of returning null makes the missing dialog the reported cause, not
        // a later NullPointerException.
        throw new AssertionError("no dialog shows view " + id);
    }

    static String alertText() {
        // The lobby's alerts are found as the newest showing dialog that has a lbl_message view.
        return text(dialogWith(R.id.lbl_message).findViewById(R.id.lbl_message));
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static void click(View v) {
        v.performClick();
        // The 500 ms run lets the lobby's writes and listeners finish before the caller asserts.
        AppTestSupport.run(500);
    }

    private View view(int id) {
        return lobby.findViewById(id);
    }

    /** The page of the desks/saloons pager that shows the text in the view. */
    private View page(int id, String value) {
        // Only pages the ViewPager has created as children are searched, so the wanted page must
        // be among them.
        ViewPager pager = (ViewPager) view(R.id.viewPage_desks);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (value.equals(text(p.findViewById(id)))) {
                return p;
            }
        }
        throw new AssertionError("no page shows " + value);
    }

    private String startedGame() {
        // getNextStartedActivity removes the intent it returns, so a second call sees only later
        // starts.
        Intent next = shadowOf(lobby).getNextStartedActivity();
        assertEquals(bingo_GameActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("game_id");
    }

    /** Job 8: name, chips, level, saloon name, invite and unread badges from the user; online on start, offline on stop. */
    @Test
    public void headerAndPresence() {
        pokerRoom();
        // 150 wins and 100 losses give the level of 2, and two invitations give the invite badge
        // of 2. user_isonline starts false, so the later true proves the lobby set it.
        String uid = user(12500, u -> {
            u.user_saloon = "s2";
            u.user_victoryGameCount = 150;
            u.user_loseGameCount = 100;
            u.user_inviteMeArray = Arrays.asList("bob", "carol");
            u.user_isonline = false;
        }).user_id;
        // One unread conversation in the user's chat list makes the unread badge read 1.
        FirebaseFirestore.getInstance().collection("bingo_chat").document(uid).collection("chat_list").document("bob")
                .set(Collections.singletonMap("convo_isread", false));
        openLobby();
        assertEquals("alice", text(view(R.id.lbl_username)));
        // 12500 chips are shown with a grouping comma.
        assertEquals("12,500", text(view(R.id.lbl_chip)));
        assertEquals("2", text(view(R.id.lbl_level)));
        assertEquals("Poker Room", text(view(R.id.lbl_saloonName)));
        assertEquals("2", text(view(R.id.lbl_inviteCount)));
        assertEquals("1", text(view(R.id.lbl_unreadMessageCount)));
        assertEquals(true, doc("bingo_users", uid).get("user_isonline"));

        // Losing focus, pausing and stopping must mark the user offline; restarting and resuming
        // must mark them online again.
        controller.windowFocusChanged(false).pause().stop();
        AppTestSupport.run(0);
        assertEquals(false, doc("bingo_users", uid).get("user_isonline"));
        controller.restart().resume().windowFocusChanged(true);
        AppTestSupport.run(500);
        assertEquals(true, doc("bingo_users", uid).get("user_isonline"));
    }

    /** Job 9: a desk against BingoFox through dialog_NewDesk: the desk and the active game written, the game opens. */
    @Test
    public void newDeskAgainstBingoFox() {
        // The bet spinner is left as the dialog opens it, and the desk is written with a bet of
        // 200 out of the user's 1500 chips.
        String uid = user(1500, null).user_id;
        openLobby();
        // frame_button1 opens the new desk dialog for a private game of type 0 against the
        // BINGOFOX opponent, whose desk ids carry that prefix.
        click(view(R.id.frame_button1));
        Dialog d = dialogWith(R.id.spinner_bet);
        String id = text(d.findViewById(R.id.lbl_id));
        assertTrue(id.startsWith("BINGOFOX"));
        click(d.findViewById(R.id.btn_start));
        Map<String, Object> desk = doc("bingo_desks", id);
        // Firestore returns whole numbers as longs, hence the 0L and 200L literals.
        assertEquals(0L, desk.get("game_type"));
        assertEquals(0L, desk.get("game_isPublic"));
        assertEquals(200L, desk.get("game_bet"));
        assertEquals(uid, desk.get("game_creator"));
        Map<String, Object> user = doc("bingo_users", uid);
        assertEquals(id, user.get("user_activeGameID"));
        assertEquals(id, ((Map<?, ?>) user.get("active_game")).get("game_id"));
        // AppTestSupport.follow yields the game activity the lobby started; it must still be
        // running, with the desk id as its game_id extra.
        bingo_GameActivity game = AppTestSupport.follow(lobby, bingo_GameActivity.class);
        assertEquals(id, game.getIntent().getStringExtra("game_id"));
        assertFalse(game.isFinishing());
    }

    /** Job 9: a multiplayer desk, public, in the user's saloon. */
    @Test
    public void newMultiplayerDesk() {
        String uid = user(1500, null).user_id;
        openLobby();
        // frame_button3 opens the same dialog for a multiplayer desk with an ID-prefixed id,
        // public and in saloon 1, the saloon the test user starts in.
        click(view(R.id.frame_button3));
        Dialog d = dialogWith(R.id.spinner_bet);
        String id = text(d.findViewById(R.id.lbl_id));
        assertTrue(id.startsWith("ID"));
        click(d.findViewById(R.id.btn_start));
        Map<String, Object> desk = doc("bingo_desks", id);
        assertEquals(1L, desk.get("game_type"));
        assertEquals(1L, desk.get("game_isPublic"));
        assertEquals("1", desk.get("game_saloon"));
        assertEquals(id, doc("bingo_users", uid).get("user_activeGameID"));
        assertEquals(id, startedGame());
    }

    /** Job 10: the pager shows the saloon's open public desks within the user's chips; joining one opens it. */
    @Test
    public void publicDesksPagerAndJoin() {
        // The user has 1000 chips and blocks mallory. Of the six desks only IDOPEN passes every
        // filter: IDOTHERSALOON is in s2, IDPRIVATE is private, IDTOODEAR asks 1100 chips, IDOVER
        // already has a game_bingo winner, and mallory created IDBLOCKED.
        String uid = user(1000, u -> u.user_blockArray = Collections.singletonList("mallory")).user_id;
        put("bingo_desks", "IDOPEN", desk("IDOPEN", "1", 1, 500, "bob"));
        put("bingo_desks", "IDOTHERSALOON", desk("IDOTHERSALOON", "s2", 1, 500, "bob"));
        put("bingo_desks", "IDPRIVATE", desk("IDPRIVATE", "1", 0, 500, "bob"));
        put("bingo_desks", "IDTOODEAR", desk("IDTOODEAR", "1", 1, 1100, "bob"));
        bingo_Game over = desk("IDOVER", "1", 1, 500, "bob");
        over.game_bingo = "bob";
        put("bingo_desks", "IDOVER", over);
        put("bingo_desks", "IDBLOCKED", desk("IDBLOCKED", "1", 1, 500, "mallory"));
        openLobby();
        // frame_button2 shows frame_desks with one pager page per qualifying desk, hence the count
        // of 1.
        click(view(R.id.frame_button2));
        assertEquals(View.VISIBLE, view(R.id.frame_desks).getVisibility());
        assertEquals(1, ((ViewPager) view(R.id.viewPage_desks)).getAdapter().getCount());
        View page = page(R.id.lbl_id, "IDOPEN");
        assertEquals("500", text(page.findViewById(R.id.lbl_bet)));
        // Joining sets the user's active game to the desk and starts the game activity on it.
        click(page.findViewById(R.id.btn_start));
        assertEquals("IDOPEN", doc("bingo_users", uid).get("user_activeGameID"));
        assertEquals("IDOPEN", startedGame());
    }

    /** Job 11: the saloons pager; joining another saloon moves the user and recounts its active users. */
    @Test
    public void changeSaloon() {
        pokerRoom();
        String uid = user(1000, null).user_id;
        openLobby();
        // frame_button4 fills the same pager with saloons: the seeded Main Saloon and Poker Room,
        // so the count is 2.
        click(view(R.id.frame_button4));
        assertEquals(2, ((ViewPager) view(R.id.viewPage_desks)).getAdapter().getCount());
        // The join button is off on the page of the saloon the user is already in.
        assertFalse(page(R.id.lbl_saloonName, "Main Saloon").findViewById(R.id.btn_join).isEnabled());
        assertEquals("Active users : 0", text(page(R.id.lbl_saloonName, "Poker Room").findViewById(R.id.lbl_active_users)));
        // Joining moves user_saloon to s2 and raises saloon_active_user from 0 to 1. It also hides
        // the pager and renames the header.
        click(page(R.id.lbl_saloonName, "Poker Room").findViewById(R.id.btn_join));
        assertEquals("s2", doc("bingo_users", uid).get("user_saloon"));
        assertEquals(1L, doc("bingo_saloon", "s2").get("saloon_active_user"));
        assertEquals(View.GONE, view(R.id.frame_desks).getVisibility());
        assertEquals("Poker Room", text(view(R.id.lbl_saloonName)));
    }

    /** Job 12: own saloon created for 50000 chips, its desks listed, deleted once it has none. */
    @Test
    public void ownSaloonCreateListDelete() {
        // A saloon costs 50000 chips, so 60000 leaves 10000; the saloon document takes the user's
        // id as its id.
        String uid = user(60000, null).user_id;
        openLobby();
        click(view(R.id.btn_addSaloon));
        ((TextView) view(R.id.txt_saloonName)).setText("My Hall");
        click(view(R.id.btn_create_saloon));
        // The create click asks for confirmation; only OK writes the saloon and takes the chips.
        click(dialogWith(R.id.btn_ok).findViewById(R.id.btn_ok));
        assertEquals("My Hall", doc("bingo_saloon", uid).get("saloon_name"));
        assertEquals(10000L, doc("bingo_users", uid).get("user_chip"));
        // After creation the same button deletes the saloon.
        assertEquals(lobby.getString(R.string.create_saloon_delete), text(view(R.id.btn_create_saloon)));

        bingo_Game hall = desk("IDHALL", uid, 1, 100, "bob");
        hall.game_initial_time = System.currentTimeMillis();
        bingo_Game older = desk("IDOLD", uid, 1, 100, "bob");
        // 30 days are 2,592,000,000 ms, more than an int holds, so 30L keeps the product in long
        // arithmetic. The older desk is written first, so the newest-first order checked below
        // cannot come from write order.
        older.game_initial_time = hall.game_initial_time - 30L * 24 * 3600 * 1000;
        put("bingo_desks", "IDOLD", older);
        put("bingo_desks", "IDHALL", hall);
        AppTestSupport.run(500);
        ListView list = (ListView) view(R.id.list_desks);
        // newest first, a month-old desk below
        assertEquals("IDHALL", ((bingo_Game) list.getAdapter().getItem(0)).game_id);
        // Deleting a desk must drop it from the list through the lobby's listener, leaving one.
        FirebaseFirestore.getInstance().collection("bingo_desks").document("IDOLD").delete();
        AppTestSupport.run(500);
        assertEquals(1, list.getAdapter().getCount());
        // While the saloon still has a desk, delete only warns and the saloon document stays.
        click(view(R.id.btn_create_saloon));
        assertEquals(lobby.getString(R.string.create_saloon_delete_message_warning), alertText());
        assertTrue(doc("bingo_saloon", uid) != null);

        FirebaseFirestore.getInstance().collection("bingo_desks").document("IDHALL").delete();
        AppTestSupport.run(500);
        assertEquals(0, list.getAdapter().getCount());
        // With no desks left, delete asks to confirm. OK removes the saloon, sends the user back
        // to saloon 1 and restores the create label.
        click(view(R.id.btn_create_saloon));
        assertEquals(lobby.getString(R.string.create_saloon_delete_message), alertText());
        click(dialogWith(R.id.btn_ok).findViewById(R.id.btn_ok));
        assertNull(doc("bingo_saloon", uid));
        assertEquals("1", doc("bingo_users", uid).get("user_saloon"));
        assertEquals(lobby.getString(R.string.create_saloon), text(view(R.id.btn_create_saloon)));
    }

    /** Job 12: the own-saloon screen, once removed other than by its close button, listens to the saloon no more. */
    @Test
    public void ownSaloonScreenRemovedStopsListening() {
        String uid = user(60000, null).user_id;
        // The user already owns a saloon, so the own-saloon screen, shown under the tag
        // createSaloon, listens to this document.
        put("bingo_saloon", uid, Collections.singletonMap("saloon_name", "My Hall"));
        openLobby();
        click(view(R.id.btn_addSaloon));
        androidx.fragment.app.FragmentManager fragments = lobby.getSupportFragmentManager();
        // commitNow removes the screen at once, bypassing its close button, before the delete
        // below changes the saloon.
        fragments.beginTransaction().remove(fragments.findFragmentByTag("createSaloon")).commitNow();
        // the saloon's change would reach the removed screen, which has no context to read its texts from
        FirebaseFirestore.getInstance().collection("bingo_saloon").document(uid).delete();
        AppTestSupport.run(500);
        // The test passes when the run above finishes without an exception; this line only
        // confirms the delete happened.
        assertNull(doc("bingo_saloon", uid));
    }

    /** Job 13: an invitation shows the join dialog; joining opens the desk. */
    @Test
    public void invitationJoin() {
        put("bingo_desks", "IDINVITE", desk("IDINVITE", "1", 1, 100, "bob"));
        // A pending user_gameInvite makes the lobby show the join dialog for that desk as it
        // opens.
        String uid = user(1000, u -> u.user_gameInvite = "IDINVITE").user_id;
        openLobby();
        Dialog d = dialogWith(R.id.btn_start);
        assertEquals("IDINVITE", text(d.findViewById(R.id.lbl_id)));
        click(d.findViewById(R.id.btn_start));
        Map<String, Object> user = doc("bingo_users", uid);
        assertEquals("IDINVITE", user.get("user_activeGameID"));
        // Joining clears the invitation to an empty string and makes the desk the active game.
        assertEquals("", user.get("user_gameInvite"));
        assertEquals("IDINVITE", startedGame());
    }

    /** Job 13: declining clears the invitation and opens nothing. */
    @Test
    public void invitationDecline() {
        put("bingo_desks", "IDINVITE", desk("IDINVITE", "1", 1, 100, "bob"));
        String uid = user(1000, u -> u.user_gameInvite = "IDINVITE").user_id;
        openLobby();
        // btn_close declines; both the invitation and the active game id end up empty.
        click(dialogWith(R.id.btn_start).findViewById(R.id.btn_close));
        Map<String, Object> user = doc("bingo_users", uid);
        assertEquals("", user.get("user_gameInvite"));
        assertEquals("", user.get("user_activeGameID"));
        // null means no activity was started at all.
        assertNull(shadowOf(lobby).getNextStartedActivity());
    }

    /** Chip checks of the new desk: none offers bonus chips; chips for one bet only give a one-entry bet list; one open desk at a time. */
    @Test
    public void newDeskChipChecksAndOpenDesk() {
        // With 0 chips the new desk click shows less_chip, and the alert's OK button reads
        // bonus_chip.
        String uid = user(0, null).user_id;
        openLobby();
        click(view(R.id.frame_button1));
        assertEquals(lobby.getString(R.string.less_chip), alertText());
        assertEquals(lobby.getString(R.string.bonus_chip), text(dialogWith(R.id.btn_ok).findViewById(R.id.btn_ok)));
        click(dialogWith(R.id.btn_cancel).findViewById(R.id.btn_cancel));

        // 150 chips afford only the lowest bet, 100, so the bet list has one entry.
        FirebaseFirestore.getInstance().collection("bingo_users").document(uid).update("user_chip", 150);
        AppTestSupport.run(500);
        // No run follows this click, so the selection is checked both before the lobby's pending
        // work runs (position 0) and after it (still 100 after 500 ms).
        view(R.id.frame_button1).performClick();
        Dialog d = dialogWith(R.id.spinner_bet);
        Spinner bets = d.findViewById(R.id.spinner_bet);
        assertEquals(1, bets.getAdapter().getCount());
        assertEquals(0, bets.getSelectedItemPosition());
        AppTestSupport.run(500);
        assertEquals("100", bets.getSelectedItem());
        String id = text(d.findViewById(R.id.lbl_id));
        click(d.findViewById(R.id.btn_start));
        assertEquals(100L, doc("bingo_desks", id).get("game_bet"));

        // The desk just made is still open, so asking for another shows has_open_desk with that
        // desk's id.
        click(view(R.id.frame_button3));
        assertEquals(lobby.getString(R.string.has_open_desk, id), alertText());
    }

    /** No open desk in the saloon offers a new one. */
    @Test
    public void noPublicDeskOffersNewDesk() {
        user(1000, null);
        // The saloon holds only a private desk, which the pager does not count.
        put("bingo_desks", "IDPRIVATE", desk("IDPRIVATE", "1", 0, 100, "bob"));
        openLobby();
        click(view(R.id.frame_button2));
        assertEquals(lobby.getString(R.string.empty_saloon), alertText());
        assertEquals(View.GONE, view(R.id.frame_desks).getVisibility());
        // Accepting the empty_saloon alert opens the new desk dialog for a multiplayer desk, whose
        // id starts with ID.
        click(dialogWith(R.id.btn_ok).findViewById(R.id.btn_ok));
        assertTrue(text(dialogWith(R.id.spinner_bet).findViewById(R.id.lbl_id)).startsWith("ID"));
    }

    /** Own saloon: the name must have 1 to 12 characters; too few chips lead to the shop. */
    @Test
    public void ownSaloonNameAndChipChecks() {
        String uid = user(60000, null).user_id;
        openLobby();
        click(view(R.id.btn_addSaloon));
        // An empty name gives create_saloon_empty_warning; "Thirteen char" has 13 characters, one
        // past the limit of 12.
        click(view(R.id.btn_create_saloon));
        assertEquals(lobby.getString(R.string.create_saloon_empty_warning), alertText());
        ((TextView) view(R.id.txt_saloonName)).setText("Thirteen char");
        click(view(R.id.btn_create_saloon));
        assertEquals(lobby.getString(R.string.create_saloon_name_lenght_alert), alertText());

        // 49999 chips are one short of the 50000 price.
        FirebaseFirestore.getInstance().collection("bingo_users").document(uid).update("user_chip", 49999);
        AppTestSupport.run(500);
        ((TextView) view(R.id.txt_saloonName)).setText("My Hall");
        click(view(R.id.btn_create_saloon));
        assertEquals(lobby.getString(R.string.create_saloon_alert), alertText());
        // The shop opened by the OK answer shows its packs only when this purchase settings
        // document exists.
        put("bingo_AndroidPurchaseID", "purchase", Collections.singletonMap("purchaseID", "licence-key-of-the-run"));
        click(dialogWith(R.id.btn_ok).findViewById(R.id.btn_ok));
        assertEquals("1000 Chips", text(view(R.id.lbl_1000)));
        assertTrue(view(R.id.lbl_1000).isShown());
        // Opening the shop buys nothing: no saloon, and the chips stay at 49999.
        assertNull(doc("bingo_saloon", uid));
        assertEquals(49999L, doc("bingo_users", uid).get("user_chip"));
    }

    /** Job 8: a user whose document is written only after the lobby has opened is shown once it comes. */
    @Test
    public void userDocumentWrittenAfterTheLobbyOpens() {
        bingo_User alice = user(1000, null);
        // The user's document is deleted, so the lobby opens with no user to show until put writes
        // it back.
        FirebaseFirestore.getInstance().collection("bingo_users").document(alice.user_id).delete();
        openLobby();
        put("bingo_users", alice.user_id, alice);
        AppTestSupport.run(500);
        assertEquals("alice", text(view(R.id.lbl_username)));
    }

    /** Job 8: a first-time user in another saloon gets the tour, and the lobby shows that saloon. */
    @Test
    public void firstTimeUserInAnotherSaloon() {
        pokerRoom();
        user(1000, u -> {
            u.user_saloon = "s2";
            // user_saloonTooltipShown false marks a first-time user, for whom the lobby adds the
            // saloonToolFragment tour.
            u.user_saloonTooltipShown = false;
        });
        // the lobby asks for the settings before the user's own document, so the settings come first
        openLobby();
        assertEquals("Poker Room", text(view(R.id.lbl_saloonName)));
        assertTrue(lobby.getSupportFragmentManager().findFragmentByTag("saloonToolFragment") != null);
    }

    /** Job 8: the phone turns while the lobby opens, before its user has come; the lobby fetches the user and keeps it. */
    @Test
    public void phoneTurnedWhileTheLobbyOpens() {
        pokerRoom();
        user(1000, u -> u.user_saloon = "s2");
        // Only create runs before the landscape change, so the activity is remade before its user
        // has arrived. The later start and resume must still show the user's saloon.
        controller = Robolectric.buildActivity(bingo_SaloonActivity.class).create();
        lobby = controller.get();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AppTestSupport.run(1000);
        controller.start().postCreate(null).resume().visible();
        AppTestSupport.run(1000);
        assertEquals("Poker Room", text(view(R.id.lbl_saloonName)));
    }

    /** Job 8: a lobby opened from a notification shows its alert once, not again on each return to it. */
    @Test
    public void notificationAlertOnlyOnce() {
        user(1000, null);
        // IS_PUSH, TYPE and USER_ID extras make this a lobby opened from a notification, whose
        // alert reads bildirim.
        Intent push = new Intent().putExtra("IS_PUSH", true).putExtra("TYPE", "0").putExtra("USER_ID", "x");
        controller = Robolectric.buildActivity(bingo_SaloonActivity.class, push).setup();
        lobby = controller.get();
        AppTestSupport.run(1000);
        assertEquals("bildirim", alertText());
        click(dialogWith(R.id.btn_ok).findViewById(R.id.btn_ok));
        // Pausing and resuming is the return to the lobby that must not show the alert again.
        controller.pause().resume();
        AppTestSupport.run(1000);
        int alerts = 0;
        // getShownDialogs also holds dismissed dialogs, so counting matching messages across it
        // catches a second showing even after it closed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View message = d.findViewById(R.id.lbl_message);
            alerts += message != null && "bildirim".equals(text(message)) ? 1 : 0;
        }
        assertEquals(1, alerts);
    }
}
