/*
 * Builds one row per chat message, showing the right-hand "me" frame when the sender equals the
 * signed-in user's uid and the other frame otherwise. Each row also formats its timestamp and
 * writes the date into the parent activity's lbl_date. It reads the activity's isScrolling flag to
 * decide whether the time labels show.
 */
package com.soltaro.bingoplus.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Date;

public class bingo_Chat_v2_ChatListAdapter extends ArrayAdapter<bingo_Chat> {
    private final Context context;
    private final ArrayList<bingo_Chat> arr_chat;
    bingo_Chat_v2_ChatActivity activity_parent;

    /**
     * These view fields are reassigned on every getView call, so they refer only to the most
     * recently built row.
     */
    FrameLayout frame_me,frame_chat;



    TextView lbl_time_me,lbl_message_me,lbl_message_chat,lbl_time_chatter;

    public bingo_Chat_v2_ChatListAdapter(Context context, ArrayList<bingo_Chat> arr_chat, bingo_Chat_v2_ChatActivity activity_parent) {
        super(context, R.layout.adapter_bingo_chat_v2_chat_list, arr_chat);
        this.context = context;
        this.arr_chat = arr_chat;
        this.activity_parent = activity_parent;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bingo_Chat chat = arr_chat.get(position);

        // Each call inflates a separate row, and every findViewById below looks inside that row.
        View rowView = inflater.inflate(R.layout.adapter_bingo_chat_v2_chat_list, parent, false);
        frame_me =  rowView.findViewById(R.id.frame_me);
        frame_chat =  rowView.findViewById(R.id.frame_chat);



        lbl_time_me = rowView.findViewById(R.id.lbl_time_me);
        lbl_message_me = rowView.findViewById(R.id.lbl_message_me);
        lbl_message_chat = rowView.findViewById(R.id.lbl_message_chat);
        lbl_time_chatter = rowView.findViewById(R.id.lbl_time_chatter);



        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        String time = "";

        // If parsing or formatting throws, time stays "" and the shared date label is cleared.
        // Otherwise a timestamp yields strings such as "05-Mar" for the date and "14:07" for the
        // time.
        try {
            Date date = bingo_Utils.getDateFromTimeStamp(chat.chat_time);
            String date_chat = bingo_Utils.getStringByDate("dd-MMM",date);
            time = bingo_Utils.getStringByDate("HH:mm",date);
            // The activity's single date label is overwritten by every row built, so it ends up
            // showing the date of the row rendered last.
            activity_parent.lbl_date.setText(date_chat);
        }
        catch (Exception e){
            activity_parent.lbl_date.setText("");
        }
        // INVISIBLE rather than GONE keeps the label's space in the activity layout when no date
        // could be produced.
        if(activity_parent.lbl_date.getText().toString().isEmpty()){
            activity_parent.lbl_date.setVisibility(View.INVISIBLE);
        }else {
            activity_parent.lbl_date.setVisibility(View.VISIBLE);

        }


        // Requires a signed-in user and a non-null chat_sender, since both are dereferenced here.
        if(chat.chat_sender.equals(currentUser.getUid())){
            frame_me.setVisibility(View.VISIBLE);
            frame_chat.setVisibility(View.GONE);
            lbl_message_me.setText(chat.chat_message);
            lbl_time_me.setText(time);


        }else{
            frame_me.setVisibility(View.GONE);
            frame_chat.setVisibility(View.VISIBLE);

            lbl_message_chat.setText(chat.chat_message);
            lbl_time_chatter.setText(time);


        }


        // The flag is read only when a row is built, so rows already on screen keep their time
        // visibility until they are rebuilt.
        if(activity_parent.isScrolling){
            lbl_time_me.setVisibility(View.VISIBLE);
            lbl_time_chatter.setVisibility(View.VISIBLE);

        }else{
            lbl_time_me.setVisibility(View.INVISIBLE);
            lbl_time_chatter.setVisibility(View.INVISIBLE);
        }






        return rowView;
    }
}
