/*
 * Inflates the view_send_gift layout when constructed; viewGroup is still null at that point, so
 * the inflated view is returned unattached and kept in mView.
 */
package com.soltaro.bingoplus.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltaro.bingoplus.R;

public class bingo_giftView extends View {

    Context mycontext;
    View mView;
    ViewGroup viewGroup;

    public bingo_giftView(Context context) {
        super(context);
        mycontext = context;
        LayoutInflater layoutInflater = (LayoutInflater) mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = layoutInflater.inflate(R.layout.view_send_gift, viewGroup);

    }
}
