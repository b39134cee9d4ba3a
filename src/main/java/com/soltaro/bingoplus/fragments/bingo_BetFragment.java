/*
 * Runs a side bet during a bingo game. The player picks a stake tier and one of four predictions
 * about the next drawn number: at or below a threshold, at or above it, odd, or even. The bet is
 * then written to the user's Firestore document. The host game activity holds the shared state:
 * the game's bet size, speed and remaining numbers, and the user's chips and active_game map,
 * whose "game_bet" entry records the committed bet. The activity calls setBetFragment to load
 * tiers and the threshold, then checkResult with a drawn number, which settles the bet through
 * clearBet.
 */
package com.soltaro.bingoplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.objects.bingo_BetObject;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements View.OnClickListener so that a single onClick dispatches every tap in the layout by
 * view id.
 */
public class bingo_BetFragment extends Fragment implements View.OnClickListener {

    // Root Objects
    private TextView
            lbl_a,
            lbl_b,
            lbl_c,
            lbl_d,
            lbl_betInfo,
            lbl_middle,
            lbl_betCount,
            lbl_odd,
            lbl_even;
    /**
     * Shows the user's chips minus the selected stake (set by setSegment), or the chip count read
     * after a bet is settled (set by clearBet).
     */
    public TextView
            lbl_chip;
    private ImageView
            img_down,
            img_up,
            img_upArrow,
            img_downArrow,
            img_button;
    /**
     * Tapping it calls the activity's openBetGif.
     */
    ImageView img_gif;

    // MainObjects
    private bingo_GameActivity gameActivity;
    /**
     * Pending selection only: setSegment fills bet_amount and setType fills bet_type (0 means no
     * prediction yet). The committed bet lives in active_game, and a fresh instance replaces this
     * one after each Firestore write.
     */
    private bingo_BetObject betObject;

    // Integers
    private int betNumberValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bingo_bet, container, false);
        // The cast requires the host to be bingo_GameActivity; any other host throws
        // ClassCastException here.
        gameActivity = (bingo_GameActivity) getActivity();
        // Registering the fragment lets the activity call back into setBetFragment,
        // updateCountLabel and checkResult.
        gameActivity.betFragment = bingo_BetFragment.this;

        // buildRoot runs before betObject exists, so the betTypeDefault call inside it sees a null
        // betObject; that is why that method checks for null.
        buildRoot(v);

        betObject = new bingo_BetObject();

        return v;
    }

    private void buildRoot(View v)
    {
        // Every view used later must be bound here, because onClickFunction and betTypeDefault run
        // right after and touch these fields.
        img_gif = v.findViewById(R.id.img_gif);
        lbl_a = v.findViewById(R.id.lbl_a);
        lbl_b = v.findViewById(R.id.lbl_b);
        lbl_c = v.findViewById(R.id.lbl_c);
        lbl_d = v.findViewById(R.id.lbl_d);
        lbl_chip = v.findViewById(R.id.lbl_chip);
        lbl_middle = v.findViewById(R.id.lbl_middle);
        lbl_betCount = v.findViewById(R.id.lbl_betCount);
        lbl_betInfo = v.findViewById(R.id.lbl_betInfo);

        lbl_odd = v.findViewById(R.id.lbl_odd);
        lbl_even = v.findViewById(R.id.lbl_even);

        img_down = v.findViewById(R.id.img_down);
        img_up = v.findViewById(R.id.img_up);

        img_downArrow = v.findViewById(R.id.img_downArrow);
        img_upArrow = v.findViewById(R.id.img_upArrow);
        img_button = v.findViewById(R.id.img_button);

        onClickFunction();
        betTypeDefault();
    }

    /**
     * Called by the activity once game data is loaded. It shows stake tiers, selects the lowest
     * one and picks the threshold number that the Down/Up predictions compare against.
     */
    public void setBetFragment()
    {
        setSegmentTitle();
        setSegment(0);

        // The threshold depends on game speed: 0 gives 16, 1 gives 27, 2 gives 36, 3 gives 50. Any
        // other speed leaves betNumberValue unchanged.
        if(gameActivity.bingoGame.game_speed == 0)
        {
            betNumberValue = 16;
        }
        else if(gameActivity.bingoGame.game_speed == 1)
        {
            betNumberValue = 27;
        }
        else if(gameActivity.bingoGame.game_speed == 2)
        {
            betNumberValue = 36;
        }
        else if(gameActivity.bingoGame.game_speed == 3)
        {
            betNumberValue = 50;
        }

        // The same value is used by checkSmall, checkResult and the bet message text, so all three
        // agree with what is displayed.
        lbl_middle.setText(betNumberValue + "");

        randomInfo();
        img_button.setImageResource(R.drawable.new_bet_passive);
    }

    private void setSegmentTitle()
    {
        // Tiers are integer fractions of game_bet. For example, 100 gives 10, 25, 50 and 100,
        // while 5 gives 0, 1, 2 and 5 because of truncation.
        int gameBet = gameActivity.bingoGame.game_bet;
        int userChip = gameActivity.bingoUser.user_chip;

        int a = gameBet/10;
        int b = gameBet/4;
        int c = gameBet/2;
        int d = gameBet;

        lbl_a.setText(a + "");
        lbl_b.setText(b + "");
        lbl_c.setText(c + "");
        lbl_d.setText(d + "");
        // Re-enable first, since an earlier call may have disabled tiers the user can now afford.
        lbl_b.setEnabled(true);
        lbl_c.setEnabled(true);
        lbl_d.setEnabled(true);

        // Only tiers b to d are ever disabled. With game_bet 100 and 40 chips, 40 is at least 25
        // but below 50, so c and d show "-". With 60 chips the last branch disables only d.
        if (userChip < b) {
            lbl_b.setEnabled(false);
            lbl_b.setText("-");
            lbl_c.setEnabled(false);
            lbl_c.setText("-");
            lbl_d.setEnabled(false);
            lbl_d.setText("-");
        }
        else if (userChip >= b && userChip < c) {
            lbl_c.setEnabled(false);
            lbl_c.setText("-");
            lbl_d.setEnabled(false);
            lbl_d.setText("-");
        }
        else if (userChip < d) {
            lbl_d.setEnabled(false);
            lbl_d.setText("-");
        }

        // An empty active_game means no bet data yet, and the count label is left as is. Otherwise
        // "game_bet" is cast unchecked to a map.
        if(gameActivity.bingoUser.active_game.size() > 0)
        {
            Map<String, Object> activeGame = gameActivity.bingoUser.active_game;
            Map<String, Object> gameBetMap = (Map<String, Object>) activeGame.get("game_bet");
            bingo_BetObject betObject = new bingo_BetObject(gameBetMap);
            lbl_betCount.setText(betObject.bet_count + "");
        }
    }

    private void onClickFunction()
    {
        // Every listener is this fragment, so onClick is the single entry point for taps.
        lbl_a.setOnClickListener(this);
        lbl_b.setOnClickListener(this);
        lbl_c.setOnClickListener(this);
        lbl_d.setOnClickListener(this);
        lbl_chip.setOnClickListener(this);

        lbl_odd.setOnClickListener(this);
        lbl_even.setOnClickListener(this);

        img_down.setOnClickListener(this);
        img_up.setOnClickListener(this);

        img_button.setOnClickListener(this);

        img_gif.setOnClickListener(this);
    }

    /**
     * type 0 to 3 selects stake tier a to d; any other value leaves the stake at 0 with no tier
     * highlighted. The chip label previews the balance after the stake. For example, 60 chips on
     * tier 1 of game_bet 100 shows 60 - 25 = 35.
     */
    private void setSegment(int type)
    {
        int gameBet = gameActivity.bingoGame.game_bet;
        int userChip = gameActivity.bingoUser.user_chip;
        int betAmount = 0;
        int userChipResult = 0;

        bingo_Utils.shake(gameActivity, 1, 20);
        bingo_Utils.clickSound(gameActivity, 6);

        // Clearing all four backgrounds first ensures that only the chosen tier appears filled.
        betAmountDefault();

        if(type == 0)
        {
            betAmount = gameBet/10;
            userChipResult = userChip - betAmount;
            lbl_a.setBackgroundResource(R.drawable.corner_button_fill);
        }
        else if(type == 1)
        {
            betAmount = gameBet/4;
            userChipResult = userChip - betAmount;
            lbl_b.setBackgroundResource(R.drawable.corner_button_fill);
        }
        else if(type == 2)
        {
            betAmount = gameBet/2;
            userChipResult = userChip - betAmount;
            lbl_c.setBackgroundResource(R.drawable.corner_button_fill);
        }
        else if(type == 3)
        {
            betAmount = gameBet;
            userChipResult = userChip - betAmount;
            lbl_d.setBackgroundResource(R.drawable.corner_button_fill);
        }

        lbl_chip.setText("" + userChipResult);
        // Only the local selection changes; nothing is charged until setBet writes to Firestore.
        betObject.bet_amount = betAmount;
    }

    private void betAmountDefault()
    {
        lbl_a.setBackgroundResource(R.color.custom_transparent);
        lbl_b.setBackgroundResource(R.color.custom_transparent);
        lbl_c.setBackgroundResource(R.color.custom_transparent);
        lbl_d.setBackgroundResource(R.color.custom_transparent);
    }

    /**
     * Restores all four prediction controls to unselected, makes the bet button passive and, when
     * a selection object exists, sets bet_type back to 0.
     */
    private void betTypeDefault()
    {
        img_downArrow.setImageDrawable(ContextCompat.getDrawable(gameActivity, R.drawable.new_purple_down));
        img_down.setBackgroundResource(R.color.custom_transparent);

        img_upArrow.setImageDrawable(ContextCompat.getDrawable(gameActivity,R.drawable.new_purple_up));
        img_up.setBackgroundResource(R.color.custom_transparent);

        lbl_odd.setBackgroundResource(R.color.custom_transparent);
        lbl_even.setBackgroundResource(R.color.custom_transparent);

        img_button.setImageResource(R.drawable.new_bet_passive);

        if(betObject != null)
        {
            betObject.bet_type = 0;
        }
    }

    private void setType(int type)
    {
        // canBet is checked before the reset below, so a blocked choice still clears any earlier
        // prediction and leaves the button passive.
        int canBet = canBet(type);
        betTypeDefault();
        bingo_Utils.shake(gameActivity, 1, 20);

        // A non-zero code names why the prediction is blocked: 1 and 2 come from checkSmall, 3 and
        // 4 from checkOdd, and 5 means few numbers remain.
        if(canBet != 0)
        {
            bingo_Utils.clickSound(gameActivity, 1);
            String message = gameActivity.getString(R.string.cant_bet);
            if(canBet == 1)
            {
                message = message + " " + gameActivity.getString(R.string.all_small);
            }
            else if(canBet == 2)
            {
                message = message + " " + gameActivity.getString(R.string.all_big);
            }
            else if(canBet == 3)
            {
                message = message + " " + gameActivity.getString(R.string.all_odd);
            }
            else if(canBet == 4)
            {
                message = message + " " + gameActivity.getString(R.string.all_even);
            }
            else if(canBet == 5)
            {
                message = message + " " + gameActivity.getString(R.string.last_third);
            }

            lbl_betInfo.setText(message);
        }
        else
        {
            bingo_Utils.clickSound(gameActivity, 6);
            randomInfo();
            // bet_type is stored only when the prediction is allowed. The activated button then
            // signals that setBet can proceed.
            betObject.bet_type = type;
            if(type == 1)
            {
                img_downArrow.setImageDrawable(ContextCompat.getDrawable(gameActivity, R.drawable.dropdown_black));
                img_down.setBackgroundResource(R.drawable.corner_button_fill_left);
            }
            else if(type == 2)
            {
                img_upArrow.setImageDrawable(ContextCompat.getDrawable(gameActivity, R.drawable.up_black));
                img_up.setBackgroundResource(R.drawable.corner_button_fill_right);
            }
            else if(type == 3)
            {
                lbl_odd.setBackgroundResource(R.drawable.corner_button_fill_left);
            }
            else if(type == 4)
            {
                lbl_even.setBackgroundResource(R.drawable.corner_button_fill_right);
            }
            img_button.setImageResource(R.drawable.new_bet_active);
        }
    }

    /**
     * Places the pending bet. It needs enough chips for the stake, no bet already in progress, at
     * least one remaining bet right and a chosen prediction. Otherwise it falls into a purchase,
     * advert or info branch.
     */
    private void setBet()
    {
        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_new);
        img_button.startAnimation(slideAnimation);

        // Compares the live chip count with the selected stake; failing either check goes to the
        // buy-chips dialog at the end.
        if(gameActivity.bingoUser.user_chip > 0 && gameActivity.bingoUser.user_chip >= this.betObject.bet_amount)
        {
            Map<String, Object> activeGame = gameActivity.bingoUser.active_game;
            Map<String, Object> gameBet = (Map<String, Object>) activeGame.get("game_bet");
            // This local betObject shadows the field. In the rest of setBet, plain betObject is
            // the committed bet from active_game and this.betObject is the pending selection.
            bingo_BetObject betObject = new bingo_BetObject(gameBet);

            bingo_Utils.shake(gameActivity, 1, 20);
            // Only one bet can be open at a time; clearBet resets bet_exist once the bet is
            // settled.
            if(betObject.bet_exist)
            {
                bingo_Utils.clickSound(gameActivity, 1);
                bingo_Utils.showAlert_basic(gameActivity, gameActivity.getString(R.string.bet_exist));
            }
            else
            {
                // bet_count is the number of bet rights left. Zero leads to the dialog that offers
                // to buy more rights or watch an advert.
                if(betObject.bet_count > 0)
                {
                    // With no prediction chosen (bet_type 0), only the error sound plays and
                    // nothing is written.
                    if(this.betObject.bet_type == 0)
                    {
                        bingo_Utils.clickSound(gameActivity, 1);
                    }
                    else
                    {
                        bingo_Utils.clickSound(gameActivity, 5);

                        // Placing a bet uses one right and advances the index. For example,
                        // bet_count 2 and bet_index -1 (as clearBet leaves it) become 1 and 0.
                        int betCount = betObject.bet_count - 1;
                        int betIndex = betObject.bet_index + 1;
                        int betType = this.betObject.bet_type;


                        Map<String, Object> activeGameMap = new HashMap<>();
                        activeGameMap.put("bet_exist", true);
                        activeGameMap.put("bet_count", betCount);
                        activeGameMap.put("bet_index", betIndex);
                        activeGameMap.put("bet_amount", this.betObject.bet_amount);
                        activeGameMap.put("bet_type", betType);

                        Map<String, Object> activeGameMain = gameActivity.bingoUser.active_game;
                        // This writes into the activity's shared active_game map before Firestore
                        // answers, so other readers see the bet at once. The failure handler below
                        // undoes it.
                        activeGameMain.put("game_bet", activeGameMap);

                        String betTypeString = "";
                        if(this.betObject.bet_type == 1)
                        {
                            betTypeString = String.format(gameActivity.getString(R.string.down), betNumberValue + "");
                        }
                        else if(this.betObject.bet_type == 2)
                        {
                            betTypeString = String.format(gameActivity.getString(R.string.upper), betNumberValue + "");
                        }
                        else if(this.betObject.bet_type == 3)
                        {
                            betTypeString = gameActivity.getString(R.string.odd);
                        }
                        else if(this.betObject.bet_type == 4)
                        {
                            betTypeString = gameActivity.getString(R.string.even);
                        }

                        String betInfo = this.betObject.bet_amount + " " + String.format(gameActivity.getString(R.string.bet_message), betTypeString);
                        lbl_betInfo.setText(betInfo);

                        Map<String, Object> mainMap = new HashMap<>();
                        // FieldValue.increment subtracts the stake on the server atomically. The
                        // local user_chip field is not changed here.
                        mainMap.put("user_chip", FieldValue.increment(-this.betObject.bet_amount));
                        mainMap.put("active_game", activeGameMain);

                        FirebaseFirestore.getInstance().collection("bingo_users").document(gameActivity.bingoUser.user_id)
                                .update(mainMap)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // A failed update applies none of its fields, so restoring
                                        // the earlier game_bet map keeps the shared state in line
                                        // with the stored document.
                                        if(!task.isSuccessful())
                                        {
                                            activeGameMain.put("game_bet", gameBet);
                                            bingo_Utils.showAlert_basic(gameActivity, gameActivity.getString(R.string.general_error));
                                        }

                                        // Success and failure both end with the selection back at
                                        // the lowest tier and no prediction.
                                        bingo_BetFragment.this.betObject = new bingo_BetObject();
                                        setSegment(0);
                                        betTypeDefault();
                                        img_button.setImageResource(R.drawable.new_bet_passive);
                                    }
                                });
                    }
                }
                else
                {
                    bingo_Utils.clickSound(gameActivity, 1);
                    lbl_betInfo.setText(gameActivity.getString(R.string.bet_rightFull));

                    String title = gameActivity.getString(R.string.bet_count_zero);
                    // The purchase prompt quotes game_bet as the price, which buyBetRights
                    // charges.
                    String message = String.format(gameActivity.getString(R.string.bet_message_buy), gameActivity.bingoGame.game_bet + "");
                    String reklam = gameActivity.getString(R.string.bet_message_ad);

                    bingo_Utils.showAlert(gameActivity, message, reklam, title, 90, true, new bingo_Utils.ClickListener() {
                        @Override
                        public void onClick(int index) {
                            // Button 1 buys rights when chips cover game_bet and otherwise opens
                            // chip purchase; button 2 calls adWork(4).
                            if(index == 1)
                            {
                                if(gameActivity.bingoUser.user_chip >= gameActivity.bingoGame.game_bet)
                                {
                                    buyBetRights();
                                }
                                else
                                {
                                    gameActivity.openBuyChip();
                                }
                            }
                            else if(index == 2)
                            {
                                gameActivity.adWork(4);
                            }
                        }
                    });
                }
            }
        }
        else
        {
            // Reached when chips are zero or below the selected stake; "yes" opens chip purchase.
            String title = gameActivity.getString(R.string.ask_buy_chip);
            String success = gameActivity.getString(R.string.yes);
            String fail = gameActivity.getString(R.string.no);
            bingo_Utils.showAlert(gameActivity, success, fail, title, 1, true, new bingo_Utils.ClickListener() {
                @Override
                public void onClick(int index) {
                    if(index == 1)
                    {
                        gameActivity.openBuyChip();
                    }
                }
            });

            lbl_betInfo.setText(gameActivity.getString(R.string.bet_notEnabled));
        }
    }

    /**
     * Sets bet_count to 2 rather than adding to it, and charges game_bet through a server-side
     * increment. It assumes active_game already holds a "game_bet" map, or the put below throws.
     */
    private void buyBetRights()
    {
        Map<String, Object> activeGameMap = gameActivity.bingoUser.active_game;
        Map<String, Object> betGameMap = (Map<String, Object>) activeGameMap.get("game_bet");
        // betGameMap is the nested map itself, so this already changes the shared active_game; the
        // put that follows stores the same object again.
        betGameMap.put("bet_count", 2);

        activeGameMap.put("game_bet", betGameMap);

        Map<String, Object> realBetMap = new HashMap<>();
        realBetMap.put("user_chip", FieldValue.increment(-gameActivity.bingoGame.game_bet));
        realBetMap.put("active_game", activeGameMap);

        FirebaseFirestore.getInstance().collection("bingo_users").document(gameActivity.bingoUser.user_id)
                .update(realBetMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The selection is reset whatever the task's result.
                betObject = new bingo_BetObject();
                setSegment(0);
                betTypeDefault();
                img_button.setImageResource(R.drawable.new_bet_passive);
            }
        });
    }

    /**
     * Lets the activity refresh the remaining-rights label after active_game changes elsewhere,
     * using the same read as setSegmentTitle.
     */
    public void updateCountLabel()
    {
        if(gameActivity.bingoUser.active_game.size() > 0)
        {
            Map<String, Object> activeGame = gameActivity.bingoUser.active_game;
            Map<String, Object> gameBet = (Map<String, Object>) activeGame.get("game_bet");
            bingo_BetObject betObject = new bingo_BetObject(gameBet);
            lbl_betCount.setText(betObject.bet_count + "");
        }
    }

    /**
     * Settles the committed bet against a drawn number. With threshold 27, Down wins on 27 or less
     * and Up wins on 27 or more, so a draw equal to the threshold wins either direction. bet_type
     * 0 settles nothing.
     */
    public void checkResult(int lastNumber)
    {
        try
        {
            Map<String, Object> activeGame = gameActivity.bingoUser.active_game;
            Map<String, Object> gameBet = (Map<String, Object>) activeGame.get("game_bet");
            bingo_BetObject betObject = new bingo_BetObject(gameBet);
            int firstIndex = betObject.bet_index;

            if(betObject.bet_index >= firstIndex)
            {
                if(betObject.bet_type == 1) // Down
                {
                    if(lastNumber <= betNumberValue)
                    {
                        // Win;
                        clearBet(true);
                    }
                    else
                    {
                        clearBet(false);
                    }
                }
                else if(betObject.bet_type == 2) // Up
                {
                    if(lastNumber >= betNumberValue)
                    {
                        // Win;
                        clearBet(true);
                    }
                    else
                    {
                        clearBet(false);
                    }
                }
                else if(betObject.bet_type == 3) // Tek
                {
                    // Odd means remainder 1 and even means remainder 0, so for non-negative draws
                    // each number wins exactly one of the two.
                    if(lastNumber % 2 == 1)
                    {
                        // win;
                        clearBet(true);
                    }
                    else
                    {
                        clearBet(false);
                    }
                }
                else if(betObject.bet_type == 4) // Cift
                {
                    if(lastNumber % 2 == 0)
                    {
                        // win;
                        clearBet(true);
                    }
                    else
                    {
                        clearBet(false);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure while reading the bet, such as a missing or mistyped map, is settled as
            // a loss.
            clearBet(false);
        }
    }

    /**
     * Closes the bet: bet_count is kept, bet_index becomes -1, and stake and type become 0. The
     * stake was already deducted in setBet, so a loss writes no chip change. A win credits twice
     * the stake; for a stake of 25 that adds 50, a net gain of 25.
     */
    private void clearBet(boolean isWin)
    {
        String result = "";
        Map<String, Object> activeGame = gameActivity.bingoUser.active_game;
        Map<String, Object> gameBet = (Map<String, Object>) activeGame.get("game_bet");
        bingo_BetObject betObject = new bingo_BetObject(gameBet);

        Map<String, Object> betGameMap = new HashMap<>();
        betGameMap.put("bet_exist", false);
        betGameMap.put("bet_count", betObject.bet_count);
        betGameMap.put("bet_index", -1);
        betGameMap.put("bet_amount", 0);
        betGameMap.put("bet_type", 0);

        activeGame.put("game_bet", betGameMap);

        Map<String, Object> activeGameMap = new HashMap<>();
        activeGameMap.put("active_game", activeGame);

        // The loss text is the default and is replaced only on a win.
        result = String.format(gameActivity.getString(R.string.bet_lost), betObject.bet_amount + "");

        if(isWin)
        {
            result = String.format(gameActivity.getString(R.string.bet_won), (betObject.bet_amount * 2) + "");
            activeGameMap.put("user_chip", FieldValue.increment(betObject.bet_amount * 2));
        }

        // A copy made for use inside the anonymous listener, which can only capture effectively
        // final locals.
        String finalBetResult = result;
        FirebaseFirestore.getInstance().collection("bingo_users").document(gameActivity.bingoUser.user_id)
                .update(activeGameMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Shows the activity's current user_chip value; this method does not
                        // update that field itself.
                        int userChip = gameActivity.bingoUser.user_chip;
                        lbl_betInfo.setText(finalBetResult);
                        lbl_chip.setText(userChip + "");
                    }
                });
    }

    public void randomInfo()
    {
        Random r = new Random();
        // nextInt(8) yields 0 to 7 and each value maps to a message, so the label is always
        // filled.
        int info = r.nextInt(8);

        String infoText = "";

        if(info == 0)
        {
            infoText = gameActivity.getString(R.string.bet_message1);
        }
        else if(info == 1)
        {
            infoText = gameActivity.getString(R.string.bet_message2);
        }
        else if(info == 2)
        {
            infoText = gameActivity.getString(R.string.bet_message3);
        }
        else if(info == 3)
        {
            infoText = gameActivity.getString(R.string.bet_message4);
        }
        else if(info == 4)
        {
            infoText = gameActivity.getString(R.string.bet_message5);
        }
        else if(info == 5)
        {
            infoText = gameActivity.getString(R.string.bet_message6);
        }
        else if(info == 6)
        {
            infoText = gameActivity.getString(R.string.bet_message7);
        }
        else if(info == 7)
        {
            infoText = gameActivity.getString(R.string.bet_message8);
        }
        lbl_betInfo.setText(infoText);
    }

    // Returns 0 when the bet is allowed, otherwise the reason it is blocked;
    // 5 when three or fewer numbers remain.
    private int canBet(int type)
    {
        int canBet = 0;
        // Without an activity or game data, the bet is treated as allowed (0).
        if(gameActivity != null)
        {
            if(gameActivity.bingoGame != null)
            {
                String numbers = gameActivity.bingoGame.game_numbers_remain;
                List<String> numbersArr = getNumberArr(numbers);
                // The list size counts comma-separated entries. An empty string still gives one
                // entry, so it is blocked here before any parsing.
                if(numbersArr.size() <= 3)
                {
                    canBet = 5;
                }
                else
                {
                    // Odd/even predictions are blocked when every remaining number shares one
                    // parity; Down/Up are blocked when every one falls on one side of the
                    // threshold.
                    if(type == 3 || type == 4) // Cift - Tek;
                    {
                        canBet = checkOdd(numbersArr);
                    }
                    else if(type == 1 || type == 2) // Alt - Ust;
                    {
                        canBet = checkSmall(numbersArr);
                    }
                }
            }
        }

        return canBet;
    }

    // If remain numbers are all less or all greater than middle number.
    private int checkSmall(List<String> list)
    {
        // Numbers equal to the threshold count on neither side. With threshold 27 and remaining
        // 27,30,41, first stays 0 and the result is 2. If none lie above the threshold, second is
        // 0 and the result is 1, even when first is also 0.
        int second = 0;
        int first = 0;
        int result = 0;

        for(String val : list)
        {
            // Each entry must be a bare integer; anything else makes parseInt throw
            // NumberFormatException.
            int number = Integer.parseInt(val);
            if(number < betNumberValue)
            {
                first += 1;
            }

            if(number > betNumberValue)
            {
                second += 1;
            }
        }

        if(second == 0)
        {
            result = 1; // All small numbers;
        }
        else if(first == 0)
        {
            result = 2; // All big numbers;
        }

        return result;
    }

    // If remain numbers contains only even numbers or odd numbers;
    private int checkOdd(List<String> list)
    {
        // For remaining 3,7,11, even stays 0 and the result is 3; for 2,4,9 both counts are
        // non-zero and the result is 0.
        int odd = 0;    // tek
        int even = 0;   // cift
        int result = 0;

        for(String v : list)
        {
            int number = Integer.parseInt(v) % 2;
            if(number == 1)
            {
                odd += 1;
            }

            if(number == 0)
            {
                even += 1;
            }
        }

        if(even == 0)
        {
            result = 3; // All odds;
        }
        else if(odd == 0)
        {
            result = 4; // All evens;
        }

        return result;
    }

    public List<String> getNumberArr(String remainNumbers)
    {
        // The result is copied into an ArrayList so it can be resized; "".split(",") gives one
        // empty element, not an empty list.
        return new ArrayList<>(Arrays.asList(remainNumbers.split(",")));
    }

    /**
     * Tiers map to setSegment 0 to 3, and the down, up, odd and even controls map to setType 1 to
     * 4. Ids with no branch here, such as lbl_chip, do nothing.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.lbl_a)
        {
            setSegment(0);
        }
        else if(view.getId() == R.id.lbl_b)
        {
            setSegment(1);
        }
        else if(view.getId() == R.id.lbl_c)
        {
            setSegment(2);
        }
        else if(view.getId() == R.id.lbl_d)
        {
            setSegment(3);
        }

        else if(view.getId() == R.id.img_down)
        {
            setType(1);
        }
        else if(view.getId() == R.id.img_up)
        {
            setType(2);
        }
        else if(view.getId() == R.id.lbl_odd)
        {
            setType(3);
        }
        else if(view.getId() == R.id.lbl_even)
        {
            setType(4);
        }
        else if(view.getId() == R.id.img_button)
        {
            setBet();
        }
        else if(view.getId() == R.id.img_gif)
        {
            gameActivity.openBetGif();
        }
    }
}
