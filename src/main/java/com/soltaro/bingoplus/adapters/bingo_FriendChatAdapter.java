/*
 * Builds the rows of a one-to-one chat from a list of message entries. Each getView call inflates
 * a new adapter_chat row. It shows the sender bubble when the message came from userSelf and the
 * receiver bubble otherwise, and sets a read or unread marker image. When userSelf is the receiver
 * of an unread message, displaying it marks it read in memory and writes the updated entry to both
 * users' chat documents in Firestore. The row view fields are shared by the whole adapter and
 * overwritten on every getView call.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_ChatDictionary;
import com.soltaro.bingoplus.objects.bingo_User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class bingo_FriendChatAdapter extends ArrayAdapter<bingo_ChatDictionary> {
    private final Context context;
    private final ArrayList<bingo_ChatDictionary> listArrayList;
    /**
     * Each field holds the views of the most recently built row only; every getView call reassigns
     * them.
     */
    FrameLayout frame_reciver, frame_sender;
    ImageView img_online_reciver, img_online_sender;
    TextView lbl_reciver, lbl_sender;
    private bingo_User userSelf, userFriend;

    public bingo_FriendChatAdapter(Context context, ArrayList<bingo_ChatDictionary> listArrayList, bingo_User sender, bingo_User reciver) {
        super(context, R.layout.adapter_chat, listArrayList);
        this.context = context;
        this.listArrayList = listArrayList;
        this.userSelf = sender;
        this.userFriend = reciver;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bingo_ChatDictionary dto = listArrayList.get(position);
        View rowView = inflater.inflate(R.layout.adapter_chat, parent, false);
        frame_reciver = rowView.findViewById(R.id.frame_reciver);
        frame_sender = rowView.findViewById(R.id.frame_sender);
        img_online_reciver = rowView.findViewById(R.id.img_online_reciver);
        img_online_sender = rowView.findViewById(R.id.img_online_sender);
        lbl_reciver = rowView.findViewById(R.id.lbl_reciver);
        lbl_sender = rowView.findViewById(R.id.lbl_sender);

        // updateIsRead runs before the marker is set, and it sets chat_isread to true on dto. So
        // the same row already shows the read image, and later getView calls for this entry skip
        // the Firestore write.
        if (this.userSelf.user_id.equals(dto.chat_reciver)) {
            if (!dto.chat_isread) {
                updateIsRead(dto);
            }
        }

        // Any message whose sender is not userSelf, including a received one, goes into the
        // receiver frame.
        if (dto.chat_sender.equals(this.userSelf.user_id)) {
            frame_sender.setVisibility(View.VISIBLE);
            frame_reciver.setVisibility(View.GONE);
            lbl_sender.setText(dto.chat_message);
            setOnlineImage(img_online_sender, dto.chat_isread);
        } else {
            frame_sender.setVisibility(View.GONE);
            frame_reciver.setVisibility(View.VISIBLE);
            lbl_reciver.setText(dto.chat_message);
            setOnlineImage(img_online_reciver, dto.chat_isread);
        }

        return rowView;
    }

    /**
     * The map key is chat_id and its value is the whole entry, so update() replaces just that
     * field in each document. For receiver "u2" and sender "u1", it writes bingo_chats/u2/chats/u1
     * and bingo_chats/u1/chats/u2, so each side's copy carries the read flag. Neither write's
     * result is observed.
     */
    private void updateIsRead(bingo_ChatDictionary chatDictionary) {
        chatDictionary.chat_isread = true;
        Map<String, Object> newChat = new HashMap<>();
        newChat.put(chatDictionary.chat_id, chatDictionary);
        FirebaseFirestore.getInstance().collection("bingo_chats/" + chatDictionary.chat_reciver + "/chats").document(chatDictionary.chat_sender).update(newChat);
        FirebaseFirestore.getInstance().collection("bingo_chats/" + chatDictionary.chat_sender + "/chats").document(chatDictionary.chat_reciver).update(newChat);
    }

    /**
     * A read message gets btn_create_back; an unread one gets btn_login_back.
     */
    private void setOnlineImage(ImageView imageView, boolean isReaded) {
        if (isReaded)
            imageView.setImageResource(R.drawable.btn_create_back);
         else
            imageView.setImageResource(R.drawable.btn_login_back);
    }
}
