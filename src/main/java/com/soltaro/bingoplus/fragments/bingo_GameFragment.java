/*
 * Runs one player's 5x5 bingo card screen inside bingo_GameActivity. It reads the game state held
 * by that activity (bingoGame, arr_OutBalls, arr_GameUsers) and writes claims to the bingo_desks
 * Firestore collection. setDesk builds the card from 24 numbers around a free centre cell, and
 * arr_tag records which of the 25 cells are marked. Cells are marked by dragging one of five beads
 * onto a drawn number, by double-tapping, or by the assistant when bingo is pressed. The four
 * cinko buttons and the bingo button then check a marked line or the whole card and post the
 * claim. Public methods such as checkCinko, setCinko, cpuCheck and clickBall update the cinko
 * panels, owner labels, computer claims and highlights from that shared state.
 */
package com.soltaro.bingoplus.fragments;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.adapters.bingo_GameAdapter;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.objects.bingo_Game;
import com.soltaro.bingoplus.objects.bingo_GameCell;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_SharedHelper;
import com.soltaro.bingoplus.utils.bingo_Utils;
import com.soltaro.bingoplus.utils.bubble.bingo_Bubble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Serves as its own touch listener for the beads and cinko buttons, click listener for the bingo
 * button, and item listener for the card adapter, so every input ends in the methods below.
 */
public class bingo_GameFragment extends Fragment implements View.OnTouchListener, bingo_GameAdapter.OnItemClickListener, View.OnClickListener {

    /**
     * Holds the chat bubbles and the background bingo_Bubble animation. Its measured size is
     * stored in frame_bubblesW and frame_bubblesH after the first layout.
     */
    FrameLayout frame_bubbles;
    private RecyclerView recycler_game;
    private bingo_GameActivity gameActivity;
    /**
     * Marked state of the 25 card cells in row-major order: 1 means marked and 0 means unmarked.
     * Index 12 is the free centre and starts marked. setDesk hands this list to bingo_GameAdapter,
     * and drag, double-tap and assistant marking write to it.
     */
    List<Integer> arr_tag;
    /**
     * Offset between a bead's position and the finger's raw screen point, taken on ACTION_DOWN. It
     * keeps the bead from jumping under the finger while it is dragged.
     */
    private float dX, dY;
    private Button btn_cino_a, btn_cino_b, btn_cino_c, btn_cino_d, btn_bingo;
    private ImageView img_bead_a, img_bead_b, img_bead_c, img_bead_d, img_bead_e;
    private LinearLayout linear_main;
    private ImageView img_help;
    private ImageView img_cinko_a, img_cinko_b, img_cinko_c, img_cinko_d;
    private ImageView img_cinkoGlass1, img_cinkoGlass2, img_cinkoGlass3, img_cinkoGlass4;
    private FrameLayout frame_bingoButton;
    private FirebaseUser firebaseUser;
    bingo_GameAdapter gameAdapter;
    LinearLayout linear_cinko_a, linear_cinko_b, linear_cinko_c, linear_cinko_d;
    TextView lbl_cinko_a, lbl_cinko_b, lbl_cinko_c, lbl_cinko_d, lbl_bingo;
    TextView lbl_cinko_a_owner, lbl_cinko_b_owner, lbl_cinko_c_owner, lbl_cinko_d_owner;
    private ImageView img_cinkoGif;
    TextView lbl_cinko_winner;
    private int _xDelta, _yDelta;
    /**
     * xInit and yInit hold the dragged bead's position at ACTION_DOWN. ACTION_UP uses them to snap
     * the bead back.
     */
    float xInit, yInit, xInit2, yInit2;
    /**
     * These stay 0 until the first global layout pass of frame_bubbles has finished.
     */
    int frame_bubblesW = 0, frame_bubblesH = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read each time the view is created. The cinko and bingo claims later call getUid on it,
        // so a signed-in user is required.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        View view = inflater.inflate(R.layout.fragment_bingo_game, container, false);
        // The cast requires the host to be bingo_GameActivity. Storing this fragment in the
        // activity's gameFragment field gives the activity a handle on it.
        gameActivity = (bingo_GameActivity) getActivity();
        gameActivity.gameFragment = this;
        build(view);
        return view;
    }

    /**
     * Looks up every view, wires the listeners, picks random glass images, starts the bubble
     * animation and creates arr_tag. It runs from onCreateView, so arr_tag exists before setDesk
     * passes it to the adapter.
     */
    private void build(View view) {
        recycler_game = view.findViewById(R.id.recycler_game);
        img_bead_a = view.findViewById(R.id.img_bead_a);
        img_bead_b = view.findViewById(R.id.img_bead_b);
        img_bead_c = view.findViewById(R.id.img_bead_c);
        img_bead_d = view.findViewById(R.id.img_bead_d);
        img_bead_e = view.findViewById(R.id.img_bead_e);
        linear_main = view.findViewById(R.id.linear_main);
        img_help = view.findViewById(R.id.img_help);
        img_cinko_a = view.findViewById(R.id.img_cinko_a);
        img_cinko_b = view.findViewById(R.id.img_cinko_b);
        img_cinko_c = view.findViewById(R.id.img_cinko_c);
        img_cinko_d = view.findViewById(R.id.img_cinko_d);
        img_bead_a.setOnTouchListener(this);
        img_bead_b.setOnTouchListener(this);
        img_bead_c.setOnTouchListener(this);
        img_bead_d.setOnTouchListener(this);
        img_bead_e.setOnTouchListener(this);
        btn_cino_a = view.findViewById(R.id.btn_cino_a);
        btn_cino_b = view.findViewById(R.id.btn_cino_b);
        btn_cino_c = view.findViewById(R.id.btn_cino_c);
        btn_cino_d = view.findViewById(R.id.btn_cino_d);
        btn_bingo = view.findViewById(R.id.btn_bingo);
        linear_cinko_a = view.findViewById(R.id.linear_cinko_a);
        linear_cinko_b = view.findViewById(R.id.linear_cinko_b);
        linear_cinko_c = view.findViewById(R.id.linear_cinko_c);
        linear_cinko_d = view.findViewById(R.id.linear_cinko_d);
        lbl_cinko_a = view.findViewById(R.id.lbl_cinko_a);
        lbl_cinko_b = view.findViewById(R.id.lbl_cinko_b);
        lbl_cinko_c = view.findViewById(R.id.lbl_cinko_c);
        lbl_cinko_d = view.findViewById(R.id.lbl_cinko_d);
        lbl_bingo = view.findViewById(R.id.lbl_bingo);
        img_cinkoGlass1 = view.findViewById(R.id.img_cinkoGlass1);
        img_cinkoGlass2 = view.findViewById(R.id.img_cinkoGlass2);
        img_cinkoGlass3 = view.findViewById(R.id.img_cinkoGlass3);
        img_cinkoGlass4 = view.findViewById(R.id.img_cinkoGlass4);
        lbl_cinko_a_owner = view.findViewById(R.id.lbl_cinko_a_owner);
        lbl_cinko_b_owner = view.findViewById(R.id.lbl_cinko_b_owner);
        lbl_cinko_c_owner = view.findViewById(R.id.lbl_cinko_c_owner);
        lbl_cinko_d_owner = view.findViewById(R.id.lbl_cinko_d_owner);
        frame_bingoButton = view.findViewById(R.id.frame_bingoButton);
        img_cinkoGif = view.findViewById(R.id.img_cinkoGif);
        lbl_cinko_winner = view.findViewById(R.id.lbl_cinko_winner);
        frame_bubbles = view.findViewById(R.id.frame_bubbles);
        // to get layout's measuredwidth and height
        calculateFrameSize();
        btn_cino_a.setOnTouchListener(this);
        btn_cino_b.setOnTouchListener(this);
        btn_cino_c.setOnTouchListener(this);
        btn_cino_d.setOnTouchListener(this);
        btn_bingo.setOnClickListener(this);
        // Each of the four cinko slots gets its own random glass drawable. nextInt(3) yields 0, 1
        // or 2, which map to glass_a, glass_b and glass_c. showCinkoAlert reveals the chosen image
        // later, when someone else wins that slot.
        for (int i = 0; i < 4; i++) {
            int value = new Random().nextInt(3);
            int glass = R.drawable.glass_a;
            switch (value) {
                case 0:
                    glass = R.drawable.glass_a;
                    break;
                case 1:
                    glass = R.drawable.glass_b;
                    break;
                case 2:
                    glass = R.drawable.glass_c;
                    break;
            }
            switch (i) {
                case 0:
                    img_cinkoGlass1.setImageResource(glass);
                    break;
                case 1:
                    img_cinkoGlass2.setImageResource(glass);
                    break;
                case 2:
                    img_cinkoGlass3.setImageResource(glass);
                    break;
                case 3:
                    img_cinkoGlass4.setImageResource(glass);
                    break;
            }
        }

        // Starts the background bubble animation without a message. sendBubble starts message
        // bubbles on the same frame.
        new bingo_Bubble(getActivity(), frame_bubbles).start();
        arr_tag = new ArrayList<>();
        // Creates 25 unmarked entries, one per cell, then marks index 12 as the free cell. Index
        // 12 is row 2, column 2, the centre of the 5x5 grid.
        for (int i = 0; i < 25; i++) {
            arr_tag.add(0);
        }
        arr_tag.set(12, 1);
    }

    private void calculateFrameSize() {
        // The frame has no measured size yet while build runs, so the size is read in a global
        // layout callback. The listener removes itself first, so the values are captured only
        // once.
        ViewTreeObserver vto = frame_bubbles.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                frame_bubbles.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                frame_bubblesW = frame_bubbles.getMeasuredWidth();
                frame_bubblesH = frame_bubbles.getMeasuredHeight();
            }
        });
    }

    /**
     * Expects at least 24 comma-separated integers and builds 25 cells by inserting a blank free
     * cell at index 12. A cell below index 12 takes entry i; a cell above it takes entry i-1. So
     * cell 13 shows arr_Desks[12] and cell 24 shows arr_Desks[23]. Too few entries throw
     * ArrayIndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException.
     */
    public void setDesk(String deskNumbers) {
        List<bingo_GameCell> arr_gameCells = new ArrayList<>();
        String[] arr_Desks = deskNumbers.split(",");
        for (int i = 0; i < 25; i++) {
            bingo_GameCell c = new bingo_GameCell();
            if (i < 12) {
                c.number = arr_Desks[i];
                c.num_value = Integer.parseInt(arr_Desks[i]);
            } else if (i == 12) {

                // The blank text marks the free space. The drag handler skips cells with empty
                // text, and the bingo check never looks at index 12.
                c.number = "";
                c.num_value = 0;
            } else {
                c.number = arr_Desks[i - 1];
                c.num_value = Integer.parseInt(arr_Desks[i - 1]);
            }
            arr_gameCells.add(c);
        }
        // The adapter gets arr_tag, so marks made here show up whenever cells are rebound. A
        // 5-column GridLayoutManager lays the cells out row by row, which makes line sets such as
        // 10, 11, 13, 14 the middle row.
        gameAdapter = new bingo_GameAdapter(gameActivity, arr_gameCells, arr_tag);
        recycler_game.setAdapter(gameAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(gameActivity, 5);
        recycler_game.setLayoutManager(layoutManager);
        gameAdapter.setClickListener(this);
        if (gameActivity.bingoGame.game_hasAssistant == 1) {
            // help icon is shown only when the assistant is active
            img_help.setVisibility(View.VISIBLE);
        } else {
            img_help.setVisibility(View.GONE);
        }
    }

    /**
     * Splits game_totalChip into prize labels with integer division: 60% for bingo and 10% for
     * each of the four cinkos. A total of 1000 gives 600 and 100 each; a total of 15 gives 9 and
     * 1. Does nothing while the game is not loaded.
     */
    public void setLabelValues() {
        if (gameActivity.bingoGame == null) return;
        lbl_bingo.setText((gameActivity.bingoGame.game_totalChip * 6 / 10) + "");
        lbl_cinko_a.setText((gameActivity.bingoGame.game_totalChip / 10) + "");
        lbl_cinko_b.setText((gameActivity.bingoGame.game_totalChip / 10) + "");
        lbl_cinko_c.setText((gameActivity.bingoGame.game_totalChip / 10) + "");
        lbl_cinko_d.setText((gameActivity.bingoGame.game_totalChip / 10) + "");
    }

    /**
     * Computes the pot from the bet. For game_type 0 with exactly one user in arr_GameUsers, the
     * bet is doubled. Every other case adds one bet per game_totalPlayers to the base bet, so a
     * bet of 100 with 3 players gives 400. For game_type 0, a null user list returns the bare bet.
     */
    public long getTotalChip() {
        long totalChip = gameActivity.bingoGame.game_bet;
        if (gameActivity.bingoGame.game_type == 0) {
            if (gameActivity.arr_GameUsers == null) return totalChip;
            int game_users = gameActivity.arr_GameUsers.size();
            if (game_users == 1) {
                return totalChip * 2;
            } else {
                return totalChip + (gameActivity.bingoGame.game_totalPlayers * totalChip);
            }
        } else {
            return totalChip + (gameActivity.bingoGame.game_totalPlayers * gameActivity.bingoGame.game_bet);
        }
    }

    /**
     * Handles dragging for the five beads and presses on the four cinko buttons. Returning true
     * consumes every event, which keeps the following MOVE and UP events coming to this listener
     * for the same view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The measured size is used to aim at the bead's centre when hit-testing the card.
        final int w = view.getMeasuredWidth();
        final int h = view.getMeasuredHeight();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Beads start a drag here, while cinko buttons act on press rather than on
                // release.
                if (view.getId() == R.id.img_bead_a || view.getId() == R.id.img_bead_b ||
                        view.getId() == R.id.img_bead_c || view.getId() == R.id.img_bead_d ||
                        view.getId() == R.id.img_bead_e) {
                    yInit = view.getY();
                    xInit = view.getX();
                    // For a bead at x=200 touched at raw x=230, dX is -30. During ACTION_MOVE the
                    // bead's x then stays 30 pixels left of the finger.
                    dX = view.getX() - motionEvent.getRawX();
                    dY = view.getY() - motionEvent.getRawY();
                } else if (view.getId() == R.id.btn_cino_a) {
                    // A cinko line is checked only while its field on the game is still empty, so
                    // a line that is already claimed ignores further presses.
                    if (gameActivity.bingoGame.game_cinko1.isEmpty()) {
                        cinko(1);
                    }
                } else if (view.getId() == R.id.btn_cino_b) {
                    if (gameActivity.bingoGame.game_cinko2.isEmpty()) {
                        cinko(2);
                    }
                } else if (view.getId() == R.id.btn_cino_c) {
                    if (gameActivity.bingoGame.game_cinko3.isEmpty()) {
                        cinko(3);
                    }
                } else if (view.getId() == R.id.btn_cino_d) {
                    if (gameActivity.bingoGame.game_cinko4.isEmpty()) {
                        try {
                            cinko(4);
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (view.getId() == R.id.img_bead_a || view.getId() == R.id.img_bead_b ||
                        view.getId() == R.id.img_bead_c || view.getId() == R.id.img_bead_d ||
                        view.getId() == R.id.img_bead_e) {

                    // Hit-tests at the bead's centre on screen: its location plus half its width
                    // and height.
                    int viewArr[] = new int[2];
                    view.getLocationOnScreen(viewArr);
                    int x = viewArr[0];
                    int y = viewArr[1];
                    x = x + (w / 2);
                    y = y + (h / 2);

                    // get my x and y
                    try {
                        // findViewAt returns whatever leaf lies under that point. A view that is
                        // not a TextView, a missing tag, or a null ball ends in the catch below,
                        // and only the snap-back runs.
                        TextView cell = (TextView) findViewAt(recycler_game, x, y);
                        if (cell != null) {
                            String cellNumber = cell.getText().toString();
                            // The free centre cell has empty text and cannot be marked by dropping
                            // a bead on it.
                            if (!cellNumber.isEmpty()) {

                                // Cell tags hold the card index as text. The same value picks the
                                // matching ball image and indexes arr_tag.
                                String cellIndex = cell.getTag().toString();
                                ImageView ball = getBall(cellIndex);

                                // A drop marks the cell only if its number is in arr_OutBalls, and
                                // the bead's colour chooses the ball drawable. Dropping on a
                                // number not yet drawn hides that cell's ball and leaves arr_tag
                                // unchanged.
                                if (isContain(cellNumber)) {
                                    if (view.getId() == R.id.img_bead_a) {
                                        ball.setImageResource(R.drawable.new_ball_7);
                                    } else if (view.getId() == R.id.img_bead_b) {
                                        ball.setImageResource(R.drawable.new_ball_1);
                                    } else if (view.getId() == R.id.img_bead_c) {
                                        ball.setImageResource(R.drawable.new_ball_9);
                                    } else if (view.getId() == R.id.img_bead_d) {
                                        ball.setImageResource(R.drawable.new_ball_6);
                                    } else if (view.getId() == R.id.img_bead_e) {
                                        ball.setImageResource(R.drawable.new_ball_5);
                                    }
                                    ball.setVisibility(View.VISIBLE);
                                    arr_tag.set(Integer.parseInt(cellIndex), 1);
                                } else {
                                    ball.setVisibility(View.INVISIBLE);
                                }

                                setWhiteColor("" + cell.getTag());
                            }
                        }
                    } catch (Exception ex) {
                    }

                    // return the bead to its starting position
                    view.animate().x(xInit).y(yInit).setDuration(0).start();
                }
                // Runs on release for every view type. The kept tag is empty, so every cell whose
                // tag differs from the empty string loses its drag highlight.
                setWhiteColor("");
                break;
            case MotionEvent.ACTION_MOVE:
                if (view.getId() == R.id.img_bead_a || view.getId() == R.id.img_bead_b ||
                        view.getId() == R.id.img_bead_c || view.getId() == R.id.img_bead_d ||
                        view.getId() == R.id.img_bead_e) {
                    // Moves the bead to the finger's raw position plus the ACTION_DOWN offset,
                    // with zero duration so it follows the finger directly.
                    view.animate().x(motionEvent.getRawX() + dX).y(motionEvent.getRawY() + dY).setDuration(0).start();

                    // get my x and y
                    int viewArr[] = new int[2];
                    view.getLocationOnScreen(viewArr);
                    int x = viewArr[0];
                    int y = viewArr[1];
                    x = x + (w / 2);
                    y = y + (h / 2);
                    try {
                        TextView cell = (TextView) findViewAt(recycler_game, x, y);
                        if (cell != null) {
                            String cellNumber = cell.getText().toString();
                            // While a bead hovers over a drawn number, the cell turns green and
                            // click sound 0 plays on each move event. An undrawn number shows the
                            // corner_exit background instead. setWhiteColor then clears every
                            // other cell, so only the hovered cell stays highlighted.
                            if (isContain(cellNumber)) {
                                bingo_Utils.clickSound(gameActivity, 0);
                                cell.setBackgroundResource(R.drawable.corner_green_select);
                            } else {
                                cell.setBackgroundResource(R.drawable.corner_exit);
                            }
                            setWhiteColor("" + cell.getTag());
                        }

                    } catch (Exception ex) {
                    }
                }
                break;
        }
        return true;
    }

    // cpu finish
    public void cpuCheck() {
        // Checks the computer opponent. game_cpu_numbers is the computer's 24-number card without
        // the free cell. If every one of those numbers is in arr_OutBalls, BINGOFOX is written as
        // the bingo winner; otherwise each unclaimed cinko line is tested. A list shorter than 24
        // entries throws in the index lookups and is swallowed by the catch.
        if (gameActivity.arr_OutBalls == null) return;
        try {
            String[] arr_cpu = gameActivity.bingoGame.game_cpu_numbers.split(",");
            List<String> list = new ArrayList<>(Arrays.asList(arr_cpu));
            // if out balls contains all of cpu numbers
            if (gameActivity.arr_OutBalls.size() >= list.size() && gameActivity.arr_OutBalls.containsAll(list)) {
                // then bingo = bingofox
                Map<String, Object> bingoValue = new HashMap<>();
                bingoValue.put("game_bingo", "BINGOFOX");
                // Only the desk's game_bingo field is written here; no chips change.
                FirebaseFirestore.getInstance().collection("bingo_desks").document(gameActivity.bingoGame.game_id).update(bingoValue);
            } else {
                Map<String, Object> cinkoValue = new HashMap<>();
                // typeCin ends up as the highest-numbered line matched in this call, though every
                // matched line goes into the same update.
                int typeCin = 0;
                // check cinkos
                // cinko 1
                String[] a = {list.get(10), list.get(11), list.get(12), list.get(13)};
                ArrayList<String> cinko1_cpu_numbers = new ArrayList<String>(Arrays.asList(a));
                // cinko 2
                String[] b = {list.get(2), list.get(7), list.get(16), list.get(21)};
                ArrayList<String> cinko2_cpu_numbers = new ArrayList<String>(Arrays.asList(b));
                // cinko 3
                String[] c = {list.get(0), list.get(6), list.get(17), list.get(23)};
                ArrayList<String> cinko3_cpu_numbers = new ArrayList<String>(Arrays.asList(c));
                // cinko 4
                String[] d = {list.get(4), list.get(8), list.get(15), list.get(19)};
                ArrayList<String> cinko4_cpu_numbers = new ArrayList<String>(Arrays.asList(d));
                // compare cinko1
                if (gameActivity.bingoGame.game_cinko1.isEmpty()) {
                    if (gameActivity.arr_OutBalls.containsAll(cinko1_cpu_numbers)) {
                        cinkoValue.put("game_cinko1", "BINGOFOX");
                        typeCin = 1;
                    }
                }
                // compare cinko2
                if (gameActivity.bingoGame.game_cinko2.isEmpty()) {
                    if (gameActivity.arr_OutBalls.containsAll(cinko2_cpu_numbers)) {
                        cinkoValue.put("game_cinko2", "BINGOFOX");
                        typeCin = 2;
                    }
                }
                // compare cinko3
                if (gameActivity.bingoGame.game_cinko3.isEmpty()) {
                    if (gameActivity.arr_OutBalls.containsAll(cinko3_cpu_numbers)) {
                        cinkoValue.put("game_cinko3", "BINGOFOX");
                        typeCin = 3;
                    }
                }
                // compare cinko4
                if (gameActivity.bingoGame.game_cinko4.isEmpty()) {
                    if (gameActivity.arr_OutBalls.containsAll(cinko4_cpu_numbers)) {
                        cinkoValue.put("game_cinko4", "BINGOFOX");
                        typeCin = 4;
                    }
                }
                if (!cinkoValue.isEmpty()) {
                    // self is false, so the computer's claim writes only the desk fields, with no
                    // chip credit and no win animation.
                    updateCinko(cinkoValue, typeCin, false);
                }
            }
        } catch (Exception ex) {
        }
    }

    // check assistant cinko
    public void checkCinkoAuto() {
        // Gives the assistant's hint: if all four balls of a line are visible while its cinko is
        // unclaimed, that cinko icon bounces. Child position is used as card index, so all 25
        // cells must be laid out as children in order. A card with no children is skipped.
        if (recycler_game.getChildCount() > 0) {
            for (int i = 1; i < 5; i++) {
                String[] a = new String[4];
                // The index sets are the middle row without the free cell, the middle column, the
                // main diagonal and the anti-diagonal; cinko() uses the same sets.
                if (i == 1) a = new String[]{"10", "11", "13", "14"};
                else if (i == 2) a = new String[]{"2", "7", "17", "22"};
                else if (i == 3) a = new String[]{"0", "6", "18", "24"};
                else if (i == 4) a = new String[]{"4", "8", "16", "20"};
                boolean isTam = true;
                for (String v : a) {
                    int index = Integer.parseInt(v);
                    bingo_GameAdapter.GameViewHolder holder = (bingo_GameAdapter.GameViewHolder) recycler_game.getChildViewHolder(recycler_game.getChildAt(index));
                    if (holder.img_ball.getVisibility() != View.VISIBLE) {
                        isTam = false;
                    }
                }
                if (isTam) {
                    ImageView imageView = null;
                    if (i == 1 && gameActivity.bingoGame.game_cinko1.isEmpty()) {
                        imageView = img_cinko_a;
                    } else if (i == 2 && gameActivity.bingoGame.game_cinko2.isEmpty()) {
                        imageView = img_cinko_b;
                    } else if (i == 3 && gameActivity.bingoGame.game_cinko3.isEmpty()) {
                        imageView = img_cinko_c;
                    } else if (i == 4 && gameActivity.bingoGame.game_cinko4.isEmpty()) {
                        imageView = img_cinko_d;
                    }
                    if (imageView != null) {
                        try {
                            imageView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks one line against the visible balls. Each of its four cells turns green if marked or
     * shows corner_exit if not, so the player sees which cells are missing. A full line plays
     * sound 3 and claims the cinko with the user's uid if the local field is still empty; an
     * incomplete line plays sound 1.
     */
    private void cinko(int typeCin) {
        String[] a = new String[4];
        if (typeCin == 1) {
            a = new String[]{"10", "11", "13", "14"};
        } else if (typeCin == 2) {
            a = new String[]{"2", "7", "17", "22"};
        } else if (typeCin == 3) {
            a = new String[]{"0", "6", "18", "24"};
        } else if (typeCin == 4) {
            a = new String[]{"4", "8", "16", "20"};
        }
        boolean isTam = true;
        for (String v : a) {
            int index = Integer.parseInt(v);
            bingo_GameAdapter.GameViewHolder holder = (bingo_GameAdapter.GameViewHolder) recycler_game.getChildViewHolder(recycler_game.getChildAt(index));
            if (holder.img_ball.getVisibility() == View.VISIBLE) {
                holder.lbl_number.setBackgroundResource(R.drawable.corner_green_select);
            } else {
                holder.lbl_number.setBackgroundResource(R.drawable.corner_exit);
                isTam = false;
            }
        }
        if (isTam) {
            bingo_Utils.clickSound(gameActivity, 3);
            Map<String, Object> cinkoValue = new HashMap<>();
            if (typeCin == 1) {
                if (gameActivity.bingoGame.game_cinko1.isEmpty()) {
                    cinkoValue.put("game_cinko1", firebaseUser.getUid());
                }
            } else if (typeCin == 2) {
                if (gameActivity.bingoGame.game_cinko2.isEmpty()) {
                    cinkoValue.put("game_cinko2", firebaseUser.getUid());
                }
            } else if (typeCin == 3) {
                if (gameActivity.bingoGame.game_cinko3.isEmpty()) {
                    cinkoValue.put("game_cinko3", firebaseUser.getUid());
                }
            } else if (typeCin == 4) {
                if (gameActivity.bingoGame.game_cinko4.isEmpty()) {
                    cinkoValue.put("game_cinko4", firebaseUser.getUid());
                }
            }
            if (!cinkoValue.isEmpty()) {
                updateCinko(cinkoValue, typeCin, true);
            }
        } else {
            bingo_Utils.clickSound(gameActivity, 1);
        }
    }

    // execute cinko
    private void updateCinko(Map<String, Object> cinkoValue, int typeCin, boolean self) {
        FirebaseFirestore.getInstance().collection("bingo_desks").document(gameActivity.bingoGame.game_id).update(cinkoValue).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // If the desk write fails, the flow ends with no credit and no animation.
                if (task.isSuccessful()) {
                    if (self) {
                        Map<String, Object> userUpdate = new HashMap<>();
                        userUpdate.put("user_chip", FieldValue.increment(gameActivity.bingoGame.game_totalChip / 10));
                        userUpdate.put("user_cinkoCount", FieldValue.increment(1));
                        FirebaseFirestore.getInstance().collection("bingo_users").document(firebaseUser.getUid()).update(userUpdate).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // After the credit succeeds, the formatted cinko_win text and
                                    // the confetti show for 2000 ms. Both are then hidden, and
                                    // checkCinkoLabel refreshes the owner labels.
                                    String cinkoText = String.format(getString(R.string.cinko_win), typeCin);
                                    bingo_Utils.clickSound(gameActivity, 11);
                                    lbl_cinko_winner.setText(cinkoText);
                                    lbl_cinko_winner.setVisibility(View.VISIBLE);
                                    img_cinkoGif.setVisibility(View.VISIBLE);
                                    Glide.with(gameActivity).load(R.raw.new_confetti_land).centerCrop().into(img_cinkoGif);
                                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
                                    lbl_cinko_winner.startAnimation(animation);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            lbl_cinko_winner.setText("");
                                            lbl_cinko_winner.setVisibility(View.GONE);
                                            img_cinkoGif.setVisibility(View.GONE);
                                            checkCinkoLabel();
                                        }
                                    }, 2000);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    // hold findViewat
    private View findViewAt(ViewGroup viewGroup, int x, int y) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                View foundView = findViewAt((ViewGroup) child, x, y);
                if (foundView != null && foundView.isShown()) {
                    return foundView;
                }
            } else {
                int location[] = new int[2];
                child.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());
                if (rect.contains(x, y)) {
                    return child;
                }
            }
        }
        return null;
    }

    // check contain number
    private boolean isContain(String myNum) {
        if (gameActivity.arr_OutBalls == null) return false;
        if (gameActivity.arr_OutBalls.contains(myNum)) {
            return true;
        } else {
            return false;
        }
    }

    // reset every cell except the one with the given tag to transparent
    private void setWhiteColor(String keptTag) {
        int total = recycler_game.getChildCount();
        for (int i = 0; i < total; i++) {
            bingo_GameAdapter.GameViewHolder holder = (bingo_GameAdapter.GameViewHolder) recycler_game.getChildViewHolder(recycler_game.getChildAt(i));
            try {
                // A cell whose tag is null throws here and is left unchanged.
                if (!holder.lbl_number.getTag().equals(keptTag)) {
                    holder.lbl_number.setBackgroundResource(R.drawable.corner_transparent);
                }
            } catch (Exception ex) {
            }
        }
    }

    // get Image By String Tag
    private ImageView getBall(String tag) {
        int total = recycler_game.getChildCount();
        for (int i = 0; i < total; i++) {
            bingo_GameAdapter.GameViewHolder holder = (bingo_GameAdapter.GameViewHolder) recycler_game.getChildViewHolder(recycler_game.getChildAt(i));
            try {
                if (holder.img_ball.getTag().equals(tag)) {
                    return holder.img_ball;
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Handles double-tap marking. Wrapping the tapped view in a new GameViewHolder gives access to
     * its lbl_number. A drawn number is marked in arr_tag and all cells are rebound to show it. An
     * undrawn number flashes corner_exit for 300 ms.
     */
    @Override
    public void onItemDoubleClick(final View view, int position) {
        final bingo_GameAdapter.GameViewHolder holder = new bingo_GameAdapter.GameViewHolder(view);
        // special for assistant
        // find number
        if (isContain(holder.lbl_number.getText().toString())) {
            bingo_Utils.clickSound(gameActivity, 0);
            arr_tag.set(position, 1);
            gameAdapter.notifyDataSetChanged();
        } else {
            holder.lbl_number.setBackgroundResource(R.drawable.corner_exit);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.lbl_number.setBackgroundResource(R.drawable.corner_transparent);
                }
            }, 300);
        }
    }

    /**
     * Shows the ball icon that bingo_Utils.getBallByValue picks for the number and turns the
     * number text black. Assistant marking in checkBingo uses it.
     */
    private void setVisibleBall(bingo_GameAdapter.GameViewHolder holder, String number) {
        holder.img_ball.setImageResource(bingo_Utils.getBallByValue(number));
        holder.img_ball.setVisibility(View.VISIBLE);
        holder.lbl_number.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
    }

    // check whether the whole card is marked and claim bingo
    private void checkBingo() {
        // With the assistant on, every drawn number except the free centre is marked in arr_tag
        // and also shown directly on its holder. The completeness check below therefore sees those
        // balls at once instead of waiting for the rebind.
        if (gameActivity.bingoGame.game_hasAssistant == 1) {
            bingo_Utils.clickSound(gameActivity, 3);
            // assistant marks every drawn number on the card
            int totalCount = recycler_game.getChildCount();
            for (int i = 0; i < totalCount; i++) {
                bingo_GameAdapter.GameViewHolder holder = (bingo_GameAdapter.GameViewHolder) recycler_game.getChildViewHolder(recycler_game.getChildAt(i));
                try {
                    String number = holder.lbl_number.getText().toString();
                    if (isContain(number) && i != 12) {
                        arr_tag.set(i, 1);
                        setVisibleBall(holder, number);
                    }
                } catch (Exception ex) {
                }
            }
            gameAdapter.notifyDataSetChanged();
        }
        // Any non-centre cell with a hidden ball stops the claim, and the error sound plays only
        // when the assistant is off. If all 24 other balls are visible, the user's uid is written
        // to game_bingo.
        int totalCount = recycler_game.getChildCount();
        for (int i = 0; i < totalCount; i++) {
            if (i == 12) {
                // free cell
            } else {
                bingo_GameAdapter.GameViewHolder holder = (bingo_GameAdapter.GameViewHolder) recycler_game.getChildViewHolder(recycler_game.getChildAt(i));
                try {
                    if (holder.img_ball.getVisibility() == View.GONE || holder.img_ball.getVisibility() == View.INVISIBLE) {
                        if (gameActivity.bingoGame.game_hasAssistant != 1) {
                            bingo_Utils.clickSound(gameActivity, 1);
                        }
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
        // fire
        Map<String, Object> bingoValue = new HashMap<>();
        // Only the desk field is written here; this method makes no chip credit.
        bingoValue.put("game_bingo", firebaseUser.getUid());
        FirebaseFirestore.getInstance().collection("bingo_desks").document(gameActivity.bingoGame.game_id).update(bingoValue);
    }

    // balls clicked
    public void clickBall(String number, final long delay) {
        int total = recycler_game.getChildCount();
        for (int i = 0; i < total; i++) {
            final bingo_GameAdapter.GameViewHolder holder = (bingo_GameAdapter.GameViewHolder) recycler_game.getChildViewHolder(recycler_game.getChildAt(i));
            try {
                String item = holder.lbl_number.getText().toString();
                if (item.equalsIgnoreCase(number)) {
                    holder.lbl_number.setBackgroundResource(R.drawable.corner_green_select);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.lbl_number.setBackgroundResource(R.drawable.corner_transparent);
                        }
                    }, delay);
                }
            } catch (Exception ex) {
            }
        }
    }

    // user send a message
    public void sendBubble(bingo_User bingoUser, String msg) {
        // Message bubbles appear only when the chat setting equals 1.
        if (bingo_SharedHelper.getChatOn() == 1) {
            new bingo_Bubble(getActivity(), frame_bubbles).start(msg, bingoUser);
        }
    }

    // get win user name
    private String getCinkoWinner(String winnerId) {
        String someone = getString(R.string.someone);
        if (winnerId.equals("BINGOFOX")) {
            someone = "BINGOFOX";
        } else if (winnerId.equals(firebaseUser.getUid())) {
            someone = getString(R.string.your);
        } else {
            if (gameActivity == null) return someone;
            if (gameActivity.arr_GameUsers == null) return someone;
            for (bingo_User u : gameActivity.arr_GameUsers) {
                if (u.user_id.equals(winnerId)) {
                    return u.username;
                }
            }
        }
        return someone;
    }

    /**
     * Refreshes the prize labels, then handles each claimed cinko once. A panel that still has a
     * background counts as not yet shown: its background is removed, its icon switched and the
     * alert shown. Later calls see the null background and skip that cinko.
     */
    public void checkCinko() {
        setLabelValues();
        if (!gameActivity.bingoGame.game_cinko1.isEmpty()) {
            if (linear_cinko_a.getBackground() != null) {
                linear_cinko_a.setBackground(null);
                img_cinko_a.setImageResource(R.drawable.new_cinko_a);
                showCinkoAlert(1);
            }
        }
        if (!gameActivity.bingoGame.game_cinko2.isEmpty()) {
            if (linear_cinko_b.getBackground() != null) {
                linear_cinko_b.setBackground(null);
                img_cinko_b.setImageResource(R.drawable.new_cinko_b);
                showCinkoAlert(2);
            }
        }
        if (!gameActivity.bingoGame.game_cinko3.isEmpty()) {
            if (linear_cinko_c.getBackground() != null) {
                linear_cinko_c.setBackground(null);
                img_cinko_c.setImageResource(R.drawable.new_cinko_c);
                showCinkoAlert(3);
            }
        }
        if (!gameActivity.bingoGame.game_cinko4.isEmpty()) {
            if (linear_cinko_d.getBackground() != null) {
                linear_cinko_d.setBackground(null);
                img_cinko_d.setImageResource(R.drawable.new_cinko_d);
                showCinkoAlert(4);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkLayouts();
    }

    /**
     * Only logs the orientation; it changes no layout.
     */
    private void checkLayouts() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("port", "");
        } else {
            Log.d("land", "");
        }
    }

    /**
     * Fetches the game again by id before alerting, so the winner comes from the fetched copy
     * rather than the activity's. If the current user owns the cinko it returns without an alert,
     * since updateCinko already showed that win.
     */
    private void showCinkoAlert(final int cinkoNumber) {
        bingo_Utils.getGameByID(gameActivity.gameId, new bingo_Utils.GameListener() {
            @Override
            public void getGame(bingo_Game bingoGame) {
                String cinko = "";
                if (cinkoNumber == 1) cinko = bingoGame.game_cinko1;
                else if (cinkoNumber == 2) cinko = bingoGame.game_cinko2;
                else if (cinkoNumber == 3) cinko = bingoGame.game_cinko3;
                else if (cinkoNumber == 4) cinko = bingoGame.game_cinko4;
                // firstly close if current user cinko
                if (FirebaseAuth.getInstance().getCurrentUser().getUid().equalsIgnoreCase(cinko))
                    return;
                final long cinkoScore = getTotalChip() / 10;
                String cinkoLose = gameActivity.getString(R.string.cinko_lose);
                if (!cinko.equals(firebaseUser.getUid())) {
                    bingo_Utils.clickSound(gameActivity, 12);
                    // Reveals the glass image for the lost slot, then shows the winner's name
                    // followed by the cinko_lose text formatted with the slot number. After 2000
                    // ms the text is cleared and the owner labels are refreshed.
                    if (cinkoNumber == 1) img_cinkoGlass1.setVisibility(View.VISIBLE);
                    if (cinkoNumber == 2) img_cinkoGlass2.setVisibility(View.VISIBLE);
                    if (cinkoNumber == 3) img_cinkoGlass3.setVisibility(View.VISIBLE);
                    if (cinkoNumber == 4) img_cinkoGlass4.setVisibility(View.VISIBLE);
                    String loseCinko = getCinkoWinner(cinko) + " " + String.format(cinkoLose, cinkoNumber);
                    lbl_cinko_winner.setText(loseCinko);
                    lbl_cinko_winner.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
                    lbl_cinko_winner.startAnimation(animation);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lbl_cinko_winner.setText("");
                            lbl_cinko_winner.setVisibility(View.GONE);
                            checkCinkoLabel();
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * Each owner label reads available in green while its field is empty. Otherwise it shows the
     * winner's display name from getCinkoWinner in the accent colour.
     */
    private void checkCinkoLabel() {
        if (gameActivity.bingoGame != null) {
            if (gameActivity.bingoGame.game_cinko1.isEmpty()) {
                lbl_cinko_a_owner.setText(R.string.available);
                lbl_cinko_a_owner.setTextColor(ContextCompat.getColor(getContext(), R.color.green_new));
            } else {
                lbl_cinko_a_owner.setText(getCinkoWinner(gameActivity.bingoGame.game_cinko1));
                lbl_cinko_a_owner.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            }
            if (gameActivity.bingoGame.game_cinko2.isEmpty()) {
                lbl_cinko_b_owner.setText(R.string.available);
                lbl_cinko_b_owner.setTextColor(ContextCompat.getColor(getContext(), R.color.green_new));
            } else {
                lbl_cinko_b_owner.setText(getCinkoWinner(gameActivity.bingoGame.game_cinko2));
                lbl_cinko_b_owner.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            }
            if (gameActivity.bingoGame.game_cinko3.isEmpty()) {
                lbl_cinko_c_owner.setText(R.string.available);
                lbl_cinko_c_owner.setTextColor(ContextCompat.getColor(getContext(), R.color.green_new));
            } else {
                lbl_cinko_c_owner.setText(getCinkoWinner(gameActivity.bingoGame.game_cinko3));
                lbl_cinko_c_owner.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            }
            if (gameActivity.bingoGame.game_cinko4.isEmpty()) {
                lbl_cinko_d_owner.setText(R.string.available);
                lbl_cinko_d_owner.setTextColor(ContextCompat.getColor(getContext(), R.color.green_new));
            } else {
                lbl_cinko_d_owner.setText(getCinkoWinner(gameActivity.bingoGame.game_cinko4));
                lbl_cinko_d_owner.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            }
        }
    }

    public void setDeskValues() {
    }

    /**
     * The bingo button bounces the help icon and then runs checkBingo.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_bingo) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
            img_help.startAnimation(animation);
            checkBingo();
        }
    }

    /**
     * Switches the panels like checkCinko, without alerts or a label refresh. A null background
     * marks a panel that was already switched, so repeated calls do nothing for it.
     */
    public void setCinko() {
        if (!gameActivity.bingoGame.game_cinko1.isEmpty()) {
            if (linear_cinko_a.getBackground() != null) {
                linear_cinko_a.setBackground(null);
                img_cinko_a.setImageResource(R.drawable.new_cinko_a);
            }
        }
        if (!gameActivity.bingoGame.game_cinko2.isEmpty()) {
            if (linear_cinko_b.getBackground() != null) {
                linear_cinko_b.setBackground(null);
                img_cinko_b.setImageResource(R.drawable.new_cinko_b);
            }
        }
        if (!gameActivity.bingoGame.game_cinko3.isEmpty()) {
            if (linear_cinko_c.getBackground() != null) {
                linear_cinko_c.setBackground(null);
                img_cinko_c.setImageResource(R.drawable.new_cinko_c);
            }
        }
        if (!gameActivity.bingoGame.game_cinko4.isEmpty()) {
            if (linear_cinko_d.getBackground() != null) {
                linear_cinko_d.setBackground(null);
                img_cinko_d.setImageResource(R.drawable.new_cinko_d);
            }
        }
    }

    // all card open animation
    public void allCardOpenAnimation() {
        if (gameActivity.bingoGame == null) return;
        if (!gameActivity.bingoGame.game_bingo.isEmpty()) return;
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
        frame_bingoButton.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        allCardOpenAnimation();
                    }
                }, 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
