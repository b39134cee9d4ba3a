/*
 * Runs the lobby screen a signed-in player sees between games. onResume starts the settings
 * listener and a live listener on the player's Firestore user document, and also checks the app
 * version. Each user snapshot replaces bingoUser and drives the rest: the penalty panel, daily
 * resets, the device-token check, the header labels and automatic reopening of an active desk.
 * Clicks all pass through one onClick, which opens desks, saloons, help pages, the slot, rank,
 * profile or chip purchase; most of these add a fragment to frame_fragment and record which one in
 * its tag. onPause, onStop and onDestroy remove the snapshot listeners again, so live updates run
 * only while the screen is in the foreground. A rewarded ad is loaded at creation and again after
 * each show, and a finished view credits chips through bingo_Utils.updateRewardTime.
 */
package com.soltaro.bingoplus.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.icu.text.DecimalFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.adapters.bingo_DesksAdapter;
import com.soltaro.bingoplus.adapters.bingo_SaloonCardAdapter;
import com.soltaro.bingoplus.adapters.bingo_SaloonListAdapter;
import com.soltaro.bingoplus.chat.bingo_Chat_v2_MainActivity;
import com.soltaro.bingoplus.fragments.bingo_ContactFragment;
import com.soltaro.bingoplus.fragments.bingo_CreateSaloonFregment;
import com.soltaro.bingoplus.fragments.bingo_HelpFragment;
import com.soltaro.bingoplus.fragments.bingo_ProfileFragment;
import com.soltaro.bingoplus.fragments.bingo_PurchaseFragment;
import com.soltaro.bingoplus.fragments.bingo_RankFragment;
import com.soltaro.bingoplus.fragments.bingo_SaloonToolFragment;
import com.soltaro.bingoplus.fragments.bingo_SlotFragment;
import com.soltaro.bingoplus.objects.bingo_Convo;
import com.soltaro.bingoplus.objects.bingo_Game;
import com.soltaro.bingoplus.objects.bingo_Gift;
import com.soltaro.bingoplus.objects.bingo_Help;
import com.soltaro.bingoplus.objects.bingo_Saloon;
import com.soltaro.bingoplus.objects.bingo_Settings;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.objects.bingo_Version;
import com.soltaro.bingoplus.utils.billing.BillingProcessor;
import com.soltaro.bingoplus.utils.billing.PurchaseInfo;
import com.soltaro.bingoplus.utils.billing.SkuDetails;
import com.soltaro.bingoplus.utils.bingo_SharedHelper;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the lobby activity and as the billing callback target. Once billing initializes, it
 * requests product details and shows the purchase fragment.
 */
public class bingo_SaloonActivity extends bingo_BaseActivity implements View.OnClickListener, BillingProcessor.IBillingHandler
{
    /**
     * Latest decoded user record. The live listener replaces it on every snapshot, and one-off
     * fetches replace it when it is still null. Methods such as newDesk, openSaloons, signOut and
     * rewardResult read its fields directly, so they expect loadUser to have filled it first.
     */
    public   bingo_User                 bingoUser;
    /**
     * Second, separate object decoded from the same snapshot as bingoUser and handed to the
     * profile fragment next to it. It is refreshed only on snapshots where the player has no
     * running penalty.
     */
    public   bingo_User                 bingoUserCompare;

    /**
     * Progress dialog. showProgress replaces it with a new dialog on every call, so killProgress
     * only closes the most recently created one.
     */
    public Dialog                       progress;
    private Dialog                      dialog_About;
    /**
     * Non-null while an invite dialog is on screen. openInvite checks it so a second snapshot
     * carrying the same invite does not stack another dialog, and the dialog's answer callback
     * clears it.
     */
    Dialog                              dialog_JoinGame;
    private FrameLayout                 frame_buy_chip, frame_bonus_chip;
    private FrameLayout                 frame_fragment;
    private FrameLayout                 frame_desks, frame_profile;
    private TextView                    lbl_chip, lbl_bonus, lbl_username, lbl_labelAds, lbl_unreadMessageCount, lbl_inviteCount, lbl_level;
    private ImageView                   img_rank , img_openSlot, img_openChats;

    private ShapeableImageView          img_photo;
    private Button                      btn_user_click, btn_close, btn_friend;
    private ViewPager                   viewPage_desks;
    private LinearLayout                linear_helpAdmob, linear_main, linear_admob, linear_buy_chip;
    LinearLayout                        linear_rank;

    private ArrayList<String>           arrList_saloon;
    private bingo_SaloonListAdapter     adapterSaloon;

    MediaPlayer                         mediaPlayer;
    Button                              btn_faq;
    /**
     * Live Firestore registrations for the user document, the chat list and the settings document.
     * Each one is removed before it is replaced, and killListeners removes all three when the
     * screen leaves the foreground.
     */
    private ListenerRegistration        listener_registration, listener_notification, listener_settings;

    AdView                              adMobView;
    bingo_ProfileFragment               profileFragment;
    bingo_RankFragment                  rankFragment;
    bingo_HelpFragment                  helpFragment;
    bingo_SlotFragment                  slotFragment;

    bingo_CreateSaloonFregment          createSaloonFregment;
    bingo_ContactFragment               contactFragment;
    bingo_SaloonToolFragment            saloonToolFragment;
    bingo_PurchaseFragment              purchaseFragment;
    BillingProcessor                    billingProcessor;

    Button                              btn_addSaloon, btn_penalty;
    FrameLayout                         frame_button1, frame_button2, frame_button3, frame_button4, frame_penalty;
    ImageView                           img_close_setting, img_version;
    TextView                            lbl_penalty, lbl_penalty_reason, lbl_penalty_start, lbl_penalty_end, lbl_saloonName;
    FrameLayout                         frame_list;

    TextView                            lbl_faq, lbl_how, lbl_about, lbl_contact, lbl_tool;
    LinearLayout                        linear_logo, linea_settingBottom;
    LinearLayout                        linear_settings;
    FrameLayout                         frame_nav, frame_buttons;


    /**
     * Loaded rewarded ad. It stays null until loading succeeds and is reset to null after each
     * show or failed show, so adWork checks it before showing.
     */
    private RewardedAd                  rewardedAd;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bingo_saloon);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Points the shared helper's static context at this activity before any helper call below
        // uses it.
        bingo_SharedHelper.context = this;
        build();
        loadAd();
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        Log.d("", bingo_SharedHelper.getSavedFriend());
        if(!bingo_Utils.hasInternet(this)){
            networkError();
        }
    }

    /**
     * Shows a non-cancellable alert. Tapping OK re-tests connectivity and shows the alert again
     * while the device is still offline, so the loop ends only once bingo_Utils.hasInternet
     * returns true.
     */
    private void networkError(){
        String message      =   getString(R.string.network_error);
        String positive     =   getString(R.string.ok);
        bingo_Utils.showAlert(this, positive, "", message, 0, false, new bingo_Utils.ClickListener() {
            @Override
            public void onClick(int type) {
                if(!bingo_Utils.hasInternet(bingo_SaloonActivity.this)){
                    networkError();
                }
            }
        });
    }

    /**
     * A stored music flag of 1 starts the looping lobby track. Any other value pauses it, but only
     * if it is currently playing.
     */
    public void loadMusic(){
        if(bingo_SharedHelper.getMusicOn() == 1){
            mediaPlayer.start();
        }else{
            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Makes a one-off fetch of the current user and applies the same penalty rule as the live
     * listener. If no user record is found, the activity finishes. If nobody is signed in, nothing
     * happens.
     */
    private void checkUserInGame(){
        FirebaseUser firebaseUser       =   FirebaseAuth.getInstance().getCurrentUser();
        if(firebaseUser != null){
            bingo_Utils.getUserByUserID(firebaseUser.getUid(), new bingo_Utils.GetUserListener() {
                @Override
                public void getUser(bingo_User user) {
                    if(user != null){
                        bingoUser           =   user;
                        // No penalty is running and there are at most six penalties on record. A
                        // count above six means permanent suspension, which checkPenalty and
                        // showPenalty display.
                        if(bingoUser.user_penaltyStartTime == 0 && bingoUser.user_penaltyCount <= 6){
                            frame_penalty.setVisibility(View.GONE);
                            if(!bingoUser.user_activeGameID.isEmpty()){
                                // The active desk is reopened automatically only after
                                // user_saloonTooltipShown is true, so a player who has not
                                // finished the tool overlay stays in the lobby.
                                if(bingoUser.user_saloonTooltipShown) {
                                    openExistDesk(bingoUser.user_activeGameID);
                                }
                            }
                        }else{
                            checkPenalty();
                        }
                    }else{
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Shows progress, then attaches the live listener to bingo_users/<uid>. Any earlier
     * registration is removed first, so repeated calls from onResume or clickListMenu never leave
     * two listeners feeding bingoUser. Each event closes the progress dialog. With no signed-in
     * Firebase user, it goes straight to the error alert and back to login.
     */
    private void loadUser(){
        showProgress();
        FirebaseFirestore db            = FirebaseFirestore.getInstance();
        FirebaseUser firebaseUser       =   FirebaseAuth.getInstance().getCurrentUser();
        if(firebaseUser != null){
            String userId       =   firebaseUser.getUid();
            if(listener_registration != null){
                listener_registration.remove();
                listener_registration = null;
            }
            listener_registration           =       db.collection("bingo_users").document(userId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException error) {
                    killProgress();
                    if(error == null){
                        // If the document no longer exists, toObject yields null and the event is
                        // dropped, leaving the previous bingoUser in place.
                        bingoUser           =   snapshot.toObject(bingo_User.class);
                        if(bingoUser == null){
                            return;
                        }
                        if(bingoUser.user_penaltyStartTime == 0 && bingoUser.user_penaltyCount <= 6){
                            frame_penalty.setVisibility(View.GONE);
                            if(!bingoUser.user_activeGameID.isEmpty()){
                                if(bingoUser.user_saloonTooltipShown) {
                                    openExistDesk(bingoUser.user_activeGameID);
                                }
                            }
                        }else{
                            checkPenalty();
                        }
                        // Stores server time minus the device time recorded in the same document.
                        // For example, a server timestamp of 1,000,050 ms and user_timeDevice of
                        // 1,000,000 ms store a difference of 50 ms.
                        if(bingoUser.user_timeStampServer != null){
                            Long serverTime = bingoUser.user_timeStampServer.toDate().getTime();
                            long appLocalTime = bingoUser.user_timeDevice;
                            bingo_SharedHelper.setServerTimeDifference(serverTime - appLocalTime);
                        }
                        if(bingoUser != null) {
                            // Writes the online flag only when the stored value is false, so
                            // snapshots that already report the player online cause no write.
                            if(!bingoUser.user_isonline) {
                                bingo_Utils.setOnForeground(true, bingoUser.user_id, bingo_SaloonActivity.this);
                            }
                        }
                        // Daily resets, the token check and the header refresh run only for
                        // players without a running penalty. Penalized players get the penalty
                        // panel instead.
                        if(bingoUser.user_penaltyStartTime == 0 && bingoUser.user_penaltyCount <= 6){
                            // When the stored search string equals the locally cached copy, it is
                            // rebuilt from username, first name and surname. The mixed-case text
                            // is cached locally and the lowercased form is written to the
                            // document.
                            if(bingoUser.user_searchString.equals(bingo_SharedHelper.getSearchString(bingo_SaloonActivity.this))){
                                String userSearchText = bingoUser.username + bingoUser.user_name + bingoUser.user_surname;
                                bingo_SharedHelper.setSearchString(bingo_SaloonActivity.this, userSearchText);
                                setSearchString(userSearchText.toLowerCase());
                            }
                            checkFreeSlot();
                            checkInviteDate();
                            bingoUserCompare = snapshot.toObject(bingo_User.class);
                            // Compares the token saved on the user record with this device's
                            // messaging token. A mismatch signs the player out.
                            checkDevice(bingoUser.user_token);
                            updateGiftObject();
                            checkCoins();
                            // The invite badge shows the number of pending invites and caps the
                            // text, so 120 invites read as "99+". An empty array hides the badge.
                            if(bingoUser.user_inviteMeArray.size() > 0){
                                lbl_inviteCount.setVisibility(View.VISIBLE);
                                lbl_inviteCount.setText("" + bingoUser.user_inviteMeArray.size());
                                if(bingoUser.user_inviteMeArray.size() > 99){
                                    lbl_inviteCount.setText("99+");
                                }
                            }else{
                                lbl_inviteCount.setVisibility(View.GONE);
                            }
                            if (bingoUser != null) {
                                fillUserInfo();
                            } else {
                                exitToLogin();
                            }
                        }else{
                            showPenalty(bingoUser);
                        }
                    }else{
                        // A listener error, such as lost access after sign-out on the server,
                        // shows the generic error alert and then returns to the login screen.
                        exitToLogin();
                    }
                }
            });
        }else {
            killProgress();
            exitToLogin();
        }
    }

    /**
     * Single-field update of user_searchString on the player's own document. The result is not
     * checked.
     */
    private void setSearchString(String userSearchText){
        FirebaseFirestore db    =   FirebaseFirestore.getInstance();
        db.collection("bingo_users").document(bingoUser.user_id).update("user_searchString", userSearchText);
    }

    /**
     * A negative chip balance is written back as 0. The next snapshot then shows 0 in the header.
     */
    private void checkCoins(){
        if(bingoUser.user_chip < 0){
            Map<String, Object> hashMap     =   new HashMap<>();
            hashMap.put("user_chip", 0);
            FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(hashMap);
        }
    }

    /**
     * Reads the saloon document named by bingoUser.user_saloon and shows its name. A failed read,
     * a missing document or a null decode leaves the label unchanged.
     */
    private void checkSaloon(){
        FirebaseFirestore.getInstance().collection("bingo_saloon").document(bingoUser.user_saloon).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){
                    if(task.getResult().exists()){
                        bingo_Saloon bingoSaloon    =   task.getResult().toObject(bingo_Saloon.class);
                        if(bingoSaloon != null){
                            lbl_saloonName.setText(bingoSaloon.saloon_name);
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps the four menu buttons: 0 makes a new desk of type 0, 1 lists public desks, 2 makes a
     * new desk of type 1 and 3 opens the saloon picker. Every action needs a positive chip
     * balance. At zero or below, the alert offers a bonus through adWork(0). A null bingoUser
     * reloads the user instead of acting.
     */
    private void clickListMenu(int p){
        if(bingoUser != null) {
            if(bingoUser.user_chip > 0) {
                bingo_Utils.clickSound(this, 5);
                if (p == 0) {
                    newDesk(0);
                } else if (p == 1) {
                    getListOfDesks();
                } else if (p == 2) {
                    newDesk(1);
                } else if (p == 3) {
                    openSaloons();
                }
            }else{
                bingo_Utils.showAlert(this, getString(R.string.bonus_chip), getString(R.string.cancel), getString(R.string.less_chip), 1, true, new bingo_Utils.ClickListener() {
                    @Override
                    public void onClick(int type) {
                        if(type == 1){
                            adWork(0);
                        }
                    }
                });
            }
        }else{
            loadUser();
        }
    }

    /**
     * Fetches the user first when bingoUser is still null, which requires a signed-in Firebase
     * user. Saloon id "1" skips the name lookup. In both paths, the saloon's member count is then
     * recounted.
     */
    private void setSaloonList(){
        if(bingoUser == null){
            bingo_Utils.getUserByUserID(FirebaseAuth.getInstance().getCurrentUser().getUid(), new bingo_Utils.GetUserListener() {
                @Override
                public void getUser(bingo_User user) {
                    bingoUser = user;
                    setListMenu(1);
                    if(!user.user_saloon.equals("1")){
                        checkSaloon();
                    }
                    updateSaloons(user.user_saloon);
                }
            });
        }else {
            setListMenu(1);
            if(!bingoUser.user_saloon.equals("1")){
                checkSaloon();
            }
            updateSaloons(bingoUser.user_saloon);
        }
    }

    /**
     * Counts all users whose user_saloon equals the given id and writes that count to the saloon's
     * saloon_active_user. For example, 12 matching user documents store 12. A failed query writes
     * nothing.
     */
    private void updateSaloons(String userSaloon){
        FirebaseFirestore.getInstance().collection("bingo_users").whereEqualTo("user_saloon", userSaloon).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if(task.isSuccessful()){
                    QuerySnapshot querySnapshot   =   task.getResult();
                    int activeCount     =   querySnapshot.getDocuments().size();
                    FirebaseFirestore.getInstance().collection("bingo_saloon").document(userSaloon).update("saloon_active_user", activeCount);
                }
            }
        });
    }

    /**
     * Finds every view before onClickEntry attaches listeners, so none of them is null.
     * frame_fragment gets tag 0 so the int cast in clearFragmentFrame works before any fragment
     * has set a tag.
     */
    private void build(){
        progress                =       bingo_Utils.progress(this);
        frame_list              =       findViewById(R.id.frame_list);
        lbl_saloonName          =       findViewById(R.id.lbl_saloonName);
        frame_button1           =       findViewById(R.id.frame_button1);
        frame_button2           =       findViewById(R.id.frame_button2);
        frame_button3           =       findViewById(R.id.frame_button3);
        frame_button4           =       findViewById(R.id.frame_button4);
        btn_addSaloon           =       findViewById(R.id.btn_addSaloon);
        lbl_username            =       findViewById(R.id.lbl_username);
        lbl_chip                =       findViewById(R.id.lbl_chip);
        img_photo               =       findViewById(R.id.img_photo);
        frame_buy_chip          =       findViewById(R.id.frame_buy_chip);
        frame_bonus_chip        =       findViewById(R.id.frame_bonus_chip);
        linear_admob            =       findViewById(R.id.linear_admob);
        linear_helpAdmob        =       findViewById(R.id.linear_helpAdmob);
        frame_fragment          =       findViewById(R.id.frame_fragment);
        frame_fragment.setTag(0);
        frame_profile           =       findViewById(R.id.frame_profile);
        lbl_bonus               =       findViewById(R.id.lbl_bonus);
        lbl_labelAds            =       findViewById(R.id.lbl_labelAds);
        btn_user_click          =       findViewById(R.id.btn_user_click);
        img_rank                =       findViewById(R.id.img_rank);
        linear_buy_chip         =       findViewById(R.id.linear_buy_chip);
        img_openSlot            =       findViewById(R.id.img_openSlot);
        viewPage_desks          =       findViewById(R.id.viewPage_desks);
        frame_desks             =       findViewById(R.id.frame_desks);
        btn_friend              =       findViewById(R.id.btn_friend);
        linear_main             =       findViewById(R.id.linear_main);
        btn_close               =       findViewById(R.id.btn_close);
        lbl_unreadMessageCount  =       findViewById(R.id.lbl_unreadMessageCount);
        lbl_inviteCount         =       findViewById(R.id.lbl_inviteCount);

        img_version             =       findViewById(R.id.img_version);
        img_version.setVisibility(View.GONE);

        btn_faq                 =       findViewById(R.id.btn_faq);
        lbl_level               =       findViewById(R.id.lbl_level);
        btn_penalty             =       findViewById(R.id.btn_penalty);
        frame_penalty           =       findViewById(R.id.frame_penalty);
        lbl_penalty             =       findViewById(R.id.lbl_penalty);
        lbl_penalty_reason      =       findViewById(R.id.lbl_penalty_reason);
        lbl_penalty_start       =       findViewById(R.id.lbl_penalty_start);
        lbl_penalty_end         =       findViewById(R.id.lbl_penalty_end);
        img_openChats           =       findViewById(R.id.img_openChats);
        linea_settingBottom     =       findViewById(R.id.linea_settingBottom);
        linear_logo             =       findViewById(R.id.linear_logo);

        lbl_faq                 =       findViewById(R.id.lbl_faq);
        lbl_how                 =       findViewById(R.id.lbl_how);
        lbl_contact             =       findViewById(R.id.lbl_contact);
        lbl_about               =       findViewById(R.id.lbl_about);
        lbl_tool                =       findViewById(R.id.lbl_tool);
        img_close_setting       =       findViewById(R.id.img_close_setting);


        // The how_do string is split on commas and must yield at least five parts. With fewer, the
        // indexing below throws ArrayIndexOutOfBoundsException.
        String[]                                        howdo       =   getString(R.string.how_do).split(",");
        lbl_faq.setText(howdo[0]);
        lbl_how.setText(howdo[1]);
        lbl_contact.setText(howdo[2]);
        lbl_about.setText(howdo[3]);
        lbl_tool.setText(howdo[4]);


        linear_rank             =       findViewById(R.id.linear_rank);
        frame_buttons           =       findViewById(R.id.frame_buttons);

        onClickEntry();
        // The lobby track loops. It is only prepared here; loadMusic in onResume decides whether
        // it plays.
        mediaPlayer      =       MediaPlayer.create(this, R.raw.saloon);
        mediaPlayer.setLooping(true);

        linear_settings =   findViewById(R.id.linear_settings );
        frame_nav       =   findViewById(R.id.frame_nav );

        // Starts with the settings panel pushed off-screen and hidden. The later animation then
        // slides it up from that offset.
        actionNav(false);

        linear_settings .setOnClickListener(this);
        setListMenu(0);

        setButtonsImage();
    }

    /**
     * Measured sizes are zero until layout has run, so the sizing waits for the first global
     * layout. checkLayouts calls this again after each orientation change, which registers a fresh
     * one-shot listener.
     */
    private void setButtonsImage(){
        linear_rank.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        linear_rank.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Square buttons sized by the measured width of the rank column
                        int width           =   linear_rank.getMeasuredWidth();
                        frame_buttons.setLayoutParams(new FrameLayout.LayoutParams(width, width));
                        img_rank.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                        img_openSlot.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                        img_openChats.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                    }
                });
    }

    /**
     * Shows the flagged slot image while a free daily spin is available and the plain image
     * otherwise.
     */
    public void checkFreeSlot(){
        if(checkIfSlotFree()){
            img_openSlot.setImageResource(R.drawable.new_sllot_flag);
        }else{
            img_openSlot.setImageResource(R.drawable.new_sllot);
        }
    }

    /**
     * The spin is free when user_slotDate is empty or differs from today's date in ddMMyyyy form,
     * for example a date stored on any earlier day. With bingoUser still null, the result is
     * false.
     */
    public boolean checkIfSlotFree(){
        boolean free    =   false;
        if(bingoUser != null){
            String todayStringDate        =   bingo_Utils.getCurrentDate("ddMMyyyy", new Date());
            String userFreeSlotDate             =   bingoUser.user_slotDate;
            if(userFreeSlotDate.isEmpty()){
                free    =   true;
            }else if(!todayStringDate.equals(userFreeSlotDate)){
                free    =   true;
            }
        }
        return free;
    }

    /**
     * The closed position is 300 dp below, converted to pixels; at density 2.0 that is 600 px.
     * When opening, the panel becomes visible before the slide so the motion can be seen. When
     * closing, it is hidden only when the 200 ms animation ends. Any exception is swallowed.
     */
    private void actionNav(boolean open){
        try {
            float px                =           getResources().getDisplayMetrics().density * 300;
            if(open){
                px                  =           0;
                linear_settings.setVisibility(View.VISIBLE);
            }
            ObjectAnimator      objectAnimator      =   ObjectAnimator.ofFloat(frame_nav, "translationY", px);
            objectAnimator.setDuration(200);
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if(!open){
                        linear_settings.setVisibility(View.GONE);
                    }
                }
            });
            objectAnimator.start();
        }catch (Exception e){
        }
    }

    /**
     * With an active desk, the id prefix decides the case. A BINGOFOX desk, created by
     * startGameByTool, is reopened from type 0 and refused with an alert from type 1. Any other
     * desk is reopened from type 1 and refused from type 0. With no active desk, the new-desk
     * dialog opens with the bet limit from settings, and a non-null game is created.
     */
    private void newDesk(int type){
        int bet         =   bingo_SharedHelper.getLimitBet(this);
        if(bingoUser.user_activeGameID != null && !bingoUser.user_activeGameID.isEmpty()){
            if(bingoUser.user_activeGameID.contains("BINGOFOX")){
                if(type == 1){
                    bingo_Utils.showAlert_basic(this, getString(R.string.has_open_desk, bingoUser.user_activeGameID));
                }else{
                    openExistDesk(bingoUser.user_activeGameID);
                }
            }else{
                if(type == 0){
                    bingo_Utils.showAlert_basic(this, getString(R.string.has_open_desk, bingoUser.user_activeGameID));
                }else{
                    openExistDesk(bingoUser.user_activeGameID);
                }
            }
        }else{
            bingo_Utils.dialog_NewDesk(this, bingoUser, type, new bingo_Utils.GameListener() {
                @Override
                public void getGame(bingo_Game game) {
                    if(game != null){
                        createDesk(game);
                    }
                }
            }, bet);
        }
    }

    /**
     * An empty id clears the player's desk fields. Otherwise it reads the desk named by
     * bingoUser.user_activeGameID. A desk with game_isAlive -1 is deleted, a missing desk clears
     * the fields, and a live desk opens the game screen. A null bingoUser does nothing.
     */
    private void openExistDesk(String gameID){
        if(gameID.isEmpty()){
            updateUserEmptyDesk();
        }else {
            if (bingoUser != null) {
                if (bingoUser.user_activeGameID != null && !bingoUser.user_activeGameID.isEmpty()) {
                    FirebaseFirestore.getInstance().collection("bingo_desks").document(bingoUser.user_activeGameID).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot documentSnapshot = task.getResult();
                                bingo_Game bingoGame = documentSnapshot.toObject(bingo_Game.class);
                                if (bingoGame != null) {
                                    if (bingoGame.game_isAlive == -1) {
                                        deleteEmptyDesk(bingoGame.game_id);
                                    } else {
                                        openGameActivity(bingoGame);
                                    }
                                } else {
                                    updateUserEmptyDesk();
                                }
                            } else {
                                bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.general_error));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Deletes the desk document. Only after a successful delete are the player's desk fields
     * cleared; on failure, progress closes and the error alert shows.
     */
    private void deleteEmptyDesk(String deleteID){
        FirebaseFirestore.getInstance().collection("bingo_desks").document(deleteID).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()){
                    updateUserEmptyDesk();
                }else{
                    killProgress();
                    bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.general_error));
                }
            }
        });
    }

    /**
     * Clears the invite, the active desk id and the active_game map in one update. Progress closes
     * whether the write succeeds or not.
     */
    private void updateUserEmptyDesk(){
        showProgress();
        Map<String, Object> map     =   new HashMap<>();
        map.put("user_gameInvite", "");
        map.put("user_activeGameID", "");
        map.put("active_game", new HashMap<>());
        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                killProgress();
            }
        });
    }

    /**
     * Refused while the player has an open desk. Otherwise it loads every saloon and shows them as
     * cards in the desk pager. Picking card p writes that saloon's id to user_saloon, then closes
     * the pager and refreshes the name and member count. An empty collection shows nothing.
     */
    private void openSaloons(){
        if(!bingoUser.user_activeGameID.isEmpty()){
            bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.has_open_desk, bingoUser.user_activeGameID));
        }else {
            FirebaseFirestore.getInstance().collection("bingo_saloon").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        QuerySnapshot querySnapshot = task.getResult();
                        ArrayList<bingo_Saloon> bingoSaloons = new ArrayList<>();
                        for (DocumentSnapshot documentSnapshot : querySnapshot.getDocuments()) {
                            bingoSaloons.add(documentSnapshot.toObject(bingo_Saloon.class));
                        }
                        if (bingoSaloons.size() > 0){
                            bingo_Utils.ClickListener listener   =   new bingo_Utils.ClickListener() {
                                @Override
                                public void onClick(int p) {
                                    bingo_Saloon bingoSaloon  =   bingoSaloons.get(p);
                                    showProgress();
                                    Map<String, Object> map     =   new HashMap<>();
                                    map.put("user_saloon", bingoSaloon.saloon_id);
                                    FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            killProgress();
                                            closeSaloonsList();
                                            checkSaloon();
                                            updateSaloons(bingoUser.user_saloon);
                                        }
                                    });
                                }
                            };
                            bingo_SaloonCardAdapter adapter             =   new bingo_SaloonCardAdapter(bingoSaloons, bingo_SaloonActivity.this, bingoUser, listener);
                            viewPage_desks.setAdapter(adapter);
                            frame_desks.setVisibility(View.VISIBLE);
                        }
                    }else{
                        bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.general_error));
                    }
                }
            });
        }
    }

    /**
     * The query keeps desks in the player's saloon that are public (game_isPublic 1) and whose bet
     * does not exceed the player's chips. With 150 chips, a 100-chip desk is listed and a 200-chip
     * desk is not. On the client, desks that already have a game_bingo value, or whose creator is
     * in either block list, are dropped.
     */
    private void getListOfDesks(){
        if(!bingoUser.user_activeGameID.isEmpty()){
            bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.has_open_desk, bingoUser.user_activeGameID));
        }else {
            showProgress();
            FirebaseFirestore.getInstance().collection("bingo_desks").whereEqualTo("game_saloon", bingoUser.user_saloon).whereEqualTo("game_isPublic", 1).whereLessThanOrEqualTo("game_bet", bingoUser.user_chip).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    killProgress();
                    if (task.isSuccessful()) {
                        QuerySnapshot querySnapshot = task.getResult();
                        List<bingo_Game> bingoGames = new ArrayList<>();
                        for (DocumentSnapshot documentSnapshot : querySnapshot) {
                            bingo_Game bingo_game = documentSnapshot.toObject(bingo_Game.class);
                            if (bingo_game.game_bingo.isEmpty()) {
                                if(!bingoUser.user_blockArray.contains(bingo_game.game_creator) && !bingoUser.user_blockMeArray.contains(bingo_game.game_creator)) {
                                    bingoGames.add(bingo_game);
                                }
                            }
                        }
                        if (bingoGames.size() > 0) {
                            bingo_DesksAdapter adapter = new bingo_DesksAdapter(bingoGames, bingo_SaloonActivity.this);
                            viewPage_desks.setAdapter(adapter);
                            frame_desks.setVisibility(View.VISIBLE);
                        }else{
                            // When no desk qualifies, the alert offers a new desk. The button
                            // value the alert passes back is handed on as the desk type for
                            // dialog_NewDesk.
                            bingo_Utils.showAlert(bingo_SaloonActivity.this, getString(R.string.newdesk),getString(R.string.bingofox), getString(R.string.empty_saloon), 1, true, new bingo_Utils.ClickListener() {
                                @Override
                                public void onClick(int type) {
                                    int bet = bingo_SharedHelper.getLimitBet(bingo_SaloonActivity.this);
                                    bingo_Utils.dialog_NewDesk(bingo_SaloonActivity.this, bingoUser, type, new bingo_Utils.GameListener() {
                                        @Override
                                        public void getGame(bingo_Game game) {
                                            if (game != null) {
                                                createDesk(game);
                                            }
                                        }
                                    }, bet);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * set writes the whole game under its own game_id, replacing any document with that id. Only
     * after a successful write does the player join it.
     */
    private void createDesk(bingo_Game newgame){
        showProgress();
        FirebaseFirestore db                    =       FirebaseFirestore.getInstance();
        db.collection("bingo_desks").document(newgame.game_id).set(newgame).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                killProgress();
                if (task.isSuccessful()){
                    joinDesk(newgame);
                }else{
                    bingo_Utils.showAlert_basic(bingo_SaloonActivity.this,  getString(R.string.general_error));
                }
            }
        });
    }

    /**
     * Every clickable view reports to this activity's onClick, which tells them apart by
     * reference.
     */
    private void onClickEntry(){
        frame_buy_chip          .setOnClickListener(this);
        frame_bonus_chip        .setOnClickListener(this);
        frame_profile           .setOnClickListener(this);
        btn_user_click          .setOnClickListener(this);
        img_rank                .setOnClickListener(this);
        img_openSlot            .setOnClickListener(this);
        btn_friend              .setOnClickListener(this);
        frame_desks             .setOnClickListener(this);
        btn_close               .setOnClickListener(this);
        btn_penalty             .setOnClickListener(this);
        btn_faq                 .setOnClickListener(this);
        lbl_faq                 .setOnClickListener(this);
        lbl_how                 .setOnClickListener(this);
        lbl_about               .setOnClickListener(this);
        lbl_contact             .setOnClickListener(this);
        lbl_tool                .setOnClickListener(this);

        img_close_setting      .setOnClickListener(this);

        btn_addSaloon           .setOnClickListener(this);
        frame_button1           .setOnClickListener(this);
        frame_button2           .setOnClickListener(this);
        frame_button3           .setOnClickListener(this);
        frame_button4           .setOnClickListener(this);
    }

    /**
     * Fills the header from bingoUser and runs the per-snapshot follow-ups. DecimalFormat groups
     * digits in threes, so 1234567 becomes "1,234,567" where the locale uses commas; if formatting
     * throws, the raw number is shown. Glide loads the default image when the picture is hidden or
     * no URL is stored, and the photo URL otherwise.
     */
    private void fillUserInfo(){
        lbl_username.setText(bingoUser.username);
        try {
            DecimalFormat formatter      =   new DecimalFormat();
            formatter.setGroupingSize(3);
            lbl_chip                   .setText(formatter.format(bingoUser.user_chip));
        }catch (Exception e){
            lbl_chip                   .setText(bingoUser.user_chip + "");
        }
        if(bingoUser.user_chip < 0){
            resetUserChips();
        }
        try{
            float dens = getResources().getDisplayMetrics().density;
            if (bingoUser.user_isHidePic) {
                Glide.with(this)
                        .load(ContextCompat.getDrawable(this, R.drawable.foxy))
                        .centerCrop()
                        .into(img_photo);
            }else if(bingoUser.user_photoURL != null && !bingoUser.user_photoURL.isEmpty()){
                Glide.with(this)
                        .load(bingoUser.user_photoURL)
                        .centerCrop()
                        .into(img_photo);
            }else{
                Glide.with(this)
                        .load(ContextCompat.getDrawable(this, R.drawable.foxy))
                        .centerCrop()
                        .into(img_photo);
            }
        }catch (Exception e){ }
        // Re-registers the unread-message listener on every call, because checkUnReadMessages
        // removes the previous registration first.
        checkUnReadMessages();
        // A non-zero user_rewardTime means a reward cooldown is running, so the countdown label
        // starts.
        if(bingoUser.user_rewardTime != 0){
            startCountDown();
        }
        // A pending invite with user_inviteOff_type 0 opens the join dialog. Any other type only
        // checks whether the invite silence has run out.
        if(!bingoUser.user_gameInvite.isEmpty()){
            if(bingoUser.user_inviteOff_type == 0){
                openInvite(bingoUser.user_gameInvite);
            }else{
                checkInviteOff();
            }
        }
        if(bingoUser.user_inviteOff != 0){
            checkInviteOff();
        }
        // Level is total games divided by 100, with 1 as the minimum. For example, 250 games give
        // level 2 and 40 games give level 1.
        int levelCount          =   bingoUser.user_loseGameCount + bingoUser.user_victoryGameCount;
        int level               =   levelCount / 100;
        if(level < 1){
            level               =   1;
        }
        lbl_level.setText(""+level);
    }

    private void resetUserChips(){
        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update("user_chip", 0);
    }

    /**
     * Elapsed minutes are measured from user_inviteOff using bingo_Utils.getNew_interval. Type 1
     * silence ends after 60 minutes and type 2 after 360. For example, 3,700,000 ms since turn-off
     * is 61 minutes, which ends a type 1 silence. Other types never expire here.
     */
    private void checkInviteOff(){
        long currentLocalTime               =   bingo_Utils.getNew_interval();
        long inviteTurnOffLocalTime         =   bingoUser.user_inviteOff;
        long totalMinutes                   =   (currentLocalTime - inviteTurnOffLocalTime) / 1000 / 60;
        if(bingoUser.user_inviteOff_type == 1){
            if(totalMinutes >= 60){
                updateTurnOff(0);
            }
        }else if(bingoUser.user_inviteOff_type == 2){
            if(totalMinutes >= 360){
                updateTurnOff(0);
            }
        }
    }

    /**
     * Resets both user_inviteOff and user_inviteOff_type to 0 in one update, which turns invites
     * back on.
     */
    private void updateTurnOff(int type){
        Map<String, Object> map         =   new HashMap<>();
        map.put("user_inviteOff", 0);
        map.put("user_inviteOff_type", 0);
        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(map);
    }

    /**
     * Listens to the player's chat_list subcollection and counts conversations whose convo_isread
     * is false. The badge shows the count when it is above zero. A listener error hides the badge.
     */
    private void checkUnReadMessages(){
        if(listener_notification != null){
            listener_notification.remove();
            listener_notification = null;
        }
        listener_notification       =       FirebaseFirestore.getInstance().collection("bingo_chat").document(bingoUser.user_id).collection("chat_list")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value,
                                        @Nullable FirebaseFirestoreException e) {
                        if(e == null){
                            lbl_unreadMessageCount.setText("");
                            int unreadCount       =       0;
                            List<DocumentSnapshot> documentSnapshots        =       value.getDocuments();
                            for(DocumentSnapshot documentSnapshot : documentSnapshots){
                                bingo_Convo bingoConvo      =       documentSnapshot.toObject(bingo_Convo.class);
                                if(!bingoConvo.convo_isread){
                                    unreadCount++;
                                }
                            }
                            if(unreadCount > 0){
                                lbl_unreadMessageCount.setText("" + unreadCount);
                                lbl_unreadMessageCount.setVisibility(View.VISIBLE);
                            }else{
                                lbl_unreadMessageCount.setVisibility(View.GONE);
                            }
                        }else{
                            lbl_unreadMessageCount.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Reads the invited desk. If no join dialog is already open, one is shown. Yes joins the desk;
     * no clears user_gameInvite so later snapshots stop offering it. A failed read or missing desk
     * shows nothing, and exceptions while decoding or showing are swallowed.
     */
    private void openInvite(String inviteGameID){
        FirebaseFirestore.getInstance().collection("bingo_desks").document(inviteGameID).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){
                    DocumentSnapshot documentSnapshot   =   task.getResult();
                    if(documentSnapshot.exists()){
                        try {
                            bingo_Game bingoGame               =   documentSnapshot.toObject(bingo_Game.class);
                            if(dialog_JoinGame == null){
                                dialog_JoinGame     = bingo_Utils.dialog_JoinGame(bingo_SaloonActivity.this, bingoGame, 1, new bingo_Utils.CheckListener() {
                                    @Override
                                    public void onCheck(boolean isYes) {
                                        dialog_JoinGame     =   null;
                                        if(isYes){
                                            joinDesk(bingoGame);
                                        }else{
                                            Map<String, Object> map             =   new HashMap<>();
                                            map.put("user_gameInvite", "");
                                            FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(map);
                                        }
                                    }
                                });
                                dialog_JoinGame.show();
                            }
                        }catch (Exception e){
                        }
                    }
                }
            }
        });
    }

    /**
     * Compares the stored token with this device's current messaging token, ignoring case. On a
     * mismatch, the user listener is removed first so no further snapshots reopen screens. The
     * non-cancellable alert then signs the player out when OK is tapped. Inside the lambda, this
     * is the activity.
     */
    private void checkDevice(String token){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (!task.isSuccessful()) {
                            Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String fcmToken         =   task.getResult();
                        if(!token.equalsIgnoreCase(fcmToken)) {
                            if(listener_registration != null){
                                listener_registration.remove();
                                listener_registration   =       null;
                            }
                            bingo_Utils.showAlert(this, getString(R.string.ok), "", getString(R.string.anotherEntry), 0, false, new bingo_Utils.ClickListener() {
                                @Override
                                public void onClick(int type) {
                                    signOut();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Builds and loads the banner only while adMobView is null, so repeated settings snapshots do
     * not reload it. removeAdmob nulls the field so the next call builds a fresh banner. The test
     * flag selects the test ad unit.
     */
    private void showAdmob(){
        if(adMobView == null) {
            adMobView = new AdView(this);
            adMobView.setAdSize(AdSize.BANNER);
            if(bingo_SharedHelper.isTest()){
                adMobView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            }else{
                adMobView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            }
            linear_admob.removeAllViews();
            AdRequest adRequest             = new AdRequest.Builder().build();
            adMobView.loadAd(adRequest);
            linear_admob.addView(adMobView);
            linear_admob.setVisibility(View.VISIBLE);
        }
    }

    private void removeAdmob(){
        adMobView     =   null;
        linear_admob.removeAllViews();
        linear_admob.setVisibility(View.GONE);
    }

    /**
     * Writes the offline status and last-online time first. Only after that write succeeds does
     * local teardown run: foreground flag, user listener, fragments, Firebase, Facebook and Google
     * sign-out, cleared shared preferences, then the home screen. If the write fails, the player
     * stays signed in and sees the error alert.
     */
    public void signOut(){
        showProgress();
        String currentDate   =   bingo_Utils.getCurrentDate("dd MM/yyyy HH:mm:ss", new Date());
        Map<String, Object> map     =   new HashMap<>();
        map.put("user_last_online_date", currentDate);
        map.put("user_onlineTime", bingo_Utils.getNew_interval());
        map.put("user_isonline", false);
        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(map).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                killProgress();
                bingo_Utils.setOnForeground(false, bingoUser.user_id, bingo_SaloonActivity.this);
                // The user listener is removed before Firebase sign-out so it delivers no further
                // snapshots while the session is torn down.
                if(listener_registration != null){
                    listener_registration.remove();
                    listener_registration   =   null;
                }
                clearFragmentFrame();
                FirebaseAuth.getInstance().signOut();
                LoginManager.getInstance().logOut();

                bingo_SharedHelper.clearSharedHelper();

                // Builds a Google sign-in client with the default sign-in options so its signOut
                // clears the cached Google account.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .build();

                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(bingo_SaloonActivity.this, gso);

                mGoogleSignInClient.signOut();

                goLogin();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.general_error));
                killProgress();
            }
        });
    }

    /**
     * Non-cancellable error alert whose OK returns to the home screen.
     */
    private void exitToLogin(){
        String message              =       getString(R.string.general_error);
        String positive             =       getString(R.string.ok);
        bingo_Utils.showAlert(this, positive, "", message, 0, false, new bingo_Utils.ClickListener() {
            @Override
            public void onClick(int type) {
                goLogin();
            }
        });
    }

    /**
     * Finishes this activity after starting the home screen, so back does not return to the lobby.
     */
    private void goLogin(){
        Intent i        =       new Intent(this, bingo_HomeActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Kept in a field so onConfigurationChanged can cancel it. Button 1 opens the store listing.
     */
    private void openAbout(){
        dialog_About            =       bingo_Utils.dialog_About(this, R.raw.new_about, new bingo_Utils.ClickListener() {
            @Override
            public void onClick(int p) {
                if(p == 1){
                    bingo_Utils.openGooglePlay(bingo_SaloonActivity.this);
                }
            }
        });
        dialog_About.show();
    }

    /**
     * Loads the help document named by the device language code, with "en" when none is set. Its
     * fields must be keyed "1" to "n", where n is the field count. For example, three fields are
     * read as "1", "2" and "3", each becoming a bingo_Help built with an extra argument of 0. A
     * missing document or failed read shows the error alert.
     */
    private void howTo(){
        showProgress();
        String        language        =   Locale.getDefault().getLanguage();
        if(language == null || language.isEmpty()){
            language       =   "en";
        }
        FirebaseFirestore.getInstance().collection("bingo_how").document(language).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                killProgress();
                if(documentSnapshot.exists()){
                    Map<String, Object> map         =       documentSnapshot.getData();
                    int                             length          = map.keySet().size();
                    ArrayList<bingo_Help>            helpers         =   new ArrayList<>();
                    for(int i = 1; i <= length; i++) {
                        HashMap<String, Object> info    =    (HashMap<String, Object>)  documentSnapshot.getData().get(i + "");
                        helpers.add(new bingo_Help(info, 0));
                    }
                    openHelpFragment(helpers, getString(R.string.how_do_title));
                }else{
                    bingo_SaloonActivity.this.errorAlert();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                bingo_SaloonActivity.this.errorAlert();
            }
        });
    }


    /**
     * Same loading as howTo, read from bingo_faq with the one-argument bingo_Help constructor.
     * Field keys must likewise run from "1" up to the field count.
     */
    private void faq(){
        showProgress();
        String        language        =   Locale.getDefault().getLanguage();
        if(language == null || language.isEmpty()){
            language       =   "en";
        }
        FirebaseFirestore.getInstance().collection("bingo_faq").document(language).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                killProgress();
                if(documentSnapshot.exists()){
                    Map<String, Object> map         =       documentSnapshot.getData();
                    int                             length          = map.keySet().size();
                    ArrayList<bingo_Help>            helpers         =   new ArrayList<>();
                    for(int i = 1; i <= length; i++) {
                        HashMap<String, Object> info    =    (HashMap<String, Object>)  documentSnapshot.getData().get(i + "");
                        helpers.add(new bingo_Help(info));
                    }
                    openHelpFragment(helpers, getString(R.string.faq_title));
                }else{
                    errorAlert();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                errorAlert();
            }
        });
    }

    /**
     * Closes progress before the alert so the error is not hidden behind the spinner.
     */
    private void errorAlert(){
        killProgress();
        bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.general_error));
    }

    /**
     * Reads the billing key from bingo_AndroidPurchaseID/purchase. It creates the billing
     * processor with that key, keeps the key as purchaseMapCode and initializes it;
     * onBillingInitialized continues the flow. A failed read or empty key shows the error alert.
     */
    public void openBuyChip(){
        showProgress();
        FirebaseFirestore firebaseFirestore     =   FirebaseFirestore.getInstance();
        firebaseFirestore.collection("bingo_AndroidPurchaseID").document("purchase").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                killProgress();
                if(task.isSuccessful()){
                    DocumentSnapshot documentSnapshot       =   task.getResult();
                    String purchaseID       =   null;
                    purchaseID          =   (String) documentSnapshot.get("purchaseID");
                    if(purchaseID != null && !purchaseID.isEmpty()){
                        billingProcessor            =   new BillingProcessor(bingo_SaloonActivity.this, purchaseID, bingo_SaloonActivity.this);
                        billingProcessor.purchaseMapCode    =   purchaseID;
                        billingProcessor.initialize();
                    }else{
                        bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.general_error));
                    }
                }else{
                    bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.general_error));
                }
            }
        });
    }

    /**
     * Overlay fragments share frame_fragment and are added, not replaced. The tag records which
     * one opened last: 1 slot, 3 purchase, 4 contact, 5 create saloon, 6 help, 7 profile, 8 rank,
     * 10 tool.
     */
    private void openContactView(){
        contactFragment             =   new bingo_ContactFragment();
        getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), contactFragment, "contactFragment").commit();
        frame_fragment.setVisibility(View.VISIBLE);
        frame_fragment.setTag(4);
    }

    /**
     * Closes the saloon pager first so the create form is not drawn over it.
     */
    private void openSaloonCreateView(){
        closeSaloonsList();
        createSaloonFregment     =   new bingo_CreateSaloonFregment();
        getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), createSaloonFregment, "createSaloon").commit();
        frame_fragment.setVisibility(View.VISIBLE);
        frame_fragment.setTag(5);
    }

    private void openHelpFragment(ArrayList<bingo_Help> helpers, String title){
        helpFragment            =   new bingo_HelpFragment(helpers, title);
        getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), helpFragment, "helper").commit();
        frame_fragment.setVisibility(View.VISIBLE);
        frame_fragment.setTag(6);
    }

    /**
     * Passes mode 1 and the separately decoded bingoUserCompare next to bingoUser.
     */
    public void openProfile(){
        profileFragment     =   new bingo_ProfileFragment(this, bingoUser, 1, bingoUserCompare);
        getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), profileFragment, "profile").commit();
        frame_fragment.setVisibility(View.VISIBLE);
        frame_fragment.setTag(7);
    }

    private void openRank(){
        rankFragment     =   new bingo_RankFragment();
        getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), rankFragment, "rank").commit();
        frame_fragment.setVisibility(View.VISIBLE);
        frame_fragment.setTag(8);
    }

    /**
     * Opens the chat screen with type_activity 10.
     */
    private void openFriend(){
        Intent intent           =   new Intent(this, bingo_Chat_v2_MainActivity.class);
        intent.putExtra("type_activity", 10);
        startActivity(intent);
    }

    private void openSlot(){
        slotFragment    =   new bingo_SlotFragment(bingoUser);
        getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), slotFragment, "slot").commit();
        frame_fragment.setVisibility(View.VISIBLE);
        frame_fragment.setTag(1);
    }

    /**
     * The tool overlay uses a transparent backdrop, which clearFragmentFrame resets to half-black.
     * If the banner is showing, it is removed and the bottom settings bar is hidden. The saloon
     * list is then refreshed.
     */
    private void openTool(boolean inSetting){
        saloonToolFragment      =   new bingo_SaloonToolFragment(inSetting);
        getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), saloonToolFragment, "saloonToolFragment").commit();
        frame_fragment.setVisibility(View.VISIBLE);
        frame_fragment.setTag(10);
        frame_fragment.setBackgroundColor(ContextCompat.getColor(this, R.color.custom_transparent));
        if(linear_admob.getVisibility() == View.VISIBLE){
            removeAdmob();
            linea_settingBottom.setVisibility(View.GONE);
        }
        setSaloonList();
    }

    /**
     * When game is true, user_saloonTooltipShown is stored as true. After the overlay is cleared,
     * the settings listener is registered again so its next snapshot reapplies ad and layout
     * state.
     */
    public void closeTool(boolean game){
        if(game) {
            Map<String, Object> map = new HashMap<>();
            map.put("user_saloonTooltipShown", true);
            FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(map);
        }
        clearFragmentFrame();
        checkSettings();
    }

    /**
     * Removes each overlay fragment held in a field, in separate transactions. Fragments never
     * opened are still null and are skipped.
     */
    private void removeFragment(){
        if(purchaseFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(purchaseFragment).commit();
        }
        if(createSaloonFregment != null) {
            getSupportFragmentManager().beginTransaction().remove(createSaloonFregment).commit();
        }
        if(helpFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(helpFragment).commit();
        }
        if(profileFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(profileFragment).commit();
        }
        if(rankFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(rankFragment).commit();
        }
        if(contactFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(contactFragment).commit();
        }
        if(saloonToolFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(saloonToolFragment).commit();
        }
        if(slotFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(slotFragment).commit();
        }
    }

    /**
     * Removes the overlays, fades the frame out over 1000 ms and restores the half-black backdrop.
     * It also stops the keyboard from resizing the window and hides it. The last tag picks a
     * refresh: tag 1 (slot) re-checks the free-spin flag, and tag 10 (tool) re-runs checkLayouts.
     */
    public void clearFragmentFrame() {
        removeFragment();
        bingo_HomeActivity.fadeOut(frame_fragment, 1000);
        frame_fragment.setBackgroundColor(ContextCompat.getColor(this, R.color.half_black));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        hideKeyboard();
        int                                         tag     =       (int) frame_fragment.getTag();
        if(tag == 1){
            checkFreeSlot();
        }else if(tag == 10){
            checkLayouts();
        }
    }

    /**
     * Only a focused view has a window token to hide the keyboard from, so nothing happens without
     * focus.
     */
    public void hideKeyboard() {
        // Check if no view has focus:
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Removes the snapshot listeners and pauses music while the screen is not visible. onResume
     * attaches them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        setListeners(false);
        if(mediaPlayer != null){
            mediaPlayer.pause();
        }
    }

    /**
     * Releases the player after pausing it. After release it cannot be started again, which is
     * fine because the activity is ending.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        setListeners(false);
        if(mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.release();
        }
        killProgress();
    }

    /**
     * Same teardown as onStop, plus closing any progress dialog so it does not outlive the visible
     * screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setListeners(false);
        if(mediaPlayer != null){
            mediaPlayer.pause();
        }
        killProgress();
    }

    /**
     * Only the false case does anything, removing every snapshot listener. Listeners are started
     * separately from onResume.
     */
    private void setListeners(boolean start){
        if(!start){
            killListeners();
        }
    }

    /**
     * Removes each registration and nulls it, so a repeated call from onPause, onStop and
     * onDestroy in a row is harmless.
     */
    public void killListeners(){
        if(listener_registration != null) {
            listener_registration.remove();
            listener_registration = null;
        }
        if(listener_notification != null) {
            listener_notification.remove();
            listener_notification = null;
        }
        if(listener_settings != null){
            listener_settings.remove();
            listener_settings   =   null;
        }
    }

    /**
     * Each resume re-registers the live listeners, restarts or pauses music, checks the app
     * version, handles notification extras and reapplies the saved volume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onPause removes the settings listener; each resume, the first included, adds it again
        checkSettings();
        loadUser();
        loadMusic();
        checkVersion();
        resumeView();
        killProgress();
        loadMusicVolume();
    }

    /**
     * Reads bingo_version/And and compares its version_code with the installed version code. A
     * forced update shows a non-cancellable alert that opens the store. An optional update prompts
     * once per remote version by saving that code; with 40 saved and 42 remote, it prompts and
     * saves 42, so the next resume stays silent. Read failures are only logged.
     */
    private void checkVersion(){
        FirebaseFirestore.getInstance().collection("bingo_version").document("And").get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                if(documentSnapshot.exists()){
                    int deviceVersion           =   bingo_Utils.bingoVersionCode(bingo_SaloonActivity.this);
                    bingo_Version bingoVersion  =   documentSnapshot.toObject(bingo_Version.class);
                    if(deviceVersion < bingoVersion.version_code){
                        img_version.setVisibility(View.VISIBLE);
                        if(bingoVersion.force){
                            bingo_Utils.showAlert(bingo_SaloonActivity.this, getString(R.string.ok), "", getString(R.string.have_to_version_update), 0, false, new bingo_Utils.ClickListener() {
                                @Override
                                public void onClick(int type) {
                                    bingo_Utils.openGooglePlay(bingo_SaloonActivity.this);
                                }
                            });
                        }else{
                            if(bingo_SharedHelper.getStaticVersion() < bingoVersion.version_code) {
                                bingo_SharedHelper.setStaticVersion(bingoVersion.version_code);
                                bingo_Utils.showAlert(bingo_SaloonActivity.this, getString(R.string.yes), getString(R.string.no), getString(R.string.version_update), 1, false, new bingo_Utils.ClickListener() {
                                    @Override
                                    public void onClick(int type) {
                                        if (type == 1) {
                                            bingo_Utils.openGooglePlay(bingo_SaloonActivity.this);
                                        }
                                    }
                                });
                            }
                        }
                    }else{
                        img_version.setVisibility(View.GONE);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("s", "d");
            }
        });
    }

    /**
     * When the launching intent carries IS_PUSH true, TYPE must also be present. The extra is
     * removed after the alert so later resumes of the same intent do not repeat it. Every pending
     * notification from the app is cancelled on each resume.
     */
    private void resumeView(){
        Bundle bundle                   =   getIntent().getExtras();
        if(bundle != null){
            boolean push                =   bundle.getBoolean("IS_PUSH");
            String id                   =   bundle.getString("USER_ID");
            String type                 =   bundle.getString("TYPE");
            if(push && type.equals("2")){
                id.isEmpty();
            }
            if(push){
                bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, "bildirim");
                getIntent().removeExtra("IS_PUSH");
            }
        }
        NotificationManager notificationManager     =   ( NotificationManager )getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.cancelAll();
    }

    /**
     * The timer runs for user_rewardTime minus the current interval time. Each tick prints minutes
     * and zero-padded seconds behind a leading "0". For example, 125,000 ms left gives minute "2"
     * and second "05", shown as "02:05". On finish, user_rewardTime is reset to 0 and the bonus
     * button is enabled again.
     */
    private void startCountDown(){
        long currentTime                =   bingo_Utils.getNew_interval();
        long available                  =   bingoUser.user_rewardTime;
        long milli                    =   available - currentTime;
        lbl_labelAds.setVisibility(View.INVISIBLE);
        new CountDownTimer(milli, 1000) {
            public void onTick(long milliUntil) {
                String  minute      =   "" + milliUntil / 1000 / 60;
                long time           =   milliUntil % 60000 / 1000;
                String  second  =   "" + time;
                if(time < 10){
                    second      =   "0" + second;
                }
                lbl_bonus.setText("0" + minute + ":" + second);
            }
            @Override
            public void onFinish() {
                FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update("user_rewardTime", 0);
                lbl_bonus.setText(getString(R.string.bonus_chip));
                lbl_labelAds.setVisibility(View.VISIBLE);
                frame_bonus_chip.setEnabled(true);
            }
        }.start();
    }

    /**
     * Loads one rewarded ad, using the test unit when the test flag is set. On success, it
     * attaches server-side verification data and the full-screen callbacks. On failure, the field
     * stays null, so adWork reloads on the next try.
     */
    private void loadAd(){
        AdRequest adRequest                     =       new AdRequest.Builder().build();
        String mediaID;
        if(bingo_SharedHelper.isTest()){
            mediaID         =           "ca-app-pub-3940256099942544/5224354917";
        }else{
            mediaID         =           "YOUR_REWARDED_AD_UNIT_ID";
        }
        RewardedAd.load(this, mediaID, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                rewardedAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                rewardedAd = ad;
                ServerSideVerificationOptions serverSideVerificationOptions =
                        new ServerSideVerificationOptions.Builder()
                                .setCustomData("SAMPLE_CUSTOM_DATA_STRING")
                                .build();
                rewardedAd.setServerSideVerificationOptions(serverSideVerificationOptions);
                fullScreenReward();
            }
        });
    }

    /**
     * A rewarded ad shows only once. Both dismissal and a failed show null the field and start
     * loading the next ad. Dismissal also closes the progress dialog, which build always creates,
     * so the field is non-null here.
     */
    private void fullScreenReward(){
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d("TAG", "Ad was clicked.");
            }
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.
                Log.d("TAG", "Ad dismissed fullscreen content.");
                rewardedAd = null;
                loadAd();
                progress.hide();
                progress.cancel();
                progress.dismiss();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.e("TAG", "Ad failed to show fullscreen content.");
                rewardedAd = null;
                bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.general_error));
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
     * Offers a rewarded view only when no cooldown is stored (user_rewardTime 0). If the ad is not
     * loaded yet, loading starts and the player has to tap again. A running cooldown shows the
     * remaining minutes instead.
     */
    public void adWork(int p){
        if(bingoUser.user_rewardTime == 0) {
            bingo_Utils.showAlert(this, getString(R.string.yes), getString(R.string.no), getString(R.string.ads_free_100), 1, true, new bingo_Utils.ClickListener() {
                @Override
                public void onClick(int type) {
                    if (type == 1) {
                        if (rewardedAd != null) {
                            rewardedAd.show(bingo_SaloonActivity.this, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    // Handle the reward.
                                    int rewardAmount = rewardItem.getAmount();
                                    String rewardType = rewardItem.getType();
                                    Log.d("TAG", "The user earned the reward.");
                                    // The reward is granted only from the earned-reward callback,
                                    // not from dismissal, so closing the ad early gives nothing.
                                    rewardResult(p);
                                }
                            });
                        } else {
                            loadAd();
                            Log.d("TAG", "The rewarded ad wasn't ready yet.");
                        }
                    }
                }
            });
        }else{
            long                                            rewardCount             =   bingo_Utils.getRewardCount(bingoUser.user_rewardTime);
            String                                          rewardMinutes           =   bingo_Utils.getRewardMinutes(rewardCount);
            bingo_Utils.showAlert_basic(this, getString(R.string.please_wait) + ": " + rewardMinutes);
        }
    }

    /**
     * Sets amount and cooldown by reward type: 0 gives a new chip total of current plus 100 with a
     * 600,000 ms cooldown, 1 gives 1 with 180,000 ms, 2 gives 10 with no cooldown or message, and
     * 3 gives 100 with 300,000 ms. For example, type 0 at 250 chips passes 350. Unknown types pass
     * 0 and 0.
     */
    private void rewardResult(int rewardType) {
        int amount          =   0;
        String message      =   "";
        int rewardTime      =   0;
        if (rewardType == 0) {
            amount          =   100;
            amount          +=  bingoUser.user_chip;
            message         =   getString(R.string.chip_bought, "100");
            rewardTime      =   600000;
        } else if (rewardType == 1) {
            message         =   getString(R.string.chip_slot_right);
            rewardTime      =   180000;
            amount          =   1;
        }else if(rewardType == 2){
            message         =   "";
            rewardTime      =   0;
            amount          =   10;
        }else if(rewardType == 3){
            message         =   getString(R.string.gift_chips_success);
            rewardTime      =   300000;
            amount          =   100;
        }
        showProgress();
        String finalMessage =   message;
        bingo_Utils.updateRewardTime(bingoUser, rewardTime, amount, rewardType, new bingo_Utils.CheckListenerWithType() {
            @Override
            public void onCheck(boolean isOk, int p) {
                killProgress();
                if (isOk) {
                    if (!finalMessage.isEmpty()) {
                        bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, finalMessage);
                    }
                    // The callback type picks the follow-up. Type 0 disables the bonus button.
                    // Type 1 also refreshes an open slot fragment. Type 3 hides the open rank
                    // fragment's user frame.
                    if (p == 0) {
                        frame_bonus_chip.setEnabled(false);
                    } else if (p == 1) {
                        if(slotFragment != null){
                            slotFragment.checkFree();
                        }
                        frame_bonus_chip.setEnabled(false);
                    } else if(p == 3){
                        if(rankFragment != null){
                            rankFragment.frame_users.setVisibility(View.GONE);
                            killProgress();
                        }
                    }
                } else {
                    bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.general_error));
                    if (p == 0) {
                        frame_bonus_chip.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Clears frame_fragment's child views directly and hides it before starting the purchase flow,
     * so the purchase fragment is added to an empty frame.
     */
    public void openBuyChipWithoutSaloon(){
        frame_fragment              .removeAllViews();
        frame_fragment.setVisibility(View.GONE);
        hideKeyboard();
        openBuyChip();
    }

    /**
     * Back closes the topmost layer first: the fragment overlay, then the desk pager. Each of
     * these returns before super is called, so the activity stays open. Only with neither showing
     * does the screen finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(frame_fragment.getVisibility() == View.VISIBLE){
                clearFragmentFrame();
                return false;
            }
            if(frame_desks.getVisibility() == View.VISIBLE){
                closeSaloonsList();
                return false;
            }
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    private void closeSaloonsList(){
        frame_desks.setVisibility(View.GONE);
    }

    /**
     * A desk with game_isAlive -1 is deleted instead of joined. The card's number range follows
     * speed: 0 gives 33, 1 gives 55, 2 gives 76 and 3 gives 100; any other speed gives 0. The
     * active_game entry holds the player's numbers, an empty bet with count 5 and index -1, and
     * index 0. The game screen opens once the write completes, whether or not it succeeded.
     */
    public void joinDesk(bingo_Game game){
        if (game.game_isAlive == -1) {
            deleteEmptyDesk(game.game_id);
        } else {
            showProgress();
            int maxNumber = 0;
            if(game.game_speed == 0){
                maxNumber = 33;
            }else if(game.game_speed == 1){
                maxNumber = 55;
            }else if(game.game_speed == 2){
                maxNumber = 76;
            }else if(game.game_speed == 3){
                maxNumber = 100;
            }
            Map<String, Object> map_bet_map = new HashMap<>();
            map_bet_map.put("bet_count", 5);
            map_bet_map.put("bet_index", -1);
            map_bet_map.put("bet_type", 0);
            map_bet_map.put("bet_amount", 0);
            map_bet_map.put("bet_exist", false);

            Map<String, Object> active_game = new HashMap<>();
            active_game.put("desk_numbers", bingo_Utils.getUserNumbers(maxNumber));
            active_game.put("game_bet", map_bet_map);
            active_game.put("game_index", 0);
            active_game.put("game_creator", game.game_creator);
            active_game.put("game_id", game.game_id);

            Map<String, Object> hashMap = new HashMap<>();
            hashMap.put("user_gameInvite", "");
            hashMap.put("user_inGame", "");
            hashMap.put("user_activeGameID", game.game_id);
            hashMap.put("active_game", active_game);
            FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    killProgress();
                    openGameActivity(game);
                }
            });
        }
    }

    /**
     * Hides the pager before leaving, so it is closed when the player returns. The game screen
     * receives the desk id, type and creator.
     */
    public void openGameActivity(bingo_Game game){
        frame_desks.setVisibility(View.GONE);
        Intent intent           =       new Intent(bingo_SaloonActivity.this, bingo_GameActivity.class);
        intent.putExtra("game_id", game.game_id);
        intent.putExtra("game_type", game.game_type);
        intent.putExtra("game_creator", game.game_creator);
        startActivity(intent);
    }

    /**
     * Maps the stored 0 to 100 volume onto a log curve: level = 1 - ln(101 - v) / ln(101). A value
     * of 100 gives 1.0 and 0 gives 0.0. A value of 50 gives 1 - ln51/ln101, about 1 - 3.932/4.615
     * ≈ 0.148. If reading the setting throws, 50 is used.
     */
    public void loadMusicVolume(){
        if(mediaPlayer != null) {
            int volume              =           50;
            try {
                volume = bingo_SharedHelper.getMusicVolume();
            } catch (Exception e) {
            }
            final float max = 101;
            final int mSound = volume; // 0 to 100 (volume)
            final float volumeLevel = (float) (1 - (Math.log(max - mSound) / Math.log(max)));
            mediaPlayer.setVolume(volumeLevel, volumeLevel);
        }
    }

    @Override
    public void onProductPurchased(String productId, PurchaseInfo details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.d("", "" + errorCode);
    }

    /**
     * Requests details for the five chip products. On response, it opens the purchase fragment
     * with the key saved in openBuyChip, tagged 3. On error, it shows the generic alert.
     */
    @Override
    public void onBillingInitialized() {
        ArrayList<String>   skuList             =   new ArrayList<>();
        skuList.add("minimum_bingo_plus");
        skuList.add("standart_bingo_plus");
        skuList.add("medium_bingo_plus");
        skuList.add("max_bingo_pluss");
        skuList.add("full_bingo_plus");
        String purchaseMapCode      =   billingProcessor.purchaseMapCode;
        billingProcessor.getPurchaseListingDetailsAsync(skuList, new BillingProcessor.ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> products) {
                purchaseFragment            =   new bingo_PurchaseFragment(bingoUser, "saloon", products, purchaseMapCode);
                getSupportFragmentManager().beginTransaction().add(frame_fragment.getId(), purchaseFragment, "saloon").commit();
                frame_fragment.setVisibility(View.VISIBLE);
                frame_fragment.setTag(3);
            }
            @Override
            public void onSkuDetailsError(String error) {
                bingo_Utils.showAlert_basic(bingo_SaloonActivity.this, getString(R.string.general_error));
            }
        });
    }

    /**
     * Rebuilds the gift record from user_giftLimit. When its date is not today in ddMMyyyy form,
     * the date is set to today and both counters to 100, and the record is written back. Any
     * exception, such as a malformed stored record, skips the reset.
     */
    private void updateGiftObject(){
        try {
            bingo_Gift bingoGift        =   new bingo_Gift(bingoUser.user_giftLimit);
            String todayStringDate          =   bingo_Utils.getCurrentDate("ddMMyyyy", new Date());
            if(!bingoGift.DateVal.equalsIgnoreCase(todayStringDate)){
                bingoGift.DateVal     =   todayStringDate;
                bingoGift.GiftConst   =   100;
                bingoGift.GiftVal     =   100;
                Map<String, Object> hashMap         =   new HashMap<>();
                hashMap.put("user_giftLimit", bingoGift);
                FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(hashMap);
            }
        }catch (Exception e){
        }
    }

    /**
     * Creates a new dialog on every call rather than reusing the field.
     */
    public void showProgress(){
        progress                =       bingo_Utils.progress(this);
        progress.show();
    }

    public void killProgress(){
        if(progress != null){
            progress.hide();
            progress.dismiss();
            progress.cancel();
        }
    }

    /**
     * Builds a private practice desk with a BINGOFOX id, which newDesk later treats as the type 0
     * kind. The id is the prefix plus nine random characters in upper case. Speed 0 draws 33
     * numbers, with an assistant, a 200-chip bet and CPU numbers for that speed and type.
     * createDesk writes and joins it asynchronously, while closeTool(true) runs at once and stores
     * the tooltip as shown.
     */
    public void startGameByTool(){
        bingo_Game bingo_game       =   new bingo_Game();
        bingo_game.game_id          =   "BINGOFOX" + bingo_HomeActivity.getRandomString(9).toUpperCase();
        bingo_game.game_admin       =   bingoUser.user_id;
        bingo_game.game_creator     =   bingoUser.user_id;
        bingo_game.game_numbers     =   bingo_Utils.getGameNumbers(33);
        bingo_game.game_type        =   0;
        bingo_game.game_speed       =   0;
        bingo_game.game_hasAssistant =  1;
        bingo_game.game_isPublic    =   0;
        bingo_game.game_autoPilot   =   0;
        bingo_game.game_saloon      =   bingoUser.user_saloon;
        bingo_game.game_bet         =   200;
        bingo_game.game_cpu_numbers =   bingo_Utils.cpuGameNumbers(bingo_game.game_speed, bingo_game.game_type);
        bingo_game.game_numbers_remain =    bingo_game.game_numbers;
        bingo_game.game_isAlive     =   1;
        bingo_game.game_createDate  =   bingo_Utils.getCurrentDate("dd MM/yyyy HH:mm:ss", new Date());
        bingo_game.game_createTime  =   bingo_Utils.getNew_interval();
        createDesk(bingo_game);
        closeTool(true);
    }

    /**
     * Uses the loaded user when present. Otherwise it fetches the current user once, which needs a
     * signed-in Firebase user, and shows the panel only if a record is found.
     */
    private void checkPenalty(){
        if(bingoUser != null){
            showPenalty(bingoUser);
        }else{
            bingo_Utils.getUserByUserID(FirebaseAuth.getInstance().getCurrentUser().getUid(), new bingo_Utils.GetUserListener() {
                @Override
                public void getUser(bingo_User user) {
                    if(user != null){
                        showPenalty(user);
                    }
                }
            });
        }
    }

    /**
     * More than six penalties suspends the account for good: both times show ∞ and the button
     * becomes exit, which onClick turns into sign-out. Otherwise the ban lasts 2, 4, 6, 12, 18 or
     * 24 hours for counts 1 to 6. The end time adds hours × 3,600,000 ms, at most 86,400,000,
     * which fits in an int.
     */
    private void showPenalty(bingo_User user){
        if(user.user_penaltyCount > 6){
            frame_penalty.setVisibility(View.VISIBLE);
            lbl_penalty.setText(getString(R.string.account_suspended));
            lbl_penalty_reason.setText(getString(R.string.multiple_penalty));
            lbl_penalty_start.setText("∞");
            lbl_penalty_end.setText("∞");
            btn_penalty.setText(getString(R.string.exit));
        }else {
            int time        =   0;
            lbl_penalty.setText(getString(R.string.penalty_reason));
            if(user.user_penaltyStartTime != 0) {
                if(user.user_penaltyCount == 1){
                    time        =           2;
                }else if(user.user_penaltyCount == 2){
                    time        =           4;
                }else if(user.user_penaltyCount == 3){
                    time        =           6;
                }else if(user.user_penaltyCount == 4){
                    time        =           12;
                }else if(user.user_penaltyCount == 5){
                    time        =           18;
                }else if(user.user_penaltyCount == 6){
                    time        =           24;
                }
                frame_penalty.setVisibility(View.VISIBLE);
                if (user.user_penaltyType == 1) {
                    lbl_penalty_reason.setText(getString(R.string.reason_1));
                } else if (user.user_penaltyType == 2) {
                    lbl_penalty_reason.setText(getString(R.string.reason_2));
                } else if (user.user_penaltyType == 3) {
                    lbl_penalty_reason.setText(getString(R.string.reason_3));
                }
                long penaltyStartTime = user.user_penaltyStartTime;
                long penaltyEndTime = penaltyStartTime + (time * 60 * 60 * 1000);
                Date startDate = bingo_Utils.stringToDate(bingo_Utils.utcToLocal(bingo_Utils.getDateFromTimeStamp(penaltyStartTime)));
                String start = bingo_Utils.getStringByDate("dd MM/yyyy HH:mm", startDate);
                String start_hour = time + ":00";
                if(time < 10){
                    start_hour   =   "0" + time + ":00";
                }
                // The start label shows the ban length before the start date, so a 4-hour ban
                // reads "04:00 (date)".
                start = start_hour + " (" + start + ")";
                Date endDate = bingo_Utils.stringToDate(bingo_Utils.utcToLocal(bingo_Utils.getDateFromTimeStamp(penaltyEndTime)));
                String end = bingo_Utils.getStringByDate("dd MM/yyyy HH:mm", endDate);

                long nowTime = bingo_Utils.getNew_interval();
                long nowDiff = penaltyEndTime - nowTime;

                // Remaining time is split into hours and minutes. For example, 5,400,000 ms left
                // gives 1 hour and 30 minutes, shown as "01:30".
                long diffHour = nowDiff / 1000 / 60 / 60;
                long diffMinute = nowDiff / 1000 / 60 - (diffHour * 60);

                String diffHour_Time = "" + diffHour;
                String diffMinute_Time = "" + diffMinute;
                if (diffHour < 10) {
                    diffHour_Time = "0" + diffHour;
                }
                if (diffMinute < 10) {
                    diffMinute_Time = "0" + diffMinute;
                }


                lbl_penalty_start.setText(start);
                lbl_penalty_end.setText(diffHour_Time + ":" + diffMinute_Time + " (" + end + ")");
                // With both parts at zero or below, including any remainder under one minute, the
                // ban is over. The panel hides and the penalty type and start time are cleared,
                // while the count is kept for the next ban length.
                if (diffHour <= 0 && diffMinute <= 0) {
                    lbl_penalty_start  .setText("-");
                    lbl_penalty_end  .setText("-");
                    frame_penalty.setVisibility(View.GONE);
                    Map<String, Object> hashMap = new HashMap<>();
                    hashMap.put("user_penaltyType", 0);
                    hashMap.put("user_penaltyStartTime", 0);
                    FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(hashMap);
                }
            }else{
                frame_penalty.setVisibility(View.GONE);
            }
        }
    }

    public bingo_User getBingoUser(){
        return bingoUser;
    }

    void deleteEmptySaloons(){
        FirebaseFirestore.getInstance().collection("bingo_desks").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if(task.isSuccessful()) {
                    if (!task.getResult().isEmpty()) {
                        List<DocumentSnapshot> querySnapshot = task.getResult().getDocuments();
                        for (DocumentSnapshot documentSnapshot : querySnapshot) {
                            bingo_Game bingoGame = documentSnapshot.toObject(bingo_Game.class);
                        }
                    }
                }
            }
        });
    }

    /**
     * Listens to bingo_settings/Android. If bingoUser is not loaded yet, the user is fetched once;
     * if that player has never seen the tool overlay, it opens with inSetting true. Missing
     * documents and listener errors are ignored.
     */
    public void checkSettings(){
        if(listener_settings != null){
            listener_settings.remove();
            listener_settings   =   null;
        }
        listener_settings   =   FirebaseFirestore.getInstance().collection("bingo_settings").document("Android").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException error) {
                if(error == null){
                    if(value.exists()){
                        bingo_Settings bingoSetting  =   value.toObject(bingo_Settings.class);
                        if(bingoUser == null){
                            bingo_Utils.getUserByUserID(FirebaseAuth.getInstance().getCurrentUser().getUid(), new bingo_Utils.GetUserListener() {
                                @Override
                                public void getUser(bingo_User user) {
                                    if(user != null){
                                        setSettingForUser(bingoSetting, user);
                                        if(!user.user_saloonTooltipShown){
                                            openTool(true);
                                        }
                                    }
                                }
                            });
                        }else{
                            setSettingForUser(bingoSetting, bingoUser);
                        }
                    }
                }
            }
        });
    }

    /**
     * Ad and layout changes apply only after the tool overlay has been seen. The banner shows when
     * settings enable ads or the user type is 0, and is removed otherwise. The bet limit, level,
     * update link and player limit are always saved for later reads, such as newDesk's bet.
     */
    private void setSettingForUser(bingo_Settings bingoSetting, bingo_User bingoUser){
        if(bingoUser.user_saloonTooltipShown){
            if(bingoSetting.show_ads){
                linear_admob.setVisibility(View.VISIBLE);
                showAdmob();
            }else if(bingoUser.user_type == 0){
                linear_admob.setVisibility(View.VISIBLE);
                showAdmob();
            }else{
                removeAdmob();
            }
            checkLayouts();
        }
        bingo_SharedHelper.setLimitBet(this, bingoSetting.limit_bet);
        bingo_SharedHelper.setBingoFoxHardLevel(this, bingoSetting.level);
        bingo_SharedHelper.setLinkUpdate(this, bingoSetting.link_update);
        bingo_SharedHelper.setLimitPlayer(this, bingoSetting.total_user);
    }

    /**
     * Portrait stacks the main and logo rows vertically and shows the bottom settings bar only
     * with a visible banner. Landscape lays them out side by side, hides the bottom bar and hides
     * the help strip while a banner shows. Afterwards, the saloon list is refreshed and the square
     * buttons are re-measured for the new width.
     */
    private void checkLayouts(){
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            if(linear_admob.getVisibility() == View.VISIBLE){
                linea_settingBottom.setVisibility(View.VISIBLE);
            }else{
                linea_settingBottom.setVisibility(View.GONE);
            }
            linear_main.setOrientation(LinearLayout.VERTICAL);
            linear_logo.setOrientation(LinearLayout.VERTICAL);
            linear_helpAdmob.setVisibility(View.VISIBLE);
        }else{
            if(linear_admob.getVisibility() == View.VISIBLE){
                linear_helpAdmob.setVisibility(View.GONE);
            }else{
                linear_helpAdmob.setVisibility(View.VISIBLE);
            }
            linea_settingBottom.setVisibility(View.GONE);
            linear_main.setOrientation(LinearLayout.HORIZONTAL);
            linear_logo.setOrientation(LinearLayout.HORIZONTAL);
        }
        setSaloonList();
        setButtonsImage();
    }

    /**
     * Cancels an open about dialog, then redoes the layout for the new orientation.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(dialog_About != null){
            bingo_Utils.cancelDialog(dialog_About);
        }
        checkLayouts();
    }

    /**
     * Resets the daily invite limit to 100 when no date is stored or the stored ddMMyyyy date is
     * not today.
     */
    public void checkInviteDate(){
        String todayStringDate        =   bingo_Utils.getCurrentDate("ddMMyyyy", new Date());
        String userInviteDailyDate             =   bingoUser.user_inviteDailyDate;
        if(!userInviteDailyDate.isEmpty()){
            if(!userInviteDailyDate.equals(todayStringDate)){
                setInviteLimitDefault(todayStringDate);
            }
        }else {
            setInviteLimitDefault(todayStringDate);
        }
    }

    private void setInviteLimitDefault(String date){
        Map<String, Object> hashMap         =   new HashMap<>();
        hashMap.put("user_inviteDailyDate", date);
        hashMap.put("user_inviteDailyLimit", 100);
        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(hashMap);
    }

    /**
     * Every click first vibrates and plays the tap sound. The slot opens while a free spin is
     * available or the balance is positive; otherwise the bonus offer appears. The penalty button
     * signs out a suspended player (more than six penalties) and otherwise re-runs the penalty
     * check, which clears an expired ban.
     */
    @Override
    public void onClick(View view) {
        bingo_Utils.shake(this, 1, 20);
        bingo_Utils.clickSound(this, 4);
        if (view == lbl_faq) {
            actionNav(false);
            faq();
        }else if(view  == lbl_how){
            actionNav(false);
            howTo();
        }else if(view  == lbl_contact){
            actionNav(false);
            openContactView();
        }else if (view == lbl_about) {
            actionNav(false);
            openAbout();
        }else if (view == lbl_tool) {
            actionNav(false);
            openTool(false);
        }  else if (view  == frame_buy_chip) {
            openBuyChip();
        } else if (view == frame_bonus_chip) {
            adWork(0);
        } else if (view == btn_user_click) {
            openProfile();
        }  else if (view == img_rank) {
            openRank();
        } else if (view == img_openSlot) {
            if(checkIfSlotFree()){
                openSlot();
            }else{
                if(bingoUser != null && bingoUser.user_chip > 0) {
                    openSlot();
                }else{
                    bingo_Utils.showAlert(this, getString(R.string.bonus_chip), getString(R.string.cancel), getString(R.string.less_chip_slot), 1, true, new bingo_Utils.ClickListener() {
                        @Override
                        public void onClick(int type) {
                            if(type == 1){
                                adWork(0);
                            }
                        }
                    });
                }
            }
        } else if (view == btn_friend) {
            openFriend();
        } else if (view  == img_close_setting || view  == linear_settings) {
            actionNav(false);
        } else if (view  == btn_faq) {
            actionNav(true);
        }  else if (view == btn_close) {
            closeSaloonsList();
        }  else if (view == frame_desks) {
           closeSaloonsList();
        }  else if (view  == btn_addSaloon) {
            openSaloonCreateView();
        }   else if (view  == btn_penalty) {
            if(bingoUser.user_penaltyCount > 6){
                signOut();
            }else {
                checkPenalty();
            }
        }   else if (view == frame_button1) {
            clickListMenu(0);
        }   else if (view == frame_button2) {
            clickListMenu(1);
        }   else if (view == frame_button3) {
            clickListMenu(2);
        }   else if (view == frame_button4) {
            clickListMenu(3);
        }
    }

    private void setListMenu(int p){
    }
}
