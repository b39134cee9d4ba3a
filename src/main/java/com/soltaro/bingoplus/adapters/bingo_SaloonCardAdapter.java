/*
 * Builds one pager card per saloon with its name, counts of active users and open public desks,
 * and a join button. instantiateItem inflates the card, adds it to the container and returns the
 * view itself as the page key, which isViewFromObject matches by equality and destroyItem removes.
 * The desk count is filled in later by an asynchronous Firestore query. Join clicks reach
 * clickListener with the card's position, and the card for the saloon the user already belongs to
 * has its button disabled.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_Game;
import com.soltaro.bingoplus.objects.bingo_Saloon;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.List;

public class bingo_SaloonCardAdapter extends PagerAdapter {

    private List<bingo_Saloon> models;
    private LayoutInflater layoutInflater;
    private Context context;
    private bingo_Utils.ClickListener clickListener;
    private  bingo_User bingoUser ;


    public bingo_SaloonCardAdapter(List<bingo_Saloon> models, Context context, bingo_User user,bingo_Utils.ClickListener listener) {
        this.models = models;
        this.context = context;
        this.clickListener = listener;
        this.bingoUser = user;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        bingo_Saloon model = models.get(position);

        layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.adapter_card_saloon, container, false);

        TextView lbl_title = view.findViewById(R.id.lbl_saloonName);
        ShapeableImageView img_image = view.findViewById(R.id.img_image);
        TextView lbl_activedesk = view.findViewById(R.id.lbl_active_tables);
        TextView lbl_active_user = view.findViewById(R.id.lbl_active_users);
        Button btn_join = view.findViewById(R.id.btn_join);
        // The position is stored on the button so the click handler below can read it back.
        btn_join.setTag(position);

        lbl_title.setText(model.saloon_name);
        // The desk count starts at 0 and is replaced when the query started below completes.
        lbl_activedesk.setText( context.getString(R.string.active_desks) +": 0");
        lbl_active_user.setText( context.getString(R.string.active_users) +" : 0");


        getActiveTables(model.saloon_id,lbl_activedesk);

        lbl_active_user.setText( context.getString(R.string.active_users) + " : " + model.saloon_active_user);
        // Saloon IDs are compared ignoring case; a match disables the button and dims it to half
        // opacity.
        if(bingoUser.user_saloon.equalsIgnoreCase(model.saloon_id)) {
            btn_join.setEnabled(false);
            btn_join.setAlpha(0.5f);
        } else {
            btn_join.setEnabled(true);
            btn_join.setAlpha(1.0f);
        }



        btn_join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (int)v.getTag();
                clickListener.onClick(tag);
            }
        });


        // The card view is both added here and returned as the key that destroyItem later removes.
        container.addView(view, 0);
        return view;
    }

    /**
     * Queries desks in saloonId whose game_isPublic equals 1, then counts only games with an empty
     * game_bingo, a game_playerCount greater than game_totalPlayers, and a creator in neither of
     * the user's block lists. For example, three matching desks where one creator is blocked shows
     * 2.
     */
    private void getActiveTables(String saloonId, TextView lbl_activedesk) {
        FirebaseFirestore.getInstance().collection("bingo_desks").whereEqualTo("game_saloon",saloonId).whereEqualTo("game_isPublic", 1)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // If the query fails, the label keeps its initial count of 0.
                if(task.isSuccessful()) {
                    List<bingo_Game> tableList = new ArrayList<>();
                    for(DocumentSnapshot snap :  task.getResult()) {
                       bingo_Game game =   snap.toObject(bingo_Game.class);
                       if(game.game_bingo.isEmpty()) {
                           if(game.game_playerCount > game.game_totalPlayers) {
                               if(!bingoUser.user_blockArray.contains(game.game_creator) && !bingoUser.user_blockMeArray.contains(game.game_creator)) {
                                   tableList.add(game);

                               }
                           }

                       }

                    }
                    lbl_activedesk.setText(context.getString(R.string.active_desks) + ": " +tableList.size());

                }
            }
        });
    }


    @Override
    public void destroyItem( ViewGroup container, int position,  Object object) {
        container.removeView((View) object);
    }



}
