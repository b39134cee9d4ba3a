/*
 * Pages a list of ranked users as swipeable cards, each showing a flag, a photo, a name and either
 * points or chips, with message, invite and gift buttons. instantiateItem inflates and fills one
 * card per position, tags the buttons with that position, and registers the adapter itself as
 * their click handler. onClick reads the tag back and forwards a numeric code plus a position to
 * the OnItemClickListener from bingo_GameUsersAdapter, sometimes only after a confirm alert.
 * Blocking, friendship and invite state is read from the lists on bingoUser.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.icu.text.DecimalFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_Gift;
import com.soltaro.bingoplus.objects.bingo_Rank;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.List;

public class bingo_UserCardAdapter extends PagerAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<bingo_Rank> users;
    public bingo_User bingoUser;
    bingo_GameUsersAdapter.OnItemClickListener itemClickListener;

    /**
     * These view fields are reassigned on every instantiateItem call, so they reference the most
     * recently inflated card; onClick therefore relies on view tags rather than on these fields.
     */
    TextView lbl_flag, lbl_name, lbl_chip, lbl_online;
    LinearLayout linear_buttons;
    ImageView img_photo, img_message, img_gift, img_invite_new;
    ImageView img_cardBack;
    FrameLayout frame_card;
    /**
     * Chooses the figure on the chip label: 1 shows rank_points, and any other value shows
     * rank_chips.
     */
    int selectedType;

    public bingo_UserCardAdapter(Context context, List<bingo_Rank> users, bingo_User bingoUser, int selectedType,bingo_GameUsersAdapter.OnItemClickListener itemClickListener) {
        this.users = users;
        this.bingoUser = bingoUser;
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.selectedType = selectedType;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the inflated view itself as the page key.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        layoutInflater = LayoutInflater.from(context);


        final View view = layoutInflater.inflate(R.layout.adapter_card_user, container, false);

        final bingo_Rank rank = users.get(position);

        lbl_flag = view.findViewById(R.id.lbl_flag);
        img_photo = view.findViewById(R.id.img_photo);
        lbl_online = view.findViewById(R.id.lbl_online);
        lbl_name = view.findViewById(R.id.lbl_name);
        lbl_chip = view.findViewById(R.id.lbl_chip);
        linear_buttons = view.findViewById(R.id.linear_buttons);
        img_message = view.findViewById(R.id.img_message);
        img_cardBack = view.findViewById(R.id.img_cardBack);

        // The position tag is how onClick finds the rank behind a tapped button, since the view
        // fields hold only the latest card.
        img_message.setTag(position);
        img_message.setOnClickListener(this);

        img_invite_new = view.findViewById(R.id.img_invite_new);
        img_invite_new.setTag(position);
        img_invite_new.setOnClickListener(this);

        frame_card = view.findViewById(R.id.frame_card);

        img_gift = view.findViewById(R.id.img_gift);
        img_gift.setTag(position);
        img_gift.setOnClickListener(this);

        img_cardBack.setOnClickListener(this);

        // Groups by three digits, so 1234567 prints as 1,234,567 where the locale uses commas; if
        // formatting throws, the raw number is printed instead.
        DecimalFormat df = new DecimalFormat();
        df.setGroupingSize(3);
        if (selectedType == 1) {
            // Negative points are clamped to 0 on the shared rank object itself, so the list entry
            // stays changed after display.
            if (rank.rank_points < 0) rank.rank_points = 0;
            try {
                lbl_chip.setText(df.format(rank.rank_points));
            } catch (Exception e) {
                lbl_chip.setText(rank.rank_points + "");
            }
        } else {
            try {
                lbl_chip.setText(df.format(rank.rank_chips));
            } catch (Exception e) {
                lbl_chip.setText(rank.rank_chips + "");
            }
        }
        // Buttons are hidden when either side has blocked the other.
        if (bingoUser.user_blockMeArray.contains(rank.rank_user_id) || bingoUser.user_blockArray.contains(rank.rank_user_id)) {
            linear_buttons.setVisibility(View.GONE);
        } else {
            linear_buttons.setVisibility(View.VISIBLE);
        }
        lbl_name.setText(rank.rank_username);

        // Checked after the block test, so the user's own card always loses its buttons and shows
        // the localized "me" text instead of the username.
        if (bingoUser.user_id.equalsIgnoreCase(rank.rank_user_id)) {
            lbl_name.setText(context.getString(R.string.me));
            linear_buttons.setVisibility(View.GONE);
        }

        lbl_flag.setText(bingo_Utils.localeToEmoji(rank.rank_countryId));

        // An existing friend or a pending invite in either direction dims the invite button to
        // half opacity and disables it.
        if (bingoUser.user_friendsArray.contains(rank.rank_user_id) ||
                bingoUser.user_invitedArray.contains(rank.rank_user_id) ||
                bingoUser.user_inviteMeArray.contains(rank.rank_user_id)) {
            img_invite_new.setAlpha(0.5f);
            img_invite_new.setEnabled(false);
        } else {
            img_invite_new.setAlpha(1f);
            img_invite_new.setEnabled(true);
        }
        frame_card.setOnClickListener(this);
        setUserPic(rank.rank_photoURL, img_photo);
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the exact view that instantiateItem added and returned for this page.
        container.removeView((View) object);
    }

    private void setUserPic(String url, ImageView imageView) {
        try {
            float density = context.getResources().getDisplayMetrics().density;

            // A null url throws here and is swallowed by the catch, leaving the image unset; an
            // empty url loads the bundled drawable instead.
            if (!url.isEmpty()) {
                // The cast binds to density before the multiply, so a density of 2.75 gives a
                // corner radius of 2 * 10 = 20 pixels.
                Glide.with(context).load(url).transform(new CenterCrop(), new RoundedCorners((int) density * 10)).into(imageView);
            } else {
                Glide
                        .with(context)
                        .load(ContextCompat.getDrawable(context, R.drawable.foxy))
                        .into(imageView);

            }
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onClick(final View view) {
        final String yes = context.getString(R.string.yes);
        final String no = context.getString(R.string.no);

        if (view.getId() == R.id.img_invite_new) {
            // Each action is reported as a code plus the tagged position; the invite button uses
            // 120.
            itemClickListener.onItemClick(120, (int) view.getTag());
        } else if (view.getId() == R.id.frame_card) {
            // clicks on the card itself are consumed without action
        } else if (view.getId() == R.id.img_cardBack) {
            // The card back reports -1 for both the code and the position.
            itemClickListener.onItemClick(-1, -1);
        } else if (view.getId() == R.id.img_message) {
            // The tapped user's name is formatted into the confirmation text, and code 110 is sent
            // only when the alert callback returns 1.
            String msg = context.getString(R.string.send_message_user, users.get((int) view.getTag()).rank_username);
            bingo_Utils.showAlert(context, yes, no, msg, 1, false, new bingo_Utils.ClickListener() {
                @Override
                public void onClick(int i) {
                    if (i == 1) {
                        itemClickListener.onItemClick(110, (int) view.getTag());
                    }
                }
            });
        } else if (view.getId() == R.id.img_gift) {
            bingo_Gift gift = new bingo_Gift(bingoUser.user_giftLimit);
            // The gift button has three outcomes: chips above GiftConst with a nonzero GiftVal
            // send 100 with the position at once; chips above GiftConst with GiftVal 0 show an
            // alert and send 101; chips not above GiftConst show an alert and send 102. Both alert
            // cases pass -1 as the position and fire only when the callback returns 1.
            if (bingoUser.user_chip > gift.GiftConst) {
                if (gift.GiftVal != 0) {
                    itemClickListener.onItemClick(100, (int) view.getTag());
                } else {
                    bingo_Utils.showAlert(context, yes, no, context.getString(R.string.gift_less_amount_alert), 1, false, new bingo_Utils.ClickListener() {
                        @Override
                        public void onClick(int i) {
                            if (i==1)
                                itemClickListener.onItemClick(101, -1);
                        }
                    });
                }
            } else {
                bingo_Utils.showAlert(context, yes, no,context.getString(R.string.less_chip_process) , 1, false, new bingo_Utils.ClickListener() {
                    @Override
                    public void onClick(int i) {
                        if (i==1)
                            itemClickListener.onItemClick(102, -1);
                    }
                });
            }

        }
    }
}
