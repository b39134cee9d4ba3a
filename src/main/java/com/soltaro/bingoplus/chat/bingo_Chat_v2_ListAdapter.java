/*
 * Builds rows of a conversation list, each with the other user's name and photo, a last-message
 * preview, a read indicator and a gift icon. Photo and list-button taps go to this adapter's
 * onClick, which reads the row position from the view's tag and forwards it with an amount of 0.
 * Gift taps fetch the current user again, check both block lists, and then open either a popover
 * gift picker that forwards the chosen amount or an alert offering an ad. Conversation types 12
 * and 21 hide the gift icon and the eye, and they use the fixed foxy image.
 */
package com.soltaro.bingoplus.chat;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_Convo;
import com.soltaro.bingoplus.objects.bingo_Gift;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_PopoverView;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;

/**
 * A single listener instance serves the photo and the list button of every row, and the tag set on
 * each view tells the rows apart.
 */
public class bingo_Chat_v2_ListAdapter extends ArrayAdapter<bingo_Convo> implements View.OnClickListener {
    public ArrayList<bingo_Convo> arr_chatList;
    bingo_Chat_v2_MainActivity activity;
    bingo_Utils.ClickListListener clickListListener;
    /**
     * Holds the latest gift popover, and the gift callback dismisses whichever popover this field
     * refers to at that moment.
     */
    bingo_PopoverView bingoPopoverView;
    TextView lbl_username,lbl_detail;
    ImageView img_user,img_gift,img_eye;
    Button btn_list;
    LinearLayout linear_main;



    public bingo_Chat_v2_ListAdapter(bingo_Chat_v2_MainActivity activity, ArrayList<bingo_Convo> arr_chatList, bingo_Utils.ClickListListener clickListListener) {
        super(activity, R.layout.adapter_chat_v2_list, arr_chatList);
        this.arr_chatList = arr_chatList;
        this.activity = activity;
        this.clickListListener = clickListListener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bingo_Convo chat = arr_chatList.get(position);

        View rowView = inflater.inflate(R.layout.adapter_chat_v2_list, parent, false);
        lbl_username = rowView.findViewById(R.id.lbl_username);
        lbl_detail = rowView.findViewById(R.id.lbl_detail);
        img_user = rowView.findViewById(R.id.img_user);
        img_gift = rowView.findViewById(R.id.img_gift);
        btn_list = rowView.findViewById(R.id.btn_list);
        linear_main = rowView.findViewById(R.id.linear_main);
        img_eye = rowView.findViewById(R.id.img_eye);


        // Positions are stored as Integer tags, which onClick casts back. img_gift also gets a
        // tag, but its own click listener captures position directly.
        btn_list.setTag(position);
        img_gift.setTag(position);
        img_user.setTag(position);
        img_user.setOnClickListener(this);
        btn_list.setOnClickListener(this);





        // convo_user must be non-null, because its fields feed both the name and the photo.
        lbl_username.setText(chat.convo_user.username);

        setUserPhoto(chat.convo_user,img_user,chat.convo_user_type);

        // These defaults reset the preview to normal gray. Only an unread message from the other
        // party switches it to bold black below.
        lbl_detail.setTextColor(activity.getColor(R.color.gray_new_dark));
        lbl_detail.setTypeface(null, Typeface.NORMAL);



        // When the last sender is the conversation's other user, the eye is hidden and boldness
        // marks unread. Otherwise the eye image reflects convo_check_read.
        if (chat.convo_message_sender.equals(chat.convo_user_id)){
            img_eye.setVisibility(View.GONE);

            if(chat.convo_isread){
                lbl_detail.setTextColor(activity.getColor(R.color.gray_new_dark));
                lbl_detail.setTypeface(null, Typeface.NORMAL);
            }else {
                lbl_detail.setTextColor(activity.getColor(R.color.black));
                lbl_detail.setTypeface(null, Typeface.BOLD);





            }
        }else {

            if(chat.convo_user_type == 12 || chat.convo_user_type == 21){
                img_eye.setVisibility(View.GONE);
            }else {
                img_eye.setVisibility(View.VISIBLE);
            }

            if(chat.convo_check_read){
                img_eye.setImageResource(R.drawable.new_eye_open);
            }else {
                img_eye.setImageResource(R.drawable.new_eye_close);


            }
        }

        img_gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user record is fetched again at tap time, so the block lists and gift limit
                // checked below are current.
                bingo_Utils.getUserByUserID(activity.bingoUser.user_id, new bingo_Utils.GetUserListener() {
                    @Override
                    public void getUser(bingo_User bingoUser) {
                        //check under blocking friend

                        if(bingoUser.user_blockArray.contains(chat.convo_user.user_id) || bingoUser.user_blockMeArray.contains(chat.convo_user.user_id)){
                            Toast.makeText(activity, activity.getString(R.string.unavaliable_user,chat.convo_user.username), Toast.LENGTH_SHORT).show();

                        }else {


                            //can send gift
                            bingo_Gift gift = new bingo_Gift(bingoUser.user_giftLimit);
                            // A positive GiftVal opens the picker, while zero or a negative value
                            // falls through to the ad alert.
                            if (gift.GiftVal > 0) {
                                View layoutGiftView = bingo_Utils.giftView(activity, position, parent, bingoUser, chat.convo_user, new bingo_Utils.ClickListListener() {
                                    @Override
                                    public void onClick(int row, int viewId, int giftAmount) {
                                        // The popover is dismissed before forwarding, and the row
                                        // reports img_gift's id with the amount chosen in the gift
                                        // view.
                                        bingoPopoverView.dismissPopover(true);
                                        clickListListener.onClick(position, img_gift.getId(), giftAmount);
                                    }
                                });
                                // The popover width comes from the gift view's measured width, and
                                // its height is fixed at 500.
                                int layoutWidth = layoutGiftView.getMeasuredWidth();
                                bingoPopoverView = new bingo_PopoverView(activity, layoutGiftView);
                                bingoPopoverView.setContentSizeForViewInPopover(new Point(layoutWidth, 500));
                                bingoPopoverView.setBackgroundColor(ContextCompat.getColor(activity, R.color.half_black));
                                // The popover is anchored to the tapped gift icon's frame inside
                                // the activity's frame_main, using 15 and true as passed here.
                                bingoPopoverView.showPopoverFromRectInViewGroup(activity.frame_main, bingo_PopoverView.getFrameForView(v), 15, true);
                            } else {
                                //not enough chips: offer an ad

                                bingo_Utils.showAlert(activity, activity.getString(R.string.yes), activity.getString(R.string.no), activity.getString(R.string.less_chip_process), 1, false, new bingo_Utils.ClickListener() {
                                    @Override
                                    public void onClick(int v_id) {
                                        // Only result id 1 opens the ad, and any other result
                                        // closes the alert without action.
                                        if (v_id == 1) {
                                            activity.openAd(3,bingoUser);

                                        }
                                    }
                                });


                            }
                        }


                    }
                });
            }
        });

        // This visibility rule for the gift icon is independent of the click listener set above,
        // which stays attached either way.
        if(chat.convo_user_type == 12 || chat.convo_user_type == 21){
            img_gift.setVisibility(View.GONE);
        }else {
            img_gift.setVisibility(View.VISIBLE);
        }
        // Requires a non-null convo_last_message. An empty one overrides the earlier eye setting
        // with INVISIBLE and shows a placeholder string instead.
        if (chat.convo_last_message.isEmpty()){
            img_eye.setVisibility(View.INVISIBLE);
            lbl_detail.setText(activity.getString(R.string.empty_message));
        }else {
            lbl_detail.setText(chat.convo_last_message);
        }




        return rowView;
    }
    /**
     * The foxy drawable covers types 12 and 21, hidden pictures and missing URLs. For example,
     * user_isHidePic true shows foxy even when a photo URL exists. Any exception is swallowed,
     * leaving the layout's image in place.
     */
    private void setUserPhoto(bingo_User user, ImageView img_user, int convo_user_type) {
        try {
            if(convo_user_type == 12 || convo_user_type == 21){
                Glide.with(activity).load(ContextCompat.getDrawable(activity, R.drawable.foxy)).into(img_user);
            }else {

                if(user.user_isHidePic){
                    Glide.with(activity).load(ContextCompat.getDrawable(activity, R.drawable.foxy)).into(img_user);

                }else if(user.user_photoURL != null && !user.user_photoURL.isEmpty()){
                    Glide.with(activity).load(user.user_photoURL).centerCrop().into(img_user);
                }else {
                    Glide.with(activity).load(ContextCompat.getDrawable(activity, R.drawable.foxy)).into(img_user);
                }
            }

        } catch (Exception e) {
        }


    }
    @Override
    public void onClick(View v) {



        // Only views given an Integer tag above register this listener. The amount is 0 because
        // photo and list taps carry no gift amount.
        int pos = (Integer) v.getTag();
        clickListListener.onClick(pos,v.getId(),0);


    }
}
