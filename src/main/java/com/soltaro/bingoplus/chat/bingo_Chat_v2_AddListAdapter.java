/*
 * Binds each user in the list to a row that shows username, chip count, photo, country flag and
 * full name, plus a set of action controls chosen by the enterType fixed at construction. Clicks
 * on the action area, block button, gift icon and chat area are all reported to the
 * ClickListListener as position, clicked view id and a third number. That number is enterType for
 * action and block, the chosen gift amount for gifts, and -1 for chat. Remove (type 1) and block
 * (type 0) first ask for confirmation in a popover. Gifting first loads the signed-in user, then
 * shows either a gift popover or an alert that offers an ad.
 */
package com.soltaro.bingoplus.chat;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_Gift;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_AutoTextSize;
import com.soltaro.bingoplus.utils.bingo_PopoverView;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;

public class bingo_Chat_v2_AddListAdapter extends ArrayAdapter<bingo_User> {
    /**
     * These view fields are overwritten on every getView call, so outside getView they refer to
     * the most recently bound row, not to any particular position.
     */
    LinearLayout linear_action;
    LinearLayout linear_chat;
    TextView lbl_flag;
    bingo_AutoTextSize lbl_username;
    TextView lbl_add;
    TextView lbl_detail;
    TextView lbl_coins;
    ImageView img_user;
    ImageView img_gift;
    Button btn_block;

    /**
     * Holds only the most recently shown popover. Every row and every popover type writes to this
     * field, and each confirm handler dismisses whatever it references at the moment of the click.
     */
    bingo_PopoverView bingoPopoverView;

    /**
     * Selects the row mode. 0 shows the add label with gift and block, 1 remove with gift, 2
     * cancel with gift, 3 accept with block, and 4 unblock alone. Any other value leaves the
     * action area, gift icon and block button hidden.
     */
    int enterType;
    private final ArrayList<bingo_User> arr_userList;
    bingo_Utils.ClickListListener clickListListener;
    bingo_Chat_v2_AddActivity addActivity;

    /**
     * The activity is kept as well as passed to super, because rows need its inflater, strings,
     * frame_main and openAd. The same list object goes to super and to arr_userList, which getView
     * indexes directly.
     */
    public bingo_Chat_v2_AddListAdapter(bingo_Chat_v2_AddActivity _activity, ArrayList<bingo_User> arr_userList,
                                  int _enterType, bingo_Utils.ClickListListener _clickListListener) {
        super(_activity, R.layout.adapter_chat_v2_add_list, arr_userList);
        clickListListener = _clickListListener;
        this.arr_userList = arr_userList;
        enterType = _enterType;
        addActivity = _activity;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) addActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final bingo_User user = arr_userList.get(position);
        // A new row is inflated on every call and the passed-in view is not used, so the fields
        // assigned next always belong to this row.
        final View rowView = inflater.inflate(R.layout.adapter_chat_v2_add_list, parent, false);
        lbl_username = rowView.findViewById(R.id.lbl_username);
        lbl_detail = rowView.findViewById(R.id.lbl_detail);
        lbl_coins = rowView.findViewById(R.id.lbl_coins);
        img_user = rowView.findViewById(R.id.img_user);
        img_gift = rowView.findViewById(R.id.img_gift);
        btn_block = rowView.findViewById(R.id.btn_block);
        lbl_flag = rowView.findViewById(R.id.lbl_flag);
        linear_action = rowView.findViewById(R.id.linear_action);
        lbl_add = rowView.findViewById(R.id.lbl_add);
        linear_chat = rowView.findViewById(R.id.linear_chat);

        lbl_username.setText(user.username);

        // The chip count is concatenated into a String because TextView.setText(int) would treat a
        // bare int as a string resource id.
        lbl_coins.setText(""+user.user_chip);
        setUserPhoto(user, img_user);

        lbl_detail.setText(user.user_name + " " + user.user_surname);
        // Both name parts must be non-null here. The detail line is hidden only when both are
        // empty; a name "Ana" with an empty surname still shows "Ana ".
        if(user.user_name.isEmpty() && user.user_surname.isEmpty()) {
            lbl_detail.setVisibility(View.GONE);
        } else {
            lbl_detail.setVisibility(View.VISIBLE);
        }

        // All optional controls are reset to GONE first, so each enterType branch below only has
        // to switch on what it needs.
        linear_action.setVisibility(View.GONE);
        img_gift.setVisibility(View.GONE);
        btn_block.setVisibility(View.GONE);

        if(enterType == 0) {
            lbl_add.setText(addActivity.getString(R.string.add));
            linear_action.setVisibility(View.VISIBLE);
            img_gift.setVisibility(View.VISIBLE);
            btn_block.setVisibility(View.VISIBLE);
        } else if(enterType == 1) {
            lbl_add.setText(addActivity.getString(R.string.remove));
            linear_action.setVisibility(View.VISIBLE);
            img_gift.setVisibility(View.VISIBLE);
        } else if(enterType == 2) {
            lbl_add.setText(addActivity.getString(R.string.cancel_s));
            linear_action.setVisibility(View.VISIBLE);
            img_gift.setVisibility(View.VISIBLE);
        } else if(enterType == 3) {
            lbl_add.setText(addActivity.getString(R.string.accept_me));
            linear_action.setVisibility(View.VISIBLE);
            btn_block.setVisibility(View.VISIBLE);
        } else if(enterType == 4) {
            lbl_add.setText(addActivity.getString(R.string.unblock));
            linear_action.setVisibility(View.VISIBLE);
        }

        lbl_flag.setText(bingo_Utils.localeToEmoji(user.user_countryID));

        linear_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only remove mode asks for confirmation; every other mode reports the click at
                // once with enterType as the third value.
                if(enterType == 1) {
                    final View popView = addActivity.getLayoutInflater().inflate(R.layout.view_popover_basic_action, parent, false);
                    final TextView lbl_info1 = popView.findViewById(R.id.lbl_info1);
                    final TextView lbl_info2 = popView.findViewById(R.id.lbl_info2);
                    final TextView lbl_action = popView.findViewById(R.id.lbl_action);
                    lbl_info1.setText(addActivity.getString(R.string.unadd_info_1));
                    lbl_info2.setText(addActivity.getString(R.string.unadd_info_2));
                    lbl_action.setText(addActivity.getString(R.string.unadd));
                    // The popover width is the measured width capped at 500, while the height is
                    // always 500; a measured 620 becomes 500 and a measured 300 stays 300.
                    int popWidth = popView.getMeasuredWidth();
                    if(popView.getMeasuredWidth() > 500) {
                        popWidth = 500;
                    }
                    lbl_action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View popv) {
                            bingoPopoverView.dismissPopover(true);
                            // v is the clicked action area, not the popover button, so the
                            // listener receives linear_action's id for both the direct and the
                            // confirmed path.
                            clickListListener.onClick(position, v.getId(), enterType);
                        }
                    });
                    bingoPopoverView = new bingo_PopoverView(addActivity, popView);
                    bingoPopoverView.setContentSizeForViewInPopover(new Point(popWidth, 500));
                    bingoPopoverView.setBackgroundColor(ContextCompat.getColor(addActivity, R.color.half_black));
                    // The popover is placed inside the activity's frame_main, anchored to the
                    // on-screen frame of the tapped view.
                    bingoPopoverView.showPopoverFromRectInViewGroup(addActivity.frame_main, bingo_PopoverView.getFrameForView(v), 15, true);

                } else {
                    clickListListener.onClick(position, v.getId(), enterType);
                }
            }
        });

        btn_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Block is visible in modes 0 and 3, but only mode 0 confirms; in mode 3 the tap
                // is reported immediately with enterType 3.
                if(enterType == 0) {
                    final View popView = addActivity.getLayoutInflater().inflate(R.layout.view_popover_basic_action, parent, false);
                    final TextView lbl_info1 = popView.findViewById(R.id.lbl_info1);
                    final TextView lbl_info2 = popView.findViewById(R.id.lbl_info2);
                    final TextView lbl_action = popView.findViewById(R.id.lbl_action);
                    lbl_info1.setText(addActivity.getString(R.string.block_info_1));
                    lbl_info2.setText(addActivity.getString(R.string.block_info_2));
                    lbl_action.setText(addActivity.getString(R.string.block));
                    int popWidth = popView.getMeasuredWidth();
                    if(popView.getMeasuredWidth() > 500) {
                        popWidth = 500;
                    }
                    lbl_action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View popv) {
                            bingoPopoverView.dismissPopover(true);
                            // As in the remove popover, the reported id is the block button's,
                            // taken from the outer click.
                            clickListListener.onClick(position, v.getId(), enterType);
                        }
                    });
                    bingoPopoverView = new bingo_PopoverView(addActivity, popView);
                    bingoPopoverView.setContentSizeForViewInPopover(new Point(popWidth, 500));
                    bingoPopoverView.setBackgroundColor(ContextCompat.getColor(addActivity, R.color.half_black));
                    bingoPopoverView.showPopoverFromRectInViewGroup(addActivity.frame_main, bingo_PopoverView.getFrameForView(v), 15, true);

                } else {
                    clickListListener.onClick(position, v.getId(), enterType);
                }
            }
        });

        img_gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gift flow needs the current sender's data, so it fetches the signed-in user
                // by UID and does the rest in the callback. A signed-in user is assumed here.
                bingo_Utils.getUserByUserID(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                        new bingo_Utils.GetUserListener() {
                            @Override
                            public void getUser(final bingo_User bingoUser) {
                                // The sender's gift allowance is derived from user_giftLimit; a
                                // GiftVal above zero opens the gift chooser, and zero or less
                                // leads to the alert.
                                bingo_Gift bingoGift = new bingo_Gift(bingoUser.user_giftLimit);
                                if(bingoGift.GiftVal > 0) {
                                    // The gift view receives both the sender (bingoUser) and the
                                    // row's user as recipient, and it reports the chosen amount
                                    // back through the inner listener.
                                    final View popView = bingo_Utils.giftView(addActivity, position, parent, bingoUser, user, new bingo_Utils.ClickListListener() {
                                        @Override
                                        public void onClick(int clickedPosition, int resourceID, int giftAmount) {
                                            bingoPopoverView.dismissPopover(true);
                                            // The amount reported here comes from the gift view, not
                                            // from enterType.
                                            clickListListener.onClick(position, img_gift.getId(), giftAmount);
                                        }
                                    });
                                    int popWidth = popView.getMeasuredWidth();
                                    if(popView.getMeasuredWidth() > 500) {
                                        popWidth = 500;
                                    }
                                    bingoPopoverView = new bingo_PopoverView(addActivity, popView);
                                    bingoPopoverView.setContentSizeForViewInPopover(new Point(popWidth, 500));
                                    bingoPopoverView.setBackgroundColor(ContextCompat.getColor(addActivity, R.color.half_black));
                                    bingoPopoverView.showPopoverFromRectInViewGroup(addActivity.frame_main, bingo_PopoverView.getFrameForView(v), 15, true);
                                } else {
                                    // Offers a yes/no alert with the less_chip_process message
                                    // instead of the gift chooser.
                                    bingo_Utils.showAlert(addActivity, addActivity.getString(R.string.yes), addActivity.getString(R.string.no), addActivity.getString(R.string.less_chip_process), 1, false,
                                    new bingo_Utils.ClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            // which == 1 is the "yes" choice.
                                            if (which == 1) {
                                                // The ad is opened for the sender loaded above, not
                                                // for the row's user.
                                                addActivity.openAd(3, bingoUser);
                                            }
                                        }
                                    });
                                }
                            }
                        });
            }
        });

        linear_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chat taps pass -1 as the third value whatever the enterType, which lets the
                // listener tell them apart from the action and block paths.
                clickListListener.onClick(position, linear_chat.getId(), -1);
            }
        });

        return rowView;
    }

    /**
     * Picks the image source in order: the placeholder drawable when the picture is hidden, the
     * photo URL with center crop when it is non-empty, and otherwise the placeholder again.
     */
    private void setUserPhoto(bingo_User user, ImageView imgUser) {
        try {
            float density = addActivity.getResources().getDisplayMetrics().density;
            // The hidden flag is checked first, so a hidden picture never loads even when a URL is
            // present.
            if(user.user_isHidePic) {
                Glide.with(addActivity)
                        .load(ContextCompat.getDrawable(addActivity, R.drawable.foxy))
                        .into(imgUser);
            } else if(user.user_photoURL != null && !user.user_photoURL.isEmpty()) {
                Glide.with(addActivity)
                        .load(user.user_photoURL)
                        .centerCrop()
                        .into(imgUser);
            } else {
                Glide.with(addActivity)
                        .load(ContextCompat.getDrawable(addActivity, R.drawable.foxy))
                        .into(imgUser);
            }
        } catch (Exception e) {
        }
    }
}
