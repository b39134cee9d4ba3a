/*
 * Binds a list of bingo_Chats to RecyclerView rows that show the other user's name, online state
 * or latest message, country flag and photo. onCreateViewHolder inflates chat_list_view and
 * UserViewHolder looks up its child views once. onBindViewHolder then fills them and tags the
 * photo and the text area with the row position. The adapter is the click listener for both views:
 * onClick reads the tag back, finds the chat and passes the clicked view's id to
 * OnItemClickListener, so the caller can tell a photo tap from a text tap. selfUser decides how
 * the latest message is labelled and coloured.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class bingo_ChatListAdapter extends RecyclerView.Adapter<bingo_ChatListAdapter.UserViewHolder> implements View.OnClickListener {
    /**
     * The list is held by reference. getItemCount, onBindViewHolder and onClick all read it live,
     * so the caller's changes appear only after the usual RecyclerView notify calls.
     */
    public List<bingo_Chats> bingoChats;
    public bingo_User selfUser;
    private Context mContext;
    public OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        /**
         * actionID is the id of the view that was tapped, either R.id.img_photo_chat or
         * R.id.linear_text, because only those two views get this adapter as their click listener.
         */
        void onItemClick(int actionID, bingo_Chats _model);
    }

    public bingo_ChatListAdapter(Context _context,
                                 List<bingo_Chats> _bingoChats,
                                 bingo_User _self,
                                 OnItemClickListener onItemClickListener) {
        mContext = _context;
        this.selfUser = _self;
        this.bingoChats = _bingoChats;
        this.onItemClickListener = onItemClickListener;
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout linear_text;
        public TextView lbl_username;
        public ShapeableImageView img_photo;
        public TextView lbl_info;
        public TextView lbl_flag;

        public UserViewHolder(View itemView) {
            super(itemView);
            linear_text = itemView.findViewById(R.id.linear_text);
            img_photo = itemView.findViewById(R.id.img_photo_chat);
            lbl_username = itemView.findViewById(R.id.lbl_username);
            lbl_flag = itemView.findViewById(R.id.lbl_flag);
            lbl_info = itemView.findViewById(R.id.lbl_info);
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_list_view, viewGroup, false);
        return new UserViewHolder(v);
    }

    /**
     * Sorts the chat's messages with ASCENDING_COMPARATOR and writes the last one into lbl_info.
     * If chats_chat is null or empty, the get below uses index -1 and throws. The catch then
     * leaves lbl_info as onBindViewHolder set it, and any other exception inside is swallowed the
     * same way.
     */
    private void showLastMessage(bingo_Chats _model,
                                 TextView lbl_info) {
        try {
            // The map values are copied into a list so they can be sorted, because the map's own
            // iteration order is not used.
            List<bingo_ChatDictionary> chats_chat = new ArrayList<>();
            if (_model.chats_chat != null && _model.chats_chat.size() > 0) {
                for (final String chatId : _model.chats_chat.keySet()) {
                    chats_chat.add(_model.chats_chat.get(chatId));
                }
            }

            Collections.sort(chats_chat, bingo_ChatDictionary.ASCENDING_COMPARATOR);

            bingo_ChatDictionary _dictionary = chats_chat.get(chats_chat.size() - 1);
            String chat_message = _dictionary.chat_message;
            // A message whose receiver is the current user is shown as is. Any other message is
            // treated as sent by the current user and gets the R.string.you prefix.
            if (_dictionary.chat_reciver.equals(selfUser.user_id)) {
                lbl_info.setText(_dictionary.chat_message);
            } else {
                lbl_info.setText(mContext.getString(R.string.you) + chat_message);
            }
            // Alpha is reset to 1 first because a recycled holder may still carry 0.7 from an
            // earlier bind.
            lbl_info.setAlpha(1f);
            // Read messages are dimmed to white at 0.7. An unread message sent to the current user
            // stands out in colorAccent at full opacity, and an unread message the current user
            // sent is dimmed like a read one.
            if (_dictionary.chat_isread) {
                lbl_info.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                lbl_info.setAlpha(0.7f);
            }   else {
                if (_dictionary.chat_reciver.equals(selfUser.user_id)) {
                    lbl_info.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                }   else {
                    lbl_info.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                    lbl_info.setAlpha(0.7f);
                }
            }
        }   catch (Exception e) {

        }
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        final bingo_Chats _model = bingoChats.get(position);

        holder.lbl_username.setText(_model.chats_user.username);
        // The online label or last-online date is written first. When chats_updatdeDate is above
        // zero, showLastMessage then replaces it with the latest message text.
        if (_model.chats_user.user_isonline) {
            holder.lbl_info.setTextColor(ContextCompat.getColor(mContext, R.color.bingo_green));
            holder.lbl_info.setText(mContext.getString(R.string.online));
        }   else {
            holder.lbl_info.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            holder.lbl_info.setText(_model.chats_user.user_last_online_date);
        }
        if (_model.chats_updatdeDate > 0) {
            showLastMessage(_model, holder.lbl_info);
        }
        // The country id is turned into a flag emoji string by bingo_Utils.localeToEmoji.
        holder.lbl_flag.setText(bingo_Utils.localeToEmoji(_model.chats_user.user_countryID));
        // The remote photo is loaded only when the user does not hide it and the URL is non-empty.
        // Otherwise the foxy drawable is shown.
        if (!_model.chats_user.user_isHidePic && !_model.chats_user.user_photoURL.isEmpty()) {
            try {
                // 8dp in pixels: density 2.75 gives 22 px, 0.75 gives 6 px.
                float scale = mContext.getResources().getDisplayMetrics().density;
                Glide.with(mContext)
                        .load(_model.chats_user.user_photoURL)
                        .transform(new CenterCrop(), new RoundedCorners((int) (8*scale)))
                        .into(holder.img_photo);
            }   catch (Exception e) {
            }
        }   else {
            Glide.with(mContext)
                    .load(ContextCompat.getDrawable(mContext, R.drawable.foxy))
                    .into(holder.img_photo);
        }
        // The position stored here is what onClick later casts back to int to find the chat in
        // bingoChats.
        holder.img_photo.setTag(position);
        holder.img_photo.setOnClickListener(this);
        holder.linear_text.setTag(position);
        holder.linear_text.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return bingoChats.size();
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        bingo_Chats _model = bingoChats.get(position);
        // The clicked view's id becomes actionID, and the model is looked up from the same list at
        // click time.
        onItemClickListener.onItemClick(v.getId(), _model);
    }
}
