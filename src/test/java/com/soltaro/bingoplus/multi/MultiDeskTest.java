/*
 * Robolectric tests walk through the multiplayer desk flow: each test seeds users, opens a desk
 * from the saloon screen through openDesk, then clicks through the lobby fragment tagged
 * "start_game" and the game screen, checking stored documents read back through data. Other
 * players are written straight into the bingo_users collection by player and joined through
 * accept, the way their own phones would write them. Push invitations go to a local HttpServer
 * whose address replaces the bingo.push_url system property for the test, with the old value put
 * back afterwards. The helpers share the fields game and gameScreen, so openDesk must run before
 * lobby, rows, names or row are used.
 */
package com.soltaro.bingoplus.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Jobs 26 and 27: a multiplayer desk's lobby (bingo_StartGameFragment) and the game screen with other players, reached
 * from the lobby's desk buttons as a user does; other players are put in the database as their phones write them.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiDeskTest {
    /**
     * Bound to port 0 so the system picks a free port; stopped in tearDown.
     */
    private HttpServer pushReceiver;
    /**
     * Value of bingo.push_url before the test, or null when it was unset, so tearDown can either
     * clear or restore it.
     */
    private String pushUrl;
    /**
     * Each request is stored as its Authorization header, a space, then its body; a blocking queue
     * lets the test wait with a timeout for a request handled on the server's thread.
     */
    private final BlockingQueue<String> pushes = new LinkedBlockingQueue<>();
    /**
     * The game screen under test; tests that rebuild the activity assign the new instance here so
     * lobby() reads the right fragment manager.
     */
    private bingo_GameActivity game;
    /**
     * Kept so a test can apply a configuration change to the same activity controller.
     */
    private org.robolectric.android.controller.ActivityController<bingo_GameActivity> gameScreen;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackend();
        // The game's floating beads animate without end; frames then come only as the clock is run.
        ShadowChoreographer.setPaused(true);
        // Pushes go to a receiver on this machine, never to the push server the code names.
        pushReceiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, including the /fcm/send path set below.
        pushReceiver.createContext("/", exchange -> {
            // Format checked in the first test: a header "key=server-key" gives a record starting
            // with "key=server-key ".
            pushes.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every request gets 200 with an empty JSON object.
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            // The length passed is the exact byte count of the answer written next.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        pushReceiver.start();
        // Read before overwriting so tearDown can restore it.
        pushUrl = System.getProperty("bingo.push_url");
        // The port is taken from the bound address, since 0 was asked for at creation.
        System.setProperty("bingo.push_url", "http://127.0.0.1:" + pushReceiver.getAddress().getPort() + "/fcm/send");
    }

    @After
    public void tearDown() {
        // Null means the property was unset before the test, so it is cleared instead of being set
        // to the string "null".
        if (pushUrl == null) {
            System.clearProperty("bingo.push_url");
        } else {
            System.setProperty("bingo.push_url", pushUrl);
        }
        // A delay of 0 stops the receiver without waiting for open exchanges.
        pushReceiver.stop(0);
    }

    @Test
    public void deskLobbyInvitesRemovesChatsAndStarts() throws Exception {
        // Stored before any invitation, so the push to carol carries this key in its Authorization
        // header.
        FirebaseFirestore.getInstance().collection("bingo_NotificationServerID").document("notification")
                .set(Collections.singletonMap("key", "server-key"));
        bingo_User bob = player("bob", 500, null);
        bingo_User dave = player("dave", 900, null);
        // Offline and with a token: the push sent for her must contain "carol-token".
        bingo_User carol = player("carol", 800, u -> {
            u.user_isonline = false;
            u.user_token = "carol-token";
        });
        // Alice is the user who opens the desk; carol in her friends, plus the update below, makes
        // the friendship go both ways.
        bingo_User alice = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500,
                u -> u.user_friendsArray.add(carol.user_id));
        update("bingo_users/" + carol.user_id, "user_friendsArray", Collections.singletonList(alice.user_id));

        openDesk(R.id.frame_button3);
        String deskId = game.gameId;
        // The lobby's table label shows the same id the game screen holds.
        assertEquals(deskId, text(lobby(), R.id.lbl_idTable));
        assertEquals(List.of("bob", "dave"), names(R.id.list_allUser));

        // Search narrows the public list; the row shown is the player invited.
        lobby().findViewById(R.id.img_search).performClick();
        ((EditText) lobby().findViewById(R.id.txt_search)).setText("da");
        // "da" leaves only dave; the wait is needed because the filter result arrives later.
        waitForRows(R.id.list_allUser, 1);
        // Tapping the status icon on a public row invites that player by writing the desk id into
        // his user_gameInvite.
        click(row(R.id.list_allUser, "dave").findViewById(R.id.img_userstatus));
        assertEquals(deskId, data("bingo_users/" + dave.user_id).get("user_gameInvite"));
        // Bob, not tapped, keeps an empty invitation.
        assertEquals("", data("bingo_users/" + bob.user_id).get("user_gameInvite"));

        // Friends: carol is offline, so the invitation also goes out as a push.
        lobby().findViewById(R.id.img_search).performClick();
        click(lobby().findViewById(R.id.btn_friends));
        assertEquals(List.of("carol"), names(R.id.list_allUser));
        click(row(R.id.list_allUser, "carol").findViewById(R.id.img_userstatus));
        assertEquals(deskId, data("bingo_users/" + carol.user_id).get("user_gameInvite"));
        // The push travels over HTTP to the receiver's thread, so the test waits up to ten
        // seconds; null means none came.
        String push = pushes.poll(10, TimeUnit.SECONDS);
        assertNotNull(push);
        assertTrue(push, push.startsWith("key=server-key "));
        assertTrue(push, push.contains("carol-token") && push.contains(game.getString(R.string.invite_notification)));

        // Both wait in the invited list; dave is removed again.
        assertEquals(List.of("carol", "dave"), sorted(names(R.id.list_invited)));
        // On an invited row that has not joined, the same icon withdraws the invitation and resets
        // user_gameInvite to "".
        click(row(R.id.list_invited, "dave").findViewById(R.id.img_userstatus));
        assertEquals("", data("bingo_users/" + dave.user_id).get("user_gameInvite"));
        assertEquals(List.of("carol"), names(R.id.list_invited));

        // BingoFox off: the desk has no BingoFox stake, and with nobody joined the game can't start.
        View start = lobby().findViewById(R.id.btn_ok);
        // Captured before the switch to show the switch is what disables it.
        assertTrue(start.isEnabled());
        click(lobby().findViewById(R.id.switch_bingofox));
        Map<String, Object> desk = data("bingo_desks/" + deskId);
        assertEquals(0L, ((Number) desk.get("game_totalChip")).longValue());
        // Twenty-four zeros: no BingoFox numbers remain once the switch is off.
        assertEquals("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", desk.get("game_cpu_numbers"));
        // With BingoFox off and no invitee joined, there is nobody to play against.
        assertFalse(start.isEnabled());

        // carol accepts on her phone: joined, she is shown checked and the game can start.
        accept(carol, deskId);
        // The row's icon changes to the check drawable once the desk shows her as joined.
        assertEquals(R.drawable.new_check_player_game, image(row(R.id.list_invited, "carol"), R.id.img_userstatus));
        assertTrue(start.isEnabled());

        // The desk chat.
        ((EditText) lobby().findViewById(R.id.txt_message)).setText("good luck");
        click(lobby().findViewById(R.id.img_sendMessage));
        ListView chat = lobby().findViewById(R.id.list_chat);
        // The message text is read from the row's lbl_sender view.
        assertEquals("good luck", text(chat.getAdapter().getView(0, null, chat), R.id.lbl_sender));
        // A line a month older goes above it: the chat runs oldest first.
        Map<String, Object> older = new HashMap<>();
        older.put("chat_id", "m0");
        // 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, past the int limit of 2,147,483,647, hence the
        // long literal 30L.
        older.put("chat_time", System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        older.put("chat_isread", false);
        older.put("chat_message", "welcome");
        older.put("chat_sender", alice.user_id);
        // Written as field "m0" of the desk's chat document, beside the messages already there.
        update("bingo_chats_desk/" + deskId, "m0", older);
        // The older line now takes position 0 and pushes "good luck" to position 1.
        assertEquals("welcome", text(chat.getAdapter().getView(0, null, chat), R.id.lbl_sender));
        assertEquals("good luck", text(chat.getAdapter().getView(1, null, chat), R.id.lbl_sender));

        click(start);
        // Starting hides the frame that held the lobby.
        assertEquals(View.GONE, game.frame_fragment.getVisibility());
        // the desk lobby is removed from the screen, not only hidden
        assertEquals(null, game.getSupportFragmentManager().findFragmentByTag("start_game"));
        // Starting writes drawn numbers to the desk.
        assertFalse(data("bingo_desks/" + deskId).get("game_numbers_out").toString().isEmpty());
        // The creator's user_inGame now points at this desk.
        assertEquals(deskId, data("bingo_users/" + alice.user_id).get("user_inGame"));
    }

    @Test
    public void inGameChatPlayersGiftAndSettings() {
        bingo_User carol = player("carol", 800, null);
        // Alice is created last and is the user who opens the desk below.
        AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, u -> u.user_type = 1);
        openDesk(R.id.frame_button3);
        String deskId = game.gameId;

        // Played with BingoFox, then made public: carol joins from the public desks.
        click(lobby().findViewById(R.id.btn_play_with_bingofox));
        assertEquals(View.GONE, game.frame_fragment.getVisibility());
        // Playing with BingoFox leaves the desk at type 0.
        assertEquals(0L, ((Number) data("bingo_desks/" + deskId).get("game_type")).longValue());
        click(game.findViewById(R.id.img_bet));
        click(game.findViewById(R.id.frame_chat));
        // Going from the bet view to the chat frame on a type-0 desk asks to open the game to the
        // public.
        assertEquals(game.getString(R.string.open_game_public), alertMessage());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // Confirming turns the desk to type 1, which lets carol join.
        assertEquals(1L, ((Number) data("bingo_desks/" + deskId).get("game_type")).longValue());
        accept(carol, deskId);

        // The players strip.
        assertTrue(game.findViewById(R.id.linear_users).isShown());
        androidx.recyclerview.widget.RecyclerView strip = game.findViewById(R.id.recycler_users);
        // Two cells: alice and carol.
        assertEquals(2, strip.getAdapter().getItemCount());

        // The desk chat: carol's message floats up on alice's card; alice answers.
        Map<String, Object> message = new HashMap<>();
        message.put("chat_id", "m1");
        // A chat_time of 1 puts this message before any other.
        message.put("chat_time", 1L);
        message.put("chat_date", "");
        message.put("chat_isread", false);
        message.put("chat_message", "hello alice");
        message.put("chat_reciver", deskId);
        message.put("chat_sender", carol.user_id);
        message.put("chat_sender_name", "carol");
        message.put("chat_type", 0);
        // set replaces the whole chat document with this single message field.
        FirebaseFirestore.getInstance().collection("bingo_chats_desk").document(deskId)
                .set(Collections.singletonMap("m1", message));
        AppTestSupport.run(500);
        // shows searches the bubbles frame recursively for a text view with exactly this text.
        assertTrue(shows(game.findViewById(R.id.frame_bubbles), "hello alice"));
        ((EditText) game.findViewById(R.id.txt_message)).setText("hi carol");
        click(game.findViewById(R.id.img_sendMessage));
        assertTrue(data("bingo_chats_desk/" + deskId).toString().contains("hi carol"));

        // A chip gift to carol from the strip.
        View carolCell = null;
        // The cell is found by its name label; if carol has no cell, carolCell stays null and the
        // click below throws.
        for (int i = 0; i < strip.getChildCount(); i++) {
            if ("carol".equals(text(strip.getChildAt(i), R.id.lbl_name))) {
                carolCell = strip.getChildAt(i);
            }
        }
        click(carolCell.findViewById(R.id.img_photo));
        Dialog gift = ShadowDialog.getLatestDialog();
        // btn_a picks the amount: carol goes from 800 to 810 chips, so it gives 10, the number in
        // the message checked after.
        click(gift.findViewById(R.id.btn_a));
        click(gift.findViewById(R.id.btn_send));
        assertEquals(810L, ((Number) data("bingo_users/" + carol.user_id).get("user_chip")).longValue());
        assertEquals("carol " + game.getString(R.string.send_gift_message, 10), alertMessage());

        // Speech, music and sounds.
        int speech = image(game.getWindow().getDecorView(), R.id.img_speech);
        click(game.findViewById(R.id.img_speech));
        assertTrue(speech != image(game.getWindow().getDecorView(), R.id.img_speech));
        click(game.findViewById(R.id.frame_music));
        // Each toggle swaps its icon to the matching "off" drawable.
        assertEquals(R.drawable.music_off, image(game.getWindow().getDecorView(), R.id.img_musicOffOn));
        click(game.findViewById(R.id.frame_sound));
        assertEquals(R.drawable.new_sounds_off, image(game.getWindow().getDecorView(), R.id.img_soundOffOn));
    }

    @Test
    public void inviteListsOfferOnlyFreePlayersWithEnoughChipsAndAnEmptyDeskCanBeCancelled() {
        bingo_User alice = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, u -> {
            // Eve is on alice's block list and finn has blocked alice; neither shows in either
            // list.
            u.user_blockArray.add("uid-eve");
            u.user_blockMeArray.add("uid-finn");
        });
        openDesk(R.id.frame_button3);
        // Chip counts below are set relative to the desk's bet so the filter is tested at its
        // edges.
        int bet = ((Number) data("bingo_desks/" + game.gameId).get("game_bet")).intValue();
        List<String> friendOfAlice = Collections.singletonList(alice.user_id);
        // Exactly the bet is enough: ann shows while paul, one chip short, does not.
        player("ann", bet, null);
        player("otto", bet + 50, u -> {
            u.user_isonline = false;
            u.user_friendsArray = friendOfAlice;
        });
        player("hugo", bet + 100, u -> {
            u.user_public_type = 1;
            u.user_friendsArray = friendOfAlice;
        });
        player("pia", bet, u -> {
            u.user_public_type = 2;
            u.user_friendsArray = friendOfAlice;
        });
        player("paul", bet - 1, u -> u.user_friendsArray = friendOfAlice);
        player("busy", bet, u -> u.user_activeGameID = "IDOTHERDESK");
        player("ivy", bet, u -> u.user_gameInvite = "IDOTHERDESK");
        player("eve", bet, null);
        player("finn", bet, null);

        click(lobby().findViewById(R.id.btn_public));
        // Of the players, only ann shows in the public list: busy has another active desk, ivy an
        // invitation to another desk, and the rest are filtered out as traced above.
        assertEquals(List.of("ann"), names(R.id.list_allUser));
        click(lobby().findViewById(R.id.btn_friends));
        // Among alice's friends, otto (offline) and hugo (type 1) show, in that order; pia with
        // type 2 and paul with too few chips do not.
        assertEquals(List.of("otto", "hugo"), names(R.id.list_allUser));

        // With nobody joined, the creator may cancel: the desk and her game are gone.
        String deskId = game.gameId;
        // Cancel asks first; confirming finishes the game screen, deletes the desk and clears
        // alice's active game.
        click(lobby().findViewById(R.id.btn_cancel));
        assertEquals(game.getString(R.string.cancel_game), alertMessage());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertTrue(game.isFinishing());
        assertEquals(null, data("bingo_desks/" + deskId));
        assertEquals("", data("bingo_users/" + alice.user_id).get("user_activeGameID"));
    }

    @Test
    public void aJoinedPlayerCantBeRemovedAndLeavesOnlyHimself() {
        bingo_User bob = AppTestSupport.newUser("bob", "bob@example.com", "secret1", 1000, u -> u.user_type = 1);
        bingo_User alice = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        openDesk(R.id.frame_button3);
        String deskId = game.gameId;
        // Bob is invited from the public list, then joins through accept.
        click(row(R.id.list_allUser, "bob").findViewById(R.id.img_userstatus));
        accept(bob, deskId);

        // A player who has joined can't be removed, and the desk can't be cancelled under him.
        click(row(R.id.list_invited, "bob").findViewById(R.id.img_userstatus));
        assertEquals(game.getString(R.string.accepted_user_cant_remove), alertMessage());
        // The refused removal leaves bob's active game unchanged.
        assertEquals(deskId, data("bingo_users/" + bob.user_id).get("user_activeGameID"));
        click(lobby().findViewById(R.id.btn_cancel));
        // The creator can't cancel while a player has joined.
        assertEquals(game.getString(R.string.disable_cancel), alertMessage());

        // On bob's phone: a guest sees no start or invite list, and leaves.
        signIn(bob);
        // The intent carries the same extras the saloon would send a guest: desk id, type 1 and
        // creator.
        android.content.Intent intent = new android.content.Intent(game, bingo_GameActivity.class);
        intent.putExtra("game_id", deskId);
        intent.putExtra("game_type", 1);
        intent.putExtra("game_creator", alice.user_id);
        game = Robolectric.buildActivity(bingo_GameActivity.class, intent).setup().get();
        // The intro video's completion is fired by hand, since the video never plays under
        // Robolectric.
        shadowOf((VideoView) game.findViewById(R.id.videoView_animation)).getOnCompletionListener().onCompletion(null);
        AppTestSupport.run(1000);
        // A guest's lobby shows neither the start button nor the user lists.
        assertFalse(lobby().findViewById(R.id.btn_ok).isShown());
        assertFalse(lobby().findViewById(R.id.frame_allUser).isShown());
        click(lobby().findViewById(R.id.btn_cancel));
        assertEquals(game.getString(R.string.exit_game_message), alertMessage());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertTrue(game.isFinishing());
        assertEquals("", data("bingo_users/" + bob.user_id).get("user_activeGameID"));
        // Bob's leaving clears only his own active game; the desk document stays.
        assertEquals(deskId, data("bingo_desks/" + deskId).get("game_id"));
    }

    /** Night mode comes on in the desk lobby: the game screen is made again and opens the desk lobby once, for its creator. */
    @Test
    public void deskLobbyMadeAgainWhenNightModeComesOn() {
        AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        openDesk(R.id.frame_button3);
        String deskId = game.gameId;
        // The "+night" qualifier followed by configurationChange rebuilds the activity, so game is
        // read again from the controller.
        org.robolectric.RuntimeEnvironment.setQualifiers("+night");
        gameScreen.configurationChange();
        game = gameScreen.get();
        shadowOf((VideoView) game.findViewById(R.id.videoView_animation)).getOnCompletionListener().onCompletion(null);
        AppTestSupport.run(1000);
        assertEquals(deskId, text(lobby(), R.id.lbl_idTable));
        assertEquals(View.VISIBLE, lobby().findViewById(R.id.btn_ok).getVisibility());
        // Counting fragments tagged "start_game" proves the rebuilt screen did not add a second
        // lobby on top of a restored one.
        int deskLobbies = 0;
        for (androidx.fragment.app.Fragment fragment : game.getSupportFragmentManager().getFragments()) {
            deskLobbies += "start_game".equals(fragment.getTag()) ? 1 : 0;
        }
        assertEquals(1, deskLobbies);
    }

    // ---- helpers ----

    /** The signed-in user opens the lobby, taps a desk button, starts the new desk and watches the intro. */
    private void openDesk(int button) {
        // The saloon's intent to the game screen is taken below, so the game opens with the extras
        // the saloon chose.
        bingo_SaloonActivity saloon = Robolectric.buildActivity(bingo_SaloonActivity.class).setup().get();
        AppTestSupport.run(1000);
        saloon.findViewById(button).performClick();
        AppTestSupport.run(100);
        // The latest dialog is the one the desk button opened; its start button creates the desk.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();
        AppTestSupport.run(500);
        gameScreen = Robolectric.buildActivity(bingo_GameActivity.class, shadowOf(saloon).getNextStartedActivity()).setup();
        game = gameScreen.get();
        VideoView intro = game.findViewById(R.id.videoView_animation);
        // The game screen waits for the intro to end; its completion listener is called directly.
        shadowOf(intro).getOnCompletionListener().onCompletion(null);
        AppTestSupport.run(1000);
    }

    /** A player on another phone, as bingo_NewAccount writes one (not signed in here). */
    private static bingo_User player(String name, int chips, Consumer<bingo_User> change) {
        // Ids are "uid-" plus the name, matching ids written into block and friend lists such as
        // "uid-eve".
        bingo_User user = new bingo_User(org.robolectric.RuntimeEnvironment.getApplication());
        user.user_id = "uid-" + name;
        user.username = name;
        user.user_name = name;
        user.user_email = name + "@example.com";
        user.user_chip = chips;
        // Default set before the change so a test can override it.
        user.user_type = 1;
        if (change != null) {
            change.accept(user);
        }
        // The whole object is written as one document; this player is never signed in here.
        FirebaseFirestore.getInstance().collection("bingo_users").document(user.user_id).set(user);
        AppTestSupport.run(0);
        return user;
    }

    /** The invitee accepts on her phone: bingo_SaloonActivity.joinDesk's write. */
    private static void accept(bingo_User user, String deskId) {
        // The joining write carries numbers from bingo_Utils.getUserNumbers, as the joining phone
        // would.
        AppTestSupport.joinDesk(user.user_id, deskId, bingo_Utils.getUserNumbers(33));
        AppTestSupport.run(1000);
    }

    private static void signIn(bingo_User user) {
        // Every user in these tests is created with the password "secret1".
        com.google.firebase.auth.FirebaseAuth.getInstance().signInWithEmailAndPassword(user.user_email, "secret1");
        AppTestSupport.run(0);
    }

    private static String alertMessage() {
        // Reads the message label of the most recent dialog, so it must be called right after the
        // action that opened it.
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.lbl_message);
    }

    private View lobby() {
        // Throws a NullPointerException once the lobby fragment has been removed.
        return game.getSupportFragmentManager().findFragmentByTag("start_game").getView();
    }

    private List<View> rows(int listId) {
        ListView list = lobby().findViewById(listId);
        List<View> rows = new ArrayList<>();
        // A list without an adapter yields no rows; each row is built fresh with no recycled view.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private List<String> names(int listId) {
        List<String> names = new ArrayList<>();
        for (View row : rows(listId)) {
            names.add(text(row, R.id.lbl_username));
        }
        return names;
    }

    /**
     * Matches on the username label; a miss fails with every name in the list for context.
     */
    private View row(int listId, String username) {
        for (View row : rows(listId)) {
            if (username.equals(text(row, R.id.lbl_username))) {
                return row;
            }
        }
        throw new AssertionError("no row for " + username + " in " + names(listId));
    }

    /** The list's filter runs on its own thread. */
    private void waitForRows(int listId, int count) throws InterruptedException {
        // Up to 200 tries 10 ms apart, about two seconds; the assertion after reports the count if
        // it never matched.
        for (int i = 0; i < 200 && rows(listId).size() != count; i++) {
            Thread.sleep(10);
            AppTestSupport.run(0);
        }
        assertEquals(count, rows(listId).size());
    }

    /**
     * Depth-first search over the view tree for a text view whose text equals the given one
     * exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int image(View parent, int id) {
        // Returns the resource id the image's drawable was made from, which tests compare with
        // R.drawable ids.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Every click is followed by a 500 ms run before the next check.
     */
    private static void click(View view) {
        view.performClick();
        AppTestSupport.run(500);
    }

    /**
     * The path is "collection/document"; only the first two parts are used, and the field is
     * updated on that document.
     */
    private static void update(String path, String field, Object value) {
        String[] parts = path.split("/");
        FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]).update(field, value);
        AppTestSupport.run(0);
    }

    private static Map<String, Object> data(String path) {
        // Returns null for a missing document, as the cancelled-desk check relies on.
        return AppTestSupport.doc(path);
    }
}
