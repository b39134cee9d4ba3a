/*
 * Lets the signed-in user write a message of one of three types, store it in Firestore, and browse
 * or delete earlier messages, all shown inside bingo_SaloonActivity. Every message lives as one
 * field of the document bingo_contacts/{uid}, keyed by a day-month-year string, so the list, send
 * and delete paths all read or write that one document. A successful send or delete ends with
 * reloadListView, which rebuilds arr_contacts and the adapter from a fresh read. selectedContact
 * links a tapped list row to the answer panel and to the delete call, and it returns to -1
 * whenever that panel closes.
 */
package com.soltaro.bingoplus.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.adapters.bingo_ContactListAdapter;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_Contact;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class bingo_ContactFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, taken from getActivity in onCreateView. The cast throws unless the host is a
     * bingo_SaloonActivity, which supplies the progress overlay and the frame that closeWindow
     * clears.
     */
    bingo_SaloonActivity bingoSaloonActivity;

    Button btn_close, btn_advice, btn_send, btn_contact, btn_complaint, btn_clear, btn_close_contact, btn_delete_contact;
    EditText txt_message, txt_answer, txt_senderMessage;
    TextView lbl_file, lbl_notyet, lbl_message_contact;
    LinearLayout linear_main, linear_answer;
    ListView list_contact;
    /**
     * Draft of the next message. Only contact_type is set before sending, by the three type
     * buttons; sendContact fills every other field just before the write.
     */
    bingo_Contact contact;
    /**
     * Entries read from the user's document. The adapter shows them in this order, so a list
     * position indexes straight into this list.
     */
    ArrayList<bingo_Contact> arr_contacts;

    /**
     * Index of the row whose answer panel is open, or -1 when no panel is open.
     */
    int selectedContact = -1;

    public static bingo_ContactFragment newInstance(String param1, String param2) {
        bingo_ContactFragment fragment = new bingo_ContactFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reset because a fragment instance can outlive its view, and an old index would not match
        // the list about to be loaded.
        selectedContact = -1;

        View v = inflater.inflate(R.layout.fragment_bingo_contact, container, false);
        bingoSaloonActivity = (bingo_SaloonActivity) getActivity();
        btn_close = v.findViewById(R.id.btn_close);
        btn_send = v.findViewById(R.id.btn_send);
        btn_advice = v.findViewById(R.id.btn_advice);
        btn_contact = v.findViewById(R.id.btn_contact);
        btn_complaint = v.findViewById(R.id.btn_complaint);
        btn_clear = v.findViewById(R.id.btn_clear);
        txt_message = v.findViewById(R.id.txt_message);
        lbl_file = v.findViewById(R.id.lbl_file);
        lbl_notyet = v.findViewById(R.id.lbl_notyet);
        linear_main = v.findViewById(R.id.linear_main);
        lbl_message_contact = v.findViewById(R.id.lbl_message_contact);
        lbl_message_contact.setText(getString(R.string.contact_hint));
        btn_close_contact = v.findViewById(R.id.btn_close_contact);
        btn_delete_contact = v.findViewById(R.id.btn_delete_contact);
        linear_answer = v.findViewById(R.id.linear_answer);
        txt_answer = v.findViewById(R.id.txt_answer);
        txt_senderMessage = v.findViewById(R.id.txt_senderMessage);

        txt_message.setText("");

        txt_message = v.findViewById(R.id.txt_message);
        list_contact = v.findViewById(R.id.list_contact);

        // Type 1 matches contactAction, so a message sent before any type button is pressed is
        // stored as that type.
        contact = new bingo_Contact();
        contact.contact_type = 1L;

        btn_advice.setOnClickListener(this);
        btn_contact.setOnClickListener(this);
        btn_complaint.setOnClickListener(this);
        btn_clear.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        btn_close.setOnClickListener(this);
        btn_close_contact.setOnClickListener(this);
        btn_delete_contact.setOnClickListener(this);

        // Send starts disabled. The watcher below enables it once the box holds at least one
        // character, and clearFunction disables it again.
        sendButtonSetEnabled(false);

        txt_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

                if (s.toString().length() > 0) {
                    sendButtonSetEnabled(true);
                } else {
                    sendButtonSetEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The list load shows the progress overlay at once; checkLayouts then applies the
        // orientation of the configuration the view was created in.
        reloadListView();
        checkLayouts();

        return v;
    }

    /**
     * The disabled state is also shown by dimming the button to 75% opacity.
     */
    private void sendButtonSetEnabled(boolean flag) {

        if (flag) {
            btn_send.setEnabled(true);
            btn_send.setAlpha(1.0f);
        } else {
            btn_send.setEnabled(false);
            btn_send.setAlpha(0.75f);
        }

    }

    /**
     * Dispatches every button in this view by its id. The clear button also hides the soft
     * keyboard, which sendContact does by itself.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btn_close) {
            closeWindow();
        } else if (view.getId() == R.id.btn_send) {
            sendContact();
        } else if (view.getId() == R.id.btn_contact) {
            contactAction();
        } else if (view.getId() == R.id.btn_advice) {
            advice();
        } else if (view.getId() == R.id.btn_complaint) {
            complaint();
        } else if (view.getId() == R.id.btn_clear) {
            clearFunction();
            bingo_Utils.bingo_hideKeyboard(getActivity());
        } else if (view.getId() == R.id.btn_close_contact) {
            closeContactDetail();
        } else if (view.getId() == R.id.btn_delete_contact) {
            deleteContactDetail();
        }

    }

    /**
     * Asks for confirmation, then removes the selected entry's field from the user's document.
     * Only a callback value of 1 goes ahead; any other value leaves the data as it is. If the
     * write fails, nothing is shown, and the panel stays open with its selection.
     */
    private void deleteContactDetail() {
        String message = getString(R.string.delete_message_wrong);
        bingo_Utils.showAlert(bingoSaloonActivity, getString(R.string.ok), getString(R.string.cancel), message, 1, true, new bingo_Utils.ClickListener() {
            @Override
            public void onClick(int pos) {
                if (pos != 1) {
                    return;
                }

                // Requires a signed-in user, since getUid is read from the result; the send and
                // reload paths rely on the same thing.
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                Map<String, Object> updates = new HashMap<>();
                // Requires selectedContact to be a valid index into arr_contacts. It is set only
                // by a list item click, which also shows the panel holding the delete button, and
                // reset with the panel closed on each reload. The
                // field name equals contact_id because sendContact stores each entry under its id.
                updates.put(arr_contacts.get(selectedContact).contact_id, FieldValue.delete());


                FirebaseFirestore db = FirebaseFirestore.getInstance();
                db.collection("bingo_contacts")
                        .document(user.getUid())
                        .update(updates)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    selectedContact = -1;
                                    reloadListView();
                                    closeContactDetail();
                                }

                            }
                        });

            }
        });
    }

    /**
     * Hides the answer panel. Clearing the index at the same time keeps the delete button from
     * acting on a row that is no longer shown.
     */
    private void closeContactDetail() {
        selectedContact = -1;
        linear_answer.setVisibility(View.GONE);
    }

    /**
     * Resets the pending message and the file label. The highlighted type is kept for the next
     * message.
     */
    private void clearFunction() {
        long type = contact.contact_type;
        contact = new bingo_Contact();
        contact.contact_type = type;
        txt_message.setText("");
        lbl_file.setText(getString(R.string.add_file));
        sendButtonSetEnabled(false);
    }

    /**
     * Checks run in order: an empty box, or a text over 3000 characters, only shows an alert;
     * otherwise the draft is completed and written. The id is the current date as day, month and
     * year digits. All messages sent on the same day therefore share one field name, and a later
     * one replaces the earlier entry.
     */
    private void sendContact() {

        if (txt_message.getText().toString().isEmpty()) {

            bingo_Utils.showAlert_basic(getContext(), getString(R.string.empty_message_warning));

        } else {

            if (txt_message.getText().length() > 3000) {

                bingo_Utils.showAlert_basic(getContext(), getString(R.string.long_message));

            } else {
                bingoSaloonActivity.showProgress();

                String id = bingo_Utils.getCurrentDate("ddMMyyyy", new Date());

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                contact.contact_message = txt_message.getText().toString();
                contact.contact_id = id;
                contact.contact_answer = "";
                contact.contact_answer_time = 0L;
                contact.contact_file = "";
                contact.contact_userID = user.getUid();
                contact.contact_time = bingo_Utils.getNew_interval();

                FirebaseFirestore db = FirebaseFirestore.getInstance();
                DocumentReference userRef = db.collection("bingo_contacts").document(user.getUid());

                Map<String, Object> updates = new HashMap<>();
                updates.put(id, contact);

                // The document is read first because a Firestore update fails on a document that
                // does not exist. The first message ever sent creates the document with set; later
                // ones add or replace one field with update.
                userRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {

                            if (task.getResult().exists()) {
                                userRef.update(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {

                                        if (task.isSuccessful()) {
                                            successSend();
                                        } else {
                                            failSend();
                                        }

                                    }
                                });
                            } else {
                                userRef.set(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            successSend();
                                        } else {
                                            failSend();
                                        }
                                    }
                                });
                            }

                        } else {
                            // A failed read also ends in failSend, so every path that showed the
                            // overlay dismisses it again.
                            failSend();
                        }
                    }
                });


            }
        }

        // Runs after every outcome, including the two validation alerts.
        bingo_Utils.bingo_hideKeyboard(getActivity());

    }

    /**
     * After a stored message, clearFunction empties the box but keeps the type, then contactAction
     * resets the type to 1 and moves the highlight there. reloadListView shows the overlay again
     * right after it is dismissed here.
     */
    private void successSend() {

        bingoSaloonActivity.killProgress();

        bingo_Utils.showAlert_basic(bingoSaloonActivity, getString(R.string.contact_success));
        clearFunction();
        reloadListView();
        contactAction();
    }

    // The message stays in the box, so the user can send it again.
    private void failSend() {
        bingoSaloonActivity.killProgress();
        bingo_Utils.showAlert_basic(bingoSaloonActivity, getString(R.string.general_error));
    }

    /**
     * Each type button greys all three buttons first, so only one is highlighted, then stores its
     * code in the draft: 1 here, 2 for advice, 3 for complaint.
     */
    private void contactAction() {
        setAllGray();
        btn_contact.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.new_buy_back));
        contact.contact_type = 1L;
    }

    private void advice() {
        setAllGray();
        btn_advice.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.new_buy_back));
        contact.contact_type = 2L;
    }

    private void complaint() {
        setAllGray();
        btn_complaint.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.new_buy_back));
        contact.contact_type = 3L;
    }

    /**
     * Hands removal of this fragment to the host activity.
     */
    private void closeWindow() {
        bingoSaloonActivity.clearFragmentFrame();
    }

    /**
     * A color resource is loaded as a drawable, so each button gets a plain transparent-colored
     * background.
     */
    private void setAllGray() {

        btn_contact.setBackground(ContextCompat.getDrawable(getActivity(), R.color.custom_transparent));
        btn_advice.setBackground(ContextCompat.getDrawable(getActivity(), R.color.custom_transparent));
        btn_complaint.setBackground(ContextCompat.getDrawable(getActivity(), R.color.custom_transparent));

    }

    /**
     * Replaces the list with a fresh read of the user's document. The overlay shown here is
     * dismissed when the read completes, whether or not it succeeded; a failed read leaves the old
     * list in place and shows no message.
     */
    private void reloadListView() {

        bingoSaloonActivity.showProgress();

        // A fresh list is made before the async read. The adapter keeps the old list until
        // setListContacts rebinds it. If the document does not exist, the old adapter stays and
        // the empty-state label is left unchanged. An open entry is closed, as its index was into
        // the old list.
        arr_contacts = new ArrayList<>();
        closeContactDetail();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference userRef = db.collection("bingo_contacts").document(user.getUid());

        userRef.get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {

                        bingoSaloonActivity.killProgress();

                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {

                                // Each top-level field is one message, keyed by its id. The cast
                                // assumes every value is a nested map like the ones sendContact
                                // writes.
                                for (String id_contact : task.getResult().getData().keySet()) {
                                    final HashMap<String, Object> map = (HashMap<String, Object>) task.getResult().getData().get(id_contact);
                                    bingo_Contact contact = new bingo_Contact(map);
                                    arr_contacts.add(contact);
                                }

                                setListContacts();
                            }
                        }
                    }
                });

    }

    /**
     * Binds a new adapter to arr_contacts each time, so the adapter always uses the latest list
     * object. With no entries, the list is hidden behind the empty-state label and no row can be
     * tapped.
     */
    private void setListContacts() {

        bingo_ContactListAdapter adapter = new bingo_ContactListAdapter(bingoSaloonActivity, arr_contacts);
        list_contact.setAdapter(adapter);

        if (arr_contacts.size() > 0) {
            list_contact.setVisibility(View.VISIBLE);
            lbl_notyet.setVisibility(View.GONE);

            // The listener reads arr_contacts at the moment a row is tapped, so it sees whichever
            // list the field holds then.
            list_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedContact = position;

                    linear_answer.setVisibility(View.VISIBLE);

                    // An entry with no answer yet shows a dimmed placeholder instead of an empty
                    // box.
                    if (arr_contacts.get(position).contact_answer.isEmpty()) {
                        txt_answer.setAlpha(0.40f);
                        txt_answer.setText(getString(R.string.not_answer_yet));
                    } else {
                        txt_answer.setText(arr_contacts.get(position).contact_answer);
                        txt_answer.setAlpha(1.00f);
                    }

                    txt_senderMessage.setText(arr_contacts.get(position).contact_message);

                }
            });

        } else {
            list_contact.setVisibility(View.GONE);
            lbl_notyet.setVisibility(View.VISIBLE);
            selectedContact = -1;
        }

    }

    /**
     * For configuration changes handled without recreating the view, this re-applies the
     * orientation layout to the existing view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkLayouts();
    }

    /**
     * Lays out linear_main's children top to bottom in portrait and left to right in any other
     * orientation.
     */
    private void checkLayouts() {
        // Checks the orientation of the screen
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            linear_main.setOrientation(LinearLayout.VERTICAL);
        } else {
            linear_main.setOrientation(LinearLayout.HORIZONTAL);
        }
    }


}
