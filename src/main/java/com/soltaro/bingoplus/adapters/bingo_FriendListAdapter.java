/*
 * Binds a list of users into friend_list_view rows showing the username, online or last-online
 * text, a flag emoji and a Glide-loaded photo. The kind passed at construction picks the two
 * action icons. Kind 1 is gift and delete-chat, kind 2 is accept and reject, and kind 3 is re-add
 * with the second action hidden. Every tappable view in a row gets its bind position as tag and
 * this adapter as click listener. onClick reads that tag back and passes the tapped view's id and
 * the user to OnUserClickListener, so the caller tells the actions apart by resource id.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.imageview.ShapeableImageView;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_ChatDictionary;
import com.soltaro.bingoplus.objects.bingo_Chats;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class bingo_FriendListAdapter extends RecyclerView.Adapter<bingo_FriendListAdapter.UserViewHolder> implements View.OnClickListener {
    public OnUserClickListener userClickListener;
    public List<bingo_User> bingo_userList;
    public bingo_User selfUser;
    private Context mContext;
    /**
     * Only values 1, 2 and 3 change the action icons. Any other value leaves the layout's own
     * images.
     */
    private int kind = 0;
    public bingo_FriendListAdapter(Context context, List<bingo_User> users, bingo_User user, OnUserClickListener listener, int kind) {
        mContext = context;
        selfUser = user;
        bingo_userList = users;
        userClickListener = listener;
        this.kind = kind;
    }

    @Override
    public UserViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_list_view, parent, false);
        return new UserViewHolder(v);
    }

    /**
     * Collects the values of chats_chat, sorts them with ASCENDING_COMPARATOR and shows the
     * element that sorts last. With a null or empty map, get(-1) throws. Every exception is
     * swallowed, so lbl_chat is then left as it was.
     */
    private void showLastMessage(bingo_Chats chats, TextView lbl_chat) {
        try {
            ArrayList<bingo_ChatDictionary> chatList = new ArrayList<>();
            if (chats.chats_chat != null && chats.chats_chat.size() > 0) {
                for (String key : chats.chats_chat.keySet()) {
                    chatList.add(chats.chats_chat.get(key));
                }
            }
            Collections.sort(chatList, bingo_ChatDictionary.ASCENDING_COMPARATOR);
            bingo_ChatDictionary last = chatList.get(chatList.size() - 1);
            // If selfUser received the last message, it is shown as is. Otherwise selfUser sent
            // it, so the R.string.you text is put in front.
            lbl_chat.setText(last.chat_reciver.equals(this.selfUser.user_id) ? last.chat_message : mContext.getString(R.string.you) + last.chat_message);
            // A read last message is drawn in half_trans_gray and an unread one in text_color.
            if (last.chat_isread)
                lbl_chat.setTextColor(ContextCompat.getColor(mContext, R.color.half_trans_gray));
            else
                lbl_chat.setTextColor(ContextCompat.getColor(mContext, R.color.text_color));
        } catch (Exception ex) {

        }
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, int i) {
        bingo_User user = bingo_userList.get(i);
        holder.lbl_username.setText(user.username);
        // An online user gets the green "online" string. Otherwise the raw user_last_online_date
        // text is shown in dark gray.
        if (user.user_isonline) {
            holder.lbl_info.setTextColor(ContextCompat.getColor(mContext, R.color.bingo_green));
            holder.lbl_info.setText(mContext.getString(R.string.online));
        } else {
            holder.lbl_info.setTextColor(ContextCompat.getColor(mContext, R.color.gray_new_dark));
            holder.lbl_info.setText(user.user_last_online_date);
        }
        holder.lbl_flag.setText(bingo_Utils.localeToEmoji(user.user_countryID));

        // Any exception while starting the Glide load is swallowed, and the image view is left as
        // it was.
        try {
            // A hidden picture or a null or empty URL shows the foxy drawable.
            if (user.user_isHidePic || user.user_photoURL == null || user.user_photoURL.isEmpty())
                Glide.with(mContext).load(ContextCompat.getDrawable(mContext, R.drawable.foxy)).into(holder.img_photo);
            else {
                // 8dp in pixels: density 2.75 gives 22 px.
                int radius = (int) (mContext.getResources().getDisplayMetrics().density * 8);
                Glide.with(mContext).load(user.user_photoURL).transform(new CenterCrop(), new RoundedCorners(radius)).into(holder.img_photo);
            }
        } catch (Exception exFile) {
        }

        // The tag is rewritten on every bind, so a recycled holder always reports its current
        // position. onClick casts it back to int.
        holder.img_photo.setTag(i);
        holder.img_photo.setOnClickListener(this);
        holder.linear_text.setTag(i);
        holder.linear_text.setOnClickListener(this);

        holder.linear_a.setTag(i);
        holder.linear_a.setOnClickListener(this);
        holder.linear_b.setTag(i);
        holder.linear_b.setOnClickListener(this);

        // kind never changes after construction, so hiding linear_b for kind 3 holds for every row
        // this adapter binds.
        if (kind == 1) {
            holder.img_a.setImageResource(R.drawable.new_send_gift);
            holder.img_b.setImageResource(R.drawable.new_delete_chat);
        } else if (kind == 2) {
            holder.img_a.setImageResource(R.drawable.new_accept_friend);
            holder.img_b.setImageResource(R.drawable.new_reject);
        } else if (kind == 3) {
            holder.img_a.setImageResource(R.drawable.new_re_add);
            holder.linear_b.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return bingo_userList.size();
    }

    @Override
    public void onClick(View view) {
        // The tag is the Integer set in onBindViewHolder. A view without a tag would make this
        // cast throw.
        int index = (int) view.getTag();
        bingo_User user = bingo_userList.get(index);
        userClickListener.onUserClick(view.getId(), user);
    }

    public interface OnUserClickListener {
        void onUserClick(int resourceId, bingo_User user);
    }

    /**
     * Looks up the row's views once per inflated row so binds can reuse them.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout linear_text, linear_a, linear_b;
        public ShapeableImageView img_photo;
        public ImageView img_a, img_b;
        public TextView lbl_username, lbl_info, lbl_flag, lbl_a, lbl_b;

        public UserViewHolder(final View view) {
            super(view);
            linear_text = view.findViewById(R.id.linear_text);
            img_photo = view.findViewById(R.id.img_photo_chat);
            lbl_username = view.findViewById(R.id.lbl_username);
            lbl_flag = view.findViewById(R.id.lbl_flag);
            lbl_info = view.findViewById(R.id.lbl_info);
            linear_a = view.findViewById(R.id.linear_a);
            linear_b = view.findViewById(R.id.linear_b);
            img_a = view.findViewById(R.id.img_a);
            img_b = view.findViewById(R.id.img_b);
            lbl_a = view.findViewById(R.id.lbl_a);
            lbl_b = view.findViewById(R.id.lbl_b);
        }
    }
}
