/*
 * Feeds a list widget with one row per bingo_Help item, and each row shows only that item's
 * faq_question in the lbl_title text of a help_list_item layout. The constructor hands the same
 * list to ArrayAdapter, so the row count and the lookup in getView stay in step.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_Help;

import java.util.ArrayList;

public class bingo_BasicAdapter extends ArrayAdapter<bingo_Help> {

    private final Context context;
    private final ArrayList<bingo_Help> listArrayList;

    /**
     * The list is kept by reference, so items the caller adds or removes are seen by both getCount
     * and getView.
     */
    public bingo_BasicAdapter(Context context, ArrayList<bingo_Help> itemsArrayList) {
        super(context, R.layout.help_list_item, itemsArrayList);

        this.context = context;

        this.listArrayList = itemsArrayList;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call. Passing parent with false applies its layout params
        // without attaching the view, because the list attaches the returned view itself.
        View view = inflater.inflate(R.layout.help_list_item, parent, false);

        TextView titleTextView = view.findViewById(R.id.lbl_title);

        titleTextView.setText(listArrayList.get(position).faq_question);

        return view;
    }
}
