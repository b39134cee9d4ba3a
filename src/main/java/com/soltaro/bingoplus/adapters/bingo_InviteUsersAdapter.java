/*
 * Shows a list of users for a game invite, with a picture, chip count and a status icon per row,
 * and narrows the rows by username. getFilter hands out one ValueFilter. Its performFiltering
 * searches allUsers off the main thread, and publishResults swaps the result into shownUsers and
 * calls notifyDataSetChanged, after which getCount and getView read the new list. Each row's icon
 * is chosen by comparing the user's invite and active game IDs with gameId, and icon clicks go to
 * clickListener with the user's index in allUsers.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.imageview.ShapeableImageView;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the invite list. Rows can be narrowed by username through getFilter, and each row's
 * status icon reports clicks by the row's index in the caller's list.
 */
public class bingo_InviteUsersAdapter  extends ArrayAdapter<bingo_User> implements Filterable {

    private final Context context;
    private ArrayList<bingo_User>shownUsers;
    private final ArrayList<bingo_User>allUsers;
    private String gameId;
    /**
     * These view fields are reassigned on every getView call, so they only hold the views of the
     * most recently built row.
     */
    ImageView img_userstatus;
    ShapeableImageView img_photo ;
    TextView lbl_username  , lbl_userdetail ;

    private bingo_Utils.ClickListener clickListener;
    ValueFilter valueFilter;
    /**
     * When type is 2, getView hides the status icon on every row.
     */
    int type ;


    public bingo_InviteUsersAdapter(Context context, ArrayList<bingo_User>users, String gameId, bingo_Utils.ClickListener clickListener, int type) {
        super(context, R.layout.adapter_invite_users, users);
        this.context = context;
        shownUsers = users;
        // Both fields start as the caller's list. allUsers is the source the filter
        // searches, while shownUsers is what getView and getCount show and is replaced on each
        // filter result.
        allUsers = users;
        this.gameId = gameId;
        this.clickListener = clickListener;
        this.type = type;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // position counts within shownUsers, which after filtering can be shorter than allUsers.
        bingo_User user = shownUsers.get(position);

        // A new row is inflated on each call; the recycled view passed in is not reused.
        view = inflater.inflate(R.layout.adapter_invite_users, parent, false);
        lbl_username = view.findViewById(R.id.lbl_username);
        img_photo = view.findViewById(R.id.img_photo);
        img_userstatus = view.findViewById(R.id.img_userstatus);
        lbl_userdetail = view.findViewById(R.id.lbl_userdetail);

        lbl_username.setText(user.username);
        lbl_userdetail.setText( user.user_chip +"");
        setUserPic(user,img_photo);

        // A pending invite to this game is checked first, so a user with both IDs equal to gameId
        // gets the remove icon; if neither matches, the icon from the layout stays.
        if(user.user_gameInvite.equals(gameId)) {
            img_userstatus.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.remove_invite));
        } else if(user.user_activeGameID.equals(gameId)) {
            img_userstatus.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.new_check_player_game));
        }

        img_userstatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the row's index in the caller's list, so it stays right after
                // filtering.
                clickListener.onClick(allUsers.indexOf(user));
            }
        });

        if(type == 2) {
            img_userstatus.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public int getCount() {
        return shownUsers.size();
    }

    /**
     * Gives the photo a green background when the user is online and a red-bordered one otherwise,
     * then loads the picture through Glide; any exception while loading is caught and ignored.
     */
    private void setUserPic(bingo_User user, ImageView img_userPic) {
        if(user.user_isonline) {
            img_userPic.setBackground(ContextCompat.getDrawable(context,R.drawable.corner_green));
        } else {
            img_userPic.setBackground(ContextCompat.getDrawable(context,R.drawable.corner_red_border));

        }

        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Density is cut to a whole number before it scales the corner radius: 2.75 gives 2
            // and a 20 px radius, while 0.75 gives 0 and square corners.
            int px = (int) dm.density;
            // The foxy drawable is used instead when the URL is empty or the user hides the
            // picture.
            if(!user.user_photoURL.isEmpty() && !user.user_isHidePic) {
                Glide.with(context).load(user.user_photoURL).transform(new CenterCrop(),new RoundedCorners(10*px)).into(img_userPic);
            } else {
                Glide.with(context).load(ContextCompat.getDrawable(context,R.drawable.foxy)).into(img_userPic);
            }


        } catch (Exception e){

        }


    }

    @Override
    public Filter getFilter() {
        // The filter is built on first request and reused afterwards, so all callers share one
        // filter.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    private class ValueFilter extends Filter {

        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint resets the rows to allUsers itself rather than to a copy.
            if (constraint != null && constraint.length() > 0) {

                List<bingo_User> filterList = new ArrayList<>();

                for (int i = 0; i < allUsers.size(); i++) {
                    // Both sides are upper-cased, so the match is a case-insensitive substring:
                    // "ann" matches "JoAnna".
                    if ((allUsers.get(i).username.toUpperCase()).contains(constraint.toString().toUpperCase())) {
                        filterList.add(allUsers.get(i));
                    }
                }

                results.count = filterList.size();
                results.values = filterList;

            } else {
                results.count = allUsers.size();
                results.values = allUsers;
            }
            return results;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the main thread; the cast holds because both branches above
            // store an ArrayList.
            shownUsers = (ArrayList<bingo_User>) results.values;
            notifyDataSetChanged();
        }
    }
}
