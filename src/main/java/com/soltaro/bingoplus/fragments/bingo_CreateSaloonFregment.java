/*
 * Lets the signed-in user create or delete the saloon stored under their own user id, and lists
 * that saloon's desks. onCreateView wires the views and starts a Firestore snapshot listener on
 * the user's saloon document. Each snapshot rebuilds arr_bingoSaloons and switches the button and
 * name field between create mode and delete mode. When the document exists, it also starts a
 * second listener on desks whose game_saloon is the user id. createAction reads both lists, which
 * only these listeners assign, to pick a delete, create or buy-chips path.
 */
package com.soltaro.bingoplus.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.adapters.bingo_SaloonDeskListAdapter;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_Game;
import com.soltaro.bingoplus.objects.bingo_Saloon;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bingo_CreateSaloonFregment extends Fragment implements View.OnClickListener {

    LinearLayout linear_main;
    Button btn_close;
    FrameLayout frame_click;
    Button btn_create_saloon;
    EditText txt_saloonName;

    TextView lbl_user;
    ListView list_desks;

    /**
     * Host activity, cast in onCreateView. It supplies bingoUser, the progress overlay, the
     * context for alerts and clearFragmentFrame, so this fragment works only inside
     * bingo_SaloonActivity.
     */
    bingo_SaloonActivity bingoSaloonActivity;

    /**
     * Holds zero or one saloon and is rebuilt on each saloon snapshot, with an entry only when the
     * user's document exists. Its size decides between delete mode and create mode in
     * createAction.
     */
    ArrayList<bingo_Saloon> arr_bingoSaloons;
    /**
     * Desks of this saloon, rebuilt and sorted on each desk snapshot. A non-empty list blocks
     * deleting the saloon.
     */
    ArrayList<bingo_Game> arr_bingoDesks;

    /**
     * Live listener handles. Each is removed and nulled before a new one is attached, so at most
     * one listener of each kind updates the views.
     */
    private ListenerRegistration registration_saloon;
    private ListenerRegistration registration_desks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast must happen before buildId, which reads bingoUser.username from the activity.
        bingoSaloonActivity = (bingo_SaloonActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_bingo_create_saloon,container,false);

        buildId(v);
        loadSaloons();
        // The field stays uneditable until the first snapshot shows that no saloon exists; the
        // snapshot callback then sets it either way.
        txt_saloonName.setEnabled(false);
        // Applies the orientation for the current configuration once the views exist.
        checkLayouts();
        return v;
    }

    /**
     * Listens to bingo_saloon/<user_id>. Because the document id is the user id, each user has at
     * most one saloon in that collection. This is called again after a delete to reattach the
     * listener.
     */
    private void loadSaloons(){
        bingoSaloonActivity.showProgress();

        // Detaches any earlier listener, so a reload after deleting does not leave two listeners
        // writing to the same views.
        if (registration_saloon != null) {
            registration_saloon.remove();
            registration_saloon = null;
        }

        final DocumentReference saloonRef = FirebaseFirestore.getInstance()
                .collection("bingo_saloon").document(bingoSaloonActivity.bingoUser.user_id);
        registration_saloon = saloonRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {

                // Hides the progress shown above on every event, whether it succeeded or failed.
                bingoSaloonActivity.killProgress();
                if (e == null){
                    arr_bingoSaloons = new ArrayList<>();

                    // An existing document means delete mode: the button offers delete, the stored
                    // name is shown read-only and the desk listener starts.
                    if (documentSnapshot.exists()){
                        btn_create_saloon.setText(getString(R.string.create_saloon_delete));

                        bingo_Saloon bingoSaloon = documentSnapshot.toObject(bingo_Saloon.class);
                        arr_bingoSaloons.add(bingoSaloon);

                        txt_saloonName.setText(bingoSaloon.saloon_name);
                        txt_saloonName.setEnabled(false);

                        // Runs on every saloon snapshot; loadSaloonDesks removes its previous
                        // listener first, so desk listeners do not pile up.
                        loadSaloonDesks();
                    }else{
                        // With no document, the name is cleared and the field is enabled so the
                        // user can type a name for creation.
                        txt_saloonName.setText("");
                        txt_saloonName.setEnabled(true);
                        btn_create_saloon.setText(getString(R.string.create_saloon));
                    }
                }else{
                    // A listener error shows a general alert whose button closes the fragment. If
                    // showing the alert throws, for example because getString needs an attached
                    // context, the fragment is closed directly.
                    try{
                        bingo_Utils.showAlert(bingoSaloonActivity,"","",
                                getString(R.string.general_error),0,false, new bingo_Utils.ClickListener() {
                                    @Override
                                    public void onClick(int buttonIndex) {
                                        closeFragment();
                                    }
                                });
                    }catch (Exception ex){
                        closeFragment();
                    }
                }
            }
        });
    }

    /**
     * Listens to every bingo_desks document whose game_saloon equals the user id, which is also
     * the saloon id. The desks are shown sorted in list_desks.
     */
    private void loadSaloonDesks() {
        bingoSaloonActivity.showProgress();

        // Same removal rule as for the saloon listener, so re-entering from each saloon snapshot
        // keeps one desk listener.
        if (registration_desks != null){
            registration_desks.remove();
            registration_desks = null;
        }

        final CollectionReference desksRef = FirebaseFirestore.getInstance().collection("bingo_desks");
        Query query = desksRef.whereEqualTo("game_saloon", bingoSaloonActivity.bingoUser.user_id);
        registration_desks = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                bingoSaloonActivity.killProgress();

                // On an error nothing is rebuilt: the last list and adapter stay on screen.
                if (e == null){
                    // A fresh list per snapshot, so desks deleted on the server disappear from the
                    // view.
                    arr_bingoDesks = new ArrayList<>();

                    List<DocumentSnapshot> docs = value.getDocuments();
                    for (DocumentSnapshot data : docs){

                        bingo_Game desk = data.toObject(bingo_Game.class);
                        arr_bingoDesks.add(desk);
                    }
                    // Ordered by bingo_Game's natural ordering.
                    Collections.sort(arr_bingoDesks);

                    // A new adapter per snapshot replaces the previous one on the ListView.
                    bingo_SaloonDeskListAdapter adapter = new bingo_SaloonDeskListAdapter(bingoSaloonActivity,arr_bingoDesks);
                    list_desks.setAdapter(adapter);

                }
            }
        });
    }

    /**
     * Finds the views and labels the user. This needs bingoSaloonActivity to be assigned first.
     */
    private void buildId(View v) {
        linear_main = v.findViewById(R.id.linear_main);
        btn_close = v.findViewById(R.id.btn_close);
        frame_click = v.findViewById(R.id.frame_click);
        btn_create_saloon = v.findViewById(R.id.btn_create_saloon);
        txt_saloonName = v.findViewById(R.id.txt_saloonName);

        lbl_user = v.findViewById(R.id.lbl_user);
        list_desks = v.findViewById(R.id.list_desks);

        lbl_user.setText(bingoSaloonActivity.bingoUser.username);

        onClickFunc();
    }

    private void onClickFunc() {
        btn_close.setOnClickListener(this);
        frame_click.setOnClickListener(this);
        btn_create_saloon.setOnClickListener(this);
    }

    /**
     * Chooses the action from the loaded state. With a saloon, it deletes the saloon unless the
     * saloon has desks. Without one, it creates a saloon if the user has at least 50000 chips and
     * the name is 1 to 12 characters, and otherwise offers to buy chips. Example: 49999 chips
     * leads to the buy prompt; 50000 chips with a 13-character name gives the length alert.
     */
    private void createAction() {
        if (arr_bingoSaloons.size() > 0){
            // A saloon with any desks cannot be deleted; only a warning is shown.
            if (arr_bingoDesks.size() > 0){
                bingo_Utils.showAlert_basic(bingoSaloonActivity, getString(R.string.create_saloon_delete_message_warning));
            }else{
                bingo_Utils.showAlert(bingoSaloonActivity, getString(R.string.yes), getString(R.string.cancel),
                        getString(R.string.create_saloon_delete_message),
                        1,true, new bingo_Utils.ClickListener() {
                            @Override
                            public void onClick(int buttonIndex) {
                                // Only button index 1 goes on to the delete.
                                if (buttonIndex == 1){
                                    //delete saloon
                                    bingoSaloonActivity.showProgress();
                                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                                    db.collection("bingo_saloon").document(bingoSaloonActivity.bingoUser.user_id)
                                            .delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // On failure the progress is hidden and the method
                                            // stops, leaving the saloon document as it was.
                                            if (!task.isSuccessful()) {
                                                bingoSaloonActivity.killProgress();
                                                bingo_Utils.showAlert_basic(bingoSaloonActivity, getString(R.string.general_error));
                                                return;
                                            }
                                            // After the delete, user_saloon on the user's document
                                            // is set to the string "1". This update is not
                                            // awaited.
                                            Map<String, Object> user = new HashMap<>();
                                            user.put("user_saloon", "1");

                                            final DocumentReference ref = FirebaseFirestore.getInstance()
                                                    .collection("bingo_users").document(bingoSaloonActivity.bingoUser.user_id);
                                            ref.update(user);

                                            // Reattaches the saloon listener. It finds no
                                            // document, switches the view to create mode, and its
                                            // first event hides the progress shown for the delete.
                                            loadSaloons();
                                        }
                                    });
                                }
                            }
                        });
            }
        }else{
            // 50000 is the creation cost, deducted on the server after a successful write.
            if (bingoSaloonActivity.bingoUser.user_chip >= 50000) {
                final String saloonName = txt_saloonName.getText().toString();
                if (saloonName.isEmpty()) {
                    bingo_Utils.showAlert_basic(bingoSaloonActivity, getString(R.string.create_saloon_empty_warning));
                } else {
                    // length() counts UTF-16 units, so 12 characters pass and 13 do not.
                    if (saloonName.length() <= 12){
                        //create saloon with confirm
                        bingo_Utils.showAlert(bingoSaloonActivity, getString(R.string.yes), getString(R.string.cancel),
                                getString(R.string.create_saloon_success),
                                1, false, new bingo_Utils.ClickListener() {
                                    @Override
                                    public void onClick(int buttonIndex) {
                                        // Only button index 1 creates the saloon.
                                        if (buttonIndex == 1) {
                                            //create saloon

                                            bingoSaloonActivity.showProgress();
                                            FirebaseFirestore db = FirebaseFirestore.getInstance();
                                            // set() writes the saloon under the user's id,
                                            // replacing any document already there.
                                            db.collection("bingo_saloon").document(bingoSaloonActivity.bingoUser.user_id)
                                                    .set(getSaloon()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    // On success the button switches to delete mode at
                                                    // once; the saloon listener also receives the new
                                                    // document and updates the view.
                                                    if (task.isSuccessful()) {
                                                        bingo_Utils.showAlert_basic(bingoSaloonActivity, getString(R.string.create_saloon_success_alert));
                                                        btn_create_saloon.setText(getString(R.string.create_saloon_delete));
                                                        Map<String, Object> user = new HashMap<>();
                                                        // FieldValue.increment subtracts 50000 atomically
                                                        // from the stored chip count; the local
                                                        // bingoUser.user_chip is not changed by this code.
                                                        user.put("user_chip", FieldValue.increment(-50000));

                                                        final DocumentReference ref = FirebaseFirestore.getInstance()
                                                                .collection("bingo_users").document(bingoSaloonActivity.bingoUser.user_id);

                                                        ref.update(user).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                // Progress is hidden whether or not the chip update
                                                                // succeeded.
                                                                bingoSaloonActivity.killProgress();
                                                            }
                                                        });
                                                    } else {
                                                        // On a failed write the progress is hidden and a
                                                        // general error is shown; no chips are deducted.
                                                        bingoSaloonActivity.killProgress();
                                                        bingo_Utils.showAlert_basic(bingoSaloonActivity, getString(R.string.general_error));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                    }else{
                        bingo_Utils.showAlert_basic(bingoSaloonActivity, getString(R.string.create_saloon_name_lenght_alert));
                    }
                }
            } else {
                //not enough chips to create a saloon
                bingo_Utils.showAlert(bingoSaloonActivity, getString(R.string.yes), getString(R.string.no),
                        getString(R.string.create_saloon_alert),
                        1, false, new bingo_Utils.ClickListener() {
                            @Override
                            public void onClick(int buttonIndex) {
                                // Index 1 opens the chip purchase flow; any other button just
                                // closes the prompt.
                                if (buttonIndex == 1) {
                                    //open chip buy
                                    bingoSaloonActivity.openBuyChipWithoutSaloon();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Builds the saloon to store: id and creator are both the user id, and the name is read from
     * the field again at write time.
     */
    private bingo_Saloon getSaloon() {
        bingo_Saloon bingoSaloon = new bingo_Saloon();
        bingoSaloon.saloon_id = bingoSaloonActivity.bingoUser.user_id ;
        bingoSaloon.saloon_name = txt_saloonName.getText().toString();
        bingoSaloon.saloon_creator = bingoSaloonActivity.bingoUser.user_id;
        return  bingoSaloon;
    }

    /**
     * Detaches both listeners before the fragment is removed, so no snapshot callback touches its
     * views afterwards.
     */
    private void closeFragment() {
        removeListeners();

        bingoSaloonActivity.clearFragmentFrame();
    }

    // The listeners are added again with the next view, in onCreateView.
    @Override
    public void onDestroyView() {
        // Listeners are dropped here too; removeListeners skips null handles, so running after
        // closeFragment does nothing twice.
        super.onDestroyView();
        removeListeners();
    }

    /**
     * The null checks make repeated calls harmless; each handle is cleared after removal.
     */
    private void removeListeners() {
        if (registration_saloon != null){
            registration_saloon.remove();
            registration_saloon = null;
        }

        if (registration_desks != null){
            registration_desks.remove();
            registration_desks = null;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Android calls this only when the host handles orientation changes itself instead of
        // being recreated.
        super.onConfigurationChanged(newConfig);
        checkLayouts();
    }

    /**
     * Portrait stacks the main sections vertically; any other orientation lays them out side by
     * side.
     */
    private void checkLayouts() {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            linear_main.setOrientation(LinearLayout.VERTICAL);
        }else{
            linear_main.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    public void onClick(View v) {
        // Close removes the fragment; the create button runs createAction, which also covers
        // deletion.
        if (v.getId() == R.id.btn_close){
            closeFragment();
        }else if (v.getId() == R.id.btn_create_saloon){
            createAction();
        }
    }

}
