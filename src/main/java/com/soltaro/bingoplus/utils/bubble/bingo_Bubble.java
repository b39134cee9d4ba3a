/*
 * Floats decorative beads and chat message bubbles upward through a FrameLayout. The constructor
 * hooks a one-time layout listener that swaps the 300 by 500 default frame size for the measured
 * one. Both start methods read that size when they build a bingo_BubbleAnimation path. The
 * no-argument start adds one random bead just below the bottom edge, and when its animation ends
 * it removes the bead and calls itself again. The two-argument start inflates a message view
 * through getView, adds it, and removes it once its rising animation ends.
 */
package com.soltaro.bingoplus.utils.bubble;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_User;

import java.util.Random;

public class bingo_Bubble {

    private Context context;
    private FrameLayout frameLayout;
    private ImageView imageView;
    /**
     * Frame size in pixels used for paths and bubble sizes; it stays at 300 by 500 until the first
     * layout pass reports measured values.
     */
    int flWidth = 300, flHeight = 500, countSize = 5, countBubble = 0;


    public bingo_Bubble(Context context, FrameLayout frameLayout){
        this.frameLayout = frameLayout;
        this.context = context;
        this.calculateFrameSize();
    }

    /**
     * Shows msg from user as a bubble; type 1 animations last at least 2000 ms and climb higher
     * than the frame is tall.
     */
    public void start(String msg, bingo_User user)
    {
        View view = this.getView(frameLayout, user, msg);
        frameLayout.addView(view);

        // Views animate on the main thread only.
        frameLayout.post(new Runnable() {

            @Override
            public void run() {
                bingo_BubbleAnimation bubbleAnimation = new bingo_BubbleAnimation(flWidth, flHeight, 1);
                view.startAnimation(bubbleAnimation);
                bubbleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removing the view when it finishes keeps spent bubbles from piling up as
                        // children of the frame.
                        frameLayout.removeView(view);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

    }

    /**
     * Each call begins a bead chain that never stops on its own, because every finished bead
     * triggers the next one.
     */
    public void start(){

        this.countBubble = this.frameLayout.getChildCount();
        int limit = 80, randomSize;

        this.imageView = new ImageView(context);
        // Bead side is 30 to 80 pixels inclusive, and the colour number is 1 to 6.
        randomSize = randomInRange(limit, 30);
        int randomBead = randomInRange(6, 1);
        FrameLayout.LayoutParams vParam = new FrameLayout.LayoutParams(randomSize, randomSize);

        vParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // A negative bottom margin equal to the bead size places it just below the visible bottom
        // edge, so it appears to rise into view.
        vParam.bottomMargin = -randomSize;
        imageView.setLayoutParams(vParam);
        imageView.setImageResource(getImageBead(randomBead));
        frameLayout.addView(imageView);

        bingo_BubbleAnimation bubbleAnimation = new bingo_BubbleAnimation(this.flWidth, this.flHeight, 0);
        imageView.startAnimation(bubbleAnimation);

        bubbleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removes this bead and at once launches another, so this chain keeps one bead on
                // screen at a time.
                frameLayout.removeView(imageView);
                start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }

    /**
     * Maps 1 to 6 to bead drawables, with 1 and 5 both giving white; any other number falls back
     * to green.
     */
    private int getImageBead(int colorNo){
        if(colorNo == 1)
            return R.drawable.bead_white;
        if(colorNo == 2)
            return R.drawable.bead_blue;
        if(colorNo == 3)
            return R.drawable.bead_green;
        if(colorNo == 4)
            return R.drawable.bead_pink;
        if(colorNo == 5)
            return R.drawable.bead_white;
        if(colorNo == 6)
            return R.drawable.bead_yellow;

        return R.drawable.bead_green;
    }

    /**
     * Returns a value from min to limit inclusive, e.g. (6, 1) gives 1 to 6; Random.nextInt throws
     * IllegalArgumentException if limit is below min.
     */
    private int randomInRange(int limit, int min){
        return new Random().nextInt((limit - min) + 1) + min;
    }

    private void calculateFrameSize(){
        ViewTreeObserver vto = frameLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Unregistering at once makes this a single read, so later resizes of the frame
                // are not picked up.
                frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                flWidth = frameLayout.getMeasuredWidth();
                flHeight = frameLayout.getMeasuredHeight();
            }
        });
    }

    /**
     * Sizes every child from flWidth at call time; with the 300 default, bubbleWidth is 150 + 60 =
     * 210, bubbleHeight is 210 + 35 = 245 and the photo is 70 square.
     */
    public View getView(ViewGroup parent, bingo_User user, String msg) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.bingo_message_bubble, parent, false);

        int bubbleWidth, bubbleHeight, padding, randomBead, messageWidth, messageHeight;

        bubbleWidth = (flWidth/2)+(flWidth/5);
        bubbleHeight = bubbleWidth + (bubbleWidth/6);
        padding = 0;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bubbleWidth, bubbleHeight);
        layoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        // The negative margin starts the bubble mostly below the bottom edge, in the same way as
        // the beads.
        layoutParams.bottomMargin = -bubbleWidth;
        view.setLayoutParams(layoutParams);

        int photoSize = bubbleWidth/3;
        ImageView imgUserPhoto = view.findViewById(R.id.img_userPhoto);
        FrameLayout.LayoutParams photoParam = new FrameLayout.LayoutParams(photoSize, photoSize);
        photoParam.gravity = Gravity.TOP | Gravity.LEFT;
        imgUserPhoto.setLayoutParams(photoParam);

        TextView lblUserName = view.findViewById(R.id.lbl_userName);
        FrameLayout.LayoutParams textParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParam.leftMargin = photoSize + padding;
        lblUserName.setLayoutParams(textParam);

        // The message area is square and a tenth narrower than the bubble, 210 - 21 = 189 at the
        // default, so with its left margin of 21 it ends flush with the bubble's right edge.
        messageWidth = (flWidth/2)+(flWidth/5) - (bubbleWidth/10);
        messageHeight = messageWidth;

        FrameLayout.LayoutParams messageParam = new FrameLayout.LayoutParams(messageWidth, messageHeight);
        messageParam.topMargin = bubbleWidth/6;
        messageParam.leftMargin = bubbleWidth/10;
        TextView lblMessage = view.findViewById(R.id.lbl_message);
        lblMessage.setLayoutParams(messageParam);

        // One random bead drawable backs both the message and the photo, so they share a colour.
        randomBead = getImageBead(randomInRange(6, 1));
        lblMessage.setBackgroundResource(randomBead);
        imgUserPhoto.setBackgroundResource(randomBead);

        if(user.user_isHidePic || user.user_photoURL.isEmpty()){
            Glide.with(context)
                    .load(ContextCompat.getDrawable(context, R.drawable.foxy))
                    .into(imgUserPhoto);
        }else {
            // Density is truncated to an int, so corners are 8 pixels per whole density step, e.g.
            // density 2.75 gives 16 pixels.
            int radius = (int) context.getResources().getDisplayMetrics().density;

            Glide.with(context)
                    .load(user.user_photoURL)
                    .transform(new CenterCrop(), new RoundedCorners(8*radius))
                    .into(imgUserPhoto);

        }

        lblMessage.setText(msg);
        // Falls back to username when user_name is null or empty.
        if(!(user.user_name == null) && !user.user_name.isEmpty())
            lblUserName.setText(user.user_name);
        else
            lblUserName.setText(user.username);

        return view;
    }
}
