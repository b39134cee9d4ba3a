/*
 * Lists the desks of a saloon, one row per game, showing a running number, the game ID, its
 * creation date as stored, and its bet.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_Game;

import java.util.ArrayList;

public class bingo_SaloonDeskListAdapter extends ArrayAdapter<bingo_Game> {

    private final Context context;
    private final ArrayList<bingo_Game> listArrayList;

    public bingo_SaloonDeskListAdapter(Context context, ArrayList<bingo_Game> listArrayList) {
        super(context, R.layout.adapter_saloon_desks_list, listArrayList);
        this.context = context;
        this.listArrayList = listArrayList;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a fresh row instead of reusing the recycled view.
        view = inflater.inflate(R.layout.adapter_saloon_desks_list, parent, false);

        TextView lbl_num=  view.findViewById(R.id.lbl_num);
        TextView lbl_desk_name=  view.findViewById(R.id.lbl_desk_name);
        TextView lbl_desk_crate_date=  view.findViewById(R.id.lbl_desk_crate_date);
        TextView lbl_desk_bet=  view.findViewById(R.id.lbl_bet);

        // Numbering starts at 1, so the row at position 0 shows "1".
        lbl_num.setText((position+1) +"");
        lbl_desk_name.setText(listArrayList.get(position).game_id);
        lbl_desk_crate_date.setText(listArrayList.get(position).game_createDate);
        // The bet is turned into text by appending an empty string before it is shown.
        lbl_desk_bet.setText(listArrayList.get(position).game_bet +"");
        return view;
    }
}
