/*
 * Shows the signed-in user's conversation list and a slide-up options panel that leads to friend,
 * invite and block screens. Each onResume loads the user profile, refreshes the invites header and
 * photo, then attaches a Firestore snapshot listener on the user's chat_list. Every snapshot is
 * filtered and joined with the profiles of users whose user_chatListArray contains this user's id,
 * and the result feeds a fresh list adapter. The listener is removed in onPause, onStop, onDestroy
 * and on back, so it only runs while the screen is in the foreground. A single progress dialog
 * field is shared by every load path.
 */
package com.soltaro.bingoplus.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_BaseActivity;
import com.soltaro.bingoplus.objects.bingo_Convo;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so that one onClick method dispatches taps from the back, add and
 * more buttons, the panel labels and the list header, using the view id.
 */
public class bingo_Chat_v2_MainActivity extends bingo_BaseActivity implements View.OnClickListener {

    //region Variables

    //Main Variables
    private Dialog progress;
    /**
     * Null until the first user load succeeds; the invite label, the gift and the option checks
     * all read it.
     */
    public bingo_User bingoUser;
    /**
     * Replaced with a new list on each non-empty snapshot; the adapter's click index refers to
     * entries of this list.
     */
    private ArrayList<bingo_Convo> arr_chats;

    //UI Widgets
    public FrameLayout frame_main;
    /**
     * The options panel that actionNav slides vertically through translationY.
     */
    FrameLayout frame_nav;
    private ListView list_chat;
    private bingo_Chat_v2_ListAdapter listAdapter;
    private ImageView img_back;
    private ShapeableImageView img_photo;
    private TextView lbl_emptyList;
    LinearLayout linear_options, linear_close;
    ImageView img_more, img_add;
    TextView lbl_block,lbl_invited,lbl_invite_me,lbl_friends,lbl_cancel;
    TextView lbl_invites_header;
    SwipeRefreshLayout swipe_chatList;

    //Listeners
    private ListenerRegistration userChatList_Listener;

    //Passed Variables
    int type_activity = 0;

    //endregion

    //region Default Functions

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads type_activity before super.onCreate so the theme can still change; the value is
        // passed on to every screen this one opens.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type_activity = extras.getInt("type_activity");
            // A value of 102 switches to a dialog theme; setTheme must run before super.onCreate
            // and setContentView for the theme to apply to the views.
            if (type_activity == 102) {
                setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bingo_chat_v2_main);
        build();
    }

    //endregion

    //region Init Functions

    private void build() {
        frame_main = findViewById(R.id.frame_main);
        list_chat = findViewById(R.id.list_chat);
        img_photo = findViewById(R.id.img_image);
        lbl_emptyList = findViewById(R.id.lbl_emptyList);
        img_back = findViewById(R.id.img_back);
        linear_options = findViewById(R.id.linear_options);
        frame_nav = findViewById(R.id.frame_nav);
        img_more = findViewById(R.id.img_more);
        linear_close = findViewById(R.id.linear_close);
        img_add = findViewById(R.id.img_add);
        swipe_chatList = findViewById(R.id.swipe_chatList);
        lbl_friends = findViewById(R.id.lbl_friends);
        lbl_invited = findViewById(R.id.lbl_invited);
        lbl_invite_me = findViewById(R.id.lbl_invite_me);
        lbl_block = findViewById(R.id.lbl_block);
        lbl_cancel = findViewById(R.id.lbl_cancel);
        // Inflated with the list as parent but not attached, so it gets the list's layout params;
        // added with isSelectable false, so tapping the row does not trigger list selection, only
        // the label's own click.
        View header = getLayoutInflater().inflate(R.layout.view_new_chat_list_header, list_chat, false);
        list_chat.addHeaderView(header, null, false);
        lbl_invites_header = header.findViewById(R.id.lbl_invites_header);
        lbl_invites_header.setOnClickListener(this::onClick);
        // Pull-to-refresh reloads the user and stops the spinner at once; the snapshot callback
        // stops it again when data arrives.
        swipe_chatList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUserAndChatList();
                if (swipe_chatList != null && swipe_chatList.isRefreshing()) {
                    swipe_chatList.setRefreshing(false);
                }
            }
        });
        // Starts the panel hidden: it is moved down by its full slide distance and linear_options
        // is set to GONE once the animation ends.
        actionNav(false);
        onClickFunction();
    }

    private void onClickFunction() {
        img_back.setOnClickListener(this::onClick);
        img_more.setOnClickListener(this::onClick);
        linear_close.setOnClickListener(this::onClick);
        img_add.setOnClickListener(this::onClick);
        lbl_friends.setOnClickListener(this::onClick);
        lbl_invited.setOnClickListener(this::onClick);
        lbl_invite_me.setOnClickListener(this::onClick);
        lbl_block.setOnClickListener(this::onClick);
        lbl_cancel.setOnClickListener(this::onClick);
    }

    /**
     * Corner radius is 8 times the integer part of the screen density, e.g. density 2.75 gives
     * corner 2 and a 16 px radius. Users without a photo URL get a bundled drawable without
     * rounding, and any exception is ignored so a bad image never stops the screen.
     */
    private void setUserPhoto() {
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int corner = (int) displayMetrics.density;
            if (bingoUser.user_photoURL != null && !bingoUser.user_photoURL.isEmpty()) {
                Glide.with(this)
                        .load(bingoUser.user_photoURL)
                        .transform(new CenterInside(), new RoundedCorners(8 * corner))
                        .into(img_photo);
            } else {
                Glide.with(this)
                        .load(ContextCompat.getDrawable(this, R.drawable.foxy))
                        .into(img_photo);
            }
        } catch (Exception e) {
        }
    }

    //endregion

    //region Set User Functions

    private void loadUserAndChatList() {
        // The dialog is closed in the callback whether or not a user came back; a null user leaves
        // the screen as it was.
        showProgress();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Loads the profile of the Firebase Auth user by uid; the callback runs asynchronously, so
        // the lifecycle state is checked again inside it.
        bingo_Utils.getUserByUserID(firebaseUser.getUid(), new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User user) {
                killProgress();
                if (user == null) {
                    return;
                }
                bingoUser = user;
                setInviteLabel();
                setUserPhoto();

                // Attach the chat list listener only when none is active and the screen is in the
                // foreground. The pause, stop and destroy hooks clear it, so each onResume attaches
                // it again, while a pull-to-refresh only reloads the user.
                if (userChatList_Listener == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    setUserChatList(bingoUser);
                }
            }
        });
    }

    /**
     * Appends the pending invite count when there is one, e.g. three entries in user_inviteMeArray
     * give the header text followed by " (3)"; with none only the plain text is shown.
     */
    private void setInviteLabel() {
        if (lbl_invites_header != null) {
            String header = getString(R.string.invites_count);
            if (bingoUser.user_inviteMeArray.size() > 0) {
                lbl_invites_header.setText(header + " (" + bingoUser.user_inviteMeArray.size() + ")");
            } else {
                lbl_invites_header.setText(header);
            }

        }
    }

    /**
     * Reloads the profile before an option is opened so its array counts are current; the listener
     * gets true only when a user was returned.
     */
    private void getUser(bingo_Utils.CheckListener listener) {
        showProgress();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        bingo_Utils.getUserByUserID(firebaseUser.getUid(), new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User user) {
                killProgress();
                if (user != null) {
                    bingoUser = user;
                    setInviteLabel();
                    listener.onCheck(true);
                } else {
                    listener.onCheck(false);
                }

            }
        });
    }

    //endregion

    //region List

    private void setUserChatList(bingo_User user) {
        // Removes any earlier registration first, so at most one snapshot listener is held in
        // userChatList_Listener at a time.
        showProgress();
        if (userChatList_Listener != null) {
            userChatList_Listener.remove();
            userChatList_Listener = null;
        }

        // Listens to the 50 most recent conversations under bingo_chat/{user_id}/chat_list, newest
        // convo_time first; each server change calls onEvent again and rebuilds the list.
        userChatList_Listener = FirebaseFirestore.getInstance()
                .collection("bingo_chat")
                .document(user.user_id)
                .collection("chat_list")
                .orderBy("convo_time", Query.Direction.DESCENDING)
                .limit(50)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                        swipe_chatList.setRefreshing(false);
                        if (error == null) {
                            // An empty snapshot means no conversations, so the empty state is
                            // shown without the user lookup.
                            if (!value.isEmpty()) {
                                arr_chats = new ArrayList<>();
                                List<DocumentSnapshot> userChatListDocs = value.getDocuments();

                                //Holds each users info in bingoConvo object
                                for (DocumentSnapshot doc : userChatListDocs) {
                                    bingo_Convo convo = doc.toObject(bingo_Convo.class);
                                    // Conversations marked hidden and those with convo_user_type
                                    // 12 or 21 are skipped, e.g. five documents with one hidden
                                    // and one of type 21 leave three rows.
                                    if (!convo.convo_hide && convo.convo_user_type != 12 && convo.convo_user_type != 21) {
                                        arr_chats.add(convo);
                                    }
                                }

                                // A one-time read, run on every snapshot, of all users whose
                                // user_chatListArray holds this user's id; those profiles supply
                                // the display data for the rows.
                                FirebaseFirestore.getInstance()
                                        .collection("bingo_users")
                                        .whereArrayContains("user_chatListArray", bingoUser.user_id)
                                        .get()
                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                            @Override
                                            public void onComplete(Task<QuerySnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    int size = task.getResult().getDocuments().size();
                                                    // The list is shown only when at least one such user
                                                    // exists; an empty result or a failed read falls
                                                    // back to the empty state, even if arr_chats has
                                                    // entries.
                                                    if (size > 0) {
                                                        killProgress();
                                                        for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                                                            bingo_User newUser = snapshot.toObject(bingo_User.class);
                                                            // Each profile is joined to the first conversation
                                                            // whose convo_user_id matches its user_id;
                                                            // conversations with no matching profile keep a null
                                                            // convo_user.
                                                            for (int i = 0; i < arr_chats.size(); i++) {
                                                                if (arr_chats.get(i).convo_user_id.equals(newUser.user_id)) {
                                                                    arr_chats.get(i).convo_user = newUser;
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        list_chat.setVisibility(View.VISIBLE);

                                                        loadList();
                                                    } else {
                                                        emptyList();
                                                    }
                                                } else {
                                                    emptyList();
                                                }
                                            }
                                        });
                            } else {
                                emptyList();
                            }
                        } else {
                            // A listener error closes this screen and shows a general error toast.
                            killProgress();
                            finish();
                            Toast.makeText(bingo_Chat_v2_MainActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Bounces the add button to point at it, hides the list, shows the empty label and closes the
     * progress dialog.
     */
    private void emptyList() {
        Animation animation = AnimationUtils.loadAnimation(bingo_Chat_v2_MainActivity.this, R.anim.bounce);
        img_add.startAnimation(animation);
        list_chat.setVisibility(View.INVISIBLE);
        lbl_emptyList.setVisibility(View.VISIBLE);
        killProgress();
    }

    private void loadList() {
        // The empty label follows the filtered list, so a snapshot whose conversations were all
        // filtered out still shows it.
        if (arr_chats.size() > 0) {
            lbl_emptyList.setVisibility(View.GONE);
        } else {
            lbl_emptyList.setVisibility(View.VISIBLE);
        }
        // A new adapter is built on every load; index points into arr_chats.
        listAdapter = new bingo_Chat_v2_ListAdapter(this, arr_chats, new bingo_Utils.ClickListListener() {
            @Override
            public void onClick(int index, int viewId, int giftAmount) {
                // A gift is sent only when the row has a joined profile, and a toast confirms
                // success; the profile and chat actions need only convo_user_id.
                if (viewId == R.id.img_gift) {
                    if (arr_chats.get(index).convo_user != null) {
                        bingo_Utils.sendGift(bingo_Chat_v2_MainActivity.this, giftAmount, arr_chats.get(index).convo_user, bingoUser, new bingo_Utils.CheckListener() {
                            @Override
                            public void onCheck(boolean status) {
                                if (status) {
                                    Toast.makeText(bingo_Chat_v2_MainActivity.this, getString(R.string.gift_success_message), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } else if (viewId == R.id.img_user) {
                    // The profile and chat screens both get the other user's id and the current
                    // type_activity, so a dialog-themed session stays dialog-themed.
                    Intent profileIntent = new Intent(bingo_Chat_v2_MainActivity.this, bingo_Chat_v2_ProfileActivity.class);
                    profileIntent.putExtra("user_id", arr_chats.get(index).convo_user_id);
                    profileIntent.putExtra("type_activity", type_activity);
                    startActivity(profileIntent);
                } else if (viewId == R.id.btn_list) {
                    Intent chatIntent = new Intent(bingo_Chat_v2_MainActivity.this, bingo_Chat_v2_ChatActivity.class);
                    chatIntent.putExtra("type_activity", type_activity);
                    chatIntent.putExtra("user_id", arr_chats.get(index).convo_user_id);
                    startActivity(chatIntent);
                }
            }
        });
        list_chat.setAdapter(listAdapter);
    }

    /**
     * Safe to call more than once: the field is nulled after remove, so later calls do nothing
     * until a new listener is attached.
     */
    private void clearListeners() {
        if (userChatList_Listener != null) {
            userChatList_Listener.remove();
            userChatList_Listener = null;
        }
    }

    //endregion

    //region Progress

    public void showProgress() {
        // Closes any open dialog before creating a new one, so overlapping loads do not stack
        // dialogs.
        killProgress();
        progress = bingo_Utils.progress(this);
        progress.show();
    }

    /**
     * The field is not cleared, so later calls act again on the same, already closed dialog.
     */
    public void killProgress() {
        if (progress != null) {
            progress.hide();
            progress.dismiss();
            progress.cancel();
        }
    }

    //endregion

    //region ActionNav Functions

    private void actionNav(boolean show) {
        // Animates frame_nav to translationY 0 to show it, or to 300 dp to hide it, e.g. 900 px at
        // density 3, over 200 ms. Options become visible before the slide in and are set to GONE
        // only after the slide out ends. Exceptions are ignored.
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            float distance = 300 * density;

            if (show) {
                linear_options.setVisibility(View.VISIBLE);
                distance = 0;
            }

            ObjectAnimator toggleAnimation = ObjectAnimator.ofFloat(frame_nav, "translationY", distance);
            toggleAnimation.setDuration(200);
            toggleAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!show) {
                        linear_options.setVisibility(View.GONE);
                    }
                }
            });
            toggleAnimation.start();
        } catch (Exception e) {
        }
    }

    /**
     * Types 1 to 4 map to the friends, invited, invites and block arrays. A non-empty array opens
     * the add screen with that type; an empty one closes the panel and shows a matching toast. If
     * the user reload fails nothing happens and the panel stays as it is.
     */
    private void optionMenu(int type) {
        getUser(new bingo_Utils.CheckListener() {
            @Override
            public void onCheck(boolean status) {
                if (status) {
                    if (type == 1) { // friends
                        if (bingoUser.user_friendsArray.size() > 0) {
                            openDetail(type);
                        } else {
                            actionNav(false);
                            Toast.makeText(bingo_Chat_v2_MainActivity.this, getString(R.string.empty_friend), Toast.LENGTH_SHORT).show();
                        }
                    } else if (type == 2) { // invited
                        if (bingoUser.user_invitedArray.size() > 0) {
                            openDetail(type);
                        } else {
                            actionNav(false);
                            Toast.makeText(bingo_Chat_v2_MainActivity.this, getString(R.string.empty_invited), Toast.LENGTH_SHORT).show();
                        }
                    } else if (type == 3) { // invites
                        if (bingoUser.user_inviteMeArray.size() > 0) {
                            openDetail(type);
                        } else {
                            actionNav(false);
                            Toast.makeText(bingo_Chat_v2_MainActivity.this, getString(R.string.empty_invitedMe), Toast.LENGTH_SHORT).show();
                        }
                    } else if (type == 4) { // block
                        if (bingoUser.user_blockArray.size() > 0) {
                            openDetail(type);
                        } else {
                            actionNav(false);
                            Toast.makeText(bingo_Chat_v2_MainActivity.this, getString(R.string.empty_block), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Closes the panel before leaving; enterType tells the add screen which list to show, and the
     * add button uses 0.
     */
    private void openDetail(int type) {
        actionNav(false);
        Intent intent = new Intent(bingo_Chat_v2_MainActivity.this, bingo_Chat_v2_AddActivity.class);
        intent.putExtra("enterType", type);
        intent.putExtra("type_activity", type_activity);
        startActivity(intent);
    }

    //endregion

    //region Lifecycle Functions

    public void openAd() {
    }

    /**
     * Clearing here and in onDestroy repeats the onPause cleanup; with the field already null
     * these calls have no effect.
     */
    @Override
    protected void onStop() {
        super.onStop();
        clearListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearListeners();
    }

    /**
     * Stops snapshot updates whenever the screen leaves the foreground; onResume then reloads the
     * user and attaches a new listener.
     */
    @Override
    protected void onPause() {
        super.onPause();
        clearListeners();
    }

    /**
     * Runs on first show and on every return, so counts, photo and list are refreshed after the
     * add, profile or chat screens close.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadUserAndChatList();
    }

    //endregion

    //region On Click

    @Override
    public void onClick(View view) {
        // Every handled tap plays the click sound first, before its action.
        bingo_Utils.clickSound(this, 2);
        if (view.getId() == R.id.img_back) {
            // Removes the listener before finishing, so no snapshot callback arrives during
            // teardown.
            clearListeners();
            finish();
        } else if (view.getId() == R.id.img_more) {
            actionNav(true);
        } else if (view.getId() == R.id.linear_close || view.getId() == R.id.lbl_cancel) {
            actionNav(false);
        } else if (view.getId() == R.id.img_add) {
            openDetail(0);
        } else if (view.getId() == R.id.lbl_friends) {
            optionMenu(1);
        } else if (view.getId() == R.id.lbl_invited) {
            optionMenu(2);
        } else if (view.getId() == R.id.lbl_invite_me || view.getId() == R.id.lbl_invites_header) {
            // The list header label and the panel's invite label open the same invites view.
            optionMenu(3);
        } else if (view.getId() == R.id.lbl_block) {
            optionMenu(4);
        }
    }

    //endregion
}
