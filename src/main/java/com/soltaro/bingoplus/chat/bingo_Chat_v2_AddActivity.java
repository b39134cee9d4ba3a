/*
 * Shows a list of other users from the bingo_users Firestore collection and lets the signed-in
 * user act on each one. The intent extra enterType picks the mode: 0 lists up to 100 public users
 * not yet linked to the current user, and 1 to 4 list users tied to them through one relationship
 * array each. onCreate wires the views with build, then setUp reaches setUserList, which loads the
 * current user's record, runs the query for the mode and rebuilds the adapter. Each row action
 * calls an inherited helper and then reloads the list. The option menu opens another instance of
 * this activity with a different enterType.
 */
package com.soltaro.bingoplus.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_BaseActivity;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener so the menu, back, close and header views share one onClick
 * dispatcher keyed by view id.
 */
public class bingo_Chat_v2_AddActivity extends bingo_BaseActivity implements View.OnClickListener {

    SwipeRefreshLayout swipe_users;
    LinearLayout linear_more, linear_search, linear_options, linear_close;
    FrameLayout frame_invite, frame_nav, frame_main;
    ImageView img_more, img_back;
    TextView lbl_title, lbl_friends, lbl_invited, lbl_invite_me, lbl_block, lbl_cancel, lbl_count_add;

    /**
     * List mode read from the intent: 0 is the discover list with the invite header, and 1 to 4
     * are relationship lists that build gives their own titles.
     */
    int enterType = 0;
    private ListView list_add;
    bingo_Chat_v2_AddListAdapter listAdapter;
    private Dialog progress;
    /**
     * Rows shown by listAdapter; adapter callbacks index into it by position, and setUserList
     * replaces it with a new list on every load.
     */
    ArrayList<bingo_User> arr_userList;
    /**
     * The current user's record from the latest load; row actions and checkIfShowOnList read its
     * arrays, and rows only exist once it has been set.
     */
    private bingo_User bingoUser;
    private int type_activity = 0;
    /**
     * Set when another screen is started from here, so onResume reloads the list on return.
     */
    private boolean isBack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate because the theme must be set before the activity
        // builds its views.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            type_activity = extras.getInt("type_activity");
            // this entry type shows the screen as a dialog
            if(type_activity == 102){
                setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bingo_chat_v2_add);
        // Without extras there is no mode, so the activity closes; setUp checks again and also
        // calls finish.
        if(extras != null) {
            enterType = extras.getInt("enterType");
            build(enterType);
        } else {
            finish();
        }

        setUp();
    }

    /**
     * Rereads enterType from the intent and starts a load; onResume calls it again after returning
     * from a child screen.
     */
    private void setUp() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            enterType = extras.getInt("enterType");
            setUserList(enterType);
        } else {
            finish();
        }
    }

    /**
     * Looks up the views, hides the slide-up menu, adds a header that depends on the mode and
     * hooks up pull-to-refresh.
     */
    private void build(int enterType) {
        swipe_users = findViewById(R.id.swipe_users);
        list_add = findViewById(R.id.list_add);
        img_more = findViewById(R.id.img_more);
        linear_more = findViewById(R.id.linear_more);
        lbl_title = findViewById(R.id.lbl_title);
        linear_search = findViewById(R.id.linear_search);
        img_back = findViewById(R.id.img_back);
        linear_options = findViewById(R.id.linear_options);
        frame_nav = findViewById(R.id.frame_nav);
        linear_close = findViewById(R.id.linear_close);
        frame_main = findViewById(R.id.frame_main);
        list_add = findViewById(R.id.list_add);
        lbl_friends = findViewById(R.id.lbl_friends);
        lbl_invited = findViewById(R.id.lbl_invited);
        lbl_invite_me = findViewById(R.id.lbl_invite_me);
        lbl_block = findViewById(R.id.lbl_block);
        lbl_cancel = findViewById(R.id.lbl_cancel);

        onClickFunctions();

        // Starts with the menu closed: frame_nav slides down out of view and linear_options ends
        // up GONE.
        actionNav(false);

        LayoutInflater layoutInflater = getLayoutInflater();

        // Mode 0 gets the header with the invite frame and the daily-limit counter; the other
        // modes get an empty header and no menu button or search bar.
        if (enterType == 0) {
            View view = layoutInflater.inflate(R.layout.view_new_chat_add_header, list_add, false);
            // Passing false for isSelectable keeps the header from acting as a clickable list
            // item.
            list_add.addHeaderView(view, null, false);

            linear_more.setVisibility(View.VISIBLE);

            frame_invite = view.findViewById(R.id.frame_invite);
            lbl_count_add = view.findViewById(R.id.lbl_count_add);
            frame_invite.setOnClickListener(this);

            setLimitAdd();
        } else {
            View view = layoutInflater.inflate(R.layout.view_empty_header, list_add, false);
            list_add.addHeaderView(view, null, false);

            linear_more.setVisibility(View.INVISIBLE);
            linear_search.setVisibility(View.GONE);

            if(enterType == 1){
                lbl_title.setText(getText(R.string.friend_list));
            } else if(enterType == 2){
                lbl_title.setText(getText(R.string.inviteed_list));
            } else if(enterType == 3){
                lbl_title.setText(getText(R.string.invite_me_list));
            } else if(enterType == 4){
                lbl_title.setText(getText(R.string.blocklist));
            }
        }

        // A refresh starts a new load and clears the spinner at once, while the progress dialog
        // from setUserList shows the load itself.
        swipe_users.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setUserList(enterType);
                if (swipe_users != null && swipe_users.isRefreshing()) {
                    swipe_users.setRefreshing(false);
                }
            }
        });
    }

    private void setLimitAdd(){
    }

    /**
     * First fetches the current user by the Firebase Auth uid, then builds the query for the mode
     * from that record. getUid is called directly on getCurrentUser(), so a signed-in user is
     * required.
     */
    private void setUserList(final int enterType) {
        showProgress();
        bingo_Utils.getUserByUserID(FirebaseAuth.getInstance().getCurrentUser().getUid(), new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User user) {
                bingoUser = user;

                // lbl_count_add is only found in mode 0, where the header with that view was
                // inflated, hence the null check.
                if (lbl_count_add != null)
                    lbl_count_add.setText(""+bingoUser.user_inviteDailyLimit);

                arr_userList = new ArrayList<>();
                Query query = FirebaseFirestore.getInstance().collection("bingo_users");

                // Example: in mode 1 the query asks for users whose user_friendsArray contains the
                // current user's id, sorted newest user_onlineTime first.
                if (enterType == 0) {
                    // Mode 0 is capped at 100 documents, and the filter below can leave fewer rows
                    // than that.
                    query = query.whereEqualTo("user_public_type", 0).orderBy("user_onlineTime", Query.Direction.DESCENDING).limit(100);
                } else if (enterType == 1) {
                    query = query.whereArrayContains("user_friendsArray", bingoUser.user_id).orderBy("user_onlineTime", Query.Direction.DESCENDING);
                } else if (enterType == 2) {
                    query = query.whereArrayContains("user_inviteMeArray", bingoUser.user_id).orderBy("user_onlineTime", Query.Direction.DESCENDING);
                } else if (enterType == 3) {
                    query = query.whereArrayContains("user_invitedArray", bingoUser.user_id).orderBy("user_onlineTime", Query.Direction.DESCENDING);
                } else if (enterType == 4) {
                    query = query.whereArrayContains("user_blockMeArray", bingoUser.user_id).orderBy("user_onlineTime", Query.Direction.DESCENDING);
                }

                query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // The dialog closes before the result is checked, so it goes away on
                        // success and on failure alike.
                        killProgress();
                        swipe_users.isRefreshing();
                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                                bingo_User otherUser = document.toObject(bingo_User.class);

                                // Only mode 0 filters rows, dropping users already listed in any
                                // of the current user's relation arrays.
                                if(enterType == 0){
                                    if(checkIfShowOnList(otherUser.user_id)) arr_userList.add(otherUser);
                                } else arr_userList.add(otherUser);
                            }

                            // An empty result or a failed query closes the screen instead of
                            // showing an empty list.
                            if (arr_userList.size() > 0) {
                                // The adapter reports each tap as position, view id and action.
                                // The view id selects the control and the action selects the
                                // operation; for example, linear_action with action 3 calls
                                // accept(i).
                                listAdapter = new bingo_Chat_v2_AddListAdapter(bingo_Chat_v2_AddActivity.this, arr_userList, enterType, new bingo_Utils.ClickListListener() {
                                    @Override
                                    public void onClick(int i, int viewId, int action) {
                                        if (viewId == R.id.linear_action) {
                                            if (action == 0) {
                                                add(i);
                                            } else if (action == 1) {
                                                unadd(i);
                                            } else if (action == 2) {
                                                cancelInvite(i);
                                            } else if (action == 3) {
                                                accept(i);
                                            } else if (action == 4) {
                                                unblock(i);
                                            }
                                        } else if(viewId == R.id.img_gift){
                                            sendGiftFunc(i, action);
                                        } else if (viewId == R.id.btn_block) {
                                            if (action == 0) {
                                                block(i);
                                            } else if (action == 3) {
                                                reject(i);
                                            }
                                        }  else if (viewId == R.id.linear_chat) {
                                            openChat(i);
                                        }
                                    }
                                });
                                list_add.setAdapter(listAdapter);
                            } else finish();
                        } else finish();
                    }
                });
            }
        });
    }

    /**
     * Opens the chat only when the other user's id is in neither user_blockMeArray nor
     * user_blockArray of the current user, and passes type_activity along.
     */
    private void openChat(int i) {
        bingo_User userChatTo = arr_userList.get(i);
        if(userChatTo != null && !bingoUser.user_blockMeArray.contains(userChatTo.user_id) && !bingoUser.user_blockArray.contains(userChatTo.user_id)) {
            isBack = true;
            Intent chatIntent = new Intent(bingo_Chat_v2_AddActivity.this, bingo_Chat_v2_ChatActivity.class);
            chatIntent.putExtra("user_id", userChatTo.user_id);
            chatIntent.putExtra("type_activity", type_activity);
            startActivity(chatIntent);
        }
    }

    /**
     * Returns false for ids already in a relationship with the current user; only mode 0 calls it.
     */
    private boolean checkIfShowOnList(String user_id) {
        if(bingoUser.user_blockArray.contains(user_id) || bingoUser.user_blockMeArray.contains(user_id) || bingoUser.user_invitedArray.contains(user_id) || bingoUser.user_inviteMeArray.contains(user_id) || bingoUser.user_friendsArray.contains(user_id) || bingoUser.user_id.contains(user_id)) return false;
        else return true;
    }

    /**
     * add reloads the list only when the helper reports success, whereas the other row actions
     * below reload whatever the outcome.
     */
    private void add(int position) {
        bingo_User user = arr_userList.get(position);
        if (user != null) {
            showProgress();
            addFunction(bingoUser, user, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean done) {
                    killProgress();
                    if (done) setUserList(enterType);
                }
            });
        }
    }

    private void unadd(int position) {
        bingo_User user = arr_userList.get(position);
        if (user != null) {
            showProgress();
            unaddFunction(bingoUser, user, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean done) {
                    killProgress();
                    setUserList(enterType);
                }
            });
        }
    }

    private void cancelInvite(int position) {
        bingo_User user = arr_userList.get(position);
        if (user != null) {
            showProgress();
            cancelInviteFunction(bingoUser, user, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean done) {
                    killProgress();
                    setUserList(enterType);
                }
            });
        }
    }

    private void accept(int position) {
        bingo_User user = arr_userList.get(position);
        if (user != null) {
            showProgress();
            acceptInviteFunction(bingoUser, user, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean done) {
                    killProgress();
                    setUserList(enterType);
                }
            });
        }
    }

    private void unblock(int position) {
        bingo_User user = arr_userList.get(position);
        if (user != null) {
            showProgress();
            unblockFunction(bingoUser, user, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean done) {
                    killProgress();
                    setUserList(enterType);
                }
            });
        }
    }

    private void block(int position) {
        bingo_User user = arr_userList.get(position);
        if (user != null) {
            showProgress();
            blockFunction(bingoUser, user, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean done) {
                    killProgress();
                    setUserList(enterType);
                }
            });
        }
    }

    private void reject(int position) {
        bingo_User user = arr_userList.get(position);
        if (user != null) {
            showProgress();
            rejectFunction(bingoUser, user, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean done) {
                    killProgress();
                    setUserList(enterType);
                }
            });
        }
    }

    /**
     * Unlike the other actions, no progress dialog is shown, and the list reloads only after a
     * successful gift, right after the toast.
     */
    private void sendGiftFunc(int position, int giftAmount) {
        if(arr_userList.get(position) != null) {
            bingo_Utils.sendGift(bingo_Chat_v2_AddActivity.this, giftAmount, arr_userList.get(position), bingoUser, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean done) {
                    if(done) {
                        Toast.makeText(bingo_Chat_v2_AddActivity.this, getString(R.string.gift_success_message), Toast.LENGTH_SHORT).show();
                        setUserList(enterType);
                    }
                }
            });
        }
    }

    /**
     * frame_invite is not wired here, because it only exists in the mode 0 header and build wires
     * it there.
     */
    private void onClickFunctions() {
        linear_close.setOnClickListener(this);
        img_back.setOnClickListener(this);
        img_more.setOnClickListener(this);
        lbl_friends.setOnClickListener(this);
        lbl_invited.setOnClickListener(this);
        lbl_invite_me.setOnClickListener(this);
        lbl_block.setOnClickListener(this);
        lbl_cancel.setOnClickListener(this);
    }

    /**
     * Slides frame_nav along translationY, to 0 to show it or down by 300 dp to hide it,
     * converting dp to pixels with the display density. Example: with density 2.0 the hidden
     * offset is 600 px.
     */
    private void actionNav(boolean show) {
        try {
            float distance = (getResources().getDisplayMetrics().density) * 300;
            if (show) {
                // linear_options becomes visible before the animation so it slides in, and it is
                // only hidden in onAnimationEnd so it stays visible while sliding out.
                linear_options.setVisibility(View.VISIBLE);
                distance = 0;
            }
            // With a single target value, each call animates over 200 ms from the view's current
            // translation.
            ObjectAnimator animation = ObjectAnimator.ofFloat(frame_nav, "translationY", distance);
            animation.setDuration(200);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!show) linear_options.setVisibility(View.GONE);
                }
            });
            animation.start();

        } catch (Exception e) {
        }
    }

    /**
     * Each call replaces the progress field, so killProgress only closes the most recent dialog.
     */
    public void showProgress() {
        progress = bingo_Utils.progress(this);
        progress.show();
    }

    public void killProgress() {
        if (progress != null) {
            progress.hide();
            progress.dismiss();
            progress.cancel();
        }
    }

    /**
     * Clears any leftover progress dialog, then reloads if a child screen was opened, so changes
     * made there show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        killProgress();
        if(isBack) setUp();
    }

    /**
     * Closes the menu and starts a new instance of this activity in the given mode, carrying
     * type_activity over.
     */
    private void openDetail(int type) {
        isBack = true;
        actionNav(false);
        Intent intent = new Intent(this, bingo_Chat_v2_AddActivity.class);
        intent.putExtra("enterType", type);
        intent.putExtra("type_activity", type_activity);
        startActivity(intent);
    }

    /**
     * Reloads the current user before deciding, so the emptiness check uses fresh arrays. An empty
     * array closes the menu and shows a toast instead of opening a list, and the callback
     * parameter bingoUser shadows the field, so the field is not updated here.
     */
    private void optionMenu(final int type){
        bingo_Utils.getUserByUserID(FirebaseAuth.getInstance().getCurrentUser().getUid(), new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User bingoUser) {
                if(type == 1){
                    if(bingoUser.user_friendsArray.size() > 0) openDetail(type);
                    else {
                        actionNav(false);
                        Toast.makeText(bingo_Chat_v2_AddActivity.this, getString(R.string.empty_friend), Toast.LENGTH_SHORT).show();
                    }
                } else if(type == 2){
                    if(bingoUser.user_invitedArray.size() > 0) openDetail(type);
                    else {
                        actionNav(false);
                        Toast.makeText(bingo_Chat_v2_AddActivity.this, getString(R.string.empty_invited), Toast.LENGTH_SHORT).show();
                    }
                } else if(type == 3){
                    if(bingoUser.user_inviteMeArray.size() > 0) openDetail(type);
                    else {
                        actionNav(false);
                        Toast.makeText(bingo_Chat_v2_AddActivity.this, getString(R.string.empty_invitedMe), Toast.LENGTH_SHORT).show();
                    }
                } else if(type == 4){
                    if(bingoUser.user_blockArray.size() > 0) openDetail(type);
                    else {
                        actionNav(false);
                        Toast.makeText(bingo_Chat_v2_AddActivity.this, getString(R.string.empty_block), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Menu entries go through optionMenu, which checks that the matching array is not empty, while
     * img_add opens mode 0 directly.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.img_more){
            actionNav(true);
        } else if(v.getId() == R.id.img_back){
            finish();
        } else if (v.getId() == R.id.linear_close || v.getId() == R.id.lbl_cancel) {
            actionNav(false);
        } else if (v.getId() == R.id.img_add) {
            openDetail(0);
        }  else if (v.getId() == R.id.lbl_friends) {
            optionMenu(1);
        } else if (v.getId() == R.id.lbl_invited) {
            optionMenu(2);
        } else if (v.getId() == R.id.lbl_invite_me || v.getId() == R.id.lbl_invites_header) {
            optionMenu(3);
        } else if (v.getId() == R.id.lbl_block) {
            optionMenu(4);
        } else if (v.getId() == R.id.frame_invite) {
            bingo_Utils.shareBingoPlus(bingo_Chat_v2_AddActivity.this);
        }
    }
}
