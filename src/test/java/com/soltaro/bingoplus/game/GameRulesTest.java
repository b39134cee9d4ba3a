package com.soltaro.bingoplus.game;

import static com.soltaro.bingoplus.game.GameTest.CARD;
import static com.soltaro.bingoplus.game.GameTest.advance;
import static com.soltaro.bingoplus.game.GameTest.doc;
import static com.soltaro.bingoplus.game.GameTest.draw;
import static com.soltaro.bingoplus.game.GameTest.marked;
import static com.soltaro.bingoplus.game.GameTest.number;
import static com.soltaro.bingoplus.game.GameTest.open;
import static com.soltaro.bingoplus.game.GameTest.press;
import static com.soltaro.bingoplus.game.GameTest.tap;
import static com.soltaro.bingoplus.game.GameTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.objects.bingo_Game;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** The rules the game rests on: the number generators, the cinko lines and bingo, payouts, BingoFox, bets. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    private bingo_User user;

    @Before
    public void setUp() {
        GameTest.device();
        user = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 2000, null);
    }

    /**
     * A desk against BingoFox in play, as the game leaves it after the given balls: the user's stake is in a pot of
     * 1000 (bet 500) and the user has seen every ball.
     */
    private String deskInPlay(String out, String remain, String cpuNumbers, String cinko1, int betCount) {
        bingo_Game game = new bingo_Game();
        game.game_id = "BINGOFOXRULES";
        game.game_admin = user.user_id;
        game.game_creator = user.user_id;
        game.game_numbers = out + "," + remain;
        game.game_numbers_out = out;
        game.game_numbers_remain = remain;
        game.game_cpu_numbers = cpuNumbers;
        game.game_cinko1 = cinko1;
        game.game_hasAssistant = 0;
        game.game_isPublic = 0;
        game.game_bet = 500;
        game.game_totalChip = 1000;
        game.game_totalPlayers = 1;
        game.game_isAlive = 1;
        FirebaseFirestore.getInstance().collection("bingo_desks").document(game.game_id).set(game);
        Map<String, Object> bet = new HashMap<>();
        bet.put("bet_count", betCount);
        bet.put("bet_index", -1);
        bet.put("bet_type", 0);
        bet.put("bet_amount", 0);
        bet.put("bet_exist", false);
        Map<String, Object> active = new HashMap<>();
        active.put("desk_numbers", CARD);
        active.put("game_bet", bet);
        active.put("game_index", out.split(",").length);
        active.put("game_creator", user.user_id);
        active.put("game_id", game.game_id);
        Map<String, Object> fields = new HashMap<>();
        fields.put("user_inGame", game.game_id);
        fields.put("user_activeGameID", game.game_id);
        fields.put("active_game", active);
        FirebaseFirestore.getInstance().collection("bingo_users").document(user.user_id).update(fields);
        AppTestSupport.run(0);
        return game.game_id;
    }

    private long chips() {
        return number(doc("bingo_users", user.user_id), "user_chip");
    }

    private static List<Integer> numbers(String list) {
        List<Integer> numbers = new ArrayList<>();
        for (String n : list.split(",")) {
            numbers.add(Integer.parseInt(n));
        }
        return numbers;
    }

    @Test
    public void numberGenerators() {
        int[][] speeds = {{33, 32, 6}, {55, 54, 8}, {76, 75, 10}, {100, 99, 12}};
        for (int[] speed : speeds) {
            // The balls: every number from 1 to the desk's ball count once, as many as the game counts to the end.
            List<Integer> balls = numbers(bingo_Utils.getGameNumbers(speed[0]));
            assertEquals(speed[1], balls.size());
            assertEquals(speed[1], new TreeSet<>(balls).size());
            assertEquals(1, (int) new TreeSet<>(balls).first());
            assertEquals(speed[1], (int) new TreeSet<>(balls).last());
            // The bet numbers: distinct, sorted, inside the balls.
            List<Integer> bets = numbers(bingo_Utils.getBetNumbers(speed[0]));
            assertEquals(speed[2], new TreeSet<>(bets).size());
            assertEquals(new ArrayList<>(new TreeSet<>(bets)), bets);
            assertTrue(bets.get(0) >= 1 && bets.get(bets.size() - 1) <= speed[1]);
        }
        for (int i = 0; i < 50; i++) {
            // A card: 24 numbers among the balls.
            List<Integer> card = numbers(bingo_Utils.getUserNumbers(33));
            assertEquals(24, card.size());
            assertTrue(card.stream().allMatch(n -> n >= 1 && n <= 32));
            // BingoFox at level 2 on 32 balls: 24 numbers from 1 to 30, so its card is quicker to fill.
            List<Integer> fox = numbers(bingo_Utils.cpuGameNumbers(0, 2));
            assertEquals(24, fox.size());
            assertTrue(fox.stream().allMatch(n -> n >= 1 && n <= 30));
            // At level -1 half the cards hold a 0 as their second number, which no ball brings.
            List<Integer> easy = numbers(bingo_Utils.cpuGameNumbers(1, -1));
            assertEquals(24, easy.size());
            assertTrue(easy.indexOf(0) == -1 || easy.indexOf(0) == 1 && easy.lastIndexOf(0) == 1);
        }
    }

    /** The four lines of the card (middle row, middle column, the diagonals), bingo, and what they pay. */
    @Test
    public void cinkoLinesAndBingo() {
        String desk = deskInPlay("1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,23,24",
                "22,25,26,27,28,29,30,31,32", "25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32",
                "BINGOFOX", 5);
        bingo_GameActivity game = open(user, desk);
        assertEquals("600", text(game, R.id.lbl_bingo));
        assertEquals("100", text(game, R.id.lbl_cinko_c));

        // A number not drawn yet is not marked; a line with a cell not marked is not taken.
        tap(game, 22, 3, 8, 17);
        assertFalse(marked(game, 22));
        press(game, R.id.btn_cino_b);
        assertEquals("", doc("bingo_desks", desk).get("game_cinko2"));

        tap(game, 1, 7, 18, 24);
        press(game, R.id.btn_cino_c);
        assertEquals("You made cinko 3!", text(game, R.id.lbl_cinko_winner));
        assertEquals(user.user_id, doc("bingo_desks", desk).get("game_cinko3"));
        assertEquals(2100, chips());

        // Cinko 1 is BingoFox's already.
        tap(game, 11, 12, 13, 14);
        press(game, R.id.btn_cino_a);
        assertEquals("BINGOFOX", doc("bingo_desks", desk).get("game_cinko1"));
        assertEquals(2100, chips());

        tap(game, 5, 9, 16, 20);
        press(game, R.id.btn_cino_d);
        assertEquals(user.user_id, doc("bingo_desks", desk).get("game_cinko4"));
        draw(game);
        tap(game, 22);
        press(game, R.id.btn_cino_b);
        assertEquals(user.user_id, doc("bingo_desks", desk).get("game_cinko2"));
        assertEquals(2300, chips());

        // Bingo wants every cell marked.
        game.findViewById(R.id.btn_bingo).performClick();
        advance(500);
        assertEquals("", doc("bingo_desks", desk).get("game_bingo"));
        tap(game, 2, 4, 6, 10, 15, 19, 21, 23);
        game.findViewById(R.id.btn_bingo).performClick();
        advance(1000);
        assertEquals(user.user_id, doc("bingo_desks", desk).get("game_bingo"));
        // 60% of the pot; no cinko was left over.
        assertEquals("You won 600 chips!", text(game, R.id.lbl_wellcome));
        assertEquals(2900, chips());
    }

    /** BingoFox takes the lines its own numbers fill, not one the user holds, and no bingo on a card with a 0. */
    @Test
    public void bingoFoxClaims() {
        // BingoFox's numbers 1 to 24, but a 0 second and 30 last (its cinko 3 is 1, 7, 18, 30).
        String desk = deskInPlay("1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24",
                "30,25,26,27,28,29,31,32", "1,0,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,30",
                user.user_id, 5);
        bingo_GameActivity game = open(user, desk);
        draw(game);
        Map<String, Object> table = doc("bingo_desks", desk);
        assertEquals(user.user_id + " BINGOFOX  BINGOFOX", table.get("game_cinko1") + " " + table.get("game_cinko2")
                + " " + table.get("game_cinko3") + " " + table.get("game_cinko4"));
        assertEquals("BINGOFOX", text(game, R.id.lbl_cinko_b_owner));
        assertEquals("BINGOFOX", text(game, R.id.lbl_cinko_d_owner));
        assertEquals("You", text(game, R.id.lbl_cinko_a_owner));

        draw(game);
        table = doc("bingo_desks", desk);
        assertEquals("BINGOFOX", table.get("game_cinko3"));
        assertEquals("", table.get("game_bingo"));
        assertEquals(user.user_id, table.get("game_cinko1"));
    }

    /** Bets refused on a sure result and near the end, one bet a ball, rights bought with chips or by an ad. */
    @Test
    public void betRefusalsAndRights() {
        String desk = deskInPlay("1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,20,22,24,25,26,27,28,29,30,31,32",
                "17,18,19,21,23", "23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23", "", 0);
        bingo_GameActivity game = open(user, desk);
        View bets = game.betFragment.getView();

        // Every number left is above 16.
        bets.findViewById(R.id.img_down).performClick();
        assertEquals("You cannot place this bet: all remaining numbers are big.", text(bets, R.id.lbl_betInfo));

        // No rights left: buy two for the desk's bet.
        bets.findViewById(R.id.img_button).performClick();
        advance(100);
        Dialog rights = ShadowDialog.getLatestDialog();
        assertEquals("You have no bet rights left.", text(rights.findViewById(android.R.id.content), R.id.lbl_message));
        rights.findViewById(R.id.btn_first).performClick();
        advance(500);
        assertEquals(1500, chips());
        assertEquals("2", text(bets, R.id.lbl_betCount));

        bets.findViewById(R.id.lbl_even).performClick();
        bets.findViewById(R.id.img_button).performClick();
        advance(500);
        bets.findViewById(R.id.lbl_odd).performClick();
        bets.findViewById(R.id.img_button).performClick();
        advance(100);
        assertEquals("You already have a bet on the next ball.",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.lbl_message));
        assertEquals(1450, chips());
        draw(game);
        assertEquals("You lost 50 chips.", text(bets, R.id.lbl_betInfo));

        bets.findViewById(R.id.lbl_even).performClick();
        bets.findViewById(R.id.img_button).performClick();
        advance(500);
        draw(game);
        assertEquals("You won 100 chips!", text(bets, R.id.lbl_betInfo));
        assertEquals(1500, chips());

        // Three numbers left.
        bets.findViewById(R.id.lbl_odd).performClick();
        assertEquals("You cannot place this bet: only three numbers are left.", text(bets, R.id.lbl_betInfo));

        // No rights again: an ad gives three.
        bets.findViewById(R.id.img_button).performClick();
        advance(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_second).performClick();
        advance(500);
        assertEquals("3", text(bets, R.id.lbl_betCount));
        assertEquals(3, number((Map<String, Object>) ((Map<String, Object>) doc("bingo_users", user.user_id)
                .get("active_game")).get("game_bet"), "bet_count"));
    }

    /** With the assistant on, one press of bingo marks every drawn number on the card and claims the bingo. */
    @Test
    public void assistantClaimsBingoOnOnePress() {
        String desk = deskInPlay("1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24",
                "25,26,27,28,29,30,31,32", "25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32",
                "", 5);
        FirebaseFirestore.getInstance().collection("bingo_desks").document(desk).update("game_hasAssistant", 1);
        bingo_GameActivity game = open(user, desk);
        assertFalse(marked(game, 7));

        game.findViewById(R.id.btn_bingo).performClick();
        advance(1000);
        assertTrue(marked(game, 7));
        assertEquals(user.user_id, doc("bingo_desks", desk).get("game_bingo"));
    }

    /** A stake needs the chips: with fewer chips than the smallest stake only it is offered, and no bet is placed. */
    @Test
    public void betNeedsTheChipsOfTheStake() {
        String desk = deskInPlay("1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16", "17,18,19,20,21,22,23,24,25,26",
                "25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32", "", 5);
        FirebaseFirestore.getInstance().collection("bingo_users").document(user.user_id).update("user_chip", 40);
        bingo_GameActivity game = open(user, desk);
        View bets = game.betFragment.getView();
        assertFalse(bets.findViewById(R.id.lbl_b).isEnabled() || bets.findViewById(R.id.lbl_c).isEnabled()
                || bets.findViewById(R.id.lbl_d).isEnabled());

        bets.findViewById(R.id.lbl_even).performClick();
        bets.findViewById(R.id.img_button).performClick();
        advance(500);
        assertEquals(40, chips());
        assertEquals(game.getString(R.string.ask_buy_chip),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.lbl_message));
        assertEquals("5", text(bets, R.id.lbl_betCount));
    }
}
