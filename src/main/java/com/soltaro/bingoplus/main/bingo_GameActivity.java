/*
 * Drives one bingo game screen from Firestore documents for the signed-in user, the desk named by
 * the game_id extra, that desk's players and its chat. The welcome video's end starts the user
 * listener. That listener's first snapshot with an active game starts the desk listener, and the
 * first desk snapshot builds the card and then the lobby or the running game. A draw moves the
 * first remaining number to the desk's out list behind a stored time gate. Each client animates
 * that ball once the out count passes the game_index in its own active_game, and a filled
 * game_bingo ends play once, paying the winner from the pot.
 */
package com.soltaro.bingoplus.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.adapters.bingo_GameAdapter;
import com.soltaro.bingoplus.adapters.bingo_GameOutputBallsAdapter;
import com.soltaro.bingoplus.adapters.bingo_GameUsersAdapter;
import com.soltaro.bingoplus.chat.bingo_Chat_v2_MainActivity;
import com.soltaro.bingoplus.fragments.bingo_BetFragment;
import com.soltaro.bingoplus.fragments.bingo_GameFragment;
import com.soltaro.bingoplus.fragments.bingo_GameToolFragment;
import com.soltaro.bingoplus.fragments.bingo_ProfileFragment;
import com.soltaro.bingoplus.fragments.bingo_PurchaseFragment;
import com.soltaro.bingoplus.fragments.bingo_StartGameFragment;
import com.soltaro.bingoplus.objects.bingo_BetObject;
import com.soltaro.bingoplus.objects.bingo_ChatDictionary;
import com.soltaro.bingoplus.objects.bingo_Game;
import com.soltaro.bingoplus.objects.bingo_Gift;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.billing.BillingProcessor;
import com.soltaro.bingoplus.utils.billing.PurchaseInfo;
import com.soltaro.bingoplus.utils.billing.SkuDetails;
import com.soltaro.bingoplus.utils.bingo_SharedHelper;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves as click listener for its own views, as the ball grid's item listener through
 * onItemDoubleClick, and as the billing handler for chip purchases. Its state lives in fields
 * shared by the Firestore listeners, which deliver on the main thread by default.
 */
public class bingo_GameActivity extends bingo_BaseActivity implements View.OnClickListener, bingo_GameAdapter.OnItemClickListener, BillingProcessor.IBillingHandler {
    /**
     * Public and never assigned in this class. On the first desk snapshot, checkGame calls it and
     * betFragment without a null check, so both must be set before that snapshot arrives.
     */
    public bingo_GameFragment gameFragment;
    public FrameLayout frame_fragment;

    ImageView img_musicOffOn,img_soundOffOn,img_friends,img_purchase,img_chatOffOn;
    FrameLayout frame_allCardOpened;
    TextView lbl_allCardOpened,lbl_closeTool;
    LinearLayout linear_info;
    FrameLayout frame_music, frame_tool,frame_toolFragment,frame_chat,frame_exit,frame_sound,frame_friends,frame_purchase,frame_betGif,frame_bottom;
    ImageView img_betgif,img_gifWin;
    TextView lbl_closeGif;
    private LinearLayout linear_buttons,linear_bet,linear_exit;
    Dialog betAccept;
    ImageView img_exit;
    Handler handler;
    AdView adView;
    private ImageView img_speech,img_usersLayout,img_play,img_number,img_wheel,img_bet,img_openMessage,img_sendMessage;
    private EditText txt_message;
    private LinearLayout linear_game_main,linear_text,linear_video,linear_users;
    private VideoView videoView_animation;
    private ProgressBar progressBar_play,progressBar_wheel;
    private TextView lbl_number,lbl_wellcome,lbl_gameid,lbl_betCount;
    /**
     * Chat listener. updateDesk starts it only while it is null and more than one player is
     * seated, and killListeners removes it.
     */
    public ListenerRegistration registration_chat;
    public bingo_BetFragment betFragment;
    /**
     * Loaded rewarded ad, or null while none is ready. loadAd fills it, and a failed show clears
     * it so the next adWork call starts a new load.
     */
    private RewardedAd rewardedAd;
    /**
     * Comma-joined ids of chat messages already shown as bubbles. It is re-read from the shared
     * helper for each message and written back after each new bubble, and quit resets the stored
     * value to empty.
     */
    private String savedChat = "";
    /**
     * True until the first desk snapshot runs checkGame's one-time setup. getUserInfo also tests
     * it so the desk listener is started only once.
     */
    private boolean isInitial = true;
    /**
     * Base seconds of a turn, to which the desk's autopilot value is added. For example, 3 plus an
     * autopilot of 2 gives a 5 second turn and a 5 second draw gap.
     */
    private int durationTime = 3;
    /**
     * Set by the text-to-speech init callback. uiUpdate speaks balls only after that callback has
     * reported a status other than ERROR.
     */
    private boolean canSpeak = false;
    private ConstraintLayout constraint_number;
    private TextToSpeech textToSpeech;
    /**
     * Current loading dialog. runProgress replaces it with a new dialog on every call, so
     * killProgress can close only the latest one.
     */
    public Dialog progress;
    private Button btn_exit;
    private FrameLayout frame_admob;

    MediaPlayer mediaPlayer;
    MediaPlayer mediaPlayerWheel;

    private ListenerRegistration registration_gameUsers;
    DocumentReference deskInitial;
    /**
     * Desk document id taken from the game_id extra. The desk, desk chat and desk delete calls all
     * address this id.
     */
    public String gameId;
    /**
     * Players whose user_activeGameID is this desk, refilled by loadGameUsers. A size above 1
     * switches on multiplayer behaviour: the player strip, chat input, chat listener and the
     * finish chat after a result.
     */
    public ArrayList<bingo_User> arr_GameUsers;
    /**
     * Drawn balls as shown in the grid. uiUpdate refreshes it only after the wheel animation ends,
     * and playActionFunc compares its size to the ball count for the game speed.
     */
    public List<String> arr_OutBalls;

    private boolean isStartFragment;
    private bingo_GameOutputBallsAdapter outputBallsAdapter;
    private RecyclerView recycler_users, recycler_balls;
    private bingo_GameUsersAdapter gameUsersAdapter;
    /**
     * Latest desk snapshot converted to an object, replaced whole on every desk event.
     */
    public bingo_Game bingoGame;
    /**
     * Both are parsed from the same user snapshot as separate objects, and openProfile passes both
     * to the profile fragment.
     */
    public bingo_User bingoUser,bingoUserCompare;
    private ListenerRegistration registration_user;
    private ListenerRegistration registration_desk;
    private OrientationEventListener mOrientationListener;
    bingo_StartGameFragment startGameFragment;
    private CountDownTimer waitCountDownTimer;
    bingo_ProfileFragment profileFragment;
    bingo_PurchaseFragment purchaseFragment;
    BillingProcessor billingProcessor;
    /**
     * Values read from the launching intent's extras in onCreate; -1 and the empty string stand
     * until then.
     */
    int game_type = -1;
    String game_creator="";
    private int progressStatus = 0;
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Reads the desk id, creator and type from the extras, finishing when there are none. It then
     * builds the views, plays the welcome video as type 0 (whose end starts loading the user),
     * loads a rewarded ad and applies the layout for the current orientation.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The screen's fragments read the user and the desk that this screen loads again, so none is restored:
        // the screen is built from its extras as on its first start
        super.onCreate(null);
        setContentView(R.layout.activity_bingo_game);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            gameId = extras.getString("game_id");
            this.game_creator = extras.getString("game_creator");
            this.game_type = extras.getInt("game_type");
        } else {
            finish();
        }
        isInitial = true;
        build();
        animVideo(R.raw.new_welcome, 0);
        loadAd();
        // Hands this screen to bingo_SharedHelper as its static context before the preference
        // reads that follow.
        bingo_SharedHelper.context = bingo_GameActivity.this;
        checkLayouts();
    }

    /**
     * Called from onResume on every return, because these two flags are not sticky and the system
     * clears them after user interaction.
     */
    void hideStatusBar(){
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
    /**
     * Starts or pauses the looping game music to match the music preference, where 1 means on. It
     * is called on resume and after the music toggle.
     */
    public void loadMusic() {
        if (bingo_SharedHelper.getMusicOn() == 1) {
            mediaPlayer.start();
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }
    /**
     * Binds the views and sets the toggle icons from stored preferences. It creates the looping
     * music player at the stored volume and starts text-to-speech. It ends by forcing chat on and
     * calling openChat, which still sees an empty player list at this point and so shows the
     * banner ad.
     */
    private void build() {
        arr_GameUsers = new ArrayList<>();
        progress = bingo_Utils.progress(bingo_GameActivity.this);
        lbl_gameid = findViewById(R.id.lbl_gameid);
        constraint_number = findViewById(R.id.constraint_number);
        img_speech = findViewById(R.id.img_speech);
        img_usersLayout = findViewById(R.id.img_usersLayout);
        frame_fragment = findViewById(R.id.frame_fragment);
        linear_users = findViewById(R.id.linear_users);
        recycler_users = findViewById(R.id.recycler_users);
        recycler_balls = findViewById(R.id.recycler_balls);
        linear_video = findViewById(R.id.linear_video);
        frame_admob = findViewById(R.id.frame_admob);
        img_wheel = findViewById(R.id.img_wheel);
        linear_text = findViewById(R.id.linear_text);
        progressBar_wheel = findViewById(R.id.progressBar_wheel);
        progressBar_play = findViewById(R.id.progressBar_play);
        videoView_animation = findViewById(R.id.videoView_animation);
        lbl_number = findViewById(R.id.lbl_number);
        img_number = findViewById(R.id.img_number);
        img_play = findViewById(R.id.img_play);
        linear_exit = findViewById(R.id.linear_exit);
        lbl_wellcome = findViewById(R.id.lbl_wellcome);
        btn_exit = findViewById(R.id.btn_exit);
        img_gifWin = findViewById(R.id.img_gifWin);
        img_exit = findViewById(R.id.img_exit);
        img_friends = findViewById(R.id.img_friends);
        img_purchase = findViewById(R.id.img_purchase);
        img_chatOffOn = findViewById(R.id.img_chatOffOn);
        img_musicOffOn = findViewById(R.id.img_musicOffOn);
        img_soundOffOn = findViewById(R.id.img_soundOffOn);
        frame_exit = findViewById(R.id.frame_exit);
        frame_friends = findViewById(R.id.frame_friends);
        frame_purchase = findViewById(R.id.frame_purchase);
        frame_chat = findViewById(R.id.frame_chat);
        frame_music = findViewById(R.id.frame_music);
        frame_sound = findViewById(R.id.frame_sound);


        img_bet = findViewById(R.id.img_bet);
        lbl_betCount = findViewById(R.id.lbl_betCount);
        img_openMessage = findViewById(R.id.img_openMessage);
        txt_message = findViewById(R.id.txt_message);
        img_sendMessage = findViewById(R.id.img_sendMessage);
        linear_game_main = findViewById(R.id.linear_game_main);
        frame_bottom = findViewById(R.id.frame_bottom);
        frame_betGif = findViewById(R.id.frame_betGif);
        img_betgif = findViewById(R.id.img_betgif);
        lbl_closeGif = findViewById(R.id.lbl_closeGif);
        linear_info = findViewById(R.id.linear_info);
        frame_allCardOpened = findViewById(R.id.frame_allCardOpened);
        lbl_allCardOpened = findViewById(R.id.lbl_allCardOpened);
        linear_buttons = findViewById(R.id.linear_buttons);
        linear_bet = findViewById(R.id.linear_bet);
        frame_fragment.setVisibility(View.VISIBLE);
        linear_video.setVisibility(View.VISIBLE);
        arr_OutBalls = new ArrayList<>();
        if(bingo_SharedHelper.isSoundOn()==1){
            img_soundOffOn.setImageResource(R.drawable.new_sounds_on);
        }else{
            img_soundOffOn.setImageResource(R.drawable.new_sounds_off);
        }
        if(bingo_SharedHelper.getMusicOn()==1){
            img_musicOffOn.setImageResource(R.drawable.music_on);
        }else{
            img_musicOffOn.setImageResource(R.drawable.music_off);
        }
        if(bingo_SharedHelper.getChatOn()==1){
            img_chatOffOn.setImageResource(R.drawable.new_chat_on);
        }else{
            img_chatOffOn.setImageResource(R.drawable.new_chat_off);
        }
        // The wheel is an animated raw resource, loaded through Glide so it animates inside an
        // ImageView.
        Glide.with(bingo_GameActivity.this).load(R.raw.wheel).into(img_wheel);
        onClickFunction();
        mediaPlayer = MediaPlayer.create(this, R.raw.game);
        mediaPlayer.setLooping(true);
        loadMusicVolume();
        txt_message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    img_sendMessage.setImageResource(R.drawable.new_send_message_arrow);
                }else{
                    img_sendMessage.setImageResource(R.drawable.new_message_arrow);
                }
            }
        });
        // The bet row starts visible and the settings buttons hidden; openBet swaps the two.
        linear_buttons.setVisibility(View.GONE);
        linear_bet.setVisibility(View.VISIBLE);
        img_bet.setImageResource(R.drawable.new_setting);
        // The speech icon shows the image opposite to the preference, the same pairing that the
        // speech toggle in onClick uses.
        if(bingo_SharedHelper.isSpeechOn()==1){
            img_speech.setImageResource(R.drawable.new_sound_off);
        }else{
            img_speech.setImageResource(R.drawable.new_sound_on);
        }
        // Initialisation is asynchronous. Until onInit reports a status other than ERROR, canSpeak
        // stays false and uiUpdate does not speak.
        textToSpeech = new TextToSpeech(bingo_GameActivity.this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    canSpeak = true;
                } else {
                    canSpeak = false;
                }
            }
        });
        // Chat is switched on every time the screen is built, replacing the saved choice.
        bingo_SharedHelper.setChatOn(1);
        openChat();
    }

    /**
     * Restores the turn controls on resume. Once any ball is out the play button is enabled again.
     * A type 0 desk with no balls restarts the turn countdown. Before the first desk snapshot
     * nothing happens.
     */
    public void relaunchLoading() {
        if (bingoGame != null) {
            if (!bingoGame.game_numbers_out.isEmpty()) {
                img_play.setImageResource(R.drawable.new_play_game);
                img_play.setEnabled(true);
            }else{
                if(bingoGame.game_type==0){
                    userTurn();
                }
            }
        }
    }
    /**
     * Toggles the bet animation overlay, loading the animation only when opening it.
     */
    public void openBetGif(){
        if(frame_betGif.getVisibility() == View.VISIBLE){
            frame_betGif.setVisibility(View.GONE);
        }else{
            Glide.with(this).load(R.raw.bet).into(img_betgif);
            frame_betGif.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reads the user document once per resume. If user_gameTooltipShown is false, it hides the
     * bottom bar and overlays the tool fragment; that overlay's close label leads to
     * openGameByTool, which stores the flag. A failed read is ignored.
     */
    private void checkUserTool() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            String uid = user.getUid();
            db.collection("bingo_users").document(uid).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    bingo_User localBingoUser = documentSnapshot.toObject(bingo_User.class);
                    if (localBingoUser != null && !localBingoUser.user_gameTooltipShown) {
                        frame_bottom.setVisibility(View.GONE);
                        frame_tool = findViewById(R.id.frame_tool);
                        lbl_closeTool = findViewById(R.id.lbl_closeTool);
                        frame_tool.setVisibility(View.VISIBLE);
                        lbl_closeTool.setOnClickListener(bingo_GameActivity.this);
                        frame_toolFragment = findViewById(R.id.frame_toolFragment);
                        bingo_GameToolFragment gameToolFragment = new bingo_GameToolFragment();
                        getSupportFragmentManager().beginTransaction().add(frame_toolFragment.getId(), gameToolFragment, "gameToolFragment").commit();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                }
            });
        }
    }
    /**
     * Replaces any user listener with a live one on bingo_users for the signed-in uid. Each event
     * closes the loading dialog and re-parses the user. An empty active_game, a listener error or
     * a missing signed-in user closes the screen. An exception while handling an event is
     * swallowed, which drops the rest of that event.
     */
    private void getUserInfo() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            String uid = user.getUid();
            if (registration_user != null) {
                registration_user.remove();
                registration_user = null;
            }
            registration_user = db.collection("bingo_users").document(uid).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                    killProgress();
                    if (e == null) {
                        try {
                            bingoUser = documentSnapshot.toObject(bingo_User.class);
                            bingoUserCompare = documentSnapshot.toObject(bingo_User.class);
                            if(bingoUser.active_game.size()>0){
                                // Starts the desk listener only once. Later user events, such as
                                // chip or index changes, must not register it again.
                                if (isInitial && registration_desk == null) {
                                    updateGameDesk();
                                }
                                if(bingoGame!=null){
                                    if(betFragment!=null){
                                        betFragment.updateCountLabel();
                                    }
                                }
                            }else{
                                finish();
                            }
                        }catch (Exception ex){
                        }
                    }else{
                        finish();
                    }
                }
            });
        } else {
            killProgress();
            finish();
        }
    }

    /**
     * Registers the desk listener again, replacing any existing one; refreshAutoGame relies on
     * this to get the current desk delivered anew. Each event rebuilds bingoGame and then runs, in
     * order, the chat icon update, the CPU check, the bet charge on the first ball, checkGame and
     * the ball animation. A missing desk or a listener error closes the screen.
     */
    private void updateGameDesk() {
        if (registration_desk != null) {
            registration_desk.remove();
            registration_desk = null;
        }
        registration_desk = FirebaseFirestore.getInstance().collection("bingo_desks").document(gameId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                // The error is checked before exists() because the snapshot is null when an error
                // is delivered.
                if (e == null && documentSnapshot.exists()) {
                    bingoGame = documentSnapshot.toObject(bingo_Game.class);
                    // A type 0 desk shows the players icon in the chat slot. For other types, the
                    // chat icon depends on whether more than one player is seated.
                    if(bingoGame.game_type==0){
                        img_chatOffOn.setImageResource(R.drawable.new_players_white);
                    }else{
                        if(arr_GameUsers!=null && arr_GameUsers.size()>1){
                            img_chatOffOn.setImageResource(R.drawable.new_chat_off);
                        }else{
                            img_chatOffOn.setImageResource(R.drawable.new_chat_on);
                        }
                    }
                    if (gameFragment != null) {
                        gameFragment.cpuCheck();
                    }
                    // The first ball being out while user_inGame is still empty means the game has
                    // just started for this user, so the bet is charged and the lobby dropped.
                    // userInGame sets user_inGame locally at once, so the next desk event does not
                    // charge again.
                    if (!bingoGame.game_numbers_out.isEmpty()) {
                        if (bingoUser.user_inGame.isEmpty()) {
                            userInGame();
                            removeStartFragment();
                        }
                    }
                    checkGame();
                    if(bingoUser.active_game.size()>0){
                        if(bingoGame.game_bingo.isEmpty()){
                            // Firestore returns whole numbers as Long, but updateGameIndex puts a
                            // Java int into this same map, so the int cast is tried when the long
                            // cast fails. Any other value counts as 0, which makes the latest ball
                            // animate.
                            long l_index = 0;
                            int index = 0;
                            try{
                                l_index = (long) bingoUser.active_game.get("game_index");
                                index = (int)l_index;
                            }catch (Exception ex){
                                try{
                                    index = (int) bingoUser.active_game.get("game_index");
                                }catch (Exception ex2){
                                    index = 0;
                                }
                            }
                            // Example: an out string "4,17,9" gives a count of 3. With a stored
                            // index of 2, the third ball animates and index 3 is saved, so later
                            // snapshots with the same three balls do nothing here.
                            int count = getNumberArr(bingoGame.game_numbers_out).size();

                            if(count>index){
                                playActionFunc();
                                updateGameIndex(count);
                            }
                        }
                    }
                } else {
                    killProgress();
                    finish();
                }
            }
        });
    }

    /**
     * Runs on every desk event. The first time, it fills the card from active_game.desk_numbers,
     * shows the game id and chooses how to start: balls already out means rejoining a running
     * game, type 0 starts drawing at once, and any other type opens the lobby. On every call it
     * re-checks the card, starts the players listener if absent and hands a filled game_bingo to
     * bingo().
     */
    private void checkGame() {
        if (isInitial) {
            isInitial = false;
            gameFragment.setDesk((String) bingoUser.active_game.get("desk_numbers"));
            lbl_gameid.setText(bingoGame.game_id);
            if (!bingoGame.game_numbers_out.isEmpty()) {
                clearFragmentFrame();
                linear_video.setVisibility(View.GONE);
                uiUpdate();
            } else {
                if(bingoGame.game_type==0){
                    linear_video.setVisibility(View.GONE);
                    startBingo();
                }else{
                    openStart(bingoGame.game_id,bingoGame.game_creator);
                }
            }
            betFragment.setBetFragment();
            gameFragment.setCinko();
        }
        gameFragment.checkCinko();
        if (registration_gameUsers == null) {
            loadGameUsers(bingoGame.game_id);
        }
        if(!bingoGame.game_bingo.isEmpty()){
            bingo();
        }
    }
    /**
     * Routes these views to onClick, which dispatches on view id. lbl_closeTool is wired
     * separately when the tool overlay appears.
     */
    private void onClickFunction() {
        linear_video.setOnClickListener(this);
        img_speech.setOnClickListener(this);
        img_usersLayout.setOnClickListener(this);
        img_play.setOnClickListener(this);
        btn_exit.setOnClickListener(this);
        img_bet.setOnClickListener(this);
        img_openMessage.setOnClickListener(this);
        img_sendMessage.setOnClickListener(this);
        frame_betGif.setOnClickListener(this);
        img_betgif.setOnClickListener(this);
        lbl_closeGif.setOnClickListener(this);
        frame_friends.setOnClickListener(this);
        frame_purchase.setOnClickListener(this);
        frame_chat.setOnClickListener(this);
        frame_exit.setOnClickListener(this);
        frame_sound.setOnClickListener(this);
        frame_music.setOnClickListener(this);

    }
    /**
     * Splits a comma-joined ball string. The empty case is handled apart because splitting an
     * empty string yields one empty entry. Example: "5,12,40" gives [5, 12, 40]. Both paths return
     * a new modifiable ArrayList, which updateNumbers needs in order to move entries.
     */
    public List<String> getNumberArr(String numbers) {
        ArrayList<String> back = new ArrayList<>();
        if (numbers.isEmpty()) {
            return back;
        } else {
            return new ArrayList<String>(Arrays.asList(numbers.split(",")));
        }
    }
    /**
     * Draws one ball for the whole desk once the stored game_next_timeInterval has passed; a call
     * before that time changes nothing. The draw moves the first remaining number to the end of
     * the out list. A single update then writes both strings and the next allowed time, which is
     * now plus durationTime plus the autopilot seconds. The resulting desk snapshot, not this
     * method, drives the animation on every client.
     */
    public void updateNumbers(){
        long currentTime = getInitTime(0);
        long game_next_timeInterval = this.bingoGame.game_next_timeInterval;
        bingo_Utils.getStringByDate("dd MM/yyyy HH:mm",bingo_Utils.stringToDate(bingo_Utils.utcToLocal(bingo_Utils.getDateFromTimeStamp(this.bingoGame.game_next_timeInterval))));
        if(currentTime>=game_next_timeInterval){
            boolean isFirst = this.bingoGame.game_numbers_out.isEmpty();
            List<String> remain = getNumberArr(this.bingoGame.game_numbers_remain);
            List<String> out = getNumberArr(this.bingoGame.game_numbers_out);
            if(remain.size()>0){
                out.add(remain.get(0));
                remain.remove(0);
                // Example: an autopilot of 2 gives nextSeconds 5, so the next draw is allowed 5000
                // ms after now.
                int nextSeconds = durationTime + bingoGame.game_autoPilot;
                Map<String, Object> userData = new HashMap<>();
                long nextTime = getInitTime(nextSeconds);
                userData.put("game_numbers_remain", numberString(remain));
                userData.put("game_numbers_out", numberString(out));
                userData.put("game_next_timeInterval", nextTime);
                Log.d("TTTTTTTTTTTTT:", nextTime + "");
                // bingoGame still holds the snapshot from before this draw, so an empty out list
                // here marks the first draw, which also stamps game_initial_time.
                if (this.bingoGame.game_numbers_out.isEmpty()) {
                    userData.put("game_initial_time", getInitTime(0));
                }
                FirebaseFirestore.getInstance().collection("bingo_desks").document(gameId).update(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if(task.isSuccessful()){
                            if(gameFragment!=null){
                                gameFragment.cpuCheck();
                            }
                        }
                    }
                });
                // In manual mode the play button comes back at once; in autopilot mode it stays
                // disabled and userTurn triggers the next draw.
                if(this.bingoGame.game_autoPilot==0){
                    img_play.setEnabled(true);
                }
            }else{
                // With nothing left to draw and no winner, the all-cards-opened banner and the
                // card animation play instead of a draw.
                if(this.bingoGame!=null){
                    if(this.bingoGame.game_bingo.isEmpty()){
                        frame_allCardOpened.setVisibility(View.VISIBLE);
                        Animation myAnim = AnimationUtils.loadAnimation(bingo_GameActivity.this, R.anim.bounce);
                        lbl_allCardOpened.startAnimation(myAnim);
                        if(gameFragment!=null){
                            gameFragment.allCardOpenAnimation();
                        }
                    }
                }
            }
        }else{
            int autoPilot = this.bingoGame.game_autoPilot;
        }
    }
    /**
     * Charges this user's entry once the first ball is out. It clears the invite, takes game_bet
     * off user_chip with an atomic increment and records the desk in user_inGame, also setting it
     * locally. Only after that write succeeds is the bet added to the desk's game_totalChip pot.
     * Example: 500 chips and a bet of 50 show 450 and add 50 to the pot.
     */
    private void userInGame() {
        Map<String, Object> userData = new HashMap<>();
        // Computed from the local balance before the write and used only for the label; the stored
        // balance changes through the server-side increment.
        int chipNumber = bingoUser.user_chip - bingoGame.game_bet;
        userData.put("user_gameInvite", "");
        userData.put("user_chip", FieldValue.increment(-bingoGame.game_bet));
        userData.put("user_inGame", gameId);
        this.bingoUser.user_inGame = gameId;
        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    if(betFragment!=null){
                        if(betFragment.lbl_chip!=null){
                            betFragment.lbl_chip.setText(""+chipNumber);
                        }
                    }
                    Map<String, Object> userData = new HashMap<>();
                    userData.put("game_totalChip", FieldValue.increment(bingoGame.game_bet));
                    FirebaseFirestore.getInstance().collection("bingo_desks").document(bingoGame.game_id).update(userData);
                }
            }
        });
    }

    /**
     * Stores how many balls this client has animated. The map is bingoUser's own active_game,
     * changed in place, so the new index is visible locally as an Integer before the write
     * returns. The whole map is written back, carrying the other entries as this client last saw
     * them.
     */
    private void updateGameIndex(int count) {
        Map<String, Object> activeGame = this.bingoUser.active_game;
        activeGame.put("game_index",count);
        Map<String, Object> userData = new HashMap<>();
        userData.put("active_game", activeGame);
        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(userData);
    }

    /**
     * Starts the animation for a newly drawn ball and locks the play button. It then either runs
     * the turn countdown and wheel spin, or shows the all-cards-opened banner when the displayed
     * list already holds every ball for this speed. Speed 1 means 54 balls, 2 means 75, 3 means
     * 99, and 0 or any other value means 32.
     */
    private void playActionFunc() {
        img_play.setImageResource(R.drawable.new_play_game_passive);
        img_play.setEnabled(false);
        int ballCount = 32;
        if(bingoGame.game_speed==1){
            ballCount = 54;
        }else if(bingoGame.game_speed==2){
            ballCount = 75;
        }else if(bingoGame.game_speed==3){
            ballCount = 99;
        }
        // arr_OutBalls is refreshed only when the wheel stops, so this compares the balls shown
        // before the new one.
        if(arr_OutBalls.size()!=ballCount){
            userTurn();
            showWheelProgress();
        }else{
            frame_allCardOpened.setVisibility(View.VISIBLE);
            Animation myAnim = AnimationUtils.loadAnimation(bingo_GameActivity.this, R.anim.bounce);
            lbl_allCardOpened.startAnimation(myAnim);
            if(gameFragment!=null){
                gameFragment.allCardOpenAnimation();
            }
        }
    }
    /**
     * Spins the wheel bar from 0 to 100 over 2 s with deceleration, hiding the number meanwhile.
     * The slot sound is created only when sound is on and no wheel sound is held, and it is
     * released at the end so the next spin can create it. When the spin ends, uiUpdate reveals the
     * new ball, provided the game and an active game still exist.
     */
    private void showWheelProgress(){
        constraint_number.setVisibility(View.GONE);
        progressBar_wheel.setProgress(0);
        lbl_number.setText("");
        if(mediaPlayerWheel==null && bingo_SharedHelper.isSoundOn()==1){
            mediaPlayerWheel = MediaPlayer.create(this, R.raw.slot_m);
            mediaPlayerWheel.start();
        }
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar_wheel, "progress", progressBar_wheel.getProgress(), 100);
        animation.setDuration(2000);
        // Auto-cancel stops an earlier animator on the same bar and property when a new spin
        // starts.
        animation.setAutoCancel(true);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                constraint_number.setVisibility(View.VISIBLE);
                if(mediaPlayerWheel!=null){
                    mediaPlayerWheel.stop();
                    mediaPlayerWheel.release();
                    mediaPlayerWheel = null;
                }
                if(bingoGame!=null){
                    if(bingoUser.active_game.size()>0){
                        uiUpdate();
                    }
                }
            }
        });
        animation.start();
    }
    /**
     * Shows the last drawn ball: its number, ball image and bounce, then the out-ball grid, the
     * mark on the card, speech, the autopilot refresh timer and the bet check. The grid's list
     * object is created once and then refilled in place, because the adapter holds that list;
     * checkLayouts instead builds a new list and adapter.
     */
    private void uiUpdate() {
        if (!bingoGame.game_numbers_out.isEmpty()) {
            List<String> out = getNumberArr(bingoGame.game_numbers_out);
            int last = out.size() - 1;
            String lastBall = out.get(last);
            lbl_number.setText(lastBall);
            img_number.setImageResource(bingo_Utils.getBallByValue(lastBall));
            Animation myAnim = AnimationUtils.loadAnimation(bingo_GameActivity.this, R.anim.bounce);
            img_number.startAnimation(myAnim);
            if (outputBallsAdapter == null) {
                arr_OutBalls = new ArrayList<>(out);
                outputBallsAdapter = new bingo_GameOutputBallsAdapter(bingo_GameActivity.this, arr_OutBalls, bingoUser);
                RecyclerView.LayoutManager mLayout = new GridLayoutManager(bingo_GameActivity.this, 4);
                recycler_balls.setAdapter(outputBallsAdapter);
                recycler_balls.setLayoutManager(mLayout);
                mLayout.scrollToPosition(arr_OutBalls.size()-1);
            } else {
                arr_OutBalls.clear();
                arr_OutBalls.addAll(out);
                outputBallsAdapter.notifyDataSetChanged();
            }
            if (outputBallsAdapter != null) {
                // Posted so the scroll runs after the grid has laid out the refilled list.
                recycler_balls.post(new Runnable() {
                    @Override
                    public void run() {
                        recycler_balls.smoothScrollToPosition(outputBallsAdapter.getItemCount()-1);
                    }
                });
            }
            String newBall = out.get(out.size() - 1);
            // Marks the ball on this player's card after 500 ms and then runs the card's automatic
            // check. Exceptions from the card are swallowed so speech, timer and bet check still
            // run.
            try {
                if (gameFragment != null) {
                    gameFragment.clickBall(newBall,500);
                    gameFragment.checkCinkoAuto();
                }
            } catch (Exception ex) {

            }
            // Speech uses the device language and QUEUE_FLUSH, so a new ball cuts off any number
            // still being spoken.
            if(canSpeak){
                if(bingo_SharedHelper.isSpeechOn()==1){
                    String language = Locale.getDefault().getLanguage();
                    Locale locale = new Locale(language);
                    textToSpeech.setLanguage(locale);
                    textToSpeech.speak(newBall, TextToSpeech.QUEUE_FLUSH, null, null);
                }
            }
            // Only autopilot games arm the refresh timer, which re-reads the desk when no new ball
            // arrives in time.
            if(bingoGame.game_autoPilot!=0){
                refreshTimer();
            }
            checkBet(out.get(out.size()-1));
            // Double taps on a grid ball reach onItemDoubleClick.
            outputBallsAdapter.setClickListener(this);

        }
    }
    /**
     * Reads the bet map from active_game.game_bet. With no bet placed, the bet fragment shows its
     * random info; otherwise the ball is checked as an integer, so ball strings must be numeric or
     * parseInt throws.
     */
    private void checkBet(String ball){
        if(betFragment==null)return;
        Map<String, Object> bet = (Map<String, Object>) bingoUser.active_game.get("game_bet");
        bingo_BetObject betObject = new bingo_BetObject(bet);
        if(!betObject.bet_exist){
            betFragment.randomInfo();
        }else{
            betFragment.checkResult(Integer.parseInt(ball));
        }
    }
    /**
     * Fills the turn bar over durationTime plus the autopilot seconds, for example 3 + 2 = 5 s. At
     * the end, manual games re-enable the play button and autopilot games call updateNumbers. That
     * closes the automatic loop: draw, desk snapshot, playActionFunc, userTurn, next draw.
     */
    private void userTurn() {
        int nextSeconds = durationTime + bingoGame.game_autoPilot;
        progressBar_play.setProgress(0);
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar_play, "progress", progressBar_play.getProgress(), 100);
        animation.setDuration(nextSeconds * 1000);
        animation.setAutoCancel(true);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(bingoGame.game_autoPilot == 0){
                    img_play.setImageResource(R.drawable.new_play_game);
                    img_play.setEnabled(true);
                }else{
                    updateNumbers();
                }
            }
        });
        animation.start();
    }
    /**
     * Plays a raw-resource video in the video panel and acts by type on completion. Type 0, the
     * welcome, shows the loading dialog and starts the user listener, which begins loading the
     * game. Type 1 (win, with confetti) and type 2 (loss) open the finish chat when other players
     * are seated, and otherwise show the exit panel.
     */
    private void animVideo(int animId, int video_type) {
        if(video_type == 1){
            img_gifWin.setVisibility(View.VISIBLE);
            Glide.with(bingo_GameActivity.this).load(R.raw.new_confetti).centerInside().into(img_gifWin);
        }
        linear_video.setVisibility(View.VISIBLE);
        String url = "android.resource://" + bingo_GameActivity.this.getPackageName() + "/" + animId;
        videoView_animation.setVideoURI(Uri.parse(url));
        videoView_animation.start();
        videoView_animation.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(video_type == 0){
                    runProgress();
                    getUserInfo();
                }else if(video_type ==1 || video_type==2){
                    if (bingo_GameActivity.this.arr_GameUsers != null && bingo_GameActivity.this.arr_GameUsers.size() > 1) {
                        linear_video.setVisibility(View.GONE);
                        openFinishChat();
                    } else {
                        linear_exit.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
    /**
     * Listens to every user whose user_activeGameID equals the desk id. The list is taken on the
     * first load or when the player count changes. A snapshot with the same count, such as one
     * player's chip change, leaves arr_GameUsers untouched and skips updateDesk. Listener errors
     * are ignored apart from closing the dialog.
     */
    private void loadGameUsers(String id) {
        if (registration_gameUsers != null) {
            registration_gameUsers.remove();
            registration_gameUsers = null;
        }
        registration_gameUsers = FirebaseFirestore.getInstance().collection("bingo_users").whereEqualTo("user_activeGameID", id).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                killProgress();
                if (e == null) {
                    List<bingo_User> list = new ArrayList<>();
                    for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {
                        bingo_User localBingoUser = doc.toObject(bingo_User.class);
                        list.add(localBingoUser);
                    }
                    if (arr_GameUsers.isEmpty()) {
                        arr_GameUsers.addAll(list);
                        updateDesk(id);
                    } else {
                        if (list.size() != arr_GameUsers.size()) {
                            // A new list object is made here, so any adapter holding the old list
                            // must be rebuilt, which updateDesk does through updatePlayersList.
                            arr_GameUsers = new ArrayList<>();
                            arr_GameUsers.addAll(list);
                            updateDesk(id);
                        }
                    }
                }
            }
        });
    }
    /**
     * Writes the player count to game_totalPlayers and switches the layout. With two or more
     * players it shows the player strip if the user chose it, shows the chat input or the banner
     * according to the chat preference, and starts the chat listener once. Alone, it hides those
     * views and shows the banner only after the tooltip has been seen. It then rebuilds the strip
     * and refreshes the lobby's player list.
     */
    private void updateDesk(String gameId) {
        FirebaseFirestore.getInstance().collection("bingo_desks").document(gameId).update("game_totalPlayers", arr_GameUsers.size());
        if (arr_GameUsers.size() > 1) {
            if(bingo_SharedHelper.isUsersShown()==1){
                linear_users.setVisibility(View.VISIBLE);
            }
            img_usersLayout.setVisibility(View.VISIBLE);
            if (bingo_SharedHelper.getChatOn() == 1) {
                linear_text.setVisibility(View.VISIBLE);
                hideAd();
            } else {
                showAd();
            }
            if (registration_chat == null) {
                loadChat();
            }
        } else {
            linear_users.setVisibility(View.GONE);
            img_usersLayout.setVisibility(View.GONE);
            linear_text.setVisibility(View.GONE);
            if(bingoUser!=null && bingoUser.user_gameTooltipShown){
                showAd();
            }else{
                frame_bottom.setVisibility(View.GONE);
            }
        }
        updatePlayersList();
        if(startGameFragment!=null){
            startGameFragment.getGamerUser();
        }
    }
    /**
     * Builds a new adapter over arr_GameUsers on every call, laid out in one horizontal row.
     * Tapping a player opens the gift flow; taps on an empty slot or on this user are ignored.
     */
    private void updatePlayersList() {
        gameUsersAdapter = new bingo_GameUsersAdapter(bingo_GameActivity.this, arr_GameUsers, bingoUser, new bingo_GameUsersAdapter.OnItemClickListener(){

            @Override
            public void onItemClick(int resourceId, int position) {
                final bingo_User user = arr_GameUsers.get(position);
                if (user == null) {
                    return;
                }
                if (user.user_id.equals(bingoUser.user_id)) {
                    return;
                }
                sendUserGift(user);
            }
        });
        RecyclerView.LayoutManager mLayout = new GridLayoutManager(bingo_GameActivity.this, 1, LinearLayoutManager.HORIZONTAL, false);
        recycler_users.setAdapter(gameUsersAdapter);
        recycler_users.setLayoutManager(mLayout);
    }
    /**
     * Listens to the desk chat document, whose fields map chat ids to message maps. A message
     * whose id is not yet saved becomes a bubble on the card when its sender is a seated player
     * with a name and the card exists. Only then is its id appended and stored, so a message
     * skipped now can still appear on a later event. Every message goes to the lobby fragment's
     * list.
     */
    public void loadChat(){
        if (registration_chat != null) {
            registration_chat.remove();
            registration_chat = null;
        }
        registration_chat = FirebaseFirestore.getInstance().collection("bingo_chats_desk").document(gameId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                if (e == null) {
                    ArrayList<bingo_ChatDictionary> list = new ArrayList<>();
                    Map<String, Object> data = queryDocumentSnapshots.getData();
                    if (data != null && data.size() > 0) {
                        Set<String> keys = data.keySet();
                        for (String key : keys) {
                            HashMap<String, Object> dict = (HashMap<String, Object>) data.get(key);
                            bingo_ChatDictionary chat = new bingo_ChatDictionary(dict);
                            // Re-read for each message so the value stored earlier in this same
                            // loop is picked up. Example: a saved "a1" plus a new id b2 becomes
                            // "a1,b2".
                            savedChat = bingo_SharedHelper.getGameChat();
                            if (!savedChat.contains(chat.chat_id)) {
                                bingo_User localUser = getUserLocalByID(chat.chat_sender);
                                if (localUser != null) {
                                    if (!localUser.username.isEmpty()) {
                                        if(gameFragment!=null){
                                            gameFragment.sendBubble(localUser,chat.chat_message);
                                            if (savedChat.isEmpty()) {
                                                savedChat = chat.chat_id;
                                            } else {
                                                savedChat = savedChat + "," + chat.chat_id;
                                            }
                                            bingo_SharedHelper.setGameSavedChat(savedChat);
                                        }
                                    }
                                }
                            }
                            list.add(chat);
                        }
                        if(startGameFragment!=null){
                            startGameFragment.setChatList(list,bingoUser);
                        }
                    }
                }
            }
        });
    }
    /**
     * Looks up a seated player by id. It never returns null: when nothing matches, or no players
     * are loaded, it returns a fresh bingo_User.
     */
    private bingo_User getUserLocalByID(String id) {
        bingo_User localBingoUser = new bingo_User();
        if (this.arr_GameUsers != null && this.arr_GameUsers.size() > 0) {
            for (bingo_User user : arr_GameUsers) {
                if (user.user_id.equals(id)) {
                    return user;
                }
            }
            return localBingoUser;
        } else {
            return localBingoUser;
        }
    }
    /**
     * Builds the gift allowance from user_giftLimit. With a positive value, the gift dialog picks
     * an amount and bingo_Utils.sendGift sends it under a loading dialog, reporting success with
     * the recipient's name. With nothing left, it offers a rewarded ad of type 3, which grants 100
     * chips.
     */
    private void sendUserGift(final bingo_User userGift) {
        final bingo_Gift gift = new bingo_Gift(bingoUser.user_giftLimit);
        if (gift.GiftVal > 0) {
            bingo_Utils.dialog_Gift(this, bingoUser, userGift, new bingo_Utils.ClickListener() {
                @Override
                public void onClick(int menu_item) {
                    if (menu_item > 0) {
                        runProgress();
                        bingo_Utils.sendGift(bingo_GameActivity.this, menu_item, userGift, bingoUser, new bingo_Utils.CheckListener() {
                            @Override
                            public void onCheck(boolean isSent) {
                                if (isSent) {
                                    String messageSuccess = userGift.username + " " + getString(R.string.send_gift_message, menu_item);
                                    bingo_Utils.showAlert_basic(bingo_GameActivity.this, messageSuccess);
                                } else {
                                    bingo_Utils.showAlert_basic(bingo_GameActivity.this, getString(R.string.general_error));
                                }
                                killProgress();
                            }
                        });
                    }
                }
            });
        } else {
            bingo_Utils.showAlert(bingo_GameActivity.this, getString(R.string.yes), getString(R.string.no), getString(R.string.less_chip_process), 1, false, new bingo_Utils.ClickListener() {
                @Override
                public void onClick(int menu_item) {
                    if (menu_item == 1) {
                        adWork(3);
                    }
                }
            });
        }
    }
    /**
     * Drops the lobby once the game starts and does nothing when no lobby is shown.
     * commitAllowingStateLoss lets this run from a listener even after the activity state has been
     * saved.
     */
    private void removeStartFragment() {
        if (startGameFragment != null) {
            if (startGameFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(startGameFragment).commitAllowingStateLoss();

            }
            linear_video.setVisibility(View.GONE);
            frame_fragment.removeAllViews();
            bingo_HomeActivity.fadeOut(frame_fragment, 1000);
            bingo_Utils.bingo_hideKeyboard(bingo_GameActivity.this);
            startGameFragment = null;
        }
    }
    /**
     * Inverse of getNumberArr: ["5","12"] gives "5,12", and an empty list gives "".
     */
    private String numberString(List<String> items) {
        String back = "";
        for (String item : items) {
            if (back.isEmpty()) {
                back = item;
            } else {
                back = back + "," + item;
            }
        }
        return back;
    }
    /**
     * Stops every Firestore listener this screen holds, plus the refresh timer; called on finish
     * and on destroy.
     */
    private void killListeners() {
        if (registration_gameUsers != null) {
            registration_gameUsers.remove();
            registration_gameUsers = null;
        }
        if (registration_user != null) {
            registration_user.remove();
            registration_user = null;
        }
        if (registration_chat != null) {
            registration_chat.remove();
            registration_chat = null;
        }
        killGameListeners();
        killRefreshTimer();
    }
    /**
     * Stops only the desk listener, so once a result is in, later desk changes are no longer
     * handled.
     */
    private void killGameListeners(){
        if (registration_desk != null) {
            registration_desk.remove();
            registration_desk = null;
        }
        if (deskInitial != null) {
            deskInitial = null;
        }
    }
    /**
     * Ends the game once a winner id is in game_bingo. It returns at once when the desk already
     * shows game_isAlive -1, for example after another client's write. Otherwise it stops the desk
     * listener and timers first, then writes -1. The result is shown only when that write
     * succeeds; a failed write closes the screen.
     */
    public void bingo(){
        if(bingoGame.game_isAlive == -1){
            return;
        }
        stopLoopsGame();
        Map<String, Object> userData = new HashMap<>();
        userData.put("game_isAlive", -1);
        FirebaseFirestore.getInstance().collection("bingo_desks").document(gameId).update(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()){
                    if(bingoGame.game_bingo.equals(bingoUser.user_id)){
                        // Each still-empty cinko slot adds a tenth of the pot to the winner's 60
                        // percent. Example: a pot of 1000 with two empty slots gives 600 plus 200,
                        // so 800. Integer division rounds down: a pot of 55 gives 33 plus 5 per
                        // slot.
                        int cinco = 0;
                        if(bingoGame.game_cinko1.isEmpty()){
                            cinco+=1;
                        }
                        if(bingoGame.game_cinko2.isEmpty()){
                            cinco+=1;
                        }
                        if(bingoGame.game_cinko3.isEmpty()){
                            cinco+=1;
                        }
                        if(bingoGame.game_cinko4.isEmpty()){
                            cinco+=1;
                        }
                        long total_chip = bingoGame.game_totalChip*6/10;
                        long total_cinko = bingoGame.game_totalChip/10*cinco;
                        long finalTotal_chip = total_chip+total_cinko;
                        Map<String, Object> userData = new HashMap<>();
                        userData.put("user_chip", FieldValue.increment(finalTotal_chip));
                        // user_cinkoCount is written as an absolute value from the local count,
                        // unlike the chip increment.
                        userData.put("user_cinkoCount", cinco+bingoUser.user_cinkoCount);
                        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                String messageSuccess = getString(R.string.you_win,finalTotal_chip+"");
                                lbl_wellcome.setText(messageSuccess);
                                animVideo(R.raw.new_won,1);
                            }
                        });
                    }else{
                        // A game_bingo value containing BINGOFOX gets its own loss message instead
                        // of a player name.
                        if(bingoGame.game_bingo.contains("BINGOFOX")){
                            lbl_wellcome.setText(bingo_GameActivity.this.getString(R.string.bingox_won));
                            animVideo(R.raw.new_lost,2);
                        }else{

                            lbl_wellcome.setText("");
                            // The winner's name comes from the seated players when found,
                            // otherwise from a user lookup by id. The loss video starts without
                            // waiting for that lookup.
                            bingo_User localUser = null;
                            if(arr_GameUsers!=null){
                                for (bingo_User us : arr_GameUsers) {
                                    if (us.user_id.equals(bingoGame.game_bingo)) {
                                        localUser = us;
                                        break;
                                    }
                                }
                            }
                            if (localUser != null) {
                                String messageSuccess = getString(R.string.you_lost,localUser.username);
                                lbl_wellcome.setText(messageSuccess);
                            }else{
                                bingo_Utils.getUserByUserID(bingoGame.game_bingo, new bingo_Utils.GetUserListener() {
                                    @Override
                                    public void getUser(bingo_User user) {
                                        String messageSuccess = getString(R.string.you_lost,user.username);
                                        lbl_wellcome.setText(messageSuccess);
                                    }
                                });
                            }
                            animVideo(R.raw.new_lost, 2);

                        }
                    }
                }else{
                    finish();
                }
            }
        });
    }
    /**
     * Leaves the game. With other players seated, only this user's fields are cleared; alone, the
     * desk and its chat are deleted first. Type 0 counts a loss and type 1 a win.
     */
    public void exitGame(final int type){
        if(arr_GameUsers!=null){
            if(arr_GameUsers.size()>1){
                quit(type);
            }else{
                removeDesk(type);
            }
        }else{
            removeDesk(type);
        }
    }
    /**
     * Deletes the desk, then starts deleting its chat document without waiting, then quits. If the
     * desk delete fails, the user stays on the screen with an error alert.
     */
    public void removeDesk(int type){
        runProgress();
        FirebaseFirestore.getInstance().collection("bingo_desks").document(gameId).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    FirebaseFirestore.getInstance().collection("bingo_chats_desk").document(gameId).delete();
                    quit(type);
                }else{
                    killProgress();
                    bingo_Utils.showAlert_basic(bingo_GameActivity.this,getString(R.string.general_error));
                }
            }
        });
    }
    /**
     * For types 0 and 1, clears the user's active game, invite and in-game fields and increments
     * the loss count (type 0) or the victory count (type 1) from the local value. Once the write
     * completes, successful or not, it clears the saved chat ids and closes. Any other type closes
     * without writing.
     */
    public void quit(int type){
        if(type == 0 || type == 1){
            long loseCount = bingoUser.user_loseGameCount;
            loseCount = loseCount+1;
            long winCount = bingoUser.user_victoryGameCount;
            winCount = winCount+1;
            Map<String, Object> userData = new HashMap<>();
            userData.put("user_activeGameID", "");
            userData.put("user_gameInvite", "");
            userData.put("user_inGame", "");
            userData.put("active_game", new HashMap<String, Object>());
            if (type == 0) {
                userData.put("user_loseGameCount", loseCount);
            } else {
                userData.put("user_victoryGameCount", winCount);
            }
            FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    bingo_SharedHelper.setGameSavedChat("");
                    finishGame();
                    killProgress();
                }
            });
        }else{
            finishGame();
        }
    }
    /**
     * Closes the dialog and removes the listeners before finishing, so no late event acts on a
     * closing screen.
     */
    private void finishGame(){
        killProgress();
        killListeners();
        finish();
    }
    /**
     * Stops the desk listener and the countdown for the end of a game while keeping the user,
     * player and chat listeners running for the finish screen.
     */
    private void stopLoopsGame(){
        killProgress();
        killGameListeners();
        if(waitCountDownTimer !=null){
            waitCountDownTimer.cancel();
            waitCountDownTimer=null;
        }

    }

    /**
     * Returns the first seated player other than this user, or "" when the user is alone.
     */
    private String getAnotherUser() {
        for (bingo_User user : arr_GameUsers) {
            if (!user.user_id.equals(bingoUser.user_id)) {
                return user.user_id;
            }
        }
        return "";
    }
    /**
     * Removes any lobby, profile or purchase overlay and returns to the game view. It sets pan
     * input mode, hides the video, empties and fades the frame, hides the bet animation and clears
     * the lobby reference. It is used when the game starts, on back during play and after
     * switching to the CPU.
     */
    public void clearFragmentFrame(){
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (startGameFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(startGameFragment).commitAllowingStateLoss();
        }
        if (profileFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(profileFragment).commitAllowingStateLoss();
        }
        if (purchaseFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(purchaseFragment).commitAllowingStateLoss();
        }
        linear_video.setVisibility(View.GONE);
        frame_fragment.removeAllViews();
        bingo_HomeActivity.fadeOut(frame_fragment, 1000);
        bingo_Utils.bingo_hideKeyboard(bingo_GameActivity.this);
        startGameFragment = null;
        frame_betGif.setVisibility(View.GONE);
        isStartFragment = false;
    }
    /**
     * Shows the lobby fragment in mode 2 with the desk admin, or just reveals it when it already
     * exists. It is called after a result video with other players and from the open-message
     * button.
     */
    private void openFinishChat(){
        if(startGameFragment==null){
            isStartFragment = true;
            frame_fragment.removeAllViews();
            startGameFragment = new bingo_StartGameFragment(2,gameId,bingoGame.game_admin);
            getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), startGameFragment, "start_game").commit();
            frame_fragment.setVisibility(View.VISIBLE);
        }else{
            frame_fragment.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Opens the lobby fragment in mode 0 over a half-black background and hides the welcome video.
     */
    private void openStart(String game_id,String admin) {
        isStartFragment = true;
        frame_fragment.setBackgroundColor(ContextCompat.getColor(bingo_GameActivity.this, R.color.half_black));
        startGameFragment = new bingo_StartGameFragment(0,game_id,admin);
        getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), startGameFragment, "start_game").commit();
        frame_fragment.setVisibility(View.VISIBLE);
        linear_video.setVisibility(View.GONE);
    }
    /**
     * Overlays the profile fragment with both user copies; clearFragmentFrame removes it.
     */
    public void openProfile(){
        profileFragment = new bingo_ProfileFragment(this,bingoUser,2,bingoUserCompare);
        getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), profileFragment, "profile").commit();
        frame_fragment.setVisibility(View.VISIBLE);
    }
    /**
     * Opens the chat activity with type_activity 102 on top of this screen, which is not finished.
     */
    private void openFriend() {
        Intent main = new Intent(bingo_GameActivity.this,bingo_Chat_v2_MainActivity.class);
        main.putExtra("type_activity",102);
        bingo_GameActivity.this.startActivity(main);
    }
    /**
     * Reads the billing key from bingo_AndroidPurchaseID/purchase and starts a BillingProcessor
     * with it; onBillingInitialized then lists the products. A missing or empty key, or a failed
     * read, shows an error.
     */
    public void openBuyChip(){
        runProgress();
        FirebaseFirestore.getInstance().collection("bingo_AndroidPurchaseID").document("purchase").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                killProgress();
                if(task.isSuccessful()){
                    // The key is also kept on the processor as purchaseMapCode, which
                    // onBillingInitialized reads back for the purchase fragment.
                    String id = (String) task.getResult().get("purchaseID");
                    if(id!=null && !id.isEmpty()){
                        billingProcessor = new BillingProcessor(bingo_GameActivity.this,id, bingo_GameActivity.this);
                        billingProcessor.purchaseMapCode = id;
                        billingProcessor.initialize();
                    }else{
                        bingo_Utils.showAlert_basic(bingo_GameActivity.this,getString(R.string.general_error));
                    }
                }else{
                    bingo_Utils.showAlert_basic(bingo_GameActivity.this,getString(R.string.general_error));
                }
            }
        });
    }
    /**
     * Shows the rewarded ad only when user_rewardTime is 0, and the earned reward goes to
     * rewardResult with the same type. If no ad is loaded, it starts a load and the user must tap
     * again. With a non-zero user_rewardTime, it shows the remaining wait as computed by
     * bingo_Utils.
     */
    public void adWork(int type) {
        if(bingoUser.user_rewardTime == 0){
            if (rewardedAd != null) {
                rewardedAd.show(this, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        rewardItem.getAmount();
                        rewardItem.getType();
                        Log.d("TAG", "The user earned the reward.");
                        rewardResult(type);
                    }
                });
            } else {
                loadAd();
                Log.d("TAG", "The rewarded ad wasn't ready yet.");
            }
        }else{
            long count = bingo_Utils.getRewardCount(bingoUser.user_rewardTime);
            String leftTime = bingo_Utils.getRewardMinutes(count);
            String rewardMessage = getString(R.string.please_wait)+": "+leftTime;
            bingo_Utils.showAlert_basic(this,rewardMessage);
        }
    }
    /**
     * Maps the ad type to chips, cooldown and message. Type 0 passes 100 plus the current balance
     * with 600000 ms (10 minutes), type 3 passes 100 with 5 minutes, and type 4 passes 3 with 3
     * minutes. Other types pass zeros and an empty message. After a successful type 4, the user
     * listener is registered again.
     */
    private void rewardResult(int type) {
        String chipMessage = "";
        int time = 0;
        int chip = 0;
        if (type == 0) {
            chip = 100;
            chip = chip+bingoUser.user_chip;
            chipMessage = getString(R.string.chip_bought, "100");
            time = 1000 * 60 * 10;
        }else if(type == 3) {
            chip = 100;
            chipMessage = getString(R.string.gift_chips_success);
            time = 1000 * 60 * 5;
        } else if (type == 4) {
            chipMessage = getString(R.string.bet_award_add);
            time =  1000 * 60 * 3;
            chip = 3;
        }
        runProgress();
        String finalChipMessage = chipMessage;
        bingo_Utils.updateRewardTime(bingoUser, time, chip, type, new bingo_Utils.CheckListenerWithType() {
            @Override
            public void onCheck(boolean isOk, int type) {
                killProgress();
                if(isOk){
                    if(type==4){
                        getUserInfo();
                    }
                    bingo_Utils.showAlert_basic(bingo_GameActivity.this, finalChipMessage);
                }else{
                    bingo_Utils.showAlert_basic(bingo_GameActivity.this,getString(R.string.general_error));
                }
            }
        });
    }
    /**
     * Loads a rewarded ad into rewardedAd, using a separate unit id when the test flag is set. A
     * loaded ad gets server-side verification data and the full-screen callbacks; a failed load
     * leaves rewardedAd null.
     */
    private void loadAd() {
        String adID = "YOUR_REWARDED_AD_UNIT_ID";
        if(bingo_SharedHelper.isTest()){
            adID = "ca-app-pub-3940256099942544/5224354917";
        }
        RewardedAd.load(this, adID,
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        rewardedAd = null;
                    }
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                        // Attaches custom data that is sent along with server-side reward
                        // verification for this ad.
                        ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                                .setCustomData("SAMPLE_CUSTOM_DATA_STRING")
                                .build();
                        rewardedAd.setServerSideVerificationOptions(options);
                        fullScreenReward();
                    }
                });
    }
    /**
     * Dismissal and a failed show both start a new load, keeping an ad on the way for the next
     * adWork call. A failed show also clears the current ad and alerts the user.
     */
    private void fullScreenReward() {
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d("TAG", "Ad was clicked.");
            }
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed; a new ad is loaded.
                Log.d("TAG", "Ad dismissed fullscreen content.");
                loadAd();
                killProgress();
            }
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.e("TAG", "Ad failed to show fullscreen content.");
                rewardedAd = null;
                bingo_Utils.showAlert_basic(bingo_GameActivity.this,getString(R.string.general_error));
                loadAd();
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d("TAG", "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d("TAG", "Ad showed fullscreen content.");
            }
        });
    }
   
    /**
     * Removing the view and nulling adView lets the next showAd build and load a fresh banner.
     */
    private void hideAd(){
        frame_admob.removeAllViews();
        frame_admob.setVisibility(View.GONE);
        adView = null;
    }
    /**
     * Builds and loads a banner only when none exists, so repeated calls keep a single banner.
     * When it builds one, it also hides the chat input that shares the bottom area.
     */
    private void showAd(){
        if(adView==null){
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            if(bingo_SharedHelper.isTest()){
                adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            }else{
                adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            }
            frame_admob.removeAllViews();
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            frame_admob.addView(adView);
            frame_admob.setVisibility(View.VISIBLE);
            linear_text.setVisibility(View.GONE);
        }


    }
    /**
     * Creates and shows a new loading dialog on every call. Exceptions from showing are swallowed,
     * so a call while the window cannot show dialogs displays nothing.
     */
    public void runProgress() {
        try{
            progress = bingo_Utils.progress(bingo_GameActivity.this);
            progress.show();
        }catch (Exception e){
        }
    }

    /**
     * Closes only the dialog last stored in progress and does nothing when none was created.
     */
    public void killProgress() {
        if (progress != null) {
            progress.hide();
            progress.dismiss();
            progress.cancel();
        }
    }
    /**
     * Returns the base time from bingo_Utils.getNew_interval plus whole seconds converted to
     * milliseconds; getInitTime(5) is 5000 ms after the base.
     */
    private long getInitTime(int duration) {
        return bingo_Utils.getNew_interval() + (duration*1000);
    }
    /**
     * Adds one message as a field keyed by a random UUID. The document is read first: update is
     * used when it exists, and set when it does not, since a Firestore update fails on a missing
     * document. The input is cleared only after a successful write; a failed read just hides the
     * keyboard.
     */
    private void sendMessage(String message){
        if(bingoUser==null){
            return;
        }
        long timeInterval = bingo_Utils.getServer_timeInterval();
        String generatedID = UUID.randomUUID().toString();
        Map<String, Object> dict = getChatDictionary(message,generatedID,timeInterval,bingoUser);
        Map<String, Object> messageData = new HashMap<>();
        messageData.put(generatedID, dict);

        DocumentReference docRef = FirebaseFirestore.getInstance().collection("bingo_chats_desk").document(gameId);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if(task.getResult().exists()){
                        docRef.update(messageData).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if(task.isSuccessful()){
                                    bingo_Utils.bingo_hideKeyboard(bingo_GameActivity.this);
                                    txt_message.setText("");
                                    txt_message.clearFocus();
                                }
                            }
                        });
                    }else{
                        docRef.set(messageData).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if(task.isSuccessful()){
                                    bingo_Utils.bingo_hideKeyboard(bingo_GameActivity.this);
                                    txt_message.setText("");
                                    txt_message.clearFocus();
                                }
                            }
                        });
                    }
                }else{
                    bingo_Utils.bingo_hideKeyboard(bingo_GameActivity.this);
                }
            }
        });
    }
    /**
     * Builds the message map that loadChat reads back: id, server time, local date text, unread
     * flag, text, the desk id as receiver, sender id and name, and type 0.
     */
    private Map<String, Object> getChatDictionary(String message,String chat_id,long timeInterval,bingo_User selectedUser){
        String dateString = bingo_Utils.getCurrentDate("dd MM/yyyy HH:mm:ss", new Date());
        Map<String, Object> dict = new HashMap<>();
        int type = 0;
        dict.put("chat_id", chat_id);
        dict.put("chat_time", timeInterval);
        dict.put("chat_date", dateString);
        dict.put("chat_isread", false);
        dict.put("chat_message", message);
        dict.put("chat_reciver", gameId);
        dict.put("chat_sender", selectedUser.user_id);
        dict.put("chat_sender_name", selectedUser.username);
        dict.put("chat_type",type);
        return dict;
    }



    /**
     * Music pauses here and in onPause; onResume restarts it through loadMusic when the preference
     * is on.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Removes listeners and the refresh timer, closes the loading dialog, cancels the countdown
     * and releases the music player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        killListeners();
        killProgress();
        if(waitCountDownTimer!=null){
            waitCountDownTimer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.release();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }
    /**
     * Runs on the first start and on every return: it restores the turn controls and music, clears
     * notifications, hides the system bars and re-checks the tooltip.
     */
    @Override
    protected void onResume() {
        super.onResume();
        relaunchLoading();
        loadMusic();
        resumeView();
        killProgress();
        hideStatusBar();
        checkUserTool();
    }

    /**
     * Cancels the app's posted notifications while the game is in front.
     */
    private void resumeView(){
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();
    }
    /**
     * Handles the back key without calling the superclass. With an overlay shown after a result,
     * it exits as winner or loser; during play it closes the overlay; in the lobby before the
     * first ball it does nothing; and with no desk loaded it closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (frame_fragment.getVisibility() == View.VISIBLE) {
                if (bingoGame != null) {
                    if(!bingoGame.game_bingo.isEmpty()){
                        if(bingoGame.game_bingo.equals(bingoUser.user_id)){
                            exitGame(1);
                        }else{
                            exitGame(0);
                        }
                    }else{
                        if(!bingoGame.game_numbers_out.isEmpty()){
                            clearFragmentFrame();
                        }
                    }
                } else {
                    finish();
                }
                return false;
            } else {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Every tap first vibrates briefly and plays a click sound, then dispatches by view id.
     */
    @Override
    public void onClick(View v) {
        bingo_Utils.shake(this, 1, 20);
        bingo_Utils.clickSound(this, 4);
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce_new);
        if(v.getId() == R.id.img_speech){
            if(bingo_SharedHelper.isSpeechOn()==1){
                img_speech.setImageResource(R.drawable.new_sound_on);
                bingo_SharedHelper.setSpeechOn(0);
            }else{
                img_speech.setImageResource(R.drawable.new_sound_off);
                bingo_SharedHelper.setSpeechOn(1);
            }
        }else if(v.getId() == R.id.img_usersLayout){
            if(bingo_SharedHelper.isUsersShown()==1){
                bingo_SharedHelper.setUserShown(0);
                linear_users.setVisibility(View.GONE);
            }else{
                bingo_SharedHelper.setUserShown(1);
                linear_users.setVisibility(View.VISIBLE);
            }
        }else if(v.getId() == R.id.img_play){
            img_play.startAnimation(myAnim);
            // Both modes draw through updateNumbers. Manual mode gets the button back from
            // updateNumbers after a draw, and autopilot also disables it here.
            if (bingoGame.game_autoPilot == 0 ) {
                updateNumbers();
            } else {
                updateNumbers();
                img_play.setEnabled(false);
            }
        }else if(v.getId() == R.id.frame_friends){
            openFriend();
        }else if(v.getId() == R.id.frame_exit){
            exitAction();
        }else if(v.getId() == R.id.img_bet){
            openBet();
        }else if(v.getId() == R.id.frame_betGif || v.getId() == R.id.lbl_closeGif){
            openBetGif();
        }else if(v.getId() == R.id.img_openMessage){
            bingo_Utils.bingo_hideKeyboard(bingo_GameActivity.this);
            openFinishChat();
        }else if(v.getId() == R.id.btn_exit){
            // Exit after a result: the winner leaves with type 1 (victory) and everyone else with
            // type 0.
            if(bingoGame.game_bingo.equals(bingoUser.user_id)){
                exitGame(1);
            }else{
                exitGame(0);
            }
        }else if(v.getId() == R.id.img_sendMessage){
            if (txt_message.getText().toString().isEmpty()) {
                bingo_Utils.bingo_hideKeyboard(bingo_GameActivity.this);
                txt_message.clearFocus();
                return;
            }
            String message = txt_message.getText().toString();
            int message_count = message.length();
            // Messages longer than 1024 characters are refused with an alert and not sent.
            if (message_count > 1024) {
                bingo_Utils.showAlert_basic(bingo_GameActivity.this,getString(R.string.long_message));
                return;
            }
            sendMessage(message);
        }else if(v.getId() == R.id.lbl_closeTool){
            openGameByTool();
        }else if(v.getId() == R.id.frame_music){
            settingAction(1);
        }else if(v.getId() == R.id.frame_sound){
            settingAction(2);
        }else if(v.getId() == R.id.frame_chat){
            settingAction(3);
        }else if(v.getId() == R.id.frame_purchase){
            settingAction(4);
        }
    }
    /**
     * Handles the settings row: 1 toggles music and applies it at once, 2 toggles sound effects, 3
     * handles chat, and 4 opens the chip purchase.
     */
    private void settingAction(int type){
        bingo_Utils.bingo_hideKeyboard(bingo_GameActivity.this);
        if(type==1){
            if(bingo_SharedHelper.getMusicOn()==1){
                img_musicOffOn.setImageResource(R.drawable.music_off);
                bingo_SharedHelper.setMusicOn(0);
            }else{
                img_musicOffOn.setImageResource(R.drawable.music_on);
                bingo_SharedHelper.setMusicOn(1);
            }
            loadMusic();
        }else if(type ==2){
            if(bingo_SharedHelper.isSoundOn()==1){
                img_soundOffOn.setImageResource(R.drawable.new_sounds_off);
                bingo_SharedHelper.setSoundsOn(0);
            }else{
                img_soundOffOn.setImageResource(R.drawable.new_sounds_on);
                bingo_SharedHelper.setSoundsOn(1);
            }
        }else if(type == 3){
            // On a type 0 desk, the chat button instead offers to make the game public by writing
            // game_type 1. With more than one player, it toggles the chat preference and reapplies
            // the layout; alone, it does nothing.
            if(this.bingoGame!=null && this.bingoGame.game_type==0){
                bingo_Utils.showAlert(bingo_GameActivity.this, getString(R.string.yes), getString(R.string.cancel), getString(R.string.open_game_public), 1, false, new bingo_Utils.ClickListener() {
                    @Override
                    public void onClick(int menu_item) {
                        if(menu_item==1){
                            Map<String, Object> userData = new HashMap<>();
                            userData.put("game_type", 1);
                            FirebaseFirestore.getInstance().collection("bingo_desks").document(gameId).update(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if(task.isSuccessful()){
                                        img_chatOffOn.setImageResource(R.drawable.new_chat_off);
                                    }
                                }
                            });
                        }
                    }
                });
            }else{
                if(arr_GameUsers!=null && arr_GameUsers.size()>1){
                    if(bingo_SharedHelper.getChatOn()==1){
                        img_chatOffOn.setImageResource(R.drawable.new_chat_off);
                        bingo_SharedHelper.setChatOn(0);
                    }else{
                        img_chatOffOn.setImageResource(R.drawable.new_chat_on);
                        bingo_SharedHelper.setChatOn(1);
                    }
                    openChat();
                }
            }
        }else if(type==4){
            openBuyChip();
        }
    }
    /**
     * Chat input and banner share the bottom area. The input shows only when chat is on and more
     * than one player is seated; otherwise the banner shows.
     */
    private void openChat(){
        if(bingo_SharedHelper.getChatOn()==1){
            if(arr_GameUsers!=null && arr_GameUsers.size()>1){
                hideAd();
                linear_text.setVisibility(View.VISIBLE);
            }else{
                showAd();
                linear_text.setVisibility(View.GONE);
            }
        }else{
            showAd();
            linear_text.setVisibility(View.GONE);
        }
    }
    /**
     * Asks for confirmation, and a yes exits counting a loss (type 0).
     */
    private void exitAction() {
        bingo_Utils.showAlert(bingo_GameActivity.this, getString(R.string.yes), getString(R.string.cancel), getString(R.string.exit_game_message), 1, false, new bingo_Utils.ClickListener() {
            @Override
            public void onClick(int menu_item) {
                if (menu_item == 1) {
                    exitGame(0);
                }
            }
        });
    }
    /**
     * Swaps the bet row and the settings buttons, with the image changing to match the row that is
     * showing.
     */
    private void openBet(){
        if(linear_buttons.getVisibility()==View.GONE){
            linear_buttons.setVisibility(View.VISIBLE);
            linear_bet.setVisibility(View.GONE);
            img_bet.setImageResource(R.drawable.new_buy_chip);
        }else{
            linear_buttons.setVisibility(View.GONE);
            linear_bet.setVisibility(View.VISIBLE);
            img_bet.setImageResource(R.drawable.new_setting);
        }
    }

    /**
     * Double-tapping a drawn ball marks it on the card again, with a 300 ms delay instead of the
     * 500 ms used for a new ball.
     */
    @Override
    public void onItemDoubleClick(View view, final int position) {
        String value = arr_OutBalls.get(position);
        gameFragment.clickBall(value,300);
    }

    /**
     * Maps the stored volume v to 1 - ln(101 - v) / ln(101). A value of 0 gives silence, 100 gives
     * full volume, and 50 gives about 0.15, since ln 51 / ln 101 is about 0.85.
     */
    public void loadMusicVolume(){
        if(mediaPlayer!=null){
            float log1 = (float) (Math.log(101 - bingo_SharedHelper.getMusicVolume()) / Math.log(101.0));
            // Logarithmic scale from the stored music volume to the player volume.
            float volume = 1 - log1;
            mediaPlayer.setVolume(volume,volume);
        }

    }

    /**
     * Handles a configuration change in place when the activity is not recreated, re-laying out
     * through checkLayouts.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkLayouts();
    }
    /**
     * Stacks the game vertically in portrait and side by side otherwise. If the ball grid already
     * exists, it is rebuilt with a new list and adapter, replacing arr_OutBalls, and the card is
     * refilled from desk_numbers.
     */
    private void checkLayouts(){
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT){
            Log.d("port","");
            linear_game_main.setOrientation(LinearLayout.VERTICAL);
        } else {
            Log.d("land","");
            linear_game_main.setOrientation(LinearLayout.HORIZONTAL);
        }
        if(bingoGame!=null){
            if(outputBallsAdapter!=null){
                List<String> out = getNumberArr(bingoGame.game_numbers_out);
                arr_OutBalls = new ArrayList<>(out);
                outputBallsAdapter = new bingo_GameOutputBallsAdapter(bingo_GameActivity.this, arr_OutBalls, bingoUser);
                RecyclerView.LayoutManager mLayout = new GridLayoutManager(bingo_GameActivity.this, 4);
                recycler_balls.setAdapter(outputBallsAdapter);
                recycler_balls.setLayoutManager(mLayout);
                mLayout.scrollToPosition(arr_OutBalls.size()-1);
                if(bingoUser!=null){
                    if(gameFragment!=null){
                        gameFragment.setDesk((String) bingoUser.active_game.get("desk_numbers"));
                    }
                }
            }
        }
    }


    /**
     * Closes overlays and draws the first ball if none is out; later balls come from the play
     * button or the autopilot loop.
     */
    public void startBingo(){
        clearFragmentFrame();
        if (bingoGame != null) {
            if(bingoGame.game_numbers_out.isEmpty()){
                updateNumbers();
            }
        }
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        
    }

    /**
     * Queries the five product ids and overlays the purchase fragment with the results and the
     * billing key. A query error shows an alert.
     */
    @Override
    public void onBillingInitialized() {
        ArrayList<String> skuIds = new ArrayList<>();
        skuIds.add("minimum_bingo_plus");
        skuIds.add("standart_bingo_plus");
        skuIds.add("medium_bingo_plus");
        skuIds.add("max_bingo_pluss");
        skuIds.add("full_bingo_plus");
        final String mapKey = billingProcessor.purchaseMapCode;
        billingProcessor.getPurchaseListingDetailsAsync(skuIds, new BillingProcessor.ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> products) {
                purchaseFragment = new bingo_PurchaseFragment(bingoUser, "game",products,mapKey);
                getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), purchaseFragment, "purchase").commit();
                frame_fragment.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSkuDetailsError(String error) {
                bingo_Utils.showAlert_basic(bingo_GameActivity.this,getString(R.string.general_error));
            }
        });
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable PurchaseInfo details) {
        
    }

    @Override
    public void onPurchaseHistoryRestored() {
        
    }
    /**
     * Close action of the tool overlay: it hides the overlay, stores the tooltip flag, and shows
     * the banner and the bottom bar.
     */
    public void openGameByTool(){
        frame_tool.setVisibility(View.GONE);
        setToolTrue();
        showAd();
        frame_bottom.setVisibility(View.VISIBLE);
    }
    /**
     * Writes user_gameTooltipShown so checkUserTool stops showing the overlay, then refills the
     * card from desk_numbers.
     */
    private void setToolTrue(){
        Map<String, Object> userData = new HashMap<>();
        userData.put("user_gameTooltipShown", true);
        FirebaseFirestore.getInstance().collection("bingo_users").document(this.bingoUser.user_id).update(userData);
        frame_bottom.setVisibility(View.VISIBLE);
        if(bingoUser!=null){
            if(gameFragment!=null){
                gameFragment.setDesk((String) bingoUser.active_game.get("desk_numbers"));
            }
        }
    }

    /**
     * Switches the desk to type 0. After the write completes, whatever its result, it closes
     * overlays and draws the first ball if none is out.
     */
    public void openGameWithCPU(){
        if(bingoGame!=null){
            Map<String, Object> userData = new HashMap<>();
            userData.put("game_type", 0);
            FirebaseFirestore.getInstance().collection("bingo_desks").document(bingoGame.game_id).update(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    clearFragmentFrame();
                    if(bingoGame.game_numbers_out.isEmpty()){
                        updateNumbers();
                    }
                }
            });
        }
    }

    /**
     * Handler for the autopilot refresh. refreshTimer cancels its pending callbacks before
     * posting, so one refresh is pending at a time.
     */
    Handler timerRefresh;
    /**
     * Arms a fallback after each autopilot ball. If the game is still running when 5 plus the
     * autopilot seconds pass (7000 ms for an autopilot of 2), refreshAutoGame re-reads the desk.
     * Each new ball cancels and re-arms the fallback through uiUpdate.
     */
    private void refreshTimer(){
        killRefreshTimer();
        if(bingoGame==null){
            return;
        }
        if(!bingoGame.game_bingo.isEmpty() || bingoGame.game_numbers_out.isEmpty()){
            return;
        }
        long auto = 5 + bingoGame.game_autoPilot;
        auto = auto*1000;
        timerRefresh = new Handler();
        timerRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAutoGame();
                Log.d("timer","");
            }
        }, auto);
    }

    /**
     * Removes every pending callback and message on the handler; the handler object itself is
     * kept.
     */
    private void killRefreshTimer(){
        if(timerRefresh!=null){
            timerRefresh.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Repeats refreshTimer's guards, since the game may have ended meanwhile. Registering the desk
     * listener again delivers the current desk, which re-runs the index check and restarts the
     * animation loop if a ball was missed.
     */
    private void refreshAutoGame(){
        if(bingoGame==null){
            return;
        }
        if(!bingoGame.game_bingo.isEmpty() || bingoGame.game_numbers_out.isEmpty()){
            return;
        }
        updateGameDesk();
    }
}
