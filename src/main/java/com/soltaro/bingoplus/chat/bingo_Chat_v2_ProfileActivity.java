/*
 * Shows another user's profile and lets the signed-in user act on it. onCreate reads the target
 * user id from the intent. setUser then loads the signed-in user, and updateChatUser loads the
 * target, fills the views and fetches the conversation document at bingo_chat/{own
 * id}/chat_list/{target id}. Nearly every action reads the shared fields bingoUser and chatUser,
 * which stay null until both loads finish. onClick dispatches friend changes, gifts, note saving,
 * chat clearing, blocking and reporting; friend changes and sent gifts reload user data so labels
 * and counts stay current.
 */
package com.soltaro.bingoplus.chat;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_BaseActivity;
import com.soltaro.bingoplus.objects.bingo_Convo;
import com.soltaro.bingoplus.objects.bingo_Gift;
import com.soltaro.bingoplus.objects.bingo_Report;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_PopoverView;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class bingo_Chat_v2_ProfileActivity extends bingo_BaseActivity implements View.OnClickListener {

    bingo_User chatUser;
    bingo_User bingoUser;
    TextView lbl_username, lbl_name, lbl_flag;
    TextView lbl_chips;
    ImageView img_back;
    ImageView img_photo;
    ImageView img_zoom;
    /**
     * Tracks which photo variant is showing. It starts true because setChatUser first loads the
     * photo with the same arguments zoom uses in its true state, and each tap flips it.
     */
    boolean isZoom = true;
    ScrollView scroll_user_info;
    TextView lbl_user_info;
    ScrollView scroll_extra_info;
    EditText txt_info;
    TextView lbl_send_gift;
    TextView lbl_second;
    TextView lbl_blockUser;
    FrameLayout frame_delete;
    FrameLayout frame_main;
    TextView lbl_send;
    LinearLayout linear_info_line;
    /**
     * Friend relation picked in setChatUser: 0 none, 1 friend, 2 invited by us, 3 invited us.
     * secondAction branches on it.
     */
    int userType = 0;
    LinearLayout linear_info;
    private bingo_PopoverView bingoPopoverView;
    /**
     * Holds only the most recent dialog from showProgress, so killProgress closes only that one.
     */
    private Dialog progress;
    /**
     * Read from the intent extras. The value 102 switches the activity to a dialog theme.
     */
    private int type_activity = 0;
    /**
     * Set only when the conversation document exists and parses. setUserConvo reads it to prefill
     * the note field.
     */
    private bingo_Convo bingoConvo;
    FrameLayout frame_report;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Extras are read before super.onCreate so the theme can be chosen first; setTheme has to
        // run before the content view is inflated to take effect.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            this.type_activity = extras.getInt("type_activity");
            if (type_activity == 102) {
                setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
            }
        }


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bingo_chat_v2_profile);

        build();

        // Without extras there is no target user id, so the activity closes right after the views
        // are built.
        if (extras != null) {
            String userId = extras.getString("user_id");
            setUser(userId);
        } else {
            finish();
        }


    }

    private void build() {
        lbl_username = findViewById(R.id.lbl_username);
        lbl_name = findViewById(R.id.lbl_name);
        lbl_flag = findViewById(R.id.lbl_flag);
        lbl_chips = findViewById(R.id.lbl_chips);
        img_back = findViewById(R.id.img_back);
        img_photo = findViewById(R.id.img_photo);
        img_zoom = findViewById(R.id.img_zoom);

        scroll_user_info = findViewById(R.id.scroll_user_info);
        lbl_user_info = findViewById(R.id.lbl_user_info);
        scroll_extra_info = findViewById(R.id.scroll_extra_info);
        txt_info = findViewById(R.id.txt_info);
        lbl_send_gift = findViewById(R.id.lbl_send_gift);
        lbl_second = findViewById(R.id.lbl_second);
        lbl_blockUser = findViewById(R.id.lbl_blockUser);
        frame_delete = findViewById(R.id.frame_delete);
        frame_main = findViewById(R.id.frame_main);
        lbl_send = findViewById(R.id.lbl_send);
        linear_info_line = findViewById(R.id.linear_info_line);
        linear_info = findViewById(R.id.linear_info);

        frame_report = findViewById(R.id.frame_report);


        // The watcher's callbacks are empty, so edits to the note are only saved through lbl_send.
        txt_info.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable) {

            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {

            }
        });

        // The save button is visible only while the note field has focus; a successful save clears
        // focus, which hides it again.
        txt_info.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    lbl_send.setVisibility(View.VISIBLE);
                } else {
                    lbl_send.setVisibility(View.GONE);
                }
            }
        });

        onClickFunction();

    }

    private void onClickFunction() {
        img_back.setOnClickListener(this);
        img_zoom.setOnClickListener(this);
        lbl_send_gift.setOnClickListener(this);
        lbl_second.setOnClickListener(this);
        lbl_blockUser.setOnClickListener(this);
        frame_delete.setOnClickListener(this);
        lbl_send.setOnClickListener(this);
        frame_report.setOnClickListener(this);
    }


    /**
     * Loads the signed-in user first, because updateChatUser and setChatUser read bingoUser's id
     * and friend lists. The progress dialog opened here is closed either on this failure path or
     * at the start of the updateChatUser callback. Friend actions call this again to refresh both
     * users and the friend label.
     */
    private void setUser(final String userId) {

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        showProgress();
        bingo_Utils.getUserByUserID(firebaseUser.getUid(), new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User user) {
                if (user != null) {
                    bingoUser = user;
                    updateChatUser(userId);
                } else {
                    killProgress();
                    finish();
                }
            }
        });
    }

    /**
     * Loads the target user, shows it, then reads the conversation document. When the document is
     * missing, the note section and delete button are hidden, which also keeps saveUserNote and
     * deleteAction, both Firestore updates, from running against a document that does not exist.
     * Sending a gift calls this again to refresh the shown chip count.
     */
    private void updateChatUser(String userId) {
        bingo_Utils.getUserByUserID(userId, new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User user) {
                killProgress();
                if (user != null) {
                    chatUser = user;
                    setChatUser();
                    FirebaseFirestore.getInstance()
                            .collection("bingo_chat")
                            .document(bingoUser.user_id)
                            .collection("chat_list")
                            .document(chatUser.user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult().exists()) {
                                    bingo_Convo convo = task.getResult().toObject(bingo_Convo.class);
                                    if (convo != null) {
                                        bingoConvo = convo;
                                        setUserConvo();
                                    }
                                    linear_info.setVisibility(View.VISIBLE);
                                    // The delete button appears only when the conversation still
                                    // has a last message; once deleteAction clears it, later loads
                                    // keep the button hidden.
                                    if (convo.convo_last_message.isEmpty()) {
                                        frame_delete.setVisibility(View.GONE);
                                    } else {
                                        frame_delete.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    frame_delete.setVisibility(View.GONE);
                                    linear_info.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                } else {
                    finish();
                }
            }
        });
    }

    private void setUserConvo() {
        // An empty stored note leaves whatever the field already holds.
        if (!bingoConvo.convo_user_info.isEmpty()) {
            txt_info.setText(bingoConvo.convo_user_info);
        }
    }

    private void setChatUser() {

        // With no public info, the info block and its divider are hidden, and the note box takes a
        // different corner drawable to match.
        if (chatUser.user_info.isEmpty()) {
            scroll_user_info.setVisibility(View.GONE);
            scroll_extra_info.setBackground(ContextCompat.getDrawable(this, R.drawable.corner_chat_button));
            linear_info_line.setVisibility(View.GONE);
        } else {
            scroll_user_info.setVisibility(View.VISIBLE);
            linear_info_line.setVisibility(View.VISIBLE);
            scroll_extra_info.setBackground(ContextCompat.getDrawable(this, R.drawable.corner_chat_button_down));
            lbl_user_info.setText(chatUser.user_info);
        }
        // The zoom toggle appears only for a non-null, non-empty photo URL on a user whose picture
        // is not hidden.
        if (chatUser.user_photoURL != null) {
            if (chatUser.user_photoURL.isEmpty()) {
                img_zoom.setVisibility(View.GONE);
            } else if (chatUser.user_isHidePic) {
                img_zoom.setVisibility(View.GONE);
            } else {
                img_zoom.setVisibility(View.VISIBLE);
            }
        } else {
            img_zoom.setVisibility(View.GONE);
        }

        lbl_chips.setText("" + chatUser.user_chip);
        lbl_name.setText(chatUser.user_name + " " + chatUser.user_surname);
        lbl_username.setText(chatUser.username);
        lbl_flag.setText(bingo_Utils.localeToEmoji(chatUser.user_countryID));
        bingo_Utils.setUserPhoto(this, chatUser, img_photo, 0, 1, R.drawable.new_bingo_fox_with_logo, true);


        // Lists are checked in the order friends, invited, invite-me, so the first match wins. For
        // example, an id found in both user_friendsArray and user_invitedArray gives userType 1
        // and the remove-friend label.
        if (bingoUser.user_friendsArray.contains(chatUser.user_id)) {
            lbl_second.setText(getString(R.string.remove_friend_title));
            userType = 1;
        } else if (bingoUser.user_invitedArray.contains(chatUser.user_id)) {
            lbl_second.setText(getString(R.string.cancel_friend_title));
            userType = 2;
        } else if (bingoUser.user_inviteMeArray.contains(chatUser.user_id)) {
            lbl_second.setText(getString(R.string.accept_friend_title));
            userType = 3;
        } else {
            lbl_second.setText(getString(R.string.add_friend_title));
            userType = 0;
        }

    }

    /**
     * Only removing a friend asks for confirmation through a popover anchored at lbl_second; the
     * other three relations act at once. After a change, setUser reloads both users so the label
     * and userType reflect the new relation. In the remove branch, the reload runs whatever
     * isReady reports.
     */
    private void secondAction() {
        if (userType == 1) {
            basicActionPopover(this, getString(R.string.unadd_info_1),
                    getString(R.string.unadd_info_2), getString(R.string.unadd),
                    frame_main, lbl_second, 220, new bingo_Utils.CheckListener() {
                        @Override
                        public void onCheck(boolean isReady) {
                            if (isReady) {
                                unaddFunction(bingoUser, chatUser, new bingo_Utils.CheckListener() {
                                    @Override
                                    public void onCheck(boolean isReady) {
                                        setUser(chatUser.user_id);
                                    }
                                });
                            }
                        }
                    });

        } else if (userType == 2) {

            cancelInviteFunction(bingoUser, chatUser, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean isReady) {
                    if (isReady) {
                        setUser(chatUser.user_id);
                    }
                }
            });

        } else if (userType == 3) {

            acceptInviteFunction(bingoUser, chatUser, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean isReady) {
                    if (isReady) {
                        setUser(chatUser.user_id);
                    }
                }
            });

        } else {
            addFunction(bingoUser, chatUser, new bingo_Utils.CheckListener() {
                @Override
                public void onCheck(boolean isReady) {
                    if (isReady) {
                        setUser(chatUser.user_id);
                    }
                }
            });
        }

    }

    /**
     * Each call creates a fresh dialog and overwrites the field, so an earlier dialog stays open
     * unless it was closed first.
     */
    public void showProgress() {
        progress = bingo_Utils.progress(this);
        progress.show();
    }

    /**
     * Safe to call when nothing has been shown yet, since a null field is skipped.
     */
    public void killProgress() {
        if (progress != null) {
            progress.hide();
            progress.dismiss();
            progress.cancel();
        }
    }

    /**
     * Each tap reloads the photo with the other variant and flips the icon and isZoom together;
     * the icon and flag must change as a pair to stay in step.
     */
    private void zoom() {
        if (isZoom) {
            img_zoom.setImageResource(R.drawable.zoom_in);
            bingo_Utils.setUserPhoto(this, chatUser, img_photo, 0, 0, R.drawable.new_bingo_fox_with_logo, true);
            isZoom = false;
        } else {
            bingo_Utils.setUserPhoto(this, chatUser, img_photo, 0, 1, R.drawable.new_bingo_fox_with_logo, true);
            img_zoom.setImageResource(R.drawable.zoom_out);
            isZoom = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any progress dialog left open while another screen covered this one.
        killProgress();
    }

    private void backAction() {
        killProgress();
        finish();
    }

    /**
     * Fetches the signed-in user again rather than using bingoUser, so the gift limit comes from
     * current data. A positive GiftVal opens the gift picker in a popover; otherwise an alert
     * offers openAd when option 1 is chosen.
     */
    private void openGift() {

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        bingo_Utils.getUserByUserID(firebaseUser.getUid(), new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User user) {
                if (user == null) {
                    bingo_Utils.showAlert_basic(bingo_Chat_v2_ProfileActivity.this, getString(R.string.general_error));
                    return;
                }

                bingo_Gift gift = new bingo_Gift(user.user_giftLimit);

                if (gift.GiftVal > 0) {
                    View view = bingo_Utils.giftView(bingo_Chat_v2_ProfileActivity.this, 0, frame_main, user,
                            chatUser,
                            new bingo_Utils.ClickListListener() {
                                @Override
                                public void onClick(int row, int viewId, int giftAmount) {
                                    // The popover is assigned below, before it is shown, so it
                                    // already exists when a gift is tapped.
                                    bingoPopoverView.dismissPopover(true);
                                    bingo_Utils.sendGift(bingo_Chat_v2_ProfileActivity.this, giftAmount, chatUser, user,
                                            new bingo_Utils.CheckListener() {
                                                @Override
                                                public void onCheck(boolean isReady) {
                                                    if (isReady) {
                                                        // Reloading the target user after a successful gift
                                                        // refreshes the chips label and the conversation
                                                        // state.
                                                        updateChatUser(chatUser.user_id);
                                                        Toast.makeText(bingo_Chat_v2_ProfileActivity.this, getString(R.string.gift_success_message), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                }
                            });

                    // Popover width is the measured width capped at 500, and height is fixed at
                    // 500. For example, a measured width of 720 becomes 500, while 300 stays 300.
                    int width = view.getMeasuredWidth();

                    if (view.getMeasuredWidth() > 500) {
                        width = 500;
                    }

                    bingoPopoverView = new bingo_PopoverView(bingo_Chat_v2_ProfileActivity.this, view);
                    bingoPopoverView.setContentSizeForViewInPopover(new Point(width, 500));
                    bingoPopoverView.setBackgroundColor(ContextCompat.getColor(bingo_Chat_v2_ProfileActivity.this, R.color.half_black));
                    bingoPopoverView.showPopoverFromRectInViewGroup(frame_main,
                            bingo_PopoverView.getFrameForView(lbl_send_gift),
                            15, true);

                } else {
                    bingo_Utils.showAlert(bingo_Chat_v2_ProfileActivity.this, getString(R.string.yes), getString(R.string.no),
                            getString(R.string.less_chip_process), 1, false, new bingo_Utils.ClickListener() {
                                @Override
                                public void onClick(int index) {
                                    if (index == 1) {
                                        openAd(3, user);
                                    }
                                }
                            });
                }


            }
        });


    }

    /**
     * Writes the note field into convo_user_info of the conversation document. Focus is cleared
     * and a toast shown only on success; a failed write leaves the text as typed.
     */
    private void saveUserNote() {
        String userInfo = txt_info.getText().toString();

        FirebaseFirestore.getInstance()
                .collection("bingo_chat")
                .document(bingoUser.user_id)
                .collection("chat_list")
                .document(chatUser.user_id)
                .update("convo_user_info", userInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    txt_info.clearFocus();
                    Toast.makeText(bingo_Chat_v2_ProfileActivity.this, getString(R.string.saved_chat_user_info), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void deleteChat() {
        // deleteAction runs on every callback from this popover; isReady is not checked.
        basicActionPopover(this,
                getString(R.string.delete_info_1), getString(R.string.delete_info_2),
                getString(R.string.delete), frame_main,
                frame_delete, 120,
                new bingo_Utils.CheckListener() {
                    @Override
                    public void onCheck(boolean isReady) {
                        deleteAction();
                    }
                });
    }

    /**
     * Clears the conversation for this user only: the last message is emptied and the initial time
     * and date are moved to now. The stored time is 100 below the current interval value. Two
     * separate getNew_interval calls feed the number and the date string.
     */
    private void deleteAction() {
        long date = bingo_Utils.getNew_interval();
        String stringDate = bingo_Utils.getStringByDate("dd MM/yyyy HH:mm:ss", bingo_Utils.getDateFromTimeStamp(bingo_Utils.getNew_interval()));

        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put("convo_initial_time", (date - 100));
        updateMap.put("convo_initial_date", stringDate);
        updateMap.put("convo_last_message", "");

        FirebaseFirestore.getInstance()
                .collection("bingo_chat")
                .document(bingoUser.user_id)
                .collection("chat_list")
                .document(chatUser.user_id)
                .update(updateMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Hiding the button here matches what updateChatUser would decide on the next
                // load, since the last message is now empty.
                if (task.isSuccessful()) {
                    frame_delete.setVisibility(View.GONE);
                    Toast.makeText(bingo_Chat_v2_ProfileActivity.this, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void blockUser() {
        basicActionPopover(this,
                getString(R.string.block_info_1), getString(R.string.block_info_2),
                getString(R.string.block), frame_main,
                lbl_blockUser, 200, new bingo_Utils.CheckListener() {
                    @Override
                    public void onCheck(boolean isReady) {
                        blockAction();
                    }
                });
    }

    /**
     * A successful block closes the profile, because the target is no longer someone to act on.
     */
    private void blockAction() {
        blockFunction(bingoUser, chatUser, new bingo_Utils.CheckListener() {
            @Override
            public void onCheck(boolean isReady) {
                if (isReady) {
                    finish();
                }
            }
        });
    }

    /**
     * Builds the report with both users' ids and names plus a readable date and an interval
     * timestamp. reportPopover, anchored at frame_report, handles confirmation and sending; a
     * toast appears only when it reports success.
     */
    private void reportUser() {
        bingo_Report bingoReport = new bingo_Report();
        bingoReport.report_toUserId = chatUser.user_id;
        bingoReport.report_complainant = bingoUser.user_id;
        bingoReport.report_toUserName = chatUser.username;
        bingoReport.report_complainantName = bingoUser.username;
        bingoReport.report_date = bingo_Utils.getCurrentDate("dd MM/yyyy HH:mm", new Date());
        bingoReport.report_time = bingo_Utils.getNew_interval();

        reportPopover(this, frame_main, frame_report, bingoReport, new bingo_Utils.CheckListener() {
            @Override
            public void onCheck(boolean isReady) {
                if (isReady) {
                    Toast.makeText(bingo_Chat_v2_ProfileActivity.this, getString(R.string.complaint), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Every view handled here is registered in onClickFunction, so any new button must be added in
     * both places.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.img_back) {
            backAction();
        } else if (view.getId() == R.id.img_zoom) {
            zoom();
        } else if (view.getId() == R.id.lbl_send_gift) {
            openGift();
        } else if (view.getId() == R.id.lbl_send) {
            // The save button is hidden at once, before the write completes; on failure it stays
            // hidden until the field regains focus.
            bingo_Utils.bingo_hideKeyboard(this);
            saveUserNote();
            lbl_send.setVisibility(View.GONE);
        } else if (view.getId() == R.id.frame_delete) {
            deleteChat();
        } else if (view.getId() == R.id.lbl_blockUser) {
            blockUser();
        } else if (view.getId() == R.id.frame_report) {
            reportUser();
        } else if (view.getId() == R.id.lbl_second) {
            secondAction();
        }
    }
}
