/*
 * Shows one ViewPager page per bingo_Game, reusing the dialog_join_desk layout as a summary of the
 * desk: id, bet, player count, autopilot and speed choice, and the assistant and public switches.
 * The close button is hidden on every page. The start button joins through
 * bingo_SaloonActivity.joinDesk only while the desk has room. Each page view is its own key:
 * instantiateItem adds and returns it, and destroyItem removes it.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_Game;

import java.util.List;

public class bingo_DesksAdapter extends PagerAdapter {

    private LayoutInflater layoutInflater;
    private Context context;
    private List<bingo_Game> models;

    /**
     * The context must be a bingo_SaloonActivity, because the start button casts it to that class.
     * It is also the source of the inflater, strings and drawables.
     */
    public bingo_DesksAdapter(List<bingo_Game> models, Context context) {
        this.models = models;
        this.context = context;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_join_desk, container, false);

        final bingo_Game game = models.get(position);

        Button btn_manuel = view.findViewById(R.id.btn_manuel);
        Button btn_3sc = view.findViewById(R.id.btn_3sc);
        Button btn_5sc = view.findViewById(R.id.btn_5sc);
        Button btn_10sc = view.findViewById(R.id.btn_10sc);
        Button btn_close = view.findViewById(R.id.btn_close);

        TextView lbl_id = view.findViewById(R.id.lbl_id);
        TextView lbl_bet = view.findViewById(R.id.lbl_bet);
        TextView lbl_count = view.findViewById(R.id.lbl_count);

        Button btn_32 = view.findViewById(R.id.btn_32);
        Button btn_54 = view.findViewById(R.id.btn_54);
        Button btn_75 = view.findViewById(R.id.btn_75);
        Button btn_99 = view.findViewById(R.id.btn_99);
        Button btn_start = view.findViewById(R.id.btn_start);

        Switch switch_public = view.findViewById(R.id.switch_public);
        Switch switch_help = view.findViewById(R.id.switch_help);

        btn_close.setVisibility(View.GONE);

        lbl_id.setText(game.game_id);
        // Appending "" produces a String, so setText takes the text overload rather than the one
        // that treats an int as a resource id.
        lbl_bet.setText(game.game_bet + "");
        // Shows joined players over capacity, for example 3 joined of 4 gives "3/4".
        lbl_count.setText(game.game_totalPlayers + "/" + game.game_playerCount);

        // All eight option buttons are cleared to transparent first, so at most one per group is
        // then filled. A value outside the handled ones leaves that whole group transparent.
        btn_32.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));
        btn_54.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));
        btn_75.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));
        btn_99.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));

        btn_manuel.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));
        btn_3sc.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));
        btn_5sc.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));
        btn_10sc.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));

        // Autopilot 0 fills btn_manuel, and 3, 5 and 10 fill btn_3sc, btn_5sc and btn_10sc.
        if (game.game_autoPilot == 0) {
            btn_manuel.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_button_fill));
        }   else if (game.game_autoPilot == 3) {
            btn_3sc.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_button_fill));
        }   else if (game.game_autoPilot == 5) {
            btn_5sc.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_button_fill));
        }   else if (game.game_autoPilot == 10) {
            btn_10sc.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_button_fill));
        }

        // Speed 0 to 3 fills btn_32, btn_54, btn_75 and btn_99 in that order.
        if (game.game_speed == 0) {
            btn_32.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_button_fill));
        } else if (game.game_speed == 1) {
            btn_54.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_button_fill));
        } else if (game.game_speed == 2) {
            btn_75.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_button_fill));
        } else if (game.game_speed == 3) {
            btn_99.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_button_fill));
        }

        // Any nonzero value counts as on for both switches.
        if (game.game_hasAssistant == 0) {
            switch_help.setChecked(false);
        } else {
            switch_help.setChecked(true);
        }
        if (game.game_isPublic == 0) {
            switch_public.setChecked(false);
        } else  {
            switch_public.setChecked(true);
        }

        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click repeats the capacity check on the game captured when the page was
                // built. A full desk only dims the button, so the tap does nothing.
                if (game.game_totalPlayers < game.game_playerCount) {
                    ((bingo_SaloonActivity)context).joinDesk(game);
                }
            }
        });

        // Example: with 4 of 4 players the button reads the full string at alpha 0.5, and with 3
        // of 4 it reads join at alpha 1.
        if (game.game_totalPlayers < game.game_playerCount) {
            btn_start.setText(context.getString(R.string.join));
            btn_start.setAlpha(1f);
        }   else {
            btn_start.setText(context.getString(R.string.full));
            btn_start.setAlpha(0.5f);
        }
        // The view must be in the container before it is returned, because the same object is the
        // key that isViewFromObject and destroyItem receive.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
