/*
 * Shows a bingo card as a grid of cells, each labelled with its number. Each row is a fifth of the
 * parent's measured height. Position 12, the middle of a 25-cell card, always shows the full logo
 * as a free cell. For other cells, a 1 in arr_tag at that position shows the number's ball image
 * with black text, and any other value hides the ball and uses white text. A click and a long
 * press on a cell both call the static listener with the position read from the cell's tag.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_GameCell;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.List;

public class bingo_GameAdapter extends RecyclerView.Adapter<bingo_GameAdapter.GameViewHolder> {
    /**
     * Static, so setClickListener on any instance sets it for all bingo_GameAdapter instances. The
     * static GameViewHolder reaches it without an adapter reference.
     */
    public static OnItemClickListener onClickListener;
    private static final int mDoubleClickInterval = 400;
    private static long LAST_CLICK_TIME = 0L;
    public List<bingo_GameCell> bingoCell;
    public bingo_User selfUser;
    private Context mContext;
    private final List<Integer> arr_tag;

    public bingo_GameAdapter(Context context, List<bingo_GameCell> cells, List<Integer> tags) {
        mContext = context;
        arr_tag = tags;
        bingoCell = cells;
    }

    @Override
    public bingo_GameAdapter.GameViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_cell, parent, false);
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) v.getLayoutParams();
        // Five rows fill the parent: a parent measured at 1000 px gives cells 200 px tall.
        layoutParams.height = (parent.getMeasuredHeight()) / 5;
        v.setLayoutParams(layoutParams);
        return new GameViewHolder(v);
    }

    @Override
    public void onBindViewHolder(bingo_GameAdapter.GameViewHolder holder, int i) {
        bingo_GameCell cell = bingoCell.get(i);
        holder.lbl_number.setText(cell.number);
        // These tags are strings while itemView gets an Integer. The click handlers use
        // String.valueOf before parsing, so both forms read back as the same position, for example
        // 7 to "7" to 7.
        holder.lbl_number.setTag(i + "");
        holder.img_ball.setTag(i + "");

        // Reset on every bind because holders are recycled; the branches below then override it
        // for the center cell or marked cells.
        holder.img_ball.setVisibility(View.INVISIBLE);
        holder.img_back.setVisibility(View.VISIBLE);
        holder.itemView.setTag(i);

        if (i == 12) {
            holder.img_ball.setImageResource(R.drawable.new_bingo_logo_full);
            holder.img_ball.setVisibility(View.VISIBLE);
            holder.img_back.setVisibility(View.INVISIBLE);
        }

        // arr_tag is indexed by cell position, so it needs an entry for every cell. When it is
        // null, the non-center cells keep the reset state from above.
        if (arr_tag != null && i != 12) {
            if (arr_tag.get(i) == 1) {
                holder.img_ball.setImageResource(bingo_Utils.getBallByValue(cell.number));
                holder.img_ball.setVisibility(View.VISIBLE);
                holder.lbl_number.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            } else {
                holder.lbl_number.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                holder.img_ball.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return bingoCell.size();
    }

    public void setClickListener(OnItemClickListener itemClickListener) {
        this.onClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemDoubleClick(View view, int position);
    }

    public static class GameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView img_ball, img_back;
        public TextView lbl_number;

        public GameViewHolder(final View view) {
            super(view);
            lbl_number = view.findViewById(R.id.lbl_number);
            img_ball = view.findViewById(R.id.img_ball);
            img_back = view.findViewById(R.id.img_back);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        /**
         * A plain tap reports through onItemDoubleClick too; this adapter does no double-tap
         * timing.
         */
        @Override
        public void onClick(final View view) {
            int position = Integer.parseInt(String.valueOf(view.getTag()));
            onClickListener.onItemDoubleClick(view, position);
        }

        @Override
        public boolean onLongClick(View view) {
            int position = Integer.parseInt(String.valueOf(view.getTag()));
            onClickListener.onItemDoubleClick(view, position);
            // Returning true consumes the long press, so releasing it does not also fire onClick
            // and the listener is called once.
            return true;
        }
    }
}
