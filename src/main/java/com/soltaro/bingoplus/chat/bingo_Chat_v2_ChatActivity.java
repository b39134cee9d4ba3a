/*
 * Shows a one-to-one chat screen between the signed-in user and another user whose id arrives in
 * the launching intent, backed by Firestore. Each time it resumes it loads the current user and
 * checks block lists, then listens to the other user's profile. The first profile snapshot starts
 * a listener on the conversation summary, which loads the messages and marks them read. Text input
 * drives the send button and a typing flag that the other side watches through its own listener.
 * Pausing, stopping, destroying or going back clears the typing flag and removes every Firestore
 * listener, and onResume builds them again.
 */
package com.soltaro.bingoplus.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_BaseActivity;
import com.soltaro.bingoplus.objects.bingo_Convo;
import com.soltaro.bingoplus.objects.bingo_Typing;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_PopoverView;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

/**
 * Several fields are read before the users load, so the methods that touch Firestore check
 * bingoUser and chatUser first or only run after the profile snapshot has set them.
 */
public class bingo_Chat_v2_ChatActivity extends bingo_BaseActivity implements View.OnClickListener {
    private ListView list_messages;
    private bingo_Chat_v2_ChatListAdapter chatListAdapter;
    private Dialog progress;
    private bingo_User bingoUser, chatUser;
    private ListenerRegistration userChat_Listener;
    private ListenerRegistration chat_Listener;
    private ListenerRegistration typing_Listener;
    ArrayList<bingo_Chat> arr_chats;
    /**
     * Public so code outside this class can read it; it is true from the start of a touch scroll
     * until the list goes idle.
     */
    public boolean isScrolling = false;
    private String holdUserSearchString;
    private int user_convo_type = 0;
    private TextView lbl_username, lbl_detail;
    ImageView img_back, img_more;
    private ImageView img_photo;
    TextView lbl_header;
    private LinearLayout linear_main, linear_typing_main;
    TextView lbl_date;
    private int type_activity = 0;
    EditText txt_message;
    TextView lbl_sendMessage;
    /**
     * Last typing state written to Firestore, so typingFunction writes only when the state
     * actually changes.
     */
    boolean isTypingNow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, so the extras are
        // read here first; a missing bundle leaves type_activity at 0 and the default theme.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            type_activity = bundle.getInt("type_activity");
            // Value 102 switches the screen to the device default light dialog theme, and the same
            // value is passed on to the profile screen.
            if(type_activity == 102){
                setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bingo_chat_v2_chat);
        build();

    }

    public void showDateLabel(){
        lbl_date.setVisibility(View.VISIBLE);
        lbl_date.setAnimation(AnimationUtils.loadAnimation(bingo_Chat_v2_ChatActivity.this, R.anim.fade_in));
    }

    public void hideDateLabel(){
        lbl_date.setAnimation(AnimationUtils.loadAnimation(bingo_Chat_v2_ChatActivity.this,R.anim.fade_out));
        lbl_date.setVisibility(View.INVISIBLE);
    }

    private void build(){
        list_messages = findViewById(R.id.list_messages);
        img_back = findViewById(R.id.img_back);
        lbl_username = findViewById(R.id.lbl_username);
        img_photo = findViewById(R.id.img_photo);
        lbl_detail = findViewById(R.id.lbl_detail);
        img_more = findViewById(R.id.img_more);
        linear_main = findViewById(R.id.linear_main);
        txt_message = findViewById(R.id.txt_message);
        lbl_sendMessage = findViewById(R.id.lbl_sendMessage);
        lbl_date = findViewById(R.id.lbl_date);
        linear_typing_main = findViewById(R.id.linear_typing_main);
        LayoutInflater inflater = getLayoutInflater();
        // The header row holds the conversation start date, which chatSet fills in; it is added as
        // a non-selectable row ahead of the messages.
        View header = inflater.inflate(R.layout.header_chat_list, list_messages, false);
        lbl_header = header.findViewById(R.id.lbl_header);
        list_messages.addHeaderView(header, null, false);

        txt_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The send button is enabled or disabled here and again in afterTextChanged, so
                // its state always follows whether the field is empty.
                if(charSequence.toString().length()>0){
                    lbl_sendMessage.setTextColor(ContextCompat.getColor(bingo_Chat_v2_ChatActivity.this, R.color.blue_color));
                    lbl_sendMessage.setEnabled(true);
                }
                else{
                    lbl_sendMessage.setTextColor(ContextCompat.getColor(bingo_Chat_v2_ChatActivity.this, R.color.gray_new_dark));
                    lbl_sendMessage.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().length()>0){
                    // Typing starts or stops only when the field changes between empty and
                    // non-empty, because typingFunction ignores calls that repeat the current
                    // state.
                    typingFunction(true);
                    lbl_sendMessage.setTextColor(ContextCompat.getColor(bingo_Chat_v2_ChatActivity.this, R.color.blue_color));
                    lbl_sendMessage.setEnabled(true);
                }
                else{
                    typingFunction(false);
                    lbl_sendMessage.setTextColor(ContextCompat.getColor(bingo_Chat_v2_ChatActivity.this, R.color.gray_new_dark));
                    lbl_sendMessage.setEnabled(false);
                }
            }
        });
        list_messages.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                Log.d("state",scrollState + "");
                // Only a touch scroll raises the flag; a fling matches neither branch, so the flag
                // stays true until the list reaches the idle state.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                    isScrolling = true;
                    if(chatListAdapter!=null){
                        // The rows are redrawn so they pick up the changed isScrolling value, and
                        // the floating date label fades in or out to match.
                        chatListAdapter.notifyDataSetChanged();
                    }
                    showDateLabel();
                }

                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    isScrolling = false;
                    if(chatListAdapter!=null){
                        chatListAdapter.notifyDataSetChanged();
                    }
                    hideDateLabel();
                }
            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        list_messages.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

            }
        });

        onClickFunction();
    }

    private void onClickFunction(){
        img_back.setOnClickListener(this);
        img_more.setOnClickListener(this);
        img_photo.setOnClickListener(this);
        lbl_sendMessage.setOnClickListener(this);
    }

    private void chatSet(){
        // Any earlier summary listener is removed first so only one is active; setChatUser also
        // relies on this field being null to decide whether to call chatSet.
        if(chat_Listener !=null){
            chat_Listener.remove();
            chat_Listener = null;
        }
        // Listens to the summary document bingo_chat/{me}/chat_list/{other}, so every change to it
        // reloads the message list and rebuilds the adapter.
        chat_Listener = FirebaseFirestore.getInstance().collection("bingo_chat").document(bingoUser.user_id).collection("chat_list").document(chatUser.user_id).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                if(e == null && documentSnapshot.exists()){
                    bingo_Convo convo = documentSnapshot.toObject(bingo_Convo.class);
                    try {
                        // If the start time cannot be converted, the exception is swallowed and
                        // the header keeps its previous text.
                        String date = bingo_Utils.getStringByDate("dd MM/yyyy HH:mm", bingo_Utils.getDateFromTimeStamp(convo.convo_initial_time));
                        lbl_header.setText(getString(R.string.header_chat_list, date));
                    }
                    catch (Exception u){

                    }
                    // Only messages newer than convo_initial_time are loaded. With 150 such
                    // messages, the descending order and the limit of 100 keep the newest 100.
                    FirebaseFirestore.getInstance().collection("bingo_chat").document(bingoUser.user_id).collection(chatUser.user_id)
                            .whereGreaterThan("chat_time", convo.convo_initial_time)
                            .orderBy("chat_time", Query.Direction.DESCENDING)
                            .limit(100)
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(Task<QuerySnapshot> task) {
                                    // The list is replaced on every summary event, so any locally
                                    // appended messages are dropped in favour of the fetched data.
                                    arr_chats = new ArrayList<bingo_Chat>();
                                    // A failed or empty query still yields an empty list, so an
                                    // empty adapter is attached and the header row still shows.
                                    if(task.isSuccessful() && task.getResult().getDocuments().size()>0){
                                        for(DocumentSnapshot document : task.getResult().getDocuments()){
                                            arr_chats.add(document.toObject(bingo_Chat.class));
                                        }
                                    }

                                    // The query returns newest first, and this sort puts the
                                    // oldest of the loaded messages at the top of the list.
                                    arr_chats.sort(Comparator.comparing(bingo_Chat::getChat_time));
                                    updateIsRead();
                                    chatListAdapter = new bingo_Chat_v2_ChatListAdapter(bingo_Chat_v2_ChatActivity.this, arr_chats, bingo_Chat_v2_ChatActivity.this);
                                    list_messages.setAdapter(chatListAdapter);
                                }
                            });
                }
            }
        });
    }

    private void updateIsRead(){
        // Marks my copy of the summary as read, and sets convo_check_read on the other user's copy
        // so their side can see it was read.
        FirebaseFirestore.getInstance().collection("bingo_chat").document(bingoUser.user_id).collection("chat_list").document(chatUser.user_id).update("convo_isread", true);
        FirebaseFirestore.getInstance().collection("bingo_chat").document(chatUser.user_id).collection("chat_list").document(bingoUser.user_id).update("convo_check_read", true);
    }

    private void setUser(final String user_id){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        showProgress();
        // The signed-in user's own profile is loaded first because the block check and the friend
        // checks in setDetailLabel need it.
        bingo_Utils.getUserByUserID(user.getUid(), new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User user) {
                if(user!=null){
                    bingoUser = user;
                    // A block in either direction closes the screen without loading the other
                    // user.
                    if(bingoUser.user_blockArray.contains(user_id) || bingoUser.user_blockMeArray.contains(user_id)){
                        finish();
                        killProgress();
                    }
                    else if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
                        // The screen left the foreground meanwhile; onResume loads it again.
                        killProgress();
                    }
                    else{
                        // Reached only when the user loaded, no block applies and the screen is
                        // still resumed.
                        setChatUser(user_id);
                    }
                }
                else{
                    killProgress();
                    finish();
                }
            }
        });
    }

    private void setChatUser(String user_id){
        if(userChat_Listener !=null){
            userChat_Listener.remove();
            userChat_Listener = null;
        }
        userChat_Listener = FirebaseFirestore.getInstance().collection("bingo_users").document(user_id).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                // Each profile snapshot dismisses the spinner, including later updates; a missing
                // document or a listener error closes the screen.
                killProgress();
                if(e == null){
                    if(documentSnapshot.exists()){
                        chatUser = documentSnapshot.toObject(bingo_User.class);
                        // Every profile update re-registers the typing listener and refreshes the
                        // header, but the message list is loaded only while no summary listener
                        // exists.
                        typingListener();
                        setUserInfo();
                        if(chat_Listener == null){
                            chatSet();
                        }
                    }
                    else{
                        finish();
                    }
                }
                else{
                    finish();
                }
            }
        });
    }

    private void setUserInfo(){
        setDetailLabel();
        lbl_username.setText(chatUser.username);
        boolean isCircle = true;
        // Conversation types 12 and 21 use a non-circular photo and hide the typing area, and
        // setDetailLabel hides the detail line for them too.
        if(user_convo_type == 12 || user_convo_type == 21){
            isCircle = false;
            linear_typing_main.setVisibility(View.GONE);
        }
        bingo_Utils.setUserPhoto(this, chatUser, img_photo, 0, 1, R.drawable.foxy, isCircle);
        // Builds the search key from both names in lower case plus user_searchString. For example,
        // username "Ann", user_name "ann_b" and searchString "x" give "annann_bx".
        String newSearchString = chatUser.username.toLowerCase() + chatUser.user_name.toLowerCase() + chatUser.user_searchString;
        // The last written key is kept across resumes, so repeated profile snapshots update the
        // summary only when the key actually changes.
        if(!newSearchString.equals(holdUserSearchString)){
            holdUserSearchString = newSearchString;
            FirebaseFirestore.getInstance().collection("bingo_chat").document(bingoUser.user_id).collection("chat_list").document(chatUser.user_id).update("convo_search_string", newSearchString);
        }
    }

    private void setDetailLabel(){
        // The detail line is hidden for public type 2 and for conversation types 12 and 21;
        // otherwise it reflects online state.
        if(chatUser.user_public_type != 2 && user_convo_type != 12 && user_convo_type != 21) {
            if (chatUser.user_isonline) {
                lbl_detail.setVisibility(View.VISIBLE);
                lbl_detail.setText(getString(R.string.online));
                // An online user with a non-empty active game id shows "in game", and friends also
                // see the game id after a colon.
                if (!chatUser.user_activeGameID.isEmpty()) {
                    lbl_detail.setText(getString(R.string.in_game));
                    if (bingoUser.user_friendsArray.contains(chatUser.user_id)) {
                        lbl_detail.setText(getString(R.string.in_game) + ":" + chatUser.user_activeGameID);
                    }
                }
            } else {
                lbl_detail.setVisibility(View.GONE);
                // Offline users show a last-seen time only to friends. The formatted online
                // timestamp is used, falling back to user_last_online_date if the conversion
                // throws.
                if (bingoUser.user_friendsArray.contains(chatUser.user_id) && chatUser.user_public_type != 2) {
                    String time = chatUser.user_last_online_date;
                    try {
                        time = bingo_Utils.getStringByDate("dd MM/yyyy HH:mm", bingo_Utils.getDateFromTimeStamp(chatUser.user_onlineTime));
                    } catch (Exception u) {
                    }
                    lbl_detail.setText(time);
                    lbl_detail.setVisibility(View.VISIBLE);
                }
                // An offline user's typing flag is reset so the typing listener does not keep
                // showing "typing" for them.
                setChatterTypingFalse();
            }
        }
        else{
            lbl_detail.setVisibility(View.GONE);
        }
    }

    private void setChatterTypingFalse(){
        // Writes the document that typingListener watches,
        // bingo_chat/{other}/chat_typing_listener/{me}.
        FirebaseFirestore.getInstance().collection("bingo_chat").document(chatUser.user_id).collection("chat_typing_listener").document(bingoUser.user_id).update("convo_is_typing", false);
    }

    public void showProgress() {
        // A new dialog is created on each call and this field holds only the latest one, which is
        // the one killProgress dismisses.
        progress = bingo_Utils.progress(this);
        progress.show();
    }

    public void killProgress() {
        if (progress != null) {
            progress.hide();
            progress.dismiss();
            progress.cancel();
        }
    }

    private void openProfile(){
        Intent intent = new Intent(this, bingo_Chat_v2_ProfileActivity.class);
        // The profile screen receives the same type_activity, so it can pick the same presentation
        // as this screen.
        intent.putExtra("user_id", chatUser.user_id);
        intent.putExtra("type_activity", type_activity);
        startActivity(intent);
    }

    private void openPhotoPopover(){
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.view_popover_photo, linear_main, false);
        bingo_PopoverView popoverView = new bingo_PopoverView(this, popupView);
        popoverView.setContentSizeForViewInPopover(new Point(500, 500));
        popoverView.setBackgroundColor(ContextCompat.getColor(this, R.color.half_black));
        popoverView.showPopoverFromRectInViewGroup(linear_main, bingo_PopoverView.getFrameForView(img_photo), 15, true);
    }

    /**
     * Each listener is removed and its field set to null, so calling this again does nothing and a
     * later profile snapshot will call chatSet again.
     */
    private void clearListeners(){
        if(userChat_Listener !=null){
            userChat_Listener.remove();
            userChat_Listener = null;
        }

        if(chat_Listener !=null){
            chat_Listener.remove();
            chat_Listener = null;
        }

        if(typing_Listener !=null){
            typing_Listener.remove();
            typing_Listener = null;
        }
    }

    private void sendMessage(){
        final String text = txt_message.getText().toString();
        // An empty field only hides the keyboard; text longer than 1024 characters shows a toast
        // and nothing is sent.
        if(text.isEmpty()){
            bingo_Utils.bingo_hideKeyboard(bingo_Chat_v2_ChatActivity.this);
        }
        else if(text.length()>1024){
            Toast.makeText(bingo_Chat_v2_ChatActivity.this,getString(R.string.long_message), Toast.LENGTH_SHORT).show();
        }
        else{
            long newInterval = bingo_Utils.getNew_interval();
            String newDate = bingo_Utils.getStringByDate("dd MM/yyyy HH:mm:ss", bingo_Utils.getDateFromTimeStamp(bingo_Utils.getNew_interval()));
            // Builds a local copy of the message with a random id and the current time, so it can
            // appear in the list without waiting for Firestore.
            bingo_Chat chat = bingo_Utils.getChatObject(text,  0, UUID.randomUUID().toString(), newDate, newInterval, bingoUser.user_id, chatUser.user_id);
            // The actual send goes through the utility method with its own arguments, and the
            // callback result is not used.
            bingo_Utils.sendMessage(bingoUser, chatUser, text, new bingo_Utils.CallbackStringListener() {
                @Override
                public void onCallbackDone(String result_key) {
                }
            } , 0);
            // Clearing the field fires the text watcher, which clears the typing flag and greys
            // out the send button.
            txt_message.setText("");
            if(arr_chats!=null){
                arr_chats.add(chat);
            }
            else{
                // If messages have not loaded yet there is no adapter, so the message sits only in
                // this list until chatSet replaces it.
                arr_chats = new ArrayList<bingo_Chat>();
                arr_chats.add(chat);
            }
            lbl_sendMessage.setEnabled(false);
            lbl_sendMessage.setTextColor(ContextCompat.getColor(this, R.color.gray_new_dark));
            if(chatListAdapter!=null){
                chatListAdapter.notifyDataSetChanged();
            }
        }
    }

    private void typingFunction(boolean typing){
        // Writes only when both users are loaded and the state differs from isTypingNow. Repeated
        // false calls from the lifecycle methods and backAction therefore cost nothing.
        if(bingoUser != null && chatUser != null && isTypingNow!=typing){
            isTypingNow = typing;
            // Updates my own typing document under the other user's id, which is the path their
            // screen watches.
            FirebaseFirestore.getInstance().collection("bingo_chat").document(bingoUser.user_id).collection("chat_typing_listener").document(chatUser.user_id).update("convo_is_typing", typing);
        }
    }

    private void typingListener(){
        if(bingoUser != null && chatUser != null){
            if(typing_Listener !=null){
                typing_Listener.remove();
                typing_Listener = null;
            }
            // Watches the other user's typing document for me; true shows "typing", and false
            // restores the normal detail line through setDetailLabel.
            typing_Listener = FirebaseFirestore.getInstance().collection("bingo_chat").document(chatUser.user_id).collection("chat_typing_listener").document(bingoUser.user_id).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                    if(e == null){
                        if(documentSnapshot.exists()) {
                            final bingo_Typing typing = documentSnapshot.toObject(bingo_Typing.class);
                            if (typing.convo_is_typing) {
                                lbl_detail.setText(getString(R.string.typing));
                            } else {
                                setDetailLabel();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onPause, onStop and onDestroy all clear typing and listeners, and these repeated calls
        // have no further effect.
        typingFunction(false);
        clearListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearListeners();
        typingFunction(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        typingFunction(false);
        clearListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything is rebuilt on each resume: the old spinner is dismissed, leftover listeners
        // are removed, and the user id and conversation type are read again from the intent.
        killProgress();
        clearListeners();
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            final String user_id = bundle.getString("user_id");
            // The conversation type must be set before setUser, because setUserInfo and
            // setDetailLabel read it once the profile arrives.
            user_convo_type = bundle.getInt("user_convo_type");
            setUser(user_id);
        }
        else{
            finish();
        }
    }

    private void backAction(){
        // Clears the typing flag and listeners before finishing, so the other side stops seeing
        // "typing" right away.
        killProgress();
        typingFunction(false);
        clearListeners();
        finish();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.img_back){
            backAction();
        }
        else if(view.getId() == R.id.img_more || view.getId() == R.id.img_photo){
            openProfile();
        }
        else if(view.getId() == R.id.lbl_sendMessage){
            sendMessage();
        }
    }
}
