/*
 * Fills each row of a ranking list with the place number, the username or the "me" label for the
 * signed-in user, a country flag, a photo, a score and a level badge. selectedType picks the
 * score: 1 shows points and derives the level from them, while any other value shows chips and
 * derives the level from games won plus lost. The signed-in user is read once in the constructor
 * and compared with each row's user ID.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.icu.text.DecimalFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_Rank;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;

public class bingo_RankAdapter extends ArrayAdapter<bingo_Rank> {

    private final Context context;
    private final ArrayList<bingo_Rank> listArrayList;
    int selectedType= 0 ;
    FirebaseUser currentUser ;

    public bingo_RankAdapter(Context context, ArrayList<bingo_Rank> listArrayList, int selectedType) {
        super(context, R.layout.adapter_rank_list, listArrayList);
        this.context = context;
        this.listArrayList = listArrayList;
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        this.selectedType = selectedType;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.adapter_rank_list, parent, false);

        TextView lbl_title =  view.findViewById(R.id.lbl_title);
        TextView lbl_num =  view.findViewById(R.id.lbl_num);
        TextView lbl_point =  view.findViewById(R.id.lbl_point);
        TextView lbl_flag =  view.findViewById(R.id.lbl_flag);
        ImageView img_icon =  view.findViewById(R.id.img_icon);
        TextView lbl_online =  view.findViewById(R.id.lbl_online);
        ImageView img_online  = view.findViewById(R.id.img_online);
        ImageView img_level  = view.findViewById(R.id.img_level);
        TextView lbl_level = view.findViewById(R.id.lbl_level);

        bingo_Rank rank = listArrayList.get(position);
        // The place is the row position plus one, so the order shown is the order of
        // listArrayList.
        lbl_num.setText((position+1) +"");

        // Groups digits in threes, e.g. 1234567 becomes 1,234,567 with the locale's separator; if
        // formatting throws, the plain number is shown instead.
        DecimalFormat groupingFormat = new DecimalFormat();
        groupingFormat.setGroupingSize(3);

      int level = 0 ;


        if(selectedType == 1) {
            // Negative points are set to 0 on the rank object itself, not just in the label.
            if(rank.rank_points < 0 ) {
                rank.rank_points = 0;
            }
            try {
                lbl_point.setText(groupingFormat.format(rank.rank_points));
            } catch (Exception e) {
                lbl_point.setText(rank.rank_points+"");
            }
            // One level per 1000 points with a floor of 1: 999 gives 1 and 2500 gives 2.
            level = rank.rank_points / 1000 ;
            if(level == 0 ) {
                level = 1 ;
            }
        } else {
            // One level per 100 games played: 150 games gives 1 and 1050 gives 10, and a result of
            // 0 becomes 1.
            level = (rank.rank_lost + rank.rank_won) / 100 ;
            if(level == 0 ) {
                level = 1 ;
            }
            try {
                lbl_point.setText(groupingFormat.format(rank.rank_chips));
            } catch (Exception e) {
                lbl_point.setText(rank.rank_chips+"");
            }
        }

        // Badge tiers: level 1 is silver, 2 to 9 is gold, and 10 and above is king.
        if(level == 1) {
            img_level.setImageResource(R.drawable.level_silver);
        } else if(level> 1 && level<10) {
            img_level.setImageResource(R.drawable.level_gold);
        } else if(level>= 10){
            img_level.setImageResource(R.drawable.level_king);
        }

        lbl_level.setText(level +"");
        // The corner radius is 8 times the density cut to an integer; load errors are ignored, and
        // rows without a URL keep the layout's image.
        if(!rank.rank_photoURL.isEmpty()) {
            try {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int px = (int) dm.density;
                Glide.with(context).load(rank.rank_photoURL).transform(new CenterCrop(),new RoundedCorners(8*px)).into(img_icon);
            }catch (Exception e) {}
        }

        lbl_title.setText(rank.rank_username + "");
        // The signed-in user's row is titled with the "me" string; the UID comparison ignores
        // case.
        if(currentUser.getUid().equalsIgnoreCase(rank.rank_user_id)) {
            lbl_title.setText(context.getString(R.string.me));
        }
        lbl_flag.setText(bingo_Utils.localeToEmoji(rank.rank_countryId));

        return view;
    }
}
