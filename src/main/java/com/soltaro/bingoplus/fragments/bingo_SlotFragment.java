/*
 * Runs a three-reel slot game inside the saloon screen, keeping the player's chips, spin rights
 * and last spin date in the Firestore document under bingo_users. checkFree reads the user back
 * and decides whether the next spin is free (100 chips at no cost) or paid; slotBet and
 * calculateLabels adjust the local stake; slotPlay gates a spin, and slotAction animates the reels
 * and hands the three symbols to calculateWin, which writes the result and calls checkFree again.
 * isInprogress is raised when a spin starts and cleared only by checkFree's callback or a failed
 * write, and it blocks both a new spin and closing. Nothing is wired up unless a user was passed
 * to the constructor.
 */
package com.soltaro.bingoplus.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_SharedHelper;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class bingo_SlotFragment extends Fragment implements View.OnClickListener {

    /**
     * Set by slotAction and cleared in checkFree's callback or on a failed write, so it stays true
     * across the reel timers and the Firestore round trip.
     */
    public boolean isInprogress=false;
    bingo_SaloonActivity saloonActivity;
    FrameLayout frame_betView,frame_bets,frame_slot;
    ShapeableImageView shapeableImageView_gif;
    ImageView img_alpha;
    Button btn_close,btn_play,btn_hideButtons;
    TextView lbl_10,lbl_25,lbl_50,lbl_100,
    lbl_chips;
    /**
     * Amount that the plus and minus buttons add to or take from totalBet; clickSlotSegment sets
     * it and loadContent starts it at 10.
     */
    int betStep=10;
    ImageView img_minesSlot,img_plusSlot;
    FrameLayout frame_slotMain;

    /**
     * totalBet is the stake of the next spin and totalChip the balance last read, which caps how
     * far the stake can rise; checkFree overwrites both after each read.
     */
    int totalBet,totalChip;
    TextView lbl_betvalue;
    /**
     * When true a spin takes no stake and uses no right; only checkFree sets it.
     */
    boolean isFree=false;
    FrameLayout frame_freeButtons;
    TextView lbl_win;
    ImageView img_slotLeft,img_slotMiddle,
    img_slotRight;

    MediaPlayer mediaPlayer;
    bingo_User bingoUser;
    // Made again by the system, it has no user and builds nothing
    public bingo_SlotFragment() {
    }
    public bingo_SlotFragment(bingo_User bingoUser) {
        this.bingoUser=bingoUser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be found before setOnClicks and loadContent touch them; with no user the
        // bare layout comes back and every view field stays null.
        saloonActivity=(bingo_SaloonActivity)getActivity();
        View view = inflater.inflate(R.layout.fragment_bingo_slot, container, false);
        if(bingoUser == null){
            return view;
        }
        builds(view);
        setOnClicks();
        loadContent();
        // These values hold only until checkFree's asynchronous read replaces them with the stored
        // ones.
        totalChip=bingoUser.user_chip;
        totalBet=0;
        checkFree();

        return view;
    }

    /**
     * Fetches the user by id and, in the callback, refreshes the balance and picks the mode: an
     * empty user_slotDate, or one differing from today's ddMMyyyy string, means a free spin with a
     * fixed stake of 100.
     */
    public void checkFree(){

        bingo_Utils.getUserByUserID(bingoUser.user_id, new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User user) {
                isInprogress=false;

                bingoUser=user;
                lbl_chips.setText(""+bingoUser.user_chip);
                totalChip=bingoUser.user_chip;

                String fromFirestoreDate=user.user_slotDate;
                String currentDate=bingo_Utils.getCurrentDate("ddMMyyyy",new Date());

                if (!fromFirestoreDate.isEmpty()){


                    if (!fromFirestoreDate.equals(currentDate)){
                        //Free Slot
                        btn_play.setText("Free");
                        isFree=true;
                        totalBet=100;
                        lbl_betvalue.setText(""+totalBet);

                    }else {
                        //Not free slot
                        isFree=false;
                        // Paid mode stakes 10 by default, or the whole balance if it is smaller: a
                        // balance of 7 gives a stake of 7. The button shows the rights left, and
                        // frame_freeButtons is hidden only here, so the free branches leave it as
                        // it was.
                        if (bingoUser.user_chip > 0) {

                            totalBet = 10;
                            if (bingoUser.user_chip < 10) {

                                totalBet = bingoUser.user_chip;
                            }

                            btn_play.setText(""+bingoUser.user_slotRights);
                            lbl_betvalue.setText(""+totalBet);
                            frame_freeButtons.setVisibility(View.GONE);

                        }else {

                            // With no chips the stake is left as it was, but slotPlay will still
                            // refuse because the balance is not above zero.
                            btn_play.setText(":(");
                            bingo_Utils.showAlert_basic(saloonActivity,getString(R.string.less_chip_slot));
                        }
                    }

                }else {

                    //Free Slot
                    btn_play.setText("Free");
                    isFree=true;
                    totalBet=100;
                    lbl_betvalue.setText(""+totalBet);
                }
            }
        });
    }

    /**
     * Starts the looping background image, the bounce and the endless fade, plays the welcome
     * sound, and marks the 10 step, which also sets betStep to 10.
     */
    private void loadContent() {
    lbl_chips.setText(""+bingoUser.user_chip);
    Glide.with(this).load(R.raw.neon_back).into(shapeableImageView_gif);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
         frame_slot.startAnimation(animation);

         alphaAnimation();
    playSound(R.raw.slot_welcome);
    clickSlotSegment(10);
    }

    private void builds(View view) {

        frame_betView=view.findViewById(R.id.frame_betView);
        frame_bets=view.findViewById(R.id.frame_bets);
        shapeableImageView_gif=view.findViewById(R.id.shapeableImage_gif);
        img_alpha=view.findViewById(R.id.img_alpha);
        frame_slot=view.findViewById(R.id.frame_slot);
        btn_close=view.findViewById(R.id.btn_close);
        btn_play=view.findViewById(R.id.btn_play);
        lbl_10=view.findViewById(R.id.lbl_10);
        lbl_25=view.findViewById(R.id.lbl_25);
        lbl_50=view.findViewById(R.id.lbl_50);
        lbl_100=view.findViewById(R.id.lbl_100);
        lbl_chips=view.findViewById(R.id.lbl_chips);
        btn_hideButtons=view.findViewById(R.id.btn_hideButtons);
        img_minesSlot=view.findViewById(R.id.img_minesSlot);
        img_plusSlot=view.findViewById(R.id.img_plusSlot);
        frame_slotMain=view.findViewById(R.id.frame_slotMain);
        lbl_betvalue=view.findViewById(R.id.lbl_betvalue);
        frame_freeButtons=view.findViewById(R.id.frame_freeButtons);
        lbl_win=view.findViewById(R.id.lbl_win);
        img_slotLeft=view.findViewById(R.id.img_slotLeft);
        img_slotMiddle=view.findViewById(R.id.img_slotMiddle);
        img_slotRight=view.findViewById(R.id.img_slotRight);
    }

    /**
     * The sound setting is checked when the runnable runs, not when it is posted; each call makes
     * its own player that releases itself on completion, and the field keeps only the latest one.
     */
    private void playSound(int soundID) {

        Runnable runnable=new Runnable() {
            @Override
            public void run() {

                if (bingo_SharedHelper.isSoundOn()==1) {
                    mediaPlayer = MediaPlayer.create(saloonActivity, soundID);
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.start();
                }
            }
        };
        // A zero delay still queues the playback behind the work already waiting on this thread's
        // looper instead of running it inline.
        new Handler().postDelayed(runnable,0);

    }

    private void setOnClicks() {

        btn_close.setOnClickListener(this);
        frame_betView.setOnClickListener(this);
        frame_bets.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        lbl_10.setOnClickListener(this);
        lbl_25.setOnClickListener(this);
        lbl_50.setOnClickListener(this);
        lbl_100.setOnClickListener(this);
        btn_hideButtons.setOnClickListener(this);
        img_minesSlot.setOnClickListener(this);
        img_plusSlot.setOnClickListener(this);
        frame_slotMain.setOnClickListener(this);
        frame_freeButtons.setOnClickListener(this);
    }

    /**
     * Fades the overlay from clear to opaque over 3000 ms and back again, forever, so one full
     * pulse takes 6 seconds.
     */
    private void alphaAnimation() {

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(3000);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setRepeatCount(Animation.INFINITE);
        fadeIn.setRepeatMode(Animation.REVERSE);
        img_alpha.startAnimation(fadeIn);

    }

    /**
     * A free spin always runs. A paid spin needs a positive balance at least equal to the stake
     * and then at least one right; with rights at zero it offers a way to buy more. Example:
     * balance 50 and stake 100 shows the low-chip alert.
     */
    private void slotPlay() {

        // No spin until the last spin's result is written and the user read back
        if (isInprogress) return;

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_new);
        btn_play.startAnimation(animation);

        if (isFree){

           slotAction();
        }else {

            if (bingoUser.user_chip<=0 || bingoUser.user_chip<totalBet){
                bingo_Utils.showAlert_basic(saloonActivity,getString(R.string.less_chip_slot));
            }else if (bingoUser.user_slotRights>0){
                slotAction();
            }else {
                askForBuyRight();
            }
        }
    }

    /**
     * A nonzero user_rewardTime swaps the default text for the remaining-time text built by the
     * helpers; in the dialog, choice 2 starts the ad only when no reward time is pending, and
     * choice 1 does nothing.
     */
    private void askForBuyRight() {

        String adMessage=getString(R.string.watch_ads_to_slot);

        if (bingoUser.user_rewardTime!=0){

            long daysRemain=bingo_Utils.getRewardCount(bingoUser.user_rewardTime);
            adMessage=bingo_Utils.getRewardMinutes(daysRemain);
        }

        bingo_Utils.showAlert(saloonActivity, getString(R.string.buy_slot_rights), adMessage, getString(R.string.slot_rights_zero), 90 , true, new bingo_Utils.ClickListener() {
            @Override
            public void onClick(int which) {
                if (which==1){

                }else if (which==2){

                    if (bingoUser.user_rewardTime==0){

                        saloonActivity.adWork(1);
                    }

                }
            }
        });
    }

    /**
     * Timeline from the call: left reel spins at 0 ms, middle at 500, right at 1000, left result
     * at 2500, middle at 2800, right at 3100, and only then does scoring run and the touch blocker
     * hide.
     */
    private void slotAction() {

        isInprogress=true;
        lbl_win.setText("0");
        btn_hideButtons.setVisibility(View.VISIBLE);

        playSound(R.raw.slot_play);



        // Single-element arrays let the nested runnables store the symbols, since the locals they
        // capture must be effectively final.
        int[] rand1=new int[]{-1};
        int[] rand2=new int[]{-1};
        int[] rand3=new int[]{-1};

        Glide.with(saloonActivity).load(R.raw.giph_bingo).into(img_slotLeft);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Glide.with(saloonActivity).load(R.raw.giph_bingo).into(img_slotMiddle);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Glide.with(saloonActivity).load(R.raw.giph_bingo).into(img_slotRight);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // nextInt(9) gives 0 to 8, one of the nine symbols mapped by
                                // getDrawableBall.
                                rand1[0]=new Random().nextInt(9 - 0);
                                Glide.with(saloonActivity).load(getDrawableBall(rand1[0])).into(img_slotLeft);


                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        rand2[0]=new Random().nextInt(9 - 0);
                                        Glide.with(saloonActivity).load(getDrawableBall(rand2[0])).into(img_slotMiddle);


                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                rand3[0]=new Random().nextInt(9 - 0);
                                                Glide.with(saloonActivity).load(getDrawableBall(rand3[0])).into(img_slotRight);

                                                calculateWin(rand1[0],rand2[0],rand3[0]);
                                                btn_hideButtons.setVisibility(View.GONE);

                                            }
                                        },300);

                                    }
                                },300);

                            }
                        },1500);


                    }
                },500);

            }
        },500);


    }

    /**
     * Multipliers: three 4s give 5, any other triple 3, a pair of 4s 3, any other pair 2, all
     * different with one 4 gives 1, and no 4 with nothing matching gives 0. Example: stake 10 and
     * symbols 4, 4, 7 give 3, so the win is 30.
     */
    private void calculateWin(int rand1, int rand2, int rand3) {

        int appliedPoint=0; //Zero = lost // greater than equal 1 = win

        if (rand1==rand2 && rand1 == rand3){

            //All are equal
            if (rand1==4){
                //All BINGO

                playSound(R.raw.slot_win);
                appliedPoint=5; //ADD 5X MONEY

            }
            else {

                //ALL EQUAL
                playSound(R.raw.slot_win_middle);
                appliedPoint=3; //ADD 3X MONEY
            }

        }

        else if (rand1==rand2 || rand1==rand3 || rand2==rand3){

            //Exactly 2 equal
            if ((rand1==rand2 && rand1==4) || (rand1==rand3 && rand1==4) || (rand2==rand3 && rand2==4)){

                //Same is BINGO
                playSound(R.raw.slot_win_middle);
                appliedPoint=3; //ADD 3X MONEY
            }else {
                playSound(R.raw.slot_win_short);
                appliedPoint=2; //ADD 2X MONEY
            }

        }else {

            //Not equal
            if (rand1==4||rand2==4||rand3==4){

                //ANY IS BINGO
                playSound(R.raw.slot_win_short);
                appliedPoint=1; //ADD 1X MONEY

            }else {
                //No Common
                appliedPoint=0;
            }
        }




        int chipWin=0;

        if (appliedPoint>0){

            chipWin=totalBet*appliedPoint;
        }else {
            playSound(R.raw.error);

        }

        // The stake was never taken beforehand, so the change is the win minus the stake: a loss
        // at stake 10 gives -10, and the 4, 4, 7 case gives +20. A paid spin uses one right.
        int chipChange=chipWin-totalBet;
        int finalRights=bingoUser.user_slotRights-1;

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_new);
         lbl_win.startAnimation(animation);
         lbl_win.setText(""+chipWin);



        // In free mode the stake is not charged, so a free 100 stake with a single 4 adds 100 and
        // uses no right.
        if (isFree){
            chipChange=chipWin;
            finalRights=bingoUser.user_slotRights;

            // A free spin tops the rights up to 5 when fewer are left
            if (bingoUser.user_slotRights<5){

                finalRights=5;
            }
        }


        String strDate=bingo_Utils.getCurrentDate("ddMMyyyy",new Date());

        Map<String, Object> updates = new HashMap<>();
        updates.put("user_slotRights", finalRights);
        // The change goes in as a server-side increment of the stored balance, not as a balance
        // worked out here; storing today's date makes the next checkFree choose paid mode.
        updates.put("user_chip", FieldValue.increment(chipChange));
        updates.put("user_slotDate", strDate);





        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(updates)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        // On success checkFree reads the user back, which clears isInprogress and
                        // resets the stake; on failure the flag is cleared here and the local user
                        // is not changed.
                        if (task.isSuccessful()){

                            checkFree();

                        }else {

                            isInprogress=false;
                            bingo_Utils.showAlert_basic(saloonActivity,getString(R.string.general_error));
                        }
                    }
                });
    }

    /**
     * Maps reel values to symbol images; value 4 is the bingo symbol that calculateWin scores in a
     * special way.
     */
    private int getDrawableBall(int random) {

        if (random==0)return R.drawable.slot_blue;

        else if(random==1)return R.drawable.slot_red;

        else if(random==2)return R.drawable.slot_yellow;

        else if(random==3)return R.drawable.slot_black;

        else if(random==4)return R.drawable.slot_bingo;

        else if(random==5)return R.drawable.slot_green;

        else if(random==6)return R.drawable.slot_pink_new;

        else if(random==7)return R.drawable.slot_brown;

        else if(random==8)return R.drawable.slot_purple;

        else return R.drawable.new_cross_saloon;

    }

    /**
     * Clears the highlight from all four step labels so that only one can be marked after
     * clickSlotSegment.
     */
    private void defaultSegment() {

        lbl_10.setBackground(ContextCompat.getDrawable(saloonActivity,R.drawable.corner_transparent));
        lbl_25.setBackground(ContextCompat.getDrawable(saloonActivity,R.drawable.corner_transparent));
        lbl_50.setBackground(ContextCompat.getDrawable(saloonActivity,R.drawable.corner_transparent));
        lbl_100.setBackground(ContextCompat.getDrawable(saloonActivity,R.drawable.corner_transparent));

    }
    /**
     * Changes only the step, never totalBet; a step other than 10, 25, 50 or 100 leaves no label
     * highlighted but is still stored.
     */
    private void clickSlotSegment(int step) {
        bingo_Utils.clickSound(saloonActivity,6);
        defaultSegment();

        if (step==10)lbl_10.setBackground(ContextCompat.getDrawable(saloonActivity,R.drawable.corner_button));
        else if (step==25)lbl_25.setBackground(ContextCompat.getDrawable(saloonActivity,R.drawable.corner_button));
        else if (step==50)lbl_50.setBackground(ContextCompat.getDrawable(saloonActivity,R.drawable.corner_button));
        else if (step==100)lbl_100.setBackground(ContextCompat.getDrawable(saloonActivity,R.drawable.corner_button));

        betStep=step;

    }
    /**
     * Plus works only if the chips left after the stake cover a whole step: balance 100, stake 90,
     * step 25 leaves 10, so it is refused. Minus needs the step to be strictly below the stake, so
     * the stake never drops to zero: stake 25, step 25 is refused.
     */
    private void slotBet(boolean isPlus) {

        if (bingoUser.user_chip>0){

            bingo_Utils.shake(saloonActivity,1,20);

            if (isPlus){

                bingo_Utils.clickSound(saloonActivity,10);

                if (totalChip-totalBet>=betStep){

                    totalBet+= betStep;

                    calculateLabels();
                }else {

                    bingo_Utils.clickSound(saloonActivity,0);
                }

            }else {

                bingo_Utils.clickSound(saloonActivity,4);

                if (totalBet>0 && betStep<totalBet){

                    totalBet-= betStep;

                    calculateLabels();
                }else {

                    bingo_Utils.clickSound(saloonActivity,0);
                }
            }
        }else {

            bingo_Utils.showAlert_basic(saloonActivity,getString(R.string.less_chip_slot));
        }
    }

    /**
     * The remaining balance shown is only a preview of chips minus stake, and it is skipped in
     * free mode because nothing is charged; the stored balance changes only when calculateWin
     * writes.
     */
    private void calculateLabels() {

        lbl_betvalue.setText(""+totalBet);

        if (!isFree){

            int leftChip=totalChip-totalBet;
            lbl_chips.setText(""+leftChip);

        }
    }

    @Override
    public void onClick(View v) {

         if (v.getId()==R.id.img_minesSlot){

                slotBet(false);

        }else if (v.getId()==R.id.img_plusSlot){

            slotBet(true);

        } else if (v.getId()==R.id.lbl_10){

            clickSlotSegment(10);
        } else if (v.getId()==R.id.lbl_25){

            clickSlotSegment(25);
        } else if (v.getId()==R.id.lbl_50){

            clickSlotSegment(50);

        } else if (v.getId()==R.id.lbl_100){

            clickSlotSegment(100);

        } else if (v.getId()==R.id.btn_play){

            slotPlay();

        } else if (v.getId()==R.id.frame_freeButtons){

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
            Toast.makeText(saloonActivity, saloonActivity.getString(R.string.free_slot_message), Toast.LENGTH_SHORT).show();
            btn_play.startAnimation(animation);
        }
        else if (v.getId()==R.id.btn_hideButtons){

            // Blocks touches while the reels spin

        }else if (v.getId()==R.id.btn_close){

            // Closing during a spin would leave the timers and write running with no screen;
            // otherwise the activity is asked to recheck the free slot before the fragment is
            // removed.
            if (!isInprogress){

                saloonActivity.checkFreeSlot();
                saloonActivity.clearFragmentFrame();

            }else {

                Toast.makeText(saloonActivity, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();

            }
        }else if (v.getId()==R.id.frame_bets || v.getId()==R.id.frame_betView){

            // Both the bet panel and its holder toggle the panel's visibility.
            if (frame_bets.getVisibility()==View.VISIBLE){

                frame_bets.setVisibility(View.GONE);
            }else {

                frame_bets.setVisibility(View.VISIBLE);
            }

        }
    }
}
