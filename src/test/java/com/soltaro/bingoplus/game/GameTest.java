package com.soltaro.bingoplus.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.objects.bingo_Game;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_SharedHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Jobs 24, 25 and 28: a desk against BingoFox, side bets and the game tour, on the game screen opened as the lobby
 * opens it. The desk and the user's active game are put in the database as the lobby's new-desk dialog writes them,
 * with numbers the test chooses.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /** A card of the numbers 1 to 24: cinko 1 is 11-14, cinko 2 3,8,17,22, cinko 3 1,7,18,24, cinko 4 5,9,16,20. */
    static final String CARD = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24";

    private static long clockOffset;

    /**
     * The device's part beyond freshBackend(): screen frames that follow the clock, and the app's clock (the wall clock plus the server offset it keeps) moved on with
     * the main looper's clock, at double speed so that the wall time a slow machine spends within a step never puts
     * the app behind the screen's animations.
     */
    static void device() {
        AppTestSupport.freshBackend();
        ShadowChoreographer.setPaused(true);
        bingo_SharedHelper.context = RuntimeEnvironment.getApplication();
        clockOffset = 0;
        bingo_SharedHelper.setServerTimeDifference(0L);
    }

    /** Lets the given time pass on the looper and on the app's clock. */
    static void advance(long millis) {
        for (long t = 0; t < millis; t += 100) {
            clockOffset += 200;
            bingo_SharedHelper.setServerTimeDifference(clockOffset);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A desk against BingoFox as dialog_NewDesk and the lobby write it (bet 100, 32 balls), balls in the given order. */
    static String newDesk(bingo_User user, int autoPilot, String numbers, String cpuNumbers, String card) {
        bingo_Game game = new bingo_Game();
        game.game_id = "BINGOFOX" + Long.toString(System.nanoTime(), 36).toUpperCase();
        game.game_admin = user.user_id;
        game.game_creator = user.user_id;
        game.game_numbers = numbers;
        game.game_bet_numbers = "4,9,13,18,22,27";
        game.game_type = 0;
        game.game_isPublic = 0;
        game.game_hasAssistant = 0;
        game.game_autoPilot = autoPilot;
        game.game_saloon = user.user_saloon;
        game.game_bet = 100;
        game.game_cpu_numbers = cpuNumbers;
        game.game_numbers_remain = numbers;
        game.game_isAlive = 1;
        game.game_totalChip = game.game_bet;
        FirebaseFirestore.getInstance().collection("bingo_desks").document(game.game_id).set(game);
        AppTestSupport.joinDesk(user.user_id, game.game_id, card);
        return game.game_id;
    }

    /** Opens the game screen with the lobby's intent and plays the welcome video to its end. */
    static bingo_GameActivity open(bingo_User user, String deskId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), bingo_GameActivity.class);
        intent.putExtra("game_id", deskId);
        intent.putExtra("game_type", 0);
        intent.putExtra("game_creator", user.user_id);
        bingo_GameActivity game = Robolectric.buildActivity(bingo_GameActivity.class, intent).setup().get();
        endVideo(game);
        advance(2500);
        return game;
    }

    static void endVideo(bingo_GameActivity game) {
        VideoView video = game.findViewById(R.id.videoView_animation);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        AppTestSupport.run(0);
    }

    /** Waits for the play button, draws the next ball with it and waits until the ball is shown. */
    static void draw(bingo_GameActivity game) {
        View play = game.findViewById(R.id.img_play);
        for (int t = 0; t < 5000 && !play.isEnabled(); t += 100) {
            advance(100);
        }
        play.performClick();
        advance(2500);
    }

    static Map<String, Object> doc(String collection, String id) {
        Object[] out = new Object[1];
        FirebaseFirestore.getInstance().collection(collection).document(id).get()
                .addOnSuccessListener(snapshot -> out[0] = snapshot.getData());
        // A frame due on the screen holds the main thread's other messages back until it is drawn.
        advance(100);
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) out[0];
        return data;
    }

    static long number(Map<String, Object> data, String field) {
        return ((Number) data.get(field)).longValue();
    }

    /** The card cell that shows the number. */
    static View cell(bingo_GameActivity game, int number) {
        RecyclerView card = game.findViewById(R.id.recycler_game);
        for (int i = 0; i < card.getChildCount(); i++) {
            View cell = card.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.lbl_number)).getText().toString().equals("" + number)) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + number);
    }

    static boolean marked(bingo_GameActivity game, int number) {
        return cell(game, number).findViewById(R.id.img_ball).getVisibility() == View.VISIBLE;
    }

    static void tap(bingo_GameActivity game, int... numbers) {
        for (int number : numbers) {
            cell(game, number).performClick();
        }
        advance(100);
    }

    /** Drags the bead over the cell of the number and lets it go there. */
    static void bead(bingo_GameActivity game, int beadId, int number) {
        View bead = game.findViewById(beadId);
        View target = cell(game, number);
        int[] from = new int[2];
        int[] to = new int[2];
        bead.getLocationOnScreen(from);
        target.getLocationOnScreen(to);
        float x = from[0] + bead.getWidth() / 2f;
        float y = from[1] + bead.getHeight() / 2f;
        float toX = to[0] + target.getWidth() / 2f;
        float toY = to[1] + target.getHeight() / 2f;
        bead.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bead.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        advance(100);
        bead.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, toY, 0));
        advance(100);
    }

    /** Presses a cinko button, which claims on touch down. */
    static void press(bingo_GameActivity game, int buttonId) {
        View button = game.findViewById(buttonId);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        advance(500);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        device();
    }

    /** Job 24: balls by the play button, the card marked by tap, long press and bead, cinko 1 and bingo, the win. */
    @Test
    public void playAgainstBingoFoxAndWin() {
        bingo_User user = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        String desk = newDesk(user, 0,
                "11,12,13,14,1,2,3,4,5,6,7,8,9,10,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32",
                "25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32", CARD);
        bingo_GameActivity game = open(user, desk);

        // The first ball comes by itself; the stake goes into the pot of 200.
        assertEquals("11", text(game, R.id.lbl_number));
        assertEquals(1400, number(doc("bingo_users", user.user_id), "user_chip"));
        assertEquals("120", text(game, R.id.lbl_bingo));
        assertEquals("20", text(game, R.id.lbl_cinko_a));
        draw(game);
        draw(game);
        draw(game);
        assertEquals("14", text(game, R.id.lbl_number));

        tap(game, 11, 15);
        cell(game, 12).performLongClick();
        bead(game, R.id.img_bead_c, 13);
        tap(game, 14);
        assertEquals("11 12 13 14", (marked(game, 11) ? "11" : "-") + " " + (marked(game, 12) ? "12" : "-") + " "
                + (marked(game, 13) ? "13" : "-") + " " + (marked(game, 14) ? "14" : "-"));
        assertTrue(!marked(game, 15));

        press(game, R.id.btn_cino_a);
        assertEquals("You made cinko 1!", text(game, R.id.lbl_cinko_winner));
        assertEquals(user.user_id, doc("bingo_desks", desk).get("game_cinko1"));
        assertEquals(1420, number(doc("bingo_users", user.user_id), "user_chip"));
        advance(2500);
        assertEquals("You", text(game, R.id.lbl_cinko_a_owner));

        for (int i = 0; i < 20; i++) {
            draw(game);
            tap(game, Integer.parseInt(text(game, R.id.lbl_number)));
        }
        game.findViewById(R.id.btn_bingo).performClick();
        advance(1000);

        // Bingo pays 60% of the pot and the three cinkos nobody took: 120 + 3 x 20.
        assertEquals(user.user_id, doc("bingo_desks", desk).get("game_bingo"));
        assertEquals("You won 180 chips!", text(game, R.id.lbl_wellcome));
        assertEquals(View.VISIBLE, game.findViewById(R.id.linear_video).getVisibility());
        endVideo(game);
        game.findViewById(R.id.btn_exit).performClick();
        advance(500);

        Map<String, Object> after = doc("bingo_users", user.user_id);
        assertEquals(1600, number(after, "user_chip"));
        assertEquals(1, number(after, "user_victoryGameCount"));
        assertEquals(0, number(after, "user_loseGameCount"));
        assertEquals("", after.get("user_activeGameID"));
        assertEquals(new HashMap<>(), after.get("active_game"));
        assertNull(doc("bingo_desks", desk));
        assertTrue(game.isFinishing());
    }

    /** Job 24: balls by autopilot; BingoFox takes cinkos and then the bingo from its own numbers; leaving is a loss. */
    @Test
    public void bingoFoxWinsOnAutopilot() {
        bingo_User user = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        // BingoFox has the same card as the user; it sees a ball once it is shown, so it calls on the next one.
        String desk = newDesk(user, 3,
                "11,12,13,14,1,2,3,4,5,6,7,8,9,10,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32", CARD, CARD);
        bingo_GameActivity game = open(user, desk);
        for (int t = 0; t < 200 && "".equals(doc("bingo_desks", desk).get("game_bingo")); t++) {
            advance(1000);
        }

        Map<String, Object> table = doc("bingo_desks", desk);
        assertEquals("BINGOFOX", table.get("game_bingo"));
        assertEquals("BINGOFOX BINGOFOX  BINGOFOX", table.get("game_cinko1") + " " + table.get("game_cinko2") + " "
                + table.get("game_cinko3") + " " + table.get("game_cinko4"));
        assertTrue(((String) table.get("game_numbers_out")).startsWith(
                "11,12,13,14,1,2,3,4,5,6,7,8,9,10,15,16,17,18,19,20,21,22,23,24,25"));
        assertEquals("BINGOFOX", text(game, R.id.lbl_cinko_a_owner));
        assertEquals("BingoFox won the game!", text(game, R.id.lbl_wellcome));
        endVideo(game);
        game.findViewById(R.id.btn_exit).performClick();
        advance(500);

        Map<String, Object> after = doc("bingo_users", user.user_id);
        assertEquals(1400, number(after, "user_chip"));
        assertEquals(1, number(after, "user_loseGameCount"));
        assertEquals(0, number(after, "user_victoryGameCount"));
        assertEquals("", after.get("user_inGame"));
        assertNull(doc("bingo_desks", desk));
        assertTrue(game.isFinishing());
    }

    /** Job 25: a quarter of the bet on at most 16 wins double on the next ball; all of it on even loses. */
    @Test
    public void sideBetsOnTheNextBall() {
        bingo_User user = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        String desk = newDesk(user, 0,
                "11,12,13,14,1,2,3,4,5,6,7,8,9,10,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32",
                "25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32", CARD);
        bingo_GameActivity game = open(user, desk);
        View bets = game.betFragment.getView();
        assertEquals("10 25 50 100", text(bets, R.id.lbl_a) + " " + text(bets, R.id.lbl_b) + " "
                + text(bets, R.id.lbl_c) + " " + text(bets, R.id.lbl_d));
        assertEquals("16", text(bets, R.id.lbl_middle));
        assertEquals("5", text(bets, R.id.lbl_betCount));

        bets.findViewById(R.id.lbl_b).performClick();
        assertEquals("1375", text(bets, R.id.lbl_chip));
        bets.findViewById(R.id.img_down).performClick();
        bets.findViewById(R.id.img_button).performClick();
        advance(500);
        assertEquals("25 bet on below 16.", text(bets, R.id.lbl_betInfo));
        assertEquals(1375, number(doc("bingo_users", user.user_id), "user_chip"));
        assertEquals("4", text(bets, R.id.lbl_betCount));
        draw(game);
        assertEquals("12", text(game, R.id.lbl_number));
        assertEquals("You won 50 chips!", text(bets, R.id.lbl_betInfo));
        assertEquals(1425, number(doc("bingo_users", user.user_id), "user_chip"));

        bets.findViewById(R.id.lbl_d).performClick();
        bets.findViewById(R.id.lbl_even).performClick();
        bets.findViewById(R.id.img_button).performClick();
        advance(500);
        assertEquals(1325, number(doc("bingo_users", user.user_id), "user_chip"));
        draw(game);
        assertEquals("13", text(game, R.id.lbl_number));
        assertEquals("You lost 100 chips.", text(bets, R.id.lbl_betInfo));
        assertEquals(1325, number(doc("bingo_users", user.user_id), "user_chip"));
        assertEquals("3", text(bets, R.id.lbl_betCount));
    }

    /** Job 28: a user who has not seen the game tour gets it over the game; its last page closes it for good. */
    @Test
    public void gameTourOnTheFirstGame() {
        bingo_User user = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500,
                u -> u.user_gameTooltipShown = false);
        String desk = newDesk(user, 0,
                "11,12,13,14,1,2,3,4,5,6,7,8,9,10,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32",
                "25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32", CARD);
        bingo_GameActivity game = open(user, desk);
        View tour = game.findViewById(R.id.frame_toolFragment);
        assertEquals(View.VISIBLE, game.findViewById(R.id.frame_tool).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.frame_bottom).getVisibility());

        tour.findViewById(R.id.btn_start).performClick();
        advance(100);
        assertEquals("Draw the next ball here.", text(tour, R.id.lbl_bottom));
        for (int page = 1; page < 4; page++) {
            tour.findViewById(R.id.btn_next).performClick();
            advance(500);
        }
        assertEquals("This is your bingo card. Tap the drawn numbers to mark them.", text(tour, R.id.lbl_up));
        for (int page = 4; page < 7; page++) {
            tour.findViewById(R.id.btn_next).performClick();
            advance(500);
        }
        assertEquals("The tour is over. Start the game!", text(tour, R.id.lbl_message));
        tour.findViewById(R.id.btn_start).performClick();
        advance(500);

        assertEquals(View.GONE, game.findViewById(R.id.frame_tool).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.frame_bottom).getVisibility());
        assertEquals(true, doc("bingo_users", user.user_id).get("user_gameTooltipShown"));
    }

    /**
     * Job 24: the stake goes into the pot as the pot then is, with another player's stake written after this phone
     * read the desk and before its own write; a drawn ball's wheel sound is released once the wheel stops.
     */
    @Test
    public void stakeJoinsThePotAsItIsAndTheWheelSoundIsReleased() throws Exception {
        bingo_User user = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        String desk = newDesk(user, 0,
                "11,12,13,14,1,2,3,4,5,6,7,8,9,10,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32",
                "25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32", CARD);
        boolean[] joined = {false};
        FirebaseFirestore.getInstance().collection("bingo_users").document(user.user_id).addSnapshotListener((u, e) -> {
            if (!joined[0] && desk.equals(u.get("user_inGame"))) {
                joined[0] = true;
                new Handler(Looper.getMainLooper()).post(() -> FirebaseFirestore.getInstance()
                        .collection("bingo_desks").document(desk).update("game_totalChip", FieldValue.increment(100)));
            }
        });
        bingo_GameActivity game = open(user, desk);
        assertTrue(joined[0]);
        assertEquals(300, number(doc("bingo_desks", desk), "game_totalChip"));
        assertEquals(1400, number(doc("bingo_users", user.user_id), "user_chip"));

        View play = game.findViewById(R.id.img_play);
        for (int t = 0; t < 5000 && !play.isEnabled(); t += 100) {
            advance(100);
        }
        play.performClick();
        Field wheelField = bingo_GameActivity.class.getDeclaredField("mediaPlayerWheel");
        wheelField.setAccessible(true);
        MediaPlayer wheel = null;
        for (int i = 0; i < 10000 && wheel == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            wheel = (MediaPlayer) wheelField.get(game);
        }
        advance(2500);
        assertEquals("12", text(game, R.id.lbl_number));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(wheel).getState());
    }
}
