/*
 * Shows a fixed menu of rows from listValues, each with a title, plus an icon chosen by position
 * for the first four rows. Rows are sized so that four of them split heightView. getView reuses
 * recycled rows through a ViewHolder stored in the view's tag.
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

import com.soltaro.bingoplus.R;

import java.util.ArrayList;

public class bingo_SaloonListAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final ArrayList<String> listValues;
    private final LayoutInflater inflater;
    /**
     * Holds the holder of the row most recently bound; getView reassigns it on every call.
     */
    private ViewHolder holder;
    private int heightView;

    private static class ViewHolder {
        TextView lbl_title, lbl_titleDetail;
        ImageView img_icon;
        FrameLayout frame_main;
    }

    public bingo_SaloonListAdapter(Context context, ArrayList<String> listValues,int heightview) {
        // Layout resource 0 is passed because getView inflates adapter_saloon_list itself.
        super(context, 0, listValues);
        this.context = context;
        this.listValues = listValues;
        this.heightView =heightview;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listValues.size();
    }

    @Override
    public String getItem(int position) {
        return listValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs come from the string's hash code, so two equal strings get the same ID.
        return listValues.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A fresh row is inflated only when there is no recycled view; otherwise its holder is
        // read back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_saloon_list, null);
            holder = new ViewHolder();

            holder.img_icon = view.findViewById(R.id.img_icon);
            holder.lbl_title = view.findViewById(R.id.lbl_title);

            holder.frame_main = view.findViewById(R.id.frame_main);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        String text = listValues.get(position);

        if (text != null && position !=3) {
            holder.lbl_title.setText(text);

        }


        if(position == 3) {
            holder.lbl_title.setText("aaa");

        }


        // Icons are set only for positions 0 to 3; later rows keep whatever icon the view already
        // had.
        if(position == 0 ) {
            holder.img_icon.setImageDrawable( context.getDrawable(R.drawable.foxy));
        } else if(position == 1) {
            holder.img_icon.setImageDrawable( context.getDrawable(R.drawable.new_ply));
        }else if(position == 2) {
            holder.img_icon.setImageDrawable( context.getDrawable(R.drawable.new_open_game));
        }else if(position == 3) {
            // Row 3 ends with the list text as its title, replacing the text set above.
            holder.img_icon.setImageDrawable( context.getDrawable(R.drawable.new_saloon));
            holder.lbl_title.setText(text);
        }


        // Each row gets an integer quarter of heightView, so 802 gives 200 per row.
        FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) holder.frame_main.getLayoutParams();
        params.height = heightView/4;

        return view;
    }

}
