/*
 * Renders the rows of the in-game chat. Each getView call inflates a new adapter_game_chat row. If
 * the message's chat_sender equals selfUserId, it shows in the sender block. Otherwise it shows in
 * the receiver block, labelled with chat_sender_name.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_ChatDictionary;

import java.util.ArrayList;

public class bingo_GameChatAdapter extends ArrayAdapter<bingo_ChatDictionary> {
    private final Context context;
    private final ArrayList<bingo_ChatDictionary> listArrayList;
    LinearLayout linear_reciver, linear_sender;
    TextView lbl_reciver, lbl_sender, lbl_reciverName;
    private String selfUserId;

    public bingo_GameChatAdapter(Context context, ArrayList<bingo_ChatDictionary> listArrayList, String user_id) {
        super(context, R.layout.adapter_game_chat, listArrayList);
        this.context = context;
        this.listArrayList = listArrayList;
        this.selfUserId = user_id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bingo_ChatDictionary dto = listArrayList.get(position);
        View rowView = inflater.inflate(R.layout.adapter_game_chat, parent, false);
        linear_reciver = rowView.findViewById(R.id.linear_reciver);
        linear_sender = rowView.findViewById(R.id.linear_sender);
        lbl_reciver = rowView.findViewById(R.id.lbl_reciver);
        lbl_sender = rowView.findViewById(R.id.lbl_sender);
        lbl_reciverName = rowView.findViewById(R.id.lbl_reciverName);

        // equals is called on chat_sender, so an entry with a null sender throws here.
        if (dto.chat_sender.equals(selfUserId)) {
            linear_sender.setVisibility(View.VISIBLE);
            linear_reciver.setVisibility(View.GONE);
            lbl_sender.setText(dto.chat_message);
        } else {
            linear_sender.setVisibility(View.GONE);
            linear_reciver.setVisibility(View.VISIBLE);
            lbl_reciver.setText(dto.chat_message);
            lbl_reciverName.setText(dto.chat_sender_name);
        }
        return rowView;
    }
}
