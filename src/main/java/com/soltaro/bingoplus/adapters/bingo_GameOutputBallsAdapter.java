/*
 * Shows drawn ball values in square grid cells, each a quarter of the parent's measured width.
 * Each cell shows the value as text and the matching ball image from bingo_Utils.getBallByValue. A
 * tap reports the holder's adapter position through a static listener that reuses
 * bingo_GameAdapter's OnItemClickListener type.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.List;

public class bingo_GameOutputBallsAdapter extends RecyclerView.Adapter<bingo_GameOutputBallsAdapter.GameBallHolder> {
    /**
     * Static and separate from bingo_GameAdapter.onClickListener. Setting it through any instance
     * of this adapter affects all of them.
     */
    public static bingo_GameAdapter.OnItemClickListener onClickListener;
    public List<String> bingoBalls;
    public bingo_User selfUser;
    private Context mContext;

    public bingo_GameOutputBallsAdapter(Context context, List<String> balls, bingo_User user) {
        mContext = context;
        selfUser = user;
        bingoBalls = balls;
    }

    @Override
    public bingo_GameOutputBallsAdapter.GameBallHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_ball, parent, false);
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) v.getLayoutParams();
        // Width and height both use the parent width, so the cells are square and four fit across.
        // A 400 px wide parent gives 100 by 100 px cells.
        layoutParams.height = parent.getMeasuredWidth() / 4;
        layoutParams.width = parent.getMeasuredWidth() / 4;
        v.setLayoutParams(layoutParams);
        return new GameBallHolder(v);
    }

    @Override
    public void onBindViewHolder(bingo_GameOutputBallsAdapter.GameBallHolder holder, int i) {
        String ball = bingoBalls.get(i);
        holder.lbl_numberBall.setText(ball);
        holder.img_ball.setImageResource(bingo_Utils.getBallByValue(ball));
    }

    @Override
    public int getItemCount() {
        return bingoBalls.size();
    }

    public void setClickListener(bingo_GameAdapter.OnItemClickListener itemClickListener) {
        this.onClickListener = itemClickListener;
    }

    public class GameBallHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView img_ball;
        public TextView lbl_numberBall;

        public GameBallHolder(final View view) {
            super(view);
            lbl_numberBall = view.findViewById(R.id.lbl_numberBall);
            img_ball = view.findViewById(R.id.img_ball);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // Taps are ignored until a listener is set. getAdapterPosition can return
            // RecyclerView.NO_POSITION (-1) while an update is pending, and that value is passed
            // on unchanged.
            if (onClickListener != null)
                onClickListener.onItemDoubleClick(view, getAdapterPosition());
        }
    }
}
