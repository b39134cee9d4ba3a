/*
 * Shows the players of a game as square cells, each with a username, a flag emoji and a
 * Glide-loaded photo. onCreateViewHolder sizes each cell to the parent's measured height.
 * onBindViewHolder fills the cell and tags the photo with its position. Tapping the photo sends
 * the view id and that position to OnItemClickListener, which then looks the player up in its own
 * list.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.imageview.ShapeableImageView;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.List;

public class bingo_GameUsersAdapter extends RecyclerView.Adapter<bingo_GameUsersAdapter.UserViewHolder> implements View.OnClickListener {
    public OnItemClickListener onItemClickListener;
    public List<bingo_User> arr_users;
    public bingo_User selfUser;
    private Context mContext;

    public bingo_GameUsersAdapter(Context context, List<bingo_User> objects, bingo_User user, OnItemClickListener listener) {
        mContext = context;
        selfUser = user;
        arr_users = objects;
        onItemClickListener = listener;
    }

    @Override
    public bingo_GameUsersAdapter.UserViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_game_users, parent, false);
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) v.getLayoutParams();
        // Both sides use the parent's height, so a strip 120 px tall gives 120 by 120 px cells.
        layoutParams.height = parent.getMeasuredHeight();
        layoutParams.width = parent.getMeasuredHeight();
        v.setLayoutParams(layoutParams);
        return new UserViewHolder(v);
    }

    @Override
    public void onBindViewHolder(bingo_GameUsersAdapter.UserViewHolder holder, int i) {
        bingo_User dto = arr_users.get(i);
        holder.lbl_name.setText(dto.username);
        holder.lbl_flag.setText(bingo_Utils.localeToEmoji(dto.user_countryID));

        // Any exception while starting the Glide load is swallowed, and the photo stays as it was.
        try {
            // A hidden picture or a null or empty URL shows the foxy drawable.
            if (dto.user_isHidePic || dto.user_photoURL == null || dto.user_photoURL.isEmpty())
                Glide.with(mContext).load(ContextCompat.getDrawable(mContext, R.drawable.foxy)).into(holder.img_photo);
            else {
                // 8dp in pixels: density 3.5 gives 28 px.
                int radius = (int) (mContext.getResources().getDisplayMetrics().density * 8);
                Glide.with(mContext).load(dto.user_photoURL).transform(new CenterCrop(), new RoundedCorners(radius)).into(holder.img_photo);
            }
        } catch (Exception exFile) {
        }

        // Only the photo is tagged and wired to this adapter. The tag is rewritten on each bind so
        // recycled holders report their current position.
        holder.img_photo.setTag(i);
        holder.img_photo.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return arr_users.size();
    }

    @Override
    public void onClick(View view) {
        // Reads back the Integer position tag, so this works only for views bound in
        // onBindViewHolder.
        int i = (int) view.getTag();
        onItemClickListener.onItemClick(view.getId(), i);
    }

    public interface OnItemClickListener {
        void onItemClick(int resourceId, int position);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public ShapeableImageView img_photo;
        public ImageView img_sendGift;
        public TextView lbl_name, lbl_flag;

        public UserViewHolder(final View view) {
            super(view);
            img_photo = view.findViewById(R.id.img_photo);
            img_sendGift = view.findViewById(R.id.img_sendGift);
            lbl_name = view.findViewById(R.id.lbl_name);
            lbl_flag = view.findViewById(R.id.lbl_flag);
        }
    }
}
