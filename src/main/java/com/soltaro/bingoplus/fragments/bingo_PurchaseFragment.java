/*
 * Sells chip packs through in-app billing and offers a free chip reward on a timer. onCreateView
 * binds the views and fills five price rows from the product list. It starts the reward countdown
 * when the user has a pending reward time, starts billing, and picks the host activity by flag.
 * The buy buttons only start purchases once onBillingInitialized has run. A finished purchase maps
 * the product id to a chip count and writes the new total and purchase record to the user's
 * Firestore document.
 */
package com.soltaro.bingoplus.fragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.billing.BillingProcessor;
import com.soltaro.bingoplus.utils.billing.PurchaseInfo;
import com.soltaro.bingoplus.utils.billing.SkuDetails;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bingo_PurchaseFragment extends Fragment implements View.OnClickListener, BillingProcessor.IBillingHandler {
    /**
     * Set by showProgress and closed by killProgress, which checks for null because the dialog may
     * never have been shown.
     */
    Dialog progress;

    ImageView img_back;
    LinearLayout linear_main,linear_a,linear_b,linear_c;

    TextView lbl_labelAds,lbl_100,lbl_1000,lbl_5000,lbl_10000,lbl_20000,lbl_50000,lbl_free,lbl_first,lbl_second,lbl_third,lbl_fourth,lbl_fifth;
    Button btn_free,btn_first,btn_second,btn_third,btn_fourth,btn_fifth;

    bingo_SaloonActivity bingoSaloonActivity;
    bingo_GameActivity bingoGameActivity;

    bingo_User bingoUser;
    /**
     * Expected to be "saloon" or "game", compared ignoring case; it decides the host activity in
     * onCreateView, onClick and back.
     */
    String flag;

    BillingProcessor billingProcessor;
    List<SkuDetails> products;
    String mapKey;

    private RewardedAd rewardedAd;
    // Made again by the system, it has no user and builds nothing
    public bingo_PurchaseFragment() {
    }
    public bingo_PurchaseFragment(bingo_User bingoUser,String flag) {
        this.bingoUser = bingoUser;
        this.flag = flag;
    }
    public bingo_PurchaseFragment(bingo_User bingoUser,String flag,List<SkuDetails> products,String mapKey) {
        this.bingoUser = bingoUser;
        this.flag = flag;
        this.products = products;
        this.mapKey = mapKey;

        // Sorts the caller's list in place, so indexes 0 to 4 in buildId and in setPurchase both
        // refer to this sorted order; a null list throws here.
        Collections.sort(products,SkuDetails.DESCENDING_COMPARATOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bingo_purchase,container,false);
        // With no user, the bare layout is returned with no views bound, no listeners and no
        // billing; onConfigurationChanged checks the same field before touching the layouts.
        if(bingoUser == null){
            return view;
        }
        // buildId has to run first: setCountDown writes lbl_free and lbl_labelAds, and
        // checkLayouts sets orientation on the linear_* fields.
        buildId(view);
        // Zero means no reward is pending, so the free button keeps its label from the layout.
        if(bingoUser.user_rewardTime != 0){
            setCountDown();
        }
        // Billing results come back to this fragment through its IBillingHandler methods.
        billingProcessor = new BillingProcessor(getActivity(), mapKey,this);
        billingProcessor.initialize();
        checkLayouts();
        if(flag.equalsIgnoreCase("saloon")){
            bingoSaloonActivity = (bingo_SaloonActivity) getActivity();
        }else if(flag.equalsIgnoreCase("game")){
            bingoGameActivity = (bingo_GameActivity) getActivity();
        }

        return view;
    }
    private void buildId(View view){
        img_back = view.findViewById(R.id.img_back);

        btn_free = view.findViewById(R.id.btn_free);

        linear_main = view.findViewById(R.id.linear_main);
        linear_a = view.findViewById(R.id.linear_a);
        linear_b = view.findViewById(R.id.linear_b);
        linear_c = view.findViewById(R.id.linear_c);

        lbl_free = view.findViewById(R.id.lbl_free);
        lbl_labelAds = view.findViewById(R.id.lbl_labelAds);

        lbl_first = view.findViewById(R.id.lbl_first);
        lbl_second = view.findViewById(R.id.lbl_second);
        lbl_third = view.findViewById(R.id.lbl_third);
        lbl_fourth = view.findViewById(R.id.lbl_fourth);
        lbl_fifth = view.findViewById(R.id.lbl_fifth);

        lbl_100 = view.findViewById(R.id.lbl_100);
        lbl_1000 = view.findViewById(R.id.lbl_1000);
        lbl_5000 = view.findViewById(R.id.lbl_5000);
        lbl_10000 = view.findViewById(R.id.lbl_10000);
        lbl_20000 = view.findViewById(R.id.lbl_20000);
        lbl_50000 = view.findViewById(R.id.lbl_50000);

        btn_first = view.findViewById(R.id.btn_first);
        btn_second = view.findViewById(R.id.btn_second);
        btn_third = view.findViewById(R.id.btn_third);
        btn_fourth = view.findViewById(R.id.btn_fourth);
        btn_fifth = view.findViewById(R.id.btn_fifth);

        onClickFunc();

        // Once the list is non-empty it reads indexes 0 to 4, so it needs at least five entries;
        // each row shows the price and description of the product that setPurchase buys at the
        // same index.
        if(products != null && products.size() > 0){
            lbl_first.setText(products.get(0).priceText);
            lbl_second.setText(products.get(1).priceText);
            lbl_third.setText(products.get(2).priceText);
            lbl_fourth.setText(products.get(3).priceText);
            lbl_fifth.setText(products.get(4).priceText);

            lbl_1000.setText(products.get(0).description);
            lbl_5000.setText(products.get(1).description);
            lbl_10000.setText(products.get(2).description);
            lbl_20000.setText(products.get(3).description);
            lbl_50000.setText(products.get(4).description);
        }
    }
    private void onClickFunc(){
        img_back.setOnClickListener(this);

        btn_free.setOnClickListener(this);

        btn_first.setOnClickListener(this);
        btn_second.setOnClickListener(this);
        btn_third.setOnClickListener(this);
        btn_fourth.setOnClickListener(this);
        btn_fifth.setOnClickListener(this);
    }
    private void setCountDown(){
        showProgress();
        // Reloads the user from the store instead of using bingoUser's reward time; the progress
        // dialog covers the wait.
        bingo_Utils.getUserByUserID(bingoUser.user_id, new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User user) {
                killProgress();
                lbl_labelAds.setVisibility(View.GONE);
                long deletetime1 = bingo_Utils.getNew_interval();
                // Remaining milliseconds are the stored reward time minus the current value from
                // getNew_interval, and CountDownTimer takes millis with a tick every second.
                long diffInMillies = user.user_rewardTime - deletetime1;
                try{
                    new CountDownTimer(diffInMillies, 1000) {
                        public void onTick(long millisUntilFinished) {
                            // With 125000 ms left, mins is "2" and secs is 5, padded to "05", so
                            // the label reads "02:05".
                            String mins = (millisUntilFinished / (1000 * 60)) + "";
                            String secs = ((millisUntilFinished / 1000) % 60) + "";
                            if(secs.length() == 1){
                                secs = "0" + secs;
                            }
                            lbl_free.setText("0" + mins + ":" + secs);
                        }
                        public void onFinish() {
                            try{
                                // Clears the stored reward time; a user loaded afterwards with a
                                // zero value skips the countdown in onCreateView. The try swallows
                                // failures such as getActivity() returning null after the fragment
                                // is detached.
                                FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update("user_rewardTime",0);
                                lbl_free.setText(getActivity().getString(R.string.free));
                                lbl_labelAds.setVisibility(View.VISIBLE);
                            }catch (Exception e){

                            }
                        }
                    }.start();
                }catch (Exception e){
                    // If the timer cannot be built, the screen is left through back().
                    back();
                }
            }
        });
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without a user no views were bound, so the layout switch is skipped.
        if(bingoUser != null){
            checkLayouts();
        }
    }
    private void checkLayouts(){
        int orientation = getResources().getConfiguration().orientation;
        // Portrait stacks the main layout vertically with each row laid out horizontally;
        // landscape flips both.
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            linear_main.setOrientation(LinearLayout.VERTICAL);

            linear_a.setOrientation(LinearLayout.HORIZONTAL);
            linear_b.setOrientation(LinearLayout.HORIZONTAL);

            linear_c.setOrientation(LinearLayout.HORIZONTAL);
        }else{
            linear_main.setOrientation(LinearLayout.HORIZONTAL);

            linear_a.setOrientation(LinearLayout.VERTICAL);
            linear_b.setOrientation(LinearLayout.VERTICAL);
            linear_c.setOrientation(LinearLayout.VERTICAL);
        }
    }
    private void showProgress(){
        progress = bingo_Utils.progress(getActivity());
        progress.show();
    }
    private void killProgress(){
        if(progress != null){
            progress.hide();
            progress.dismiss();
            progress.cancel();
        }
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.img_back){
            back();
        }else if (view.getId() == R.id.btn_free){
            // A flag other than "saloon" goes to the game branch, whose field is set only when the
            // flag is "game"; the null checks make the tap do nothing when no host was stored.
            if(flag.equalsIgnoreCase("saloon")){
                if(bingoSaloonActivity != null){
                    bingoSaloonActivity.adWork(0);
                }
            }else{
                if(bingoGameActivity != null){
                    bingoGameActivity.adWork(0);
                }
            }
        }
    }
    private void back(){
        if(flag.equalsIgnoreCase("saloon")){
            // Casts getActivity() afresh instead of using the fields; a flag matching neither
            // value makes back do nothing.
            bingo_SaloonActivity bingoSaloonActivity = (bingo_SaloonActivity) getActivity();
            bingoSaloonActivity.clearFragmentFrame();
        }else if(flag.equalsIgnoreCase("game")){
            bingo_GameActivity bingoGameActivity = (bingo_GameActivity) getActivity();
            bingoGameActivity.clearFragmentFrame();
        }
    }

    private void setUpdateChip(int coin,String productId){
        // The new total adds to bingoUser.user_chip as it stands, e.g. 2500 held plus 5000 bought
        // gives 7500.
        long getNewCoin = bingoUser.user_chip + coin;
        String getPurchaseType = "";
        // Purchased ids build up as a comma-joined list: empty becomes "medium_bingo_plus", while
        // "minimum_bingo_plus" becomes "minimum_bingo_plus,medium_bingo_plus".
        if(bingoUser.user_purchaseType.isEmpty()){
            getPurchaseType = productId;
        }else{
            getPurchaseType = bingoUser.user_purchaseType + "," + productId;
        }
        // Chip total, purchase list and purchase time go in one update so they change together.
        Map<String, Object> doc = new HashMap<>();
        doc.put("user_chip",getNewCoin);
        doc.put("user_purchaseType",getPurchaseType);
        doc.put("user_purchaseTime",bingo_Utils.getNew_interval());

        long finalGetNewCoin = getNewCoin;
        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(doc)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        bingo_Utils.showAlert_basic(getActivity(),getString(R.string.chip_bought,coin+""));
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // On failure only user_chip is written again with the same total, leaving the
                // purchase list and time unchanged, and no alert is shown.
                FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update("user_chip", finalGetNewCoin);
            }
        });
    }
    private int getSelectedPrpduct(String productId){
        // Ids are compared ignoring case; an unknown id yields 0, so setUpdateChip adds no chips
        // but still records the id.
        int getCoin = 0;
        if(productId.equalsIgnoreCase("minimum_bingo_plus")){
            getCoin = 1000;
        }else if(productId.equalsIgnoreCase("standart_bingo_plus")){
            getCoin = 5000;
        }else if(productId.equalsIgnoreCase("medium_bingo_plus")){
            getCoin = 10000;
        }else if(productId.equalsIgnoreCase("max_bingo_pluss")){
            getCoin = 20000;
        }else if(productId.equalsIgnoreCase("full_bingo_plus")){
            getCoin = 50000;
        }
        return getCoin;
    }
    @Override
    public void onProductPurchased(String productId, PurchaseInfo details) {
        Log.d("dd","");
        int getChip = getSelectedPrpduct(productId);
        setUpdateChip(getChip,productId);

        // The progress dialog is closed once the Firestore update has been started, not when it
        // completes.
        killProgress();
    }
    @Override
    public void onPurchaseHistoryRestored() {
        Log.d("dd","");
    }
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.d("dd","");
    }
    @Override
    public void onBillingInitialized() {
        // These listeners replace the ones set in onClickFunc. Before billing initializes, taps on
        // the five buy buttons reach onClick, which has no branch for them, so nothing happens.
        btn_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPurchase(0);
            }
        });
        btn_second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPurchase(1);
            }
        });
        btn_third.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPurchase(2);
            }
        });
        btn_fourth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPurchase(3);
            }
        });
        btn_fifth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPurchase(4);
            }
        });
    }
    private void setPurchase(int index){
        // The index picks from the sorted products list, matching the row whose price buildId
        // showed; products must be non-null with an entry at that index.
        billingProcessor.purchase(getActivity(), products.get(index).productId);
    }
}
