/*
 * Shows a leaderboard of users read from the bingo_users collection, ranked either by chips
 * (selectedType 0) or by points (selectedType 1), and lets the player open a swipeable card for a
 * listed user to send a gift, a message or an invite. onCreateView wires the views, resets the
 * daily gift allowance when its stored date differs from today, and starts on the chip rank.
 * chip() and point() set selectedType before calling loadUsers, because both its query and its
 * sorting depend on it. Results land in userArrayList, which the list adapter, the card pager and
 * the card actions all index by the same position.
 */
package com.soltaro.bingoplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.adapters.bingo_GameUsersAdapter;
import com.soltaro.bingoplus.adapters.bingo_RankAdapter;
import com.soltaro.bingoplus.adapters.bingo_UserCardAdapter;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_Gift;
import com.soltaro.bingoplus.objects.bingo_Rank;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_RankChipComparator;
import com.soltaro.bingoplus.utils.bingo_RankPointComparator;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class bingo_RankFragment extends Fragment implements View.OnClickListener {

    private bingo_SaloonActivity bingoSaloonActivity;

    private ImageView img_back, img_all, img_online;
    private Button btn_all, btn_online, btn_close;
    private ListView list_rank;
    public FrameLayout frame_users;
    private ViewPager viewPage_users;
    bingo_UserCardAdapter cardAdapter;
    private FrameLayout frame_click;

    /**
     * Holds the current ranking in display order and is rebuilt on every load; the list adapter
     * and the card pager share it, so a position from either one refers to the same user.
     */
    private ArrayList<bingo_Rank> userArrayList;
    private bingo_RankAdapter adapter;
    /**
     * 0 selects the chip rank and 1 the point rank; loadUsers, its callback and both adapters read
     * this value.
     */
    int selectedType = 0;
    SwipeRefreshLayout pullToRefresh;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bingo_rank, container, false);

        // The activity is cast first because the gift reset, loading and the card actions call
        // into it; build must run before chip so that list_rank exists when setList fills it.
        bingoSaloonActivity = (bingo_SaloonActivity) getActivity();
        build(view);
        updateGiftObject();
        chip();
        return view;
    }

    private void updateGiftObject() {
        // The stored DateVal is compared with today formatted as ddMMyyyy, and on any mismatch
        // both GiftConst and GiftVal go back to 100 and are written to the user's document. Only
        // the remote document changes here; bingoUser.user_giftLimit in memory is left as it was.
        // Any exception is caught so the fragment still opens.
        try {
            bingo_Gift gift = new bingo_Gift(bingoSaloonActivity.bingoUser.user_giftLimit);

            String date = bingo_Utils.getCurrentDate("ddMMyyyy", new Date());
            if (!gift.DateVal.equalsIgnoreCase(date)) {

                gift.DateVal = date;
                gift.GiftConst = 100L;
                gift.GiftVal = 100L;
                Map<String, Object> val = new HashMap<>();
                val.put("user_giftLimit", gift);
                FirebaseFirestore.getInstance().collection("bingo_users").document(bingoSaloonActivity.bingoUser.user_id).update(val);

            }
        } catch (Exception ex) {

        }
    }

    private void loadUsers() {
        bingoSaloonActivity.showProgress();
        // A fresh list is made on each call, and the callback clears it again before filling it.
        userArrayList = new ArrayList<>();
        // Points are worked out from each user's games, so the point rank reads every user and keeps the top 100.
        Query users = FirebaseFirestore.getInstance().collection("bingo_users").orderBy("user_chip", Query.Direction.DESCENDING);
        (selectedType == 1 ? users : users.limit(100)).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    bingoSaloonActivity.killProgress();
                    userArrayList.clear();
                    for (DocumentSnapshot doc : task.getResult()) {
                        bingo_User user = doc.toObject(bingo_User.class);
                        userArrayList.add(new bingo_Rank(user));
                    }
                    // Collections.sort is stable, so sorting by chips first and then by points
                    // leaves users with equal points in chip order. For the point rank with 250
                    // users read, all 250 are sorted and entries 100 to 249 are removed, which
                    // keeps the top 100.
                    Collections.sort(userArrayList, new bingo_RankChipComparator());
                    if (selectedType == 1) {
                        Collections.sort(userArrayList, new bingo_RankPointComparator());
                        if (userArrayList.size() > 100) userArrayList.subList(100, userArrayList.size()).clear();
                    }
                    // An empty result is handled like a failed read: the fragment frame is cleared
                    // and a general error is shown.
                    if (userArrayList.size() > 0) {
                        setList();
                    } else {
                        bingoSaloonActivity.clearFragmentFrame();
                        bingo_Utils.showAlert_basic(bingoSaloonActivity, bingoSaloonActivity.getString(R.string.general_error));
                    }
                } else {
                    bingoSaloonActivity.killProgress();
                    bingoSaloonActivity.clearFragmentFrame();
                    bingo_Utils.showAlert_basic(bingoSaloonActivity, bingoSaloonActivity.getString(R.string.general_error));
                }
            }
        });
    }

    private void setList() {

        // A new adapter is made on each load so that it uses the current list and selectedType.
        adapter = new bingo_RankAdapter(bingoSaloonActivity, userArrayList, selectedType);

        list_rank.setAdapter(adapter);

        // The clicked row index goes straight to userCards, which opens the pager on the same
        // user.
        list_rank.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                userCards(i);
            }
        });


    }

    /**
     * Builds the card pager over the whole ranking and opens it at the clicked position, so the
     * player can swipe to neighbouring users. sendInvite calls this again to rebuild the cards
     * once an invite succeeds. The position passed to the callback indexes userArrayList.
     */
    private void userCards(int clickedPosition) {

        // status codes from the card pager: -1 close, 100 gift, 101/102 ads, 110 message, 120 invite
        cardAdapter = new bingo_UserCardAdapter(bingoSaloonActivity, userArrayList, bingoSaloonActivity.bingoUser, selectedType, new bingo_GameUsersAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int status, int position) {

                if (status == -1) {
                    closePageView();
                } else if (status == 100) {


                    bingo_Gift userGift = new bingo_Gift(bingoSaloonActivity.bingoUser.user_giftLimit);
                    // Gifting is allowed only while the sender's remaining daily gift value is
                    // above zero. Otherwise the player is asked whether to watch an ad, and only a
                    // yes answer (status 1) opens one.
                    if (userGift.GiftVal > 0) {
                        // The receiver is fetched again by id before the gift dialog opens, and an
                        // amount of zero or less from the dialog sends nothing.
                        bingo_Utils.getUserByUserID(userArrayList.get(position).rank_user_id, new bingo_Utils.GetUserListener() {
                            @Override
                            public void getUser(bingo_User reciver) {

                                bingo_Utils.dialog_Gift(bingoSaloonActivity, bingoSaloonActivity.bingoUser, reciver, new bingo_Utils.ClickListener() {
                                    @Override
                                    public void onClick(int amount) {
                                        if (amount > 0) {
                                            sendGift(amount, reciver);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        bingo_Utils.showAlert(bingoSaloonActivity,
                                getString(R.string.yes),
                                getString(R.string.no),
                                getString(R.string.less_chip_process), 1, false,
                                new bingo_Utils.ClickListener() {
                                    @Override
                                    public void onClick(int status) {
                                        if (status == 1) {
                                            openAd(0);
                                        }
                                    }
                                });
                    }

                } else if (status == 101) {
                    openAd(3);
                } else if (status == 102) {
                    openAd(0);
                } else if (status == 110) {
                    sendMessage(userArrayList.get(position).rank_user_id);
                } else if (status == 120) {
                    sendInvite(userArrayList.get(position).rank_user_id, position);
                }

            }
        });
        viewPage_users.setAdapter(cardAdapter);


        viewPage_users.setCurrentItem(clickedPosition);
        frame_users.setVisibility(View.VISIBLE);
    }

    /**
     * Shows progress, fetches the target user and passes both users to the activity's addFunction.
     * Progress stops when its check returns, and the cards are rebuilt at the same position only
     * on a true result.
     */
    private void sendInvite(String rank_user_id, int position) {
        bingoSaloonActivity.showProgress();
        bingo_Utils.getUserByUserID(rank_user_id, new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User user) {
                bingoSaloonActivity.addFunction(bingoSaloonActivity.bingoUser, user, new bingo_Utils.CheckListener() {
                    @Override
                    public void onCheck(boolean actionType) {
                        bingoSaloonActivity.killProgress();
                        if (actionType) {

                            userCards(position);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a fixed greeting with message type 2, while gift notices use type 3, and stops the
     * progress once the send calls back.
     */
    private void sendMessage(String rank_user_id) {
        bingoSaloonActivity.showProgress();
        bingo_Utils.getUserByUserID(rank_user_id, new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User reciver) {
                bingo_Utils.sendMessage(bingoSaloonActivity.bingoUser, reciver, bingoSaloonActivity.getString(R.string.hello), new bingo_Utils.CallbackStringListener() {
                    @Override
                    public void onCallbackDone(String msg) {
                        bingoSaloonActivity.killProgress();
                    }
                }, 2);

            }
        });
    }

    /**
     * The receiver is credited first; only after that write succeeds is the sender debited and the
     * remaining gift value lowered, so a failed credit charges nothing and shows an error.
     * FieldValue.increment applies both chip changes on the server against the stored count. For
     * example, with GiftVal 100 and a gift of 30, the sender loses 30 chips and GiftVal is written
     * as 70.
     */
    private void sendGift(int giftVal, bingo_User reciver) {
        bingo_Gift giftObject = new bingo_Gift(bingoSaloonActivity.bingoUser.user_giftLimit);
        giftObject.GiftVal = giftObject.GiftVal - giftVal;

        bingoSaloonActivity.showProgress();
        Map<String, Object> val = new HashMap<>();
        val.put("user_chip", FieldValue.increment(-giftVal));
        val.put("user_giftLimit", giftObject);


        Map<String, Object> valR = new HashMap<>();
        valR.put("user_chip", FieldValue.increment(giftVal));

        FirebaseFirestore.getInstance().collection("bingo_users").document(reciver.user_id).update(valR).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    cardAdapter.notifyDataSetChanged();
                    frame_users.setVisibility(View.GONE);

                    FirebaseFirestore.getInstance().collection("bingo_users").document(bingoSaloonActivity.bingoUser.user_id).update(val);

                    // The same text is shown to the sender as an alert and sent to the receiver as
                    // a type 3 message.
                    String giftMessage = bingoSaloonActivity.bingoUser.username + " " + bingoSaloonActivity.getString(R.string.send_gift_message, giftVal);
                    bingo_Utils.showAlert_basic(bingoSaloonActivity, giftMessage);

                    bingo_Utils.sendMessage(bingoSaloonActivity.bingoUser, reciver, giftMessage, new bingo_Utils.CallbackStringListener() {
                        @Override
                        public void onCallbackDone(String msg) {

                        }
                    }, 3);

                } else {
                    bingoSaloonActivity.killProgress();
                    bingo_Utils.showAlert_basic(bingoSaloonActivity, bingoSaloonActivity.getString(R.string.general_error));
                }
            }
        });
    }

    /**
     * The card callbacks pass status 0 or 3 here, and the activity decides which ad flow each one
     * starts.
     */
    private void openAd(int status) {
        bingoSaloonActivity.adWork(status);
    }

    private void build(View view) {
        img_back = view.findViewById(R.id.img_back);
        btn_all = view.findViewById(R.id.btn_all);
        btn_online = view.findViewById(R.id.btn_online);
        list_rank = view.findViewById(R.id.list_rank);
        viewPage_users = view.findViewById(R.id.viewPage_users);
        frame_users = view.findViewById(R.id.frame_users);
        // The card overlay stays hidden until a row is tapped.
        frame_users.setVisibility(View.GONE);
        btn_close = view.findViewById(R.id.btn_close);
        frame_click = view.findViewById(R.id.frame_click);
        img_all = view.findViewById(R.id.img_all);
        img_online = view.findViewById(R.id.img_online);

        img_back.setOnClickListener(this);
        btn_online.setOnClickListener(this);
        btn_all.setOnClickListener(this);
        btn_close.setOnClickListener(this);
        // frame_click gets a listener but matches no branch in onClick, so its taps are consumed
        // without any action.
        frame_click.setOnClickListener(this);

        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUsers();
                // The refresh spinner is stopped at once, because loadUsers shows its own progress
                // indicator.
                pullToRefresh.setRefreshing(false);
            }
        });

    }

    /**
     * Hides both tab markers so that the caller can show only the one that is selected.
     */
    private void setAllGray() {
        img_all.setVisibility(View.INVISIBLE);
        img_online.setVisibility(View.INVISIBLE);
    }

    private void chip() {

        setAllGray();
        img_all.setVisibility(View.VISIBLE);

        // selectedType must be set before loadUsers, since the query limit and the sorting read
        // it.
        this.selectedType = 0;
        loadUsers();
    }

    private void point() {
        setAllGray();
        img_online.setVisibility(View.VISIBLE);

        this.selectedType = 1;
        loadUsers();
    }

    private void closePageView() {

        frame_users.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Back leaves the rank screen, the two tab buttons reload the list in chip or point order,
        // and close hides the card pager.
        if (view.getId() == R.id.img_back) {
            bingoSaloonActivity.clearFragmentFrame();
        } else if (view.getId() == R.id.btn_all) {
            chip();
        } else if (view.getId() == R.id.btn_online) {
            point();
        } else if (view.getId() == R.id.btn_close) {
            closePageView();
        }
    }
}
