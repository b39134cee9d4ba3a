/*
 * Runs the waiting room of one bingo desk before play begins. It lists the invited and joined
 * players and lets the desk admin invite public or friend users. It also carries the desk chat and
 * offers start, cancel, close and CPU-opponent actions. Player state lives in Firestore
 * bingo_users documents: a snapshot listener on invitations triggers getGamerUser, which rebuilds
 * the host activity's arr_GameUsers and the invited list, and that list decides whether the start
 * button is enabled. The fragment shares bingoGame, bingoUser and arr_GameUsers with
 * bingo_GameActivity, so the activity must have bingoUser set before the view is built.
 */
package com.soltaro.bingoplus.fragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.adapters.bingo_GameChatAdapter;
import com.soltaro.bingoplus.adapters.bingo_InviteUsersAdapter;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.objects.bingo_ChatDictionary;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_SharedHelper;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Lobby fragment for one desk; it must be hosted by bingo_GameActivity, since onCreateView casts
 * the activity to that type.
 */
public class bingo_StartGameFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, cast in onCreateView; its bingoGame, bingoUser and arr_GameUsers are read and
     * written by almost every handler, so they rely on this being set.
     */
    private bingo_GameActivity bingoGameActivity;
    /**
     * Entry mode from the arguments: newInstance always passes 0, while 2 hides the admin controls
     * and turns the cancel button into a close button that only hides the activity's fragment
     * frame.
     */
    private int enterType;
    /**
     * Snapshot listener on users invited to this desk; kept so inviteListener can replace it and
     * killAllListeners can remove it before leaving or starting play.
     */
    private ListenerRegistration registration_invite;
    /**
     * Local copy of the desk chat, which sendMessage also checks to choose between creating and
     * updating the chat document.
     */
    private ArrayList<bingo_ChatDictionary> arr_ChatDictionary;
    bingo_GameChatAdapter gameChatAdapter;
    private bingo_InviteUsersAdapter allUserAdapter;
    /**
     * Invitation candidates from the last getAllUsers query after block filtering; the list is
     * cleared and refilled on each successful query.
     */
    private ArrayList<bingo_User> arr_allUsers, arr_fileredUsers;
    /**
     * Adapter over the activity's arr_GameUsers, rebuilt on every loadGamersList call.
     */
    private bingo_InviteUsersAdapter allGameUserAdapter;

    FrameLayout frame_main;
    private FrameLayout frame_added;
    private FrameLayout frame_allUser, frame_chat;
    private Button btn_cancel, btn_ok, btn_friends, btn_public, btn_play_with_bingofox;

    private TextView txt_message, lbl_idTable;
    private ListView list_allUser, list_invited;
    private Switch switch_bingofox;
    private ListView list_chat;
    private ImageView img_refresh, img_allUsers, img_sendMessage, img_invited, img_search;
    private FirebaseUser firebaseUser;
    private EditText txt_search;
    private LinearLayout linear_main, linear_actionButtons, linear_buttons, linear_userButtons;

    FrameLayout frame_timer;
    TextView lbl_min, lbl_sec;
    /**
     * Countdown created by startCountDownTimer; killTimer cancels it and sets it to null, so
     * repeated kills do nothing.
     */
    CountDownTimer timer;
    private bingo_User bingoUser;
    /**
     * Only one progress dialog is tracked at a time; showProgress dismisses the previous one
     * before replacing it.
     */
    Dialog progress;
    /**
     * Invite source: 0 queries public online users and any other value queries friends; btn_public
     * and btn_friends set it.
     */
    private int selected_allUser = 0;
    private int selected_accepted = 0;
    private String gameId, game_adminID;
    SwipeRefreshLayout pullToRefresh;

    /**
     * Required by the framework to recreate the fragment; the state then comes from the arguments
     * Bundle read in onCreate.
     */
    public bingo_StartGameFragment() {
    }

    /**
     * Stores the values both in fields and in the arguments Bundle, so they survive recreation
     * through the no-argument constructor.
     */
    public bingo_StartGameFragment(int enterType, String gameId, String game_adminID) {
        this.enterType = enterType;
        this.gameId = gameId;
        this.game_adminID = game_adminID;
        Bundle args = new Bundle();
        args.putInt("enterType", enterType);
        args.putString("gameId", gameId);
        args.putString("game_adminID", game_adminID);
        setArguments(args);
    }

    /**
     * Always uses entry mode 0.
     */
    public static bingo_StartGameFragment newInstance(String gameId, String admin_id) {
        return new bingo_StartGameFragment(0, gameId, admin_id);
    }

    /**
     * Reloads the three values from the arguments, which are the only source after recreation;
     * getArguments must be non-null, so the fragment has to be built through the argument
     * constructor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterType = getArguments().getInt("enterType");
        gameId = getArguments().getString("gameId");
        game_adminID = getArguments().getString("game_adminID");
    }

    /**
     * Order matters: firebaseUser and bingoUser must be set before buildView, because buildView
     * checks admin rights and starts queries filtered on bingoUser's saloon.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        bingoGameActivity = (bingo_GameActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_bingo_start_game, container, false);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        bingoUser = bingoGameActivity.bingoUser;
        buildView(view);
        checkLayouts();
        return view;
    }

    /**
     * Binds views and wires listeners, then sets visibility by role and entry mode, then starts
     * the invite listener, the countdown when it applies, and the first load of game players.
     */
    private void buildView(View view) {
        frame_main = view.findViewById(R.id.frame_main);
        switch_bingofox = view.findViewById(R.id.switch_bingofox);

        linear_main = view.findViewById(R.id.linear_main);

        list_chat = view.findViewById(R.id.list_chat);
        list_invited = view.findViewById(R.id.list_invited);
        list_allUser = view.findViewById(R.id.list_allUser);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_ok = view.findViewById(R.id.btn_ok);
        btn_friends = view.findViewById(R.id.btn_friends);
        btn_public = view.findViewById(R.id.btn_public);
        img_refresh = view.findViewById(R.id.img_refresh);


        frame_allUser = view.findViewById(R.id.frame_allUser);
        img_invited = view.findViewById(R.id.img_invited);
        txt_message = view.findViewById(R.id.txt_message);
        img_sendMessage = view.findViewById(R.id.img_sendMessage);
        img_allUsers = view.findViewById(R.id.img_allUsers);

        lbl_idTable = view.findViewById(R.id.lbl_idTable);
        txt_search = view.findViewById(R.id.txt_search);
        img_search = view.findViewById(R.id.img_search);
        frame_added = view.findViewById(R.id.frame_added);
        frame_chat = view.findViewById(R.id.frame_chat);

        linear_buttons = view.findViewById(R.id.linear_buttons);
        linear_actionButtons = view.findViewById(R.id.linear_actionButtons);
        linear_userButtons = view.findViewById(R.id.linear_userButtons);

        btn_play_with_bingofox = view.findViewById(R.id.btn_play_with_bingofox);
        frame_timer = view.findViewById(R.id.frame_timer);
        lbl_min = view.findViewById(R.id.lbl_min);
        lbl_sec = view.findViewById(R.id.lbl_sec);
        pullToRefresh = view.findViewById(R.id.pullToRefresh);

        // The spinner stops at once, because getAllUsers runs asynchronously and shows its own
        // progress dialog until its query completes.
        pullToRefresh.setOnRefreshListener(
                () -> {
                    loadUsers();
                    pullToRefresh.setRefreshing(false);
                }
        );

        // The start button begins enabled; loadGamersList later recomputes it from the fetched
        // players and the CPU switch.
        setBtnOkChecked(true);
        // The desk id is shown here, and tapping it opens the share action through onClick.
        lbl_idTable.setText("" + gameId);

        // Only the send icon's image changes with focus; sending is handled by the editor action
        // and onClick.
        txt_message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    img_sendMessage.setImageResource(R.drawable.new_send_message_arrow);
                } else {
                    img_sendMessage.setImageResource(R.drawable.new_message_arrow);
                }
            }
        });

        txt_message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search or done IME action, or an Enter key press, sends the text, while an
                // empty field only hides the keyboard; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    if (txt_message.getText().toString().isEmpty() == true) {
                        bingo_Utils.bingo_hideKeyboard(bingoGameActivity);
                    } else {
                        sendMessage(txt_message.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });



        txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same key handling as the message field, but it runs the user filter instead of
                // sending.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    if (txt_search.getText().toString().isEmpty() == true) {
                        bingo_Utils.bingo_hideKeyboard(bingoGameActivity);
                    } else {
                        searchUser(txt_search.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        // Filters the candidate list after every edit, in addition to the editor action.
        txt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchUser(txt_search.getText().toString());
            }
        });
        onClickFunction();
        // Only the desk admin (game_adminID) sees the start button and the invite panel; anyone
        // else also loses the public and friends buttons.
        if (bingoUser.user_id.equals(game_adminID)) {
            btn_ok.setVisibility(View.VISIBLE);
            frame_allUser.setVisibility(View.VISIBLE);
        } else {
            btn_ok.setVisibility(View.GONE);
            frame_allUser.setVisibility(View.GONE);
            linear_userButtons.setVisibility(View.GONE);
        }
        // Entry mode 2 overrides the role check, so even the admin gets only a close button and no
        // invite panel.
        if (enterType == 2) {
            btn_ok.setVisibility(View.GONE);
            btn_cancel.setVisibility(View.VISIBLE);
            btn_cancel.setText(getString(R.string.close));
            frame_allUser.setVisibility(View.GONE);
            linear_userButtons.setVisibility(View.GONE);
        }

        // Prevents a second listener when buildView runs again while one is still registered.
        if (registration_invite == null) {
            inviteListener();
        }

        // Every toggle goes through setBingoFoxOn, which writes to the desk only for the admin but
        // always updates the start button.
        switch_bingofox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setBingoFoxOn(b);
            }
        });

        // The countdown runs only for a desk with game_isPublic 1, a non-zero game_type and no
        // numbers drawn yet; any other state cancels a running timer.
        if (bingoGameActivity.bingoGame != null) {
            if (bingoGameActivity.bingoGame.game_numbers_out.isEmpty() && bingoGameActivity.bingoGame.game_isPublic == 1 && bingoGameActivity.bingoGame.game_type != 0) {
                calculateGameTimer();
            } else {
                killTimer();
            }
        }
        // Initial load of invited and joined players, independent of the listener's first event.
        getGamerUser();
    }

    /**
     * Replaces the local chat list with arr, sorts it with the chat comparator and binds it, while
     * a null user leaves everything unchanged. The adapter is created once with that user's id and
     * afterwards only notified, because it wraps the same list instance that is cleared and
     * refilled here.
     */
    public void setChatList(ArrayList<bingo_ChatDictionary> arr, bingo_User user) {
        if (user == null) {
            return;
        }
        if (arr_ChatDictionary == null) {
            arr_ChatDictionary = new ArrayList<>();
        } else {
            arr_ChatDictionary.clear();
        }
        if (arr.size() > 0) {
            arr_ChatDictionary.addAll(arr);
        }

        if (arr_ChatDictionary.size() > 0) {
            Collections.sort(arr_ChatDictionary, bingo_ChatDictionary.ASCENDING_COMPARATOR);
            if (gameChatAdapter == null) {
                gameChatAdapter = new bingo_GameChatAdapter(bingoGameActivity, arr_ChatDictionary, user.user_id);
                list_chat.setAdapter(gameChatAdapter);
            } else {
                gameChatAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes to the desk document only when the signed-in Firebase user is game_admin. Switching
     * on stores a fresh CPU number list built from the game speed and the saved hard level, and
     * sets game_totalChip to the bet. Switching off stores a fixed list of zeros and a total of 0.
     */
    private void setBingoFoxOn(boolean bingofoxOn) {
        if (bingoGameActivity.bingoGame != null) {
            if (firebaseUser.getUid().equals(bingoGameActivity.bingoGame.game_admin)) {
                String cpuNumber = bingo_Utils.cpuGameNumbers(bingoGameActivity.bingoGame.game_speed,
                        bingo_SharedHelper.getBingoFoxHardLevel());

                Map<String, Object> map = new HashMap<>();
                if (bingofoxOn == false) {
                    map.put("game_totalChip", 0);
                    cpuNumber = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
                } else {
                    map.put("game_totalChip", bingoGameActivity.bingoGame.game_bet);
                }
                map.put("game_cpu_numbers", cpuNumber);
                showProgress();
                FirebaseFirestore.getInstance().collection("bingo_desks")
                        .document(bingoGameActivity.bingoGame.game_id)
                        .update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        killProgress();
                    }
                });

            }
        }

        setBtnOkChecked(bingofoxOn);
    }

    /**
     * Enabled at full opacity whenever a player has joined; otherwise it follows the flag, so with
     * no joined player and the flag false the button is disabled at alpha 0.5.
     */
    private void setBtnOkChecked(boolean bingofoxOn) {
        if (canStart()) {
            btn_ok.setEnabled(true);
            btn_ok.setAlpha(1.0f);
        } else {
            btn_ok.setEnabled(bingofoxOn);
            if (bingofoxOn) {
                btn_ok.setAlpha(1.0f);
            } else {
                btn_ok.setAlpha(0.5f);
            }
        }
    }

    /**
     * Does nothing until getAllUsers has built the adapter, and also while a new query is loading,
     * because getAllUsers nulls the adapter first.
     */
    private void searchUser(String searchUser) {
        if (allUserAdapter != null) {
            allUserAdapter.getFilter().filter(searchUser);
        }
    }

    private void onClickFunction() {
        img_sendMessage.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_friends.setOnClickListener(this);
        btn_public.setOnClickListener(this);
        img_search.setOnClickListener(this);
        btn_play_with_bingofox.setOnClickListener(this);
        lbl_idTable.setOnClickListener(this);
        frame_timer.setOnClickListener(this);
        img_refresh.setOnClickListener(this);
    }

    /**
     * Writes one chat entry into the desk's bingo_chats_desk document as a field named by a random
     * UUID, so messages do not overwrite each other. With no messages known locally the document
     * is written with set, since a Firestore update fails on a missing document; otherwise update
     * adds the field and keeps earlier messages. On success the input is cleared and the keyboard
     * hidden.
     */
    private void sendMessage(String message) {
        if (bingoUser == null) {
            return;
        }
        long serverTimeInterval = bingo_Utils.getServer_timeInterval();
        String messageID = UUID.randomUUID().toString();
        Map<String, Object> map = getChatDictionary(message, messageID, serverTimeInterval, bingoUser);

        Map<String, Object> mapMainArray = new HashMap<>();
        mapMainArray.put(messageID, map);

        DocumentReference chatDocument = FirebaseFirestore.getInstance().collection("bingo_chats_desk").document(gameId);


        if (arr_ChatDictionary == null || arr_ChatDictionary.size() == 0) {
            chatDocument.set(mapMainArray).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        bingo_Utils.bingo_hideKeyboard(getActivity());
                        txt_message.setText("");
                        txt_message.clearFocus();
                    }
                }
            });
        } else {
            chatDocument.update(mapMainArray).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        bingo_Utils.bingo_hideKeyboard(getActivity());
                        txt_message.setText("");
                        txt_message.clearFocus();
                    }
                }
            });
        }
    }

    /**
     * chat_time carries the server time passed in, while chat_date is a string formatted from the
     * device clock; the receiver is the desk id, and chat_isread starts false.
     */
    private Map<String, Object> getChatDictionary(String message, String messageID, long serverTimeInterval, bingo_User user) {
        String date = bingo_Utils.getCurrentDate("dd MM/yyyy HH:mm:ss", new Date());

        Map<String, Object> map = new HashMap<>();
        map.put("chat_id", messageID);
        map.put("chat_time", serverTimeInterval);
        map.put("chat_date", date);
        map.put("chat_isread", false);
        map.put("chat_message", message);
        map.put("chat_reciver", gameId);
        map.put("chat_sender", user.user_id);
        map.put("chat_sender_name", user.username);
        map.put("chat_type", 0);

        return map;
    }

    /**
     * Marks btn_one as the selected segment by giving it the filled background and removing the
     * other button's background.
     */
    private void customSegment(Button btn_one, Button btn_two) {
        btn_one.setBackgroundResource(R.drawable.corner_button_fill);
        btn_two.setBackgroundResource(0);
    }


    ///////////* start invitation room *///////////
    public void inviteListener() {
        // Same filter as the first query in getGamerUser: the same saloon and user_gameInvite
        // equal to this desk.
        Query invitationQr = FirebaseFirestore.getInstance().collection("bingo_users")
                .whereEqualTo("user_saloon", bingoUser.user_saloon)
                .whereEqualTo("user_gameInvite", gameId);

        // Removes any earlier registration so only one listener stays active.
        if (registration_invite != null) {
            registration_invite.remove();
            registration_invite = null;
        }

        // The event only acts as a trigger: the snapshot and error are ignored, and getGamerUser
        // re-reads the data, but only while no numbers have been drawn.
        registration_invite = invitationQr.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
                if (bingoGameActivity.bingoGame != null) {
                    if (bingoGameActivity.bingoGame.game_numbers_out.isEmpty() == true) {
                        getGamerUser();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds arr_GameUsers in two steps: first the users invited to this desk, then, after that
     * query succeeds, the users whose active game is this desk. Both steps skip the current user
     * and go through addUserIfNotContains, so a user matched by both queries appears once. The
     * list is redrawn after each step, and the invitation candidates reload after the first step
     * while numbers are still undrawn.
     */
    public void getGamerUser() {
        FirebaseFirestore.getInstance().collection("bingo_users")
                .whereEqualTo("user_saloon", bingoUser.user_saloon)
                .whereEqualTo("user_gameInvite", gameId)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    // A fresh list replaces the old one on each successful fetch, so players who
                    // are no longer invited or active drop out.
                    bingoGameActivity.arr_GameUsers = new ArrayList<>();
                    for (DocumentSnapshot doc : task.getResult().getDocuments()) {
                        bingo_User gamer = doc.toObject(bingo_User.class);

                        if (!gamer.user_id.equals(bingoUser.user_id)) {
                            addUserIfNotContains(gamer);
                        }
                    }
                    loadGamersList();

                    if (bingoGameActivity.bingoGame != null) {
                        if (bingoGameActivity.bingoGame.game_numbers_out.isEmpty() == true) {
                            getAllUsers();
                        }
                    }


                    FirebaseFirestore.getInstance().collection("bingo_users")
                            .whereEqualTo("user_saloon", bingoUser.user_saloon)
                            .whereEqualTo("user_activeGameID", gameId)
                            .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (DocumentSnapshot doc : task.getResult().getDocuments()) {
                                    bingo_User gamer = doc.toObject(bingo_User.class);

                                    if (!gamer.user_id.equals(bingoUser.user_id)) {
                                        addUserIfNotContains(gamer);
                                    }
                                }
                                loadGamersList();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Linear search by user_id: with A and B already listed, a second copy of B is skipped while C
     * is appended.
     */
    public void addUserIfNotContains(bingo_User gamer) {
        boolean isContain = false;

        for (bingo_User e : bingoGameActivity.arr_GameUsers) {
            if (e.getUser_id().equals(gamer.user_id)) {
                isContain = true;
                break;
            }
        }

        if (!isContain) {
            bingoGameActivity.arr_GameUsers.add(gamer);
        }
    }

    /**
     * Builds a new adapter on each call. A tap removes a player only when the current user is the
     * game creator and entry mode is 0, and removeGuest then decides whether removal is allowed.
     * Afterwards the start button is enabled if any player has joined or the CPU switch is on.
     */
    private void loadGamersList() {
        allGameUserAdapter = new bingo_InviteUsersAdapter(bingoGameActivity, bingoGameActivity.arr_GameUsers, gameId,
                new bingo_Utils.ClickListener() {
                    @Override
                    public void onClick(int position) {
                        if (bingoUser.user_id.equals(bingoGameActivity.bingoGame.game_creator)) {
                            if (enterType == 0) {
                                bingo_Utils.shake(bingoGameActivity, 1, 20);
                                removeGuest(bingoGameActivity.arr_GameUsers.get(position));
                            }
                        }
                    }
                }, enterType);
        list_invited.setAdapter(allGameUserAdapter);
        if (canStart()) {
            setBtnOkChecked(true);
        } else {
            if(switch_bingofox.isChecked()){
                setBtnOkChecked(true);
            }else{
                setBtnOkChecked(false);
            }

        }
    }

    /**
     * True when at least one listed player has user_activeGameID equal to this desk; a null or
     * empty list gives false.
     */
    private boolean canStart() {
        boolean isStart = false;

        if (bingoGameActivity.arr_GameUsers != null && bingoGameActivity.arr_GameUsers.size() > 0) {

            for (bingo_User user : bingoGameActivity.arr_GameUsers) {
                if (user.user_activeGameID.equals(gameId)) {
                    isStart = true;
                    break;
                }
            }

        }

        return isStart;
    }

    /**
     * Only a pending invitation can be withdrawn: if user_gameInvite no longer equals this desk,
     * an alert is shown instead.
     */
    private void removeGuest(bingo_User user) {
        if (user.user_gameInvite.equals(gameId)) {
            leaveGuest(user.user_id);
        } else {
            bingo_Utils.showAlert_basic(bingoGameActivity, getString(R.string.accepted_user_cant_remove));
        }
    }

    /**
     * Clears the guest's invite, active-game and in-game fields and replaces active_game with an
     * empty map. The guest then drops out of the invite query, so the snapshot listener fires and
     * the list refreshes.
     */
    private void leaveGuest(String user_id) {
        showProgress();
        Map<String, Object> map = new HashMap<>();
        map.put("user_gameInvite", "");
        map.put("user_activeGameID", "");
        map.put("user_inGame", "");
        map.put("active_game", new HashMap<>());

        FirebaseFirestore.getInstance().collection("bingo_users").document(user_id).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    killProgress();
                }
            }
        });
    }


    /**
     * Loads the invitation candidates for the current mode and rebuilds allUserAdapter, which is
     * nulled first so searchUser has no effect until the new list is bound.
     */
    private void getAllUsers() {
        allUserAdapter = null;

        Query usersQuery = null;
        // Public mode: online users in the saloon with public type 0, chips at least the bet, no
        // active game and no pending invite, at most 100.
        if (selected_allUser == 0) {
            usersQuery = FirebaseFirestore.getInstance().collection("bingo_users")
                    .whereEqualTo("user_saloon", bingoUser.user_saloon)
                    .whereGreaterThanOrEqualTo("user_chip", bingoGameActivity.bingoGame.game_bet)
                    .whereEqualTo("user_isonline", true)
                    .whereEqualTo("user_public_type", 0)
                    .whereEqualTo("user_activeGameID", "")
                    .whereEqualTo("user_gameInvite", "").limit(100);
        } else {
            // Friends mode: users whose user_friendsArray holds the current user, with enough
            // chips and no game or invite; online status is not required here.
            usersQuery = FirebaseFirestore.getInstance().collection("bingo_users")
                    .whereEqualTo("user_saloon", bingoUser.user_saloon)
                    .whereArrayContains("user_friendsArray", bingoUser.user_id)
                    .whereEqualTo("user_activeGameID", "")
                    .whereGreaterThanOrEqualTo("user_chip", bingoGameActivity.bingoGame.game_bet)
                    .whereEqualTo("user_gameInvite", "");
        }
        showProgress();
        usersQuery.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                killProgress();
                if (task.isSuccessful()) {
                    if (arr_allUsers == null) {
                        arr_allUsers = new ArrayList<>();
                    } else {
                        arr_allUsers.clear();
                    }
                    for (DocumentSnapshot doc : task.getResult().getDocuments()) {
                        bingo_User user = doc.toObject(bingo_User.class);

                        // Users blocked by, or blocking, the current user are dropped; in friends
                        // mode only public types below 2 pass, so type 2 is excluded.
                        if (!bingoUser.user_blockArray.contains(user.user_id) && !bingoUser.user_blockMeArray.contains(user.user_id)) {
                            if (selected_allUser != 0) {
                                if (user.user_public_type < 2) {
                                    arr_allUsers.add(user);
                                }
                            } else {
                                arr_allUsers.add(user);
                            }
                        }
                    }
                    // Tapping a candidate sends an invitation; the result callback here does
                    // nothing.
                    allUserAdapter = new bingo_InviteUsersAdapter(bingoGameActivity, arr_allUsers, gameId, new bingo_Utils.ClickListener() {
                        @Override
                        public void onClick(int position) {
                            invite(arr_allUsers.get(position), new bingo_Utils.CheckListener() {
                                @Override
                                public void onCheck(boolean checked) {
                                }
                            });
                        }
                    }, enterType);
                    list_allUser.setAdapter(allUserAdapter);
                }
            }
        });
    }

    /**
     * Reads the key from the bingo_NotificationServerID/notification document and, only if it is
     * present and non-empty, sends the invite message to the user's device token. The sender name
     * is user_name when set, else username.
     */
    private void sendNotificationUser(bingo_User user){
        FirebaseFirestore.getInstance().collection("bingo_NotificationServerID").document("notification")
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){
                    String serverKey = (String) task.getResult().get("key");
                    if (serverKey != null && serverKey.isEmpty() == false) {
                        String fromName = bingoUser.username;
                        if(bingoUser.user_name != null && bingoUser.user_name.isEmpty()==false){
                            fromName = bingoUser.user_name;
                        }
                        String message = getString(R.string.invite_notification);
                        String clientToken = user.user_token;
                        bingo_Utils.sendNotification(serverKey, fromName, user, message, clientToken, new bingo_Utils.NotificationListener(){
                            @Override
                            public void onComplete(boolean isTrue, String messageID, String titleID) {

                            }
                        }, 1);
                    }
                }
            }
        });

    }

    /**
     * Sets the target's user_gameInvite to this desk, which makes them match the invite listener's
     * query and appear in the invited list. The listener receives true or false from the write
     * result.
     */
    private void invite(bingo_User user, bingo_Utils.CheckListener checkListener) {
        showProgress();
        Map<String, Object> map = new HashMap<>();
        map.put("user_gameInvite", gameId);

        FirebaseFirestore.getInstance().collection("bingo_users").document(user.user_id).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                killProgress();
                if (task.isSuccessful()) {
                    checkListener.onCheck(true);
                    // A push notification follows only for an offline friend; other invitees see
                    // only the Firestore change.
                    if(bingoUser.user_friendsArray.contains(user.user_id) ){
                        if(!user.user_isonline){
                            sendNotificationUser(user);
                        }
                    }
                } else {
                    checkListener.onCheck(false);
                }
            }
        });
    }
    ///////////* end invitation room *///////////

    private void cancelGame() {
        // The creator cannot cancel while any player has joined. With none, confirming (position
        // 1) calls leave, which removes the desk. Any other user confirms and then clears only
        // their own game fields and quits with code 2.
        if (bingoUser.user_id.equals(bingoGameActivity.bingoGame.game_creator)) {
            if (isThereActiveUser()) {
                bingo_Utils.showAlert_basic(bingoGameActivity, getString(R.string.disable_cancel));
            } else {
                bingo_Utils.showAlert(bingoGameActivity, getString(R.string.yes), getString(R.string.cancel), getString(R.string.cancel_game), 1, false, new bingo_Utils.ClickListener() {
                    @Override
                    public void onClick(int position) {
                        if (position == 1) {
                            leave();
                        }
                    }
                });
            }
        } else {
            bingo_Utils.showAlert(bingoGameActivity, getString(R.string.yes), getString(R.string.cancel), getString(R.string.exit_game_message), 1, false, new bingo_Utils.ClickListener() {
                @Override
                public void onClick(int position) {
                    if (position == 1) {
                        showProgress();
                        Map<String, Object> map = new HashMap<>();
                        map.put("user_gameInvite", "");
                        map.put("user_activeGameID", "");
                        map.put("user_inGame", "");
                        map.put("active_game", new HashMap<>());

                        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Listeners, the fragment frame and the timer are closed only
                                // after the write succeeds.
                                if (task.isSuccessful()) {
                                    killProgress();
                                    killAllListeners();
                                    bingoGameActivity.clearFragmentFrame();
                                    bingoGameActivity.quit(2);
                                    killTimer();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shared by the creator's cancel and the countdown's end. It stops the timer, clears the
     * current user's game fields, and on success removes listeners and asks the activity to remove
     * the desk.
     */
    private void leave() {
        showProgress();
        killTimer();
        Map<String, Object> map = new HashMap<>();
        map.put("user_gameInvite", "");
        map.put("user_activeGameID", "");
        map.put("user_inGame", "");
        map.put("active_game", new HashMap<>());

        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                killProgress();
                if (task.isSuccessful()) {
                    killAllListeners();
                    bingoGameActivity.clearFragmentFrame();
                    bingoGameActivity.removeDesk(2);
                }
            }
        });
    }

    /**
     * True only for the creator with at least one joined player; for anyone else it is false
     * whatever the count.
     */
    private boolean isThereActiveUser() {
        if (activePlayerCount() > 0 && bingoUser.user_id.equals(bingoGameActivity.bingoGame.game_creator)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts listed players whose active game is this desk: three listed, with two joined and one
     * only invited, gives 2.
     */
    private int activePlayerCount() {
        int totalActivePlayer = 0;
        for (bingo_User user : bingoGameActivity.arr_GameUsers) {
            if (user.user_activeGameID.equals(gameId)) {
                totalActivePlayer++;
            }
        }
        return totalActivePlayer;
    }

    /**
     * Dismisses any tracked dialog before creating a new one, so each call leaves exactly one
     * visible dialog.
     */
    public void showProgress() {
        if (progress != null) {
            killProgress();
        }
        progress = bingo_Utils.progress(getActivity());
        progress.show();
    }

    /**
     * Hides, dismisses and cancels the dialog and ignores any exception; the reference is kept, so
     * later calls act on the same dialog again.
     */
    public void killProgress() {
        try {
            if (progress != null) {
                progress.hide();
                progress.dismiss();
                progress.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs when the activity handles configuration changes itself, and reapplies the
     * orientation-dependent layout.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkLayouts();
    }

    /**
     * Stacks the panels vertically in portrait and side by side in any other orientation.
     */
    private void checkLayouts() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            linear_main.setOrientation(LinearLayout.VERTICAL);
        } else {
            linear_main.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    // The invite listener ends with the removed desk lobby
    @Override
    public void onDestroy() {
        super.onDestroy();
        killAllListeners();
    }

    /**
     * Nulling the registration lets buildView or inviteListener register again later, and makes
     * repeated calls do nothing.
     */
    private void killAllListeners() {
        if (registration_invite != null) {
            registration_invite.remove();

            registration_invite = null;
        }
    }

    @Override
    public void onClick(View v) {
        // An empty message only hides the keyboard and drops focus; otherwise the text is sent.
        if (v.getId() == R.id.img_sendMessage) {
            if (txt_message.getText().toString().isEmpty() == true) {
                bingo_Utils.bingo_hideKeyboard(getActivity());
                txt_message.clearFocus();
            } else {
                sendMessage(txt_message.getText().toString());
            }
        } else if (v.getId() == R.id.btn_cancel) {
            // Once game_bingo is set, cancel exits the game with 1 if it equals the current user's
            // id and with 0 otherwise. Before that, mode 2 only hides the fragment frame, and the
            // other modes go through cancelGame.
            if (!bingoGameActivity.bingoGame.game_bingo.isEmpty()) {
                if (bingoUser.user_id.equals(bingoGameActivity.bingoGame.game_bingo)) {
                    bingoGameActivity.exitGame(1);
                } else {
                    bingoGameActivity.exitGame(0);
                }
            } else {
                if (enterType == 2) {
                    bingoGameActivity.frame_fragment.setVisibility(View.GONE);
                } else {
                    cancelGame();
                }
            }
        } else if (v.getId() == R.id.lbl_idTable) {
            bingo_Utils.shareBingoPlus(bingoGameActivity);
        } else if (v.getId() == R.id.btn_public) {
            // Each segment switch sets the query mode and reloads the candidates at once.
            customSegment(btn_public, btn_friends);
            selected_allUser = 0;
            getAllUsers();
        } else if (v.getId() == R.id.btn_friends) {
            customSegment(btn_friends, btn_public);
            selected_allUser = 1;
            getAllUsers();
        } else if (v.getId() == R.id.btn_ok) {
            // Listeners are removed before starting, so invitation changes no longer rebuild the
            // lobby lists during play; the countdown is stopped too.
            killAllListeners();
            bingoGameActivity.startBingo();
            killTimer();
        } else if (v.getId() == R.id.btn_play_with_bingofox) {
            openGameAsCPU();
        } else if (v.getId() == R.id.img_search) {

            // Toggles search mode. Leaving it restores the buttons and panels and clears and hides
            // the query field. Entering it shows the field and hides the buttons, and in portrait
            // also the chat and invited panels.
            if (linear_buttons.getVisibility() == View.GONE) {
                linear_buttons.setVisibility(View.VISIBLE);
                img_search.setImageResource(R.drawable.search_icon);
                frame_chat.setVisibility(View.VISIBLE);
                frame_added.setVisibility(View.VISIBLE);
                txt_search.setText("");
                bingo_Utils.bingo_hideKeyboard(bingoGameActivity);
                txt_search.clearFocus();
                txt_search.setVisibility(View.GONE);
            } else {
                img_search.setImageResource(R.drawable.new_cross_saloon);
                txt_search.setVisibility(View.VISIBLE);
                linear_buttons.setVisibility(View.GONE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    frame_chat.setVisibility(View.GONE);
                    frame_added.setVisibility(View.GONE);
                }
            }

        } else if (v.getId() == R.id.frame_timer) {
            clickTimer();

        } else if (v.getId() == R.id.img_refresh) {
            loadUsers();
        }
    }

    /**
     * Shows an info popover anchored at the timer, with the admin or guest text depending on
     * whether the signed-in user is game_admin.
     */
    private void clickTimer() {
        if(bingoGameActivity != null && bingoGameActivity.bingoGame != null){

            String information = bingoGameActivity.getString(R.string.game_timer_alert_guest);

            if(bingoGameActivity.bingoGame.game_admin.equals(firebaseUser.getUid())){
                information = bingoGameActivity.getString(R.string.game_timer_alert);
            }

            bingoGameActivity.infoPopover(bingoGameActivity, information, frame_main, frame_timer, 500, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean checked) {

                }
            });
        }
    }

    private void openGameAsCPU() {
        bingoGameActivity.openGameWithCPU();
    }

    /**
     * Shows the timer frame even when no game is loaded; the countdown starts only when bingoGame
     * exists.
     */
    public void calculateGameTimer() {
        frame_timer.setVisibility(View.VISIBLE);
        if (bingoGameActivity != null) {
            if (bingoGameActivity.bingoGame != null) {
                startCountDownTimer();
            }
        }
    }

    /**
     * The deadline is 304 seconds after game_createTime, measured against server time. For a desk
     * created 100000 ms ago, 204000 ms remain, shown as 03 and 24. A deadline already past gives a
     * non-positive duration, and CountDownTimer then calls onFinish at once.
     */
    private void startCountDownTimer() {
        long currentTimeInterval = bingo_Utils.getServer_timeInterval();
        long timerSecond = (304 * 1000) + bingoGameActivity.bingoGame.game_createTime - currentTimeInterval;

        timer = new CountDownTimer(timerSecond, 1000) {
            public void onTick(long millisUntilFinished) {
                String min = millisUntilFinished / 60000 + "";
                long sec = (millisUntilFinished % 60000) / 1000;
                String secString = sec + "";
                if (sec < 10) {
                    secString = "0" + sec;
                }

                lbl_min.setText("0" + min);
                lbl_sec.setText(secString);

                // Each tick rechecks the desk, so a drawn number or a change out of public mode
                // stops the countdown before it can remove the desk.
                if (bingoGameActivity.bingoGame.game_numbers_out.isEmpty() == false ||
                        bingoGameActivity.bingoGame.game_isPublic != 1 ||
                        bingoGameActivity.bingoGame.game_type == 0) {
                    killTimer();
                }
                Log.d("timer", "counting" + sec);
            }

            public void onFinish() {
                // At expiry a public desk with no numbers drawn is removed through leave; in any
                // other state only the timer is cleaned up.
                if (bingoGameActivity.bingoGame.game_numbers_out.isEmpty() == true &&
                        bingoGameActivity.bingoGame.game_isPublic == 1 &&
                        bingoGameActivity.bingoGame.game_type != 0) {
                    leave();
                }
                killTimer();
                Log.d("timer", "kill");
            }
        }.start();
    }

    /**
     * Nulling the field lets calculateGameTimer start a new countdown later.
     */
    public void killTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Refreshes the invitation candidates; used by pull-to-refresh and the refresh icon.
     */
    public void loadUsers() {
        getAllUsers();
    }
}
