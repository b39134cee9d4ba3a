/*
 * Shows a player's profile screen on top of either the lobby activity or the game activity,
 * selected by enterType 1 or 2. From it the player can edit username, name, surname, info text,
 * country, visibility and invite settings, pick or take a profile photo, switch music and sounds,
 * change the password, quit, or delete the account. build finds every view and attaches the
 * listeners, then fillUser copies the bingo_User into the views. Edits are kept in bingoUser's
 * fields until Save runs saveUserAction, then checkUserName, then saveUser, which updates the
 * bingo_users Firestore document, moves the bingo_nameEmail entry and uploads any chosen photo.
 * bingoUserCompare keeps the username as it is stored, so the uniqueness check can let the
 * player's own name pass and setNameEmail can find the old entry.
 */
package com.soltaro.bingoplus.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.main.bingo_HomeActivity;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.objects.bingo_Version;
import com.soltaro.bingoplus.utils.bingo_SharedHelper;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The fragment is its own click listener and its own check-change listener. onClick sorts every
 * button tap by view id, and onCheckedChanged handles the six delete-reason radio buttons.
 */
public class bingo_ProfileFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * 1 means the host is bingo_SaloonActivity and 2 means bingo_GameActivity. Every call to the
     * host casts getActivity() according to this value, so the value must match the real host or
     * the cast throws ClassCastException. With any other value, those host calls do nothing.
     */
    int enterType = 0;
    /**
     * Country display names, sorted alphabetically, used as the rows of the country spinner.
     */
    ArrayList<String> countries;
    /**
     * Holds the dialog from the latest showProgress call; killProgress closes whatever dialog this
     * points to.
     */
    Dialog progress;
    private ImageView img_public_all, img_public_private, img_public_ghost;
    private Button btn_cancel_delete, btn_exit_delete;
    private Context context;
    /**
     * The profile being edited. Fields change in memory as the user taps, and only saveUser and
     * the invite and photo actions write them to Firestore.
     */
    private bingo_User bingoUser;
    /**
     * Reference copy whose username is the name currently stored. It is updated only after a save
     * finishes, so the uniqueness check and setNameEmail both see the old name while a save is
     * running.
     */
    private bingo_User bingoUserCompare;
    private EditText tview_info;
    private TextView lbl_record_date, lbl_win, lbl_lost;
    private LinearLayout linear_info, linear_enabled, linear_change;
    private TextView lbl_hidePhoto, lbl_chip_value;
    private Button btn_public, btn_private, btn_ghost, btn_cahnge_password, btn_save;
    private FirebaseFirestore firebaseFirestore;
    private TextView lbl_version, lbl_version_title;
    private LinearLayout linear_rate;
    private ShapeableImageView img_photo;
    private FrameLayout frame_delete_exit, frame_profile;
    private EditText txt_username, txt_surname, txt_name, txt_message;
    private Button btn_close, btn_one, btn_six, btn_open;
    private ImageView img_version, img_green_table;
    private ImageView img_play;
    private ImageView img_invite_on, img_invite_off_1, img_invite_off_6;
    private Button btn_quit, btn_delete_exit;
    private Spinner spinner_country;
    private Switch switch_sounds;
    private SeekBar seek_voice;
    private FrameLayout frame_click;
    private RadioButton radioButton_reason0, radioButton_reason1, radioButton_reason2, radioButton_reason3, radioButton_reason4, radioButton_reason5;
    /**
     * The reason button checked last. It is unchecked when another reason is chosen, so the six
     * buttons behave as a single choice even if they share no group.
     */
    private RadioButton checkedReasonButton;
    /**
     * Index 0 to 5 of the chosen delete reason, set by setRadioDelete and reset to -1 by the
     * cancel button. The exit-delete button acts only when this is not -1, and the value is stored
     * in the deleted-user record.
     */
    private int selectedDeleteType;

    // Made again by the system, it has no context and users and builds nothing
    public bingo_ProfileFragment() {
    }

    /**
     * This is the only place that sets context. bingoUser is held by reference, so edits made on
     * this screen are visible to any caller holding the same object.
     */
    public bingo_ProfileFragment(Context context, bingo_User bingoUser, int enterType, bingo_User bingoUserCompare) {
        this.context = context;
        this.bingoUser = bingoUser;
        this.enterType = enterType;
        this.bingoUserCompare = bingoUserCompare;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_bingo_profil, container, false);
        // Without context the view is returned bare, with no listeners and no data.
        if (context != null) {
            build(view);
            checkLayouts();
        }

        return view;
    }

    /**
     * Looks up every view, sets the listeners and restores the saved music and sound settings. It
     * then loads the countries and ends with fillUser, so the spinner and the fields are filled
     * from bingoUser after all views exist.
     */
    private void build(View view) {
        btn_close = view.findViewById(R.id.btn_close);
        firebaseFirestore = FirebaseFirestore.getInstance();
        img_green_table = view.findViewById(R.id.img_green_table);
        img_photo = view.findViewById(R.id.img_photo);
        txt_username = view.findViewById(R.id.txt_username);
        txt_name = view.findViewById(R.id.txt_name);
        txt_surname = view.findViewById(R.id.txt_surname);
        tview_info = view.findViewById(R.id.tview_info);
        btn_public = view.findViewById(R.id.btn_public);
        btn_private = view.findViewById(R.id.btn_private);
        btn_ghost = view.findViewById(R.id.btn_ghost);
        spinner_country = view.findViewById(R.id.spinner_country);
        btn_cahnge_password = view.findViewById(R.id.btn_cahnge_password);
        btn_save = view.findViewById(R.id.btn_save);
        linear_rate = view.findViewById(R.id.linear_rate);
        lbl_record_date = view.findViewById(R.id.lbl_record_date);
        lbl_win = view.findViewById(R.id.lbl_win);
        lbl_lost = view.findViewById(R.id.lbl_lost);
        img_play = view.findViewById(R.id.img_play);
        seek_voice = view.findViewById(R.id.seek_voice);
        switch_sounds = view.findViewById(R.id.switch_sounds);
        btn_quit = view.findViewById(R.id.btn_quit);
        lbl_hidePhoto = view.findViewById(R.id.lbl_hidePhoto);
        lbl_chip_value = view.findViewById(R.id.lbl_chip_value);
        linear_info = view.findViewById(R.id.linear_info);
        linear_enabled = view.findViewById(R.id.linear_enabled);
        frame_click = view.findViewById(R.id.frame_click);
        linear_change = view.findViewById(R.id.linear_change);
        btn_delete_exit = view.findViewById(R.id.btn_delete_exit);
        frame_delete_exit = view.findViewById(R.id.frame_delete_exit);
        frame_profile = view.findViewById(R.id.frame_profile);
        btn_one = view.findViewById(R.id.btn_one);
        btn_six = view.findViewById(R.id.btn_six);
        btn_open = view.findViewById(R.id.btn_open);
        lbl_version = view.findViewById(R.id.lbl_version);
        lbl_version_title = view.findViewById(R.id.lbl_version_title);
        img_version = view.findViewById(R.id.img_version);
        txt_message = view.findViewById(R.id.txt_message);
        radioButton_reason0 = view.findViewById(R.id.radioButton_reason0);
        radioButton_reason1 = view.findViewById(R.id.radioButton_reason1);
        radioButton_reason2 = view.findViewById(R.id.radioButton_reason2);
        radioButton_reason3 = view.findViewById(R.id.radioButton_reason3);
        radioButton_reason4 = view.findViewById(R.id.radioButton_reason4);
        radioButton_reason5 = view.findViewById(R.id.radioButton_reason5);
        btn_cancel_delete = view.findViewById(R.id.btn_cancel_delete);
        btn_exit_delete = view.findViewById(R.id.btn_exit_delete);
        img_public_all = view.findViewById(R.id.img_public_all);
        img_public_private = view.findViewById(R.id.img_public_private);
        img_public_ghost = view.findViewById(R.id.img_public_ghost);
        img_invite_on = view.findViewById(R.id.img_invite_on);
        img_invite_off_1 = view.findViewById(R.id.img_invite_off_1);
        img_invite_off_6 = view.findViewById(R.id.img_invite_off_6);

        // All six reason buttons report to this fragment's onCheckedChanged, which turns a check
        // into a delete reason index.
        radioButton_reason0.setOnCheckedChangeListener(this);
        radioButton_reason1.setOnCheckedChangeListener(this);
        radioButton_reason2.setOnCheckedChangeListener(this);
        radioButton_reason3.setOnCheckedChangeListener(this);
        radioButton_reason4.setOnCheckedChangeListener(this);
        radioButton_reason5.setOnCheckedChangeListener(this);

        // In the lobby the quit button signs out and account deletion is offered. In a game the
        // button leaves the game and deletion is hidden, because quitAndDelete casts the host to
        // bingo_SaloonActivity.
        if (enterType == 1) {//lobide
            btn_quit.setText(getString(R.string.exit));
            btn_delete_exit.setVisibility(View.VISIBLE);
        } else if (enterType == 2) {
            btn_quit.setText(getString(R.string.exit_game));
            btn_delete_exit.setVisibility(View.GONE);
        }

        // Music flag 1 means music is playing, so the button shows pause; any other value shows
        // play.
        if (bingo_SharedHelper.getMusicOn() == 1) {
            img_play.setImageResource(R.drawable.new_pause);
        } else {
            img_play.setImageResource(R.drawable.new_play);
        }

        if (bingo_SharedHelper.isSoundOn() == 1) {
            switch_sounds.setChecked(true);
        } else {
            switch_sounds.setChecked(false);
        }

        // The saved volume is set before the listener is attached, so restoring it neither writes
        // it back nor makes the host reload music.
        seek_voice.setProgress(bingo_SharedHelper.getMusicVolume());
        seek_voice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progess, boolean b) {
                // Each movement of the slider stores the new volume and asks the host activity to
                // apply it right away.
                bingo_SharedHelper.setMusicVolume(seek.getProgress());
                if (enterType == 1) {
                    bingo_SaloonActivity bingoSaloonActivity = (bingo_SaloonActivity) getActivity();
                    bingoSaloonActivity.loadMusicVolume();
                } else if (enterType == 2) {
                    bingo_GameActivity bingoActivity = (bingo_GameActivity) getActivity();
                    bingoActivity.loadMusicVolume();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A failure while building the country list leaves the spinner empty, and the rest of the
        // setup still runs.
        try {
            getCountries();
        } catch (Exception ignored) {
        }
        onClickFunc();

        float dpi = getResources().getDisplayMetrics().density;


        // When the username field loses focus with text in it, the name is checked at once. A name
        // that is taken or rejected is replaced with the original bingoUser.username and an alert
        // is shown. Save runs the same check again.
        txt_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View vFocused, boolean hasFocus) {
                if (!hasFocus) {

                    if (txt_username != null && !txt_username.getText().toString().isEmpty()) {
                        try {
                            checkUserName(txt_username.getText().toString(), new bingo_Utils.CheckListener() {
                                @Override
                                public void onCheck(boolean isFind) {
                                    if (isFind) {
                                        txt_username.setText(bingoUser.username);
                                        bingo_Utils.showAlert_basic(context, getString(R.string.same_username_alert));
                                    }
                                }
                            });
                        } catch (Exception d) {

                        }
                    }
                }
            }
        });

        // The listener is attached after setChecked above, so restoring the saved state makes no
        // vibration or click sound. Each later toggle stores 1 or 0.
        switch_sounds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                bingo_Utils.shake(context, 1, 20);
                bingo_Utils.clickSound(context, 6);
                if (checked) {
                    bingo_SharedHelper.setSoundsOn(1);

                } else {
                    bingo_SharedHelper.setSoundsOn(0);
                }

            }
        });
        // fillUser comes last because it writes into the views found above.
        fillUser();
    }

    /**
     * bingo_Utils.progress makes a new dialog on each call and the field is overwritten, so only
     * the most recent dialog can be closed through killProgress.
     */
    private void showProgress() {
        progress = bingo_Utils.progress(getActivity());
        progress.show();
    }

    /**
     * Hides, dismisses and cancels the dialog. A null field, meaning no progress was ever shown,
     * does nothing.
     */
    private void killProgress() {
        if (progress != null) {
            progress.hide();
            progress.dismiss();
            progress.cancel();
        }
    }

    /**
     * Reports through the listener whether a username can't be used. The result is true when
     * bingo_Utils.checkBingoFox returns false for it, or when a bingo_nameEmail document with that
     * id exists. It is false when the name equals the stored name, ignoring case, so keeping your
     * own name needs no lookup. For example, stored "player1" and typed "PLAYER1" gives false at
     * once. If the lookup fails, an alert is shown and the listener is never called, so a pending
     * save stops there.
     */
    public void checkUserName(String username, bingo_Utils.CheckListener listener) {
        if (!bingo_Utils.checkBingoFox(username)) {
            listener.onCheck(true);
        } else if (!username.equalsIgnoreCase(bingoUserCompare.username)) {
            showProgress();
            FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
            // The username is used as the document id in bingo_nameEmail, so a document that
            // exists means the name is taken. The id lookup is case-sensitive, while the own-name
            // comparison above is not.
            firebaseFirestore.collection("bingo_nameEmail").document(username).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot snapshots) {
                            killProgress();
                            if (snapshots.exists()) {
                                listener.onCheck(true);
                            } else {
                                listener.onCheck(false);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    killProgress();
                    bingo_Utils.showAlert_basic(context, getString(R.string.general_error));
                }
            });
        } else {
            listener.onCheck(false);
        }
    }

    /**
     * Sends every tappable view to onClick. The spinner, seek bar, sound switch and radio buttons
     * have their own listeners set elsewhere.
     */
    private void onClickFunc() {
        btn_close.setOnClickListener(this);
        btn_private.setOnClickListener(this);
        btn_public.setOnClickListener(this);
        btn_ghost.setOnClickListener(this);
        btn_cahnge_password.setOnClickListener(this);
        linear_rate.setOnClickListener(this);
        img_play.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        lbl_hidePhoto.setOnClickListener(this);
        linear_info.setOnClickListener(this);
        btn_quit.setOnClickListener(this);
        frame_click.setOnClickListener(this);
        btn_one.setOnClickListener(this);
        btn_six.setOnClickListener(this);
        btn_open.setOnClickListener(this);
        lbl_version_title.setOnClickListener(this);
        btn_delete_exit.setOnClickListener(this);
        btn_exit_delete.setOnClickListener(this);
        btn_cancel_delete.setOnClickListener(this);

    }

    //fillUser kullanıcının bilgilerini doldurur
    private void fillUser() {
        // Password change is enabled only for user_type 0 or 1. changePassword sets the stored
        // type to 1 after a successful change.
        if (bingoUser.user_type > 1) {
            btn_cahnge_password.setEnabled(false);
        } else {
            btn_cahnge_password.setEnabled(true);
        }

        // Density is cut to a whole number before use, so 2.75 becomes 2 and the corner radius
        // below is 20 pixels.
        int dpi = (int) getResources().getDisplayMetrics().density;
        // A hidden photo shows the bundled drawable instead of the URL. A visible but empty URL
        // leaves img_photo as the layout defines it.
        if (bingoUser.user_isHidePic) {
            Glide.with(context).load(ContextCompat.getDrawable(getActivity(), R.drawable.foxy)).into(img_photo);
        } else {
            if (bingoUser.user_photoURL != null && !bingoUser.user_photoURL.isEmpty()) {
                Glide.with(context).load(bingoUser.user_photoURL).transform(new CenterCrop(), new RoundedCorners(dpi * 10)).into(img_photo);
            }
        }


        // Public type 0, 1 or 2 shows exactly one of the three markers. Any other value leaves the
        // markers as they were.
        if (bingoUser.user_public_type == 0) {
            publicUser();
        } else if (bingoUser.user_public_type == 1) {
            privateUser();
        } else if (bingoUser.user_public_type == 2) {
            ghostUser();
        }

        // Invite type 0 means invites are open, and 1 or 2 means they are turned off. The types
        // match the btn_open, btn_one and btn_six choices.
        if (bingoUser.user_inviteOff_type == 0) {
            setOpenInvite();
        } else if (bingoUser.user_inviteOff_type == 1) {
            setTurnOff1();
        } else if (bingoUser.user_inviteOff_type == 2) {
            setTurnOff6();
        }

        // Each text field is filled only when its value is non-empty. The four strings must not be
        // null, because isEmpty on null throws.
        if (!bingoUser.username.isEmpty()) {
            txt_username.setText(bingoUser.username);
        }

        if (!bingoUser.user_name.isEmpty()) {
            txt_name.setText(bingoUser.user_name);
        }

        if (!bingoUser.user_surname.isEmpty()) {
            txt_surname.setText(bingoUser.user_surname);
        }

        if (!bingoUser.user_info.isEmpty()) {
            tview_info.setText(bingoUser.user_info);
        }


        lbl_record_date.setText(bingoUser.user_created_date);
        // Concatenating with "" turns the numeric counts into text; setText with a bare int would
        // be read as a resource id.
        lbl_lost.setText(bingoUser.user_loseGameCount + "");
        lbl_win.setText(bingoUser.user_victoryGameCount + "");

        lbl_chip_value.setText(bingoUser.user_chip + "");
        // The label offers the opposite of the current state, for example "show photo" while the
        // photo is hidden.
        if (bingoUser.user_isHidePic) {
            lbl_hidePhoto.setText(getString(R.string.show_photo));
        } else {
            lbl_hidePhoto.setText(getString(R.string.hide_photo));
        }
        // Runs on every fillUser call, so toggling photo visibility also reads the version
        // document again.
        checkVersion();
    }

    private void setDisable() {
        txt_name.setEnabled(false);
        txt_surname.setEnabled(false);
        txt_username.setEnabled(false);
        btn_private.setEnabled(false);
        btn_public.setEnabled(false);
        btn_ghost.setEnabled(false);
        btn_cahnge_password.setEnabled(false);
        btn_save.setEnabled(false);
        lbl_hidePhoto.setEnabled(false);
        linear_info.setEnabled(false);
        spinner_country.setEnabled(false);
    }

    /**
     * Entries of the form "displayName#countryCode", sorted as whole strings. The spinner's
     * selected position indexes this list to get the country name and code.
     */
    ArrayList<String> countrieAndId;

    /**
     * Collects one entry per distinct, non-blank country display name from the device's locales,
     * keeping the first locale met for each name. For example, a locale en_GB on an English device
     * adds "United Kingdom" to countries and "United Kingdom#GB" to countrieAndId.
     */
    private void getCountries() {
        try {
            Locale[] locale = Locale.getAvailableLocales();
            countries = new ArrayList<>();
            countrieAndId = new ArrayList<>();
            List<String> countriesId = new ArrayList<String>();
            for (Locale loc : locale) {
                String country = loc.getDisplayCountry();
                String id = loc.getCountry();
                // Locales with no region, such as plain "en", have an empty display country and
                // are skipped.
                if (country.trim().length() > 0 && !countries.contains(country)) {
                    countries.add(country);
                    countrieAndId.add(country + "#" + id);
                }
            }
            Collections.sort(countries);
            Collections.sort(countrieAndId);

            // countriesId follows countrieAndId's order, so indexOf gives the position of the
            // entry whose code equals user_countryID. A code that is not in the list gives -1.
            for (String c : countrieAndId) {
                System.out.println(c);
                String[] array = c.split("#");
                String id = array[1];
                countriesId.add(id);

            }

            int pos = countriesId.indexOf(bingoUser.user_countryID);
            ArrayAdapter<String> country_adapter = new ArrayAdapter<String>(context, R.layout.spinner_profile_item, countries);
            country_adapter.setDropDownViewResource(R.layout.spinner_desk_item);
            spinner_country.setAdapter(country_adapter);

            spinner_country.setSelection(pos);
            spinner_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Splitting on "#" gives the display name in [0] and the ISO country code in
                    // [1].
                    String str = countrieAndId.get(position);
                    String[] array = str.split("#");

                    String country = array[0];
                    String countryID = array[1];
                    // When the profile had no country yet, the reference copy gets the same value,
                    // so both objects agree on it.
                    if (bingoUser.user_country == null || bingoUser.user_country.isEmpty()) {
                        bingoUserCompare.user_countryID = countryID;
                        bingoUserCompare.user_country = country;
                    }

                    // The new country is kept in memory only; saveUser writes user_country and
                    // user_countryID.
                    bingoUser.user_countryID = countryID;
                    bingoUser.user_country = country;

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

        } catch (Exception e) {

        }
    }

    /**
     * Hides all three visibility markers. publicUser, privateUser and ghostUser call this first,
     * so only their own marker stays visible.
     */
    private void setAllGray() {
        img_public_all.setVisibility(View.INVISIBLE);
        img_public_private.setVisibility(View.INVISIBLE);
        img_public_ghost.setVisibility(View.INVISIBLE);
    }

    /**
     * Same pattern for the three invite markers, used by setOpenInvite, setTurnOff1 and
     * setTurnOff6.
     */
    private void setAllGrayInviteOff() {
        img_invite_on.setVisibility(View.INVISIBLE);
        img_invite_off_1.setVisibility(View.INVISIBLE);
        img_invite_off_6.setVisibility(View.INVISIBLE);
    }

    void setOpenInvite() {
        setAllGrayInviteOff();
        img_invite_on.setVisibility(View.VISIBLE);
    }

    void setTurnOff1() {
        setAllGrayInviteOff();
        img_invite_off_1.setVisibility(View.VISIBLE);
    }

    void setTurnOff6() {
        setAllGrayInviteOff();
        img_invite_off_6.setVisibility(View.VISIBLE);
    }

    // 0 keeps invites open, 1 and 2 turn them off from the current time
    private void setTurnInviteSetting(int selectedType) {
        // Written to Firestore right away, without waiting for Save. user_inviteOff first gets
        // bingo_Utils.getNew_interval(); for type 0 the second put replaces it with 0, because a
        // map holds one value per key. A failed update is ignored and the marker already shown
        // stays.
        Map<String, Object> userData = new HashMap<>();
        userData.put("user_inviteOff_type", selectedType);
        userData.put("user_inviteOff", bingo_Utils.getNew_interval());

        if (selectedType == 0) {
            userData.put("user_inviteOff", 0);
        }
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseFirestore.collection("bingo_users").document(bingoUser.user_id)
                .update(userData).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

            }
        });
    }

    /**
     * Changes only the marker; the caller stores user_public_type in bingoUser, and Save writes
     * it.
     */
    void publicUser() {
        setAllGray();
        img_public_all.setVisibility(View.VISIBLE);
    }

    void privateUser() {
        setAllGray();
        img_public_private.setVisibility(View.VISIBLE);
    }

    void ghostUser() {
        setAllGray();
        img_public_ghost.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the photo menu. With no photo URL it has two items, gallery and camera. Otherwise it
     * has four, where the third is "show photo" or "hide photo" depending on user_isHidePic and
     * the fourth is delete. For example, a visible photo gives gallery, camera, hide photo, delete
     * photo, and choosing index 2 calls showHidePic.
     */
    private void addNewDocument() {
        CharSequence[] items;
        String strCamera = getResources().getString(R.string.cam);
        String strGallery = getResources().getString(R.string.gallery);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.chocies));
        String strHidePhoto = getResources().getString(R.string.hide_photo);
        String strShowPhoto = getResources().getString(R.string.show_photo);
        String delete_photo = getResources().getString(R.string.delete_photo);


        // user_photoURL must not be null here; an empty string is what marks the absence of a
        // photo.
        if (bingoUser.user_photoURL.isEmpty()) {
            items = new CharSequence[2];
            items[0] = strGallery;
            items[1] = strCamera;

        } else {
            if (bingoUser.user_isHidePic) {
                items = new CharSequence[4];
                items[0] = strGallery;
                items[1] = strCamera;

                items[2] = strShowPhoto;
                items[3] = delete_photo;
            } else {
                items = new CharSequence[4];
                items[0] = strGallery;
                items[1] = strCamera;

                items[2] = strHidePhoto;
                items[3] = delete_photo;
            }


        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The array length tells which menu was shown. Indexes 0 and 1 mean gallery and
                // camera in both menus.
                if (items.length == 2) {
                    switch (which) {
                        case 0:
                            fromGallery();
                            break;
                        case 1:
                            fromCam();
                            break;
                    }
                } else {
                    switch (which) {
                        case 0:
                            fromGallery();
                            break;
                        case 1:
                            fromCam();
                            break;

                        case 2:
                            showHidePic();

                            break;

                        case 3:
                            deletePhoto();
                            break;
                    }
                }
            }
        });


        builder.show();
    }

    private void deletePhoto() {
        // Asks for confirmation; deletion runs only when the alert reports item 1.
        bingo_Utils.showAlert(getContext(), getString(R.string.ok), getString(R.string.cancel), getResources().getString(R.string.delete_photo_message), 1, true, new bingo_Utils.ClickListener() {
            @Override
            public void onClick(int selectedItemPos) {
                if (selectedItemPos == 1) {
                    deletePhotoAction();
                }
            }
        });
    }

    /**
     * Clears user_photoURL in Firestore. After success it shows the default drawable and empties
     * the local URL, so the next menu offers only gallery and camera. The file in Storage is
     * removed only in quitAndDelete.
     */
    private void deletePhotoAction() {
        if (!bingoUser.user_photoURL.isEmpty()) {
            showProgress();

            Map<String, Object> userData = new HashMap<>();
            userData.put("user_photoURL", "");
            firebaseFirestore.collection("bingo_users").document(bingoUser.user_id)
                    .update(userData).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    killProgress();
                    Glide.with(context).load(ContextCompat.getDrawable(getActivity(), R.drawable.foxy)).into(img_photo);
                    bingoUser.user_photoURL = "";
                }
            });


        }
    }

    /**
     * Flips the hidden flag in memory and redraws through fillUser; the flag reaches Firestore as
     * user_isHidePic on the next Save.
     */
    private void showHidePic() {
        if (bingoUser.user_isHidePic) {
            bingoUser.user_isHidePic = false;
        } else {
            bingoUser.user_isHidePic = true;
        }
        fillUser();
    }

    /**
     * Request codes that onActivityResult uses to tell a gallery result from a camera result.
     */
    private static final int GALLERY_REQUEST = 2000;
    private static final int CAMERA_REQUEST = 3000;

    private static final int REQUEST_PERMISSIONS = 1;
    boolean boolean_permission;

    /**
     * Opens a chooser for any image picker. The result returns to onActivityResult with
     * GALLERY_REQUEST, and the image is read through getRealPathFromURI.
     */
    private void fromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra("tagValue", "GALLERY");
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.document_choose)), GALLERY_REQUEST);
    }

    private static final int MY_PERMISSIONS_CAMERA = 216;

    private void fromCam() {
        if (Build.VERSION.SDK_INT < 24) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File mediaStorageDir;
            if (Environment.getExternalStorageState().equals(Environment
                    .MEDIA_MOUNTED)) {
                mediaStorageDir = new File(Environment
                        .getExternalStorageDirectory(), "some_directory_to_save_images/");
            } else {
                mediaStorageDir = context.getCacheDir();
            }
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            // The timestamp pattern yyyyMMdd'T'HHmmss makes file names unique to the second.
            String timeStamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
            String fileName = "picture_" + timeStamp + ".jpg";
            File mediaStorageDir2 = new File(Environment
                    .getExternalStorageDirectory(), "some_directory_to_save_images/" + fileName);
            initialURI = Uri.fromFile(mediaStorageDir2);
            imageFilePath = mediaStorageDir2.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, initialURI);
            startActivityForResult(intent, CAMERA_REQUEST);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app can handle the capture intent, the tap does nothing.
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                File imageFile;
                try {
                    // If the image file can't be created, the camera is not opened.
                    imageFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return;
                }
                // The authority must match a FileProvider declared in the app manifest under
                // packageName + ".provider", or getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider",
                        imageFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST);
            }
        }

    }

    File photoFile;

    /**
     * Where the camera is told to write the photo; onActivityResult reads imageFilePath to decode
     * it.
     */
    public Uri initialURI;
    public String imageFilePath;

    /**
     * File.createTempFile inserts random digits between the prefix and ".jpg", so names never
     * collide. The app-specific pictures directory needs no storage permission. If
     * getExternalFilesDir returns null, the file goes to the default temp directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        imageFilePath = file.getAbsolutePath();
        return file;
    }

    /**
     * The photo chosen or taken but not yet uploaded. saveUserImage uploads it only when it is
     * non-null.
     */
    Bitmap bitmap;

    /**
     * Moves the bingo_nameEmail entry from the old username to the new one. It reads the old
     * document; if that has data, it deletes it and then writes {email} under the new name. If the
     * old document is missing or empty, it writes the new one directly. If the read fails, nothing
     * is written. The new document is written once the delete completes, whether or not the delete
     * succeeded. For an unchanged name the same id is deleted and then created again.
     */
    private void setNameEmail(String username, String email) {

        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        // bingoUserCompare.username still holds the stored name here, because saveUser updates it
        // only after the photo step finishes.
        String oldUsername = bingoUserCompare.username;
        firebaseFirestore.collection("bingo_nameEmail").document(oldUsername).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().getData() != null && task.getResult().getData().size() > 0) {
                                firebaseFirestore.collection("bingo_nameEmail").document(oldUsername).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Map<String, Object> bingoNameEmail = new HashMap<>();
                                        bingoNameEmail.put("email", email);
                                        firebaseFirestore.collection("bingo_nameEmail").document(username)
                                                .set(bingoNameEmail);
                                    }
                                });
                            } else {
                                Map<String, Object> bingoNameEmail = new HashMap<>();
                                bingoNameEmail.put("email", email);
                                firebaseFirestore.collection("bingo_nameEmail").document(username)
                                        .set(bingoNameEmail);
                            }
                        }

                    }
                });

    }

    File fileStorage;

    /**
     * Returns its result through the callback: the download URL after a successful upload, or ""
     * when there is no bitmap or when the upload or URL lookup fails. The path is fixed per user,
     * so a new photo overwrites the previous file.
     */
    private void saveUserImage(String userID, String userName, bingo_Utils.CallbackStringListener callbackStringListener) {
        if (bitmap != null) {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageReference = storage.getReference().child("bingo_users/profile_photos/" + userID + "/profilePhoto.JPG");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality drops as the decoded bitmap gets larger, which keeps the upload size
            // down.
            bitmap.compress(Bitmap.CompressFormat.JPEG, getQuality(), baos);
            byte[] data = baos.toByteArray();
            UploadTask uploadTask = storageReference.putBytes(data);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    callbackStringListener.onCallbackDone("");
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    storageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            String downloadUrl = uri.toString();
                            callbackStringListener.onCallbackDone(downloadUrl);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            callbackStringListener.onCallbackDone("");
                        }
                    });
                }
            });
        } else {
            callbackStringListener.onCallbackDone("");
        }
    }

    //Bitmap sıkıştırmadan dolayı kalite değiştirme
    private int getQuality() {
        // getByteCount is width × height × bytes per pixel. For example, a 1080×1080 ARGB_8888
        // bitmap is 4,665,600 bytes, falls in the 3,000,000 to 6,000,000 band, and gets quality
        // 40.
        int byteCount = bitmap.getByteCount();
        if (byteCount < 1000000) {
            return 100;
        } else if (byteCount > 1000000 && byteCount <= 1500000) {
            return 80;
        } else if (byteCount > 1500000 && byteCount <= 3000000) {
            return 60;
        } else if (byteCount > 3000000 && byteCount <= 6000000) {
            return 40;
        } else if (byteCount > 6000000 && byteCount <= 10000000) {
            return 20;
        } else if (byteCount > 10000000 && byteCount <= 15000000) {
            return 10;
        } else {
            return 5;
        }
    }


    /**
     * A camera result needs RESULT_OK and a known imageFilePath. A gallery result needs returned
     * data with a Uri. Either way the decoded bitmap is kept for Save and shown as a preview;
     * nothing is uploaded here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int dpi = (int) getResources().getDisplayMetrics().density;

        if (imageFilePath != null && requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // For a plain absolute path, Uri.parse(...).getPath() returns the same path.
            String filestore = Uri.parse(imageFilePath).getPath();
            fileStorage = new File(filestore);
            bitmap = BitmapFactory.decodeFile(fileStorage.getAbsolutePath());
            int byteCount = bitmap.getByteCount();
            Glide.with(this)
                    .load(bitmap)
                    .transform(new CenterCrop(), new RoundedCorners(dpi * 10))
                    .into(img_photo);

        } else if (data != null && data.getData() != null && requestCode == GALLERY_REQUEST) {
            // Any failure while resolving or decoding the gallery image is ignored, and the
            // previous preview and bitmap stay.
            try {
                String selectedImagePath = getRealPathFromURI(data.getData());
                fileStorage = new File(selectedImagePath);
                bitmap = BitmapFactory.decodeFile(fileStorage.getAbsolutePath());
                int byteCount = bitmap.getByteCount();
                Glide.with(this)
                        .load(bitmap)
                        .transform(new CenterCrop(), new RoundedCorners(dpi * 10))
                        .into(img_photo);

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column of the first row.
     * If the resolver returns no cursor, the Uri's own path is used. If the cursor has no rows,
     * the result is null, and the caller's new File(null) then throws inside its try.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
        String res;
        if (cursor == null) {
            res = contentUri.getPath();
        } else {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            } else {
                res = null;
            }
            cursor.close();
        }
        return res;
    }

    private static final int MY_PERMISSIONS_REQUEST_FILE = 215;
    /**
     * Image read access (READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE below) and CAMERA
     * must both be granted before the photo menu opens.
     */
    private String[] permissions = {Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * Returns false as soon as any listed permission is missing.
     */
    private boolean arePermissionsEnabled() {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests only the permissions not yet granted, under request code 101.
     */
    private void requestMultiplePermissions() {
        List<String> remainingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                remainingPermissions.add(permission);
            }
        }
        requestPermissions(remainingPermissions.toArray(new String[remainingPermissions.size()]), 101);
    }

    private static boolean difference(bingo_User a, bingo_User b)
            throws IllegalAccessException {
        Field[] fields = a.getClass().getDeclaredFields();
        boolean isDifferent = false;
        for (Field f : fields) {
            f.setAccessible(true);
            final Object objA = f.get(a);
            final Object objB = f.get(b);

            if (objA == null || objB == null) {
                continue;
            }

            System.out.println(f.getName() + "=" + objA);
            System.out.println(f.getName() + "=" + objB);

            if (!Objects.equals(objA, objB)) {
                isDifferent = true;
            }
        }
        return isDifferent;
    }

    private List<String> differenceList(bingo_User a, bingo_User b)
            throws IllegalAccessException {
        List<String> differenceList = new ArrayList<>();
        Field[] fields = a.getClass().getDeclaredFields();
        for (Field f : fields) {
            f.setAccessible(true);
            final Object objA = f.get(a);
            final Object objB = f.get(b);

            if (objA == null || objB == null) {
                continue;
            }

            System.out.println(f.getName() + "=" + objA);
            System.out.println(f.getName() + "=" + objB);

            if (!Objects.equals(objA, objB)) {
                differenceList.add(f.getName());

            }
        }
        return differenceList;
    }

    /**
     * Changes the Firebase Auth password first. Only after that succeeds does it update the
     * record, blanking user_password and setting user_type to 1. Either failure closes the
     * progress dialog and shows the generic error. The local bingoUser.user_type is not changed
     * here.
     */
    private void changePassword(String returnValue) {
        showProgress();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        firebaseUser.updatePassword(returnValue).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Map<String, Object> userData = new HashMap<>();
                // Auth keeps the password; the record keeps none.
                userData.put("user_password", "");
                userData.put("user_type", 1);
                firebaseFirestore.collection("bingo_users").document(bingoUser.user_id).update(userData).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        bingo_Utils.showAlert_basic(context, getString(R.string.success_change_password));
                        killProgress();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        killProgress();
                        bingo_Utils.showAlert_basic(context, getString(R.string.general_error));
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                killProgress();
                bingo_Utils.showAlert_basic(context, getString(R.string.general_error));
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Every tap vibrates and clicks before it is handled.
        bingo_Utils.shake(context, 1, 20);
        bingo_Utils.clickSound(context, 4);
        if (view.getId() == R.id.btn_public) {
            // The three visibility buttons change only the marker and bingoUser.user_public_type;
            // the choice reaches Firestore on Save.
            publicUser();
            bingoUser.user_public_type = 0;
        } else if (view.getId() == R.id.btn_private) {
            privateUser();
            bingoUser.user_public_type = 1;
        } else if (view.getId() == R.id.btn_ghost) {
            ghostUser();
            bingoUser.user_public_type = 2;
        } else if (view.getId() == R.id.lbl_hidePhoto) {
            // The photo menu opens only when both permissions are held; otherwise only the missing
            // ones are requested, and the label must be tapped again.
            if (arePermissionsEnabled()) {
                addNewDocument();
            } else {
                requestMultiplePermissions();
            }
        } else if (view.getId() == R.id.btn_cahnge_password) {
            // The password dialog returns the new password through its callback, and
            // changePassword applies it.
            bingo_Utils.dialog_password(context, bingoUser, new bingo_Utils.CallbackStringListener() {
                @Override
                public void onCallbackDone(String returnValue) {
                    changePassword(returnValue);
                }
            });
        } else if (view.getId() == R.id.img_play) {
            setOnOffMusic();
        } else if (view.getId() == R.id.linear_rate) {
            rateUs();
        } else if (view.getId() == R.id.btn_save) {

            saveUserAction();

        } else if (view.getId() == R.id.btn_quit) {
            quitApp();
        } else if (view.getId() == R.id.linear_info) {
            infoUpdate();
        } else if (view.getId() == R.id.btn_close) {
            dismissDailog();
        } else if (view.getId() == R.id.btn_open) {
            // The invite buttons update the marker and write to Firestore right away through
            // setTurnInviteSetting.
            setOpenInvite();
            setTurnInviteSetting(0);
        } else if (view.getId() == R.id.btn_one) {
            setTurnOff1();
            setTurnInviteSetting(1);
        } else if (view.getId() == R.id.btn_six) {
            setTurnOff6();
            setTurnInviteSetting(2);
        } else if (view.getId() == R.id.lbl_version_title) {
            bingo_Utils.openGooglePlay(getActivity());
        } else if (view.getId() == R.id.btn_delete_exit) {
            quitAndDeleteAlert();
        } else if (view.getId() == R.id.btn_cancel_delete) {
            // Cancelling the deletion goes back to the profile panel. It clears every reason,
            // disables the message field and the exit-delete button, and resets the reason index
            // to -1.
            setDefaultRaido();
            frame_delete_exit.setVisibility(View.GONE);
            frame_profile.setVisibility(View.VISIBLE);
            txt_message.setEnabled(false);
            btn_exit_delete.setEnabled(false);
            btn_exit_delete.setAlpha(0.5f);
            selectedDeleteType = -1;
        } else if (view.getId() == R.id.btn_exit_delete) {
            // Deletion proceeds only once a reason is chosen.
            if (selectedDeleteType != -1) {
                quitAndDelete();
            }
        }


    }


    /**
     * Confirming swaps the profile panel for the delete-reason panel. The account is deleted
     * later, when a reason is chosen and btn_exit_delete is pressed.
     */
    private void quitAndDeleteAlert() {
        String message;
        message = getString(R.string.delete_user_and_quit_message);
        bingo_Utils.showAlert(context, getString(R.string.ok), getString(R.string.cancel), message, 1, true, new bingo_Utils.ClickListener() {
            @Override
            public void onClick(int selectedItemPos) {
                if (selectedItemPos == 1) {
                    frame_delete_exit.setVisibility(View.VISIBLE);
                    frame_profile.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Deletes the account in this order: load the stored user record, delete the Firebase Auth
     * user, stop the lobby's listeners, and store a bingo_deleted_users record with the chosen
     * reason. After that it deletes the bingo_users document, then the profile photo in Storage,
     * signs out of every provider and returns home. If the Auth delete fails, its message is shown
     * and the user stays on this screen.
     */
    private void quitAndDelete() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Needs a signed-in Firebase user; the stored record supplies the country, type and
        // creation date copied into the deleted-user record.
        bingo_Utils.getUserByUserID(firebaseUser.getUid(), new bingo_Utils.GetUserListener() {
            @Override
            public void getUser(bingo_User user) {
                firebaseUser.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // The delete button is shown for enterType 1, so the host here is the
                            // lobby activity.
                            bingo_SaloonActivity saloonActivity = (bingo_SaloonActivity) getActivity();
                            saloonActivity.killListeners();
                            bingo_Utils.setOnForeground(false, bingoUser.user_id, getContext());
                            Map<String, Object> bingoDeletedUser = new HashMap<>();
                            bingoDeletedUser.put("user_country", user.user_country);
                            bingoDeletedUser.put("user_device", "Android");
                            bingoDeletedUser.put("user_type", user.user_type);
                            bingoDeletedUser.put("user_delete_reason_type", selectedDeleteType);
                            bingoDeletedUser.put("user_created_date", user.user_created_date);
                            bingoDeletedUser.put("user_deleted_time", bingo_Utils.getNew_interval());
                            bingoDeletedUser.put("user_deleted_date", bingo_Utils.getCurrentDate("yyyy.MM.dd HH:mm", new Date()));

                            // The deleted-user record uses the same user id as the removed
                            // bingo_users document.
                            FirebaseFirestore.getInstance().collection("bingo_deleted_users").document(user.user_id)
                                    .set(bingoDeletedUser).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
                                        // The user document is removed only after the deleted-user
                                        // record was stored.
                                        firebaseFirestore.collection("bingo_users").document(user.user_id)
                                                .delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseStorage storage = FirebaseStorage.getInstance();
                                                StorageReference storageReference = storage.getReference().child("bingo_users/profile_photos/" + user.user_id + "/profilePhoto.JPG");
                                                // Sign-out runs on completion, not only on success,
                                                // so a user with no uploaded photo still finishes
                                                // the flow.
                                                storageReference.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        // Facebook, stored preferences, Firebase and Google
                                                        // are all signed out, so the home screen opens with
                                                        // no session left.
                                                        LoginManager.getInstance().logOut();
                                                        bingo_SharedHelper.clearSharedHelper();
                                                        FirebaseAuth.getInstance().signOut();
                                                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                                                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                                                                .requestEmail()
                                                                .build();
                                                        GoogleSignIn.getClient(getActivity(), gso).signOut();
                                                        goHome();
                                                    }
                                                });

                                            }
                                        });
                                    } else {
                                        // If the deleted-user record can't be written, the app
                                        // goes home with the bingo_users document and the sign-ins
                                        // left as they are.
                                        goHome();
                                    }

                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    goHome();
                                }
                            });

                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The error text is shown only when there is a non-empty message.
                        if (e != null && e.getMessage() != null && !e.getMessage().isEmpty()) {
                            bingo_Utils.showAlert_basic(context, e.getMessage());
                        }


                    }
                });
            }
        });


    }

    /**
     * Starts the home activity and finishes the host activity; the fragment must still be
     * attached, because getActivity() is used.
     */
    private void goHome() {

        startActivity(new Intent(getActivity(), bingo_HomeActivity.class));
        getActivity().finish();
    }

    /**
     * Checks the fields in order, and the first one that fails shows its warning and stops. The
     * username must be 1 to 16 characters; name and surname may be empty but must be at most 16;
     * info may be at most 2000. All four must pass bingo_Utils.checkSelectedCharacter. For
     * example, a 17-character username shows the username label followed by the check_word text
     * formatted with "16".
     */
    private void saveUserAction() {
        String username = txt_username.getText().toString();
        String name = txt_name.getText().toString();
        String surname = txt_surname.getText().toString();
        String info = tview_info.getText().toString();


        if (username.isEmpty() || username.length() > 16 || !bingo_Utils.checkSelectedCharacter(username)) {
            String strWarning = getActivity().getString(R.string.username);
            strWarning = strWarning + " " + getContext().getString(R.string.check_word, "16");
            // An empty username replaces the length warning with the empty-name warning.
            if (username.isEmpty()) {
                strWarning = (getActivity().getString(R.string.username) + " " + getContext().getString(R.string.username_empty_warrning));
            }
            bingo_Utils.showAlert_basic(context, strWarning);
            return;

        } else if (name.length() > 16 || !bingo_Utils.checkSelectedCharacter(name)) {
            String strWarning = getActivity().getString(R.string.name);
            strWarning = strWarning + " " + getContext().getString(R.string.check_word, "16");
            bingo_Utils.showAlert_basic(context, strWarning);
            return;

        } else if (surname.length() > 16 || !bingo_Utils.checkSelectedCharacter(surname)) {

            String strWarning = getActivity().getString(R.string.surname);
            strWarning = strWarning+" " + getContext().getString(R.string.check_word, "16");
            bingo_Utils.showAlert_basic(context, strWarning);
            return;

        } else if (info.length() > 2000 || !bingo_Utils.checkSelectedCharacter(info)) {

            String strWarning = getActivity().getString(R.string.info);
            strWarning = strWarning + " " + getContext().getString(R.string.check_word, "2000");
            bingo_Utils.showAlert_basic(context, strWarning);
            return;

        }


        // The name is checked again here because it may have changed since the focus check.
        // saveUser runs only when the name is free or is the player's own.
        checkUserName(txt_username.getText().toString(), new bingo_Utils.CheckListener() {
            @Override
            public void onCheck(boolean isFind) {
                if (!isFind) {
                    saveUser();
                } else {
                    txt_username.setText(bingoUser.username);
                    bingo_Utils.showAlert_basic(context, getString(R.string.same_username_alert));

                }
            }
        });


    }

    /**
     * Writes the text fields from the views and the choices kept in bingoUser. Info comes from
     * bingoUser.user_info, which infoUpdate keeps equal to the text view. After that update
     * succeeds, it moves the name entry and handles the photo. The success alert and
     * bingoUserCompare.username change come last, so a second Save sees the new name as the
     * player's own.
     */
    private void saveUser() {
        showProgress();
        Map<String, Object> userData = new HashMap<>();
        userData.put("username", txt_username.getText().toString());
        userData.put("user_name", txt_name.getText().toString());
        userData.put("user_surname", txt_surname.getText().toString());
        userData.put("user_public_type", bingoUser.user_public_type);
        userData.put("user_country", bingoUser.user_country);
        userData.put("user_countryID", bingoUser.user_countryID);
        userData.put("user_info", bingoUser.user_info);
        userData.put("user_isHidePic", bingoUser.user_isHidePic);

        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseFirestore.collection("bingo_users").document(bingoUser.user_id)
                .update(userData).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // setNameEmail runs on its own without being waited for; it still reads the old
                // name from bingoUserCompare.
                setNameEmail(txt_username.getText().toString(), bingoUser.user_email);
                saveUserImage(bingoUser.user_id, txt_username.getText().toString(), new bingo_Utils.CallbackStringListener() {
                    @Override
                    public void onCallbackDone(String downloadUrl) {

                        // An empty URL means no photo was stored, so user_photoURL is left
                        // unchanged.
                        if (downloadUrl.isEmpty()) {
                            bingoUserCompare.username = txt_username.getText().toString();
                            bingo_Utils.showAlert_basic(context, getString(R.string.update_succes));
                            killProgress();
                        } else {
                            FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
                            firebaseFirestore.collection("bingo_users").document(bingoUser.user_id)
                                    .update("user_photoURL", downloadUrl)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            bingoUserCompare.username = txt_username.getText().toString();
                                            bingo_Utils.showAlert_basic(context, getString(R.string.update_succes));
                                            killProgress();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    bingo_Utils.showAlert_basic(context, getString(R.string.general_error));
                                    killProgress();

                                }
                            });
                        }

                    }
                });

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                bingo_Utils.showAlert_basic(context, getString(R.string.general_error));
                killProgress();


            }
        });

    }


    private void rateUs() {

    }

    /**
     * Flips the stored music flag and the icon before calling the host's loadMusic, so the host
     * sees the new state.
     */
    private void setOnOffMusic() {
        if (bingo_SharedHelper.getMusicOn() == 1) {
            bingo_SharedHelper.setMusicOn(0);
            img_play.setImageResource(R.drawable.new_play);
        } else {
            bingo_SharedHelper.setMusicOn(1);
            img_play.setImageResource(R.drawable.new_pause);
        }

        if (enterType == 1) {//lobide
            bingo_SaloonActivity saloonActivity = (bingo_SaloonActivity) getActivity();
            saloonActivity.loadMusic();
        } else if (enterType == 2) {
            bingo_GameActivity bingoActivity = (bingo_GameActivity) getActivity();
            bingoActivity.loadMusic();
        }
    }


    /**
     * Catches and prints anything clearFragment throws, such as a failed cast of getActivity()
     * when enterType doesn't match the host.
     */
    private void dismissDailog() {
        try {
            clearFragment();
        } catch (Exception s) {
            s.printStackTrace();
        }

    }

    /**
     * Asks the host activity to remove this fragment from its frame.
     */
    private void clearFragment() {
        if (enterType == 1) {//lobide
            bingo_SaloonActivity saloonActivity = (bingo_SaloonActivity) getActivity();
            saloonActivity.clearFragmentFrame();
        } else if (enterType == 2) {
            bingo_GameActivity bingoActivity = (bingo_GameActivity) getActivity();
            bingoActivity.clearFragmentFrame();
        }
    }

    /**
     * Edits the info text in a multi-line dialog. The result goes to both the view and
     * bingoUser.user_info and reaches Firestore on Save.
     */
    private void infoUpdate() {
        bingo_Utils.dialog_multiLineText(context, tview_info.getText().toString(), new bingo_Utils.CallbackStringListener() {
            @Override
            public void onCallbackDone(String returnValue) {
                tview_info.setText(returnValue);
                bingoUser.user_info = returnValue;
            }
        });
    }


    /**
     * The confirmation text depends on the host, and confirming runs exitAction. With any
     * enterType other than 1 or 2 the message is empty.
     */
    private void quitApp() {
        String message = "";
        if (enterType == 1) {
            message = getString(R.string.quit_alert);
        } else if (enterType == 2) {
            message = getString(R.string.exit_game_message);
        }

        bingo_Utils.showAlert(context, getString(R.string.ok), getString(R.string.cancel), message, 1, true, new bingo_Utils.ClickListener() {
            @Override
            public void onClick(int selectedItemPos) {
                if (selectedItemPos == 1) {
                    exitAction();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Re-applies the orientation layout. The context check skips it when build never ran.
        super.onConfigurationChanged(newConfig);
        if (context != null) {
            checkLayouts();
        }
    }

    /**
     * Portrait stacks linear_change vertically; every other orientation lays it out horizontally.
     */
    private void checkLayouts() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            linear_change.setOrientation(LinearLayout.VERTICAL);
        } else {
            linear_change.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    private void exitAction() {
        // The lobby signs the user out, while a game exits with code 0.
        if (enterType == 1) {
            bingo_SaloonActivity bingoSaloonActivity = (bingo_SaloonActivity) getActivity();
            bingoSaloonActivity.signOut();
        } else if (enterType == 2) {
            bingo_GameActivity bingoActivity = (bingo_GameActivity) getActivity();
            bingoActivity.exitGame(0);
        }
    }

    /**
     * Compares the installed version code from bingo_Utils.bingoVersionCode with version_code in
     * the bingo_version document "And". For example, installed 12 against stored 14 shows the
     * warning icon, the stored version name and the new-version title, while 14 against 14 shows
     * the heart, ":)" and rate-us. A missing document leaves the labels as they are, and a failure
     * is only logged.
     */
    private void checkVersion() {
        //projenin versionu güncellenilmiş mi onun için check edilecek
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        String versionID = "And";
        firebaseFirestore.collection("bingo_version").document(versionID).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            bingo_Version bingoVersion = documentSnapshot.toObject(bingo_Version.class);
                            if (bingo_Utils.bingoVersionCode(getContext()) < bingoVersion.version_code) {
                                img_version.setImageResource(R.drawable.new_wrong);
                                lbl_version.setText(bingoVersion.version);
                                lbl_version_title.setText(context.getString(R.string.new_version_avilable));
                            } else {
                                img_version.setImageResource(R.drawable.new_heart);
                                lbl_version.setText(":)");
                                lbl_version_title.setText(context.getString(R.string.rate_us));
                            }
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("s", "d");
            }
        });
    }

    /**
     * Unchecks all six reasons. Each uncheck calls onCheckedChanged with false, which only
     * disables the message field.
     */
    private void setDefaultRaido() {

        radioButton_reason0.setChecked(false);
        radioButton_reason1.setChecked(false);
        radioButton_reason2.setChecked(false);
        radioButton_reason3.setChecked(false);
        radioButton_reason4.setChecked(false);
        radioButton_reason5.setChecked(false);

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        txt_message.setEnabled(false);
        if (b) {

            if (compoundButton.getId() == R.id.radioButton_reason0) {
                setRadioDelete(b, 0);
            } else if (compoundButton.getId() == R.id.radioButton_reason1) {
                setRadioDelete(b, 1);
            } else if (compoundButton.getId() == R.id.radioButton_reason2) {
                setRadioDelete(b, 2);
            } else if (compoundButton.getId() == R.id.radioButton_reason3) {
                setRadioDelete(b, 3);
            } else if (compoundButton.getId() == R.id.radioButton_reason4) {
                setRadioDelete(b, 4);
            } else if (compoundButton.getId() == R.id.radioButton_reason5) {
                setRadioDelete(b, 5);
                txt_message.setEnabled(true);
            }

            // Remembered so that the next reason checked can uncheck this one.
            checkedReasonButton = (RadioButton) compoundButton;
        }
    }

    /**
     * Unchecks the previously checked reason, enables the exit-delete button at full opacity and
     * stores the reason index.
     */
    private void setRadioDelete(boolean b, int selectedReason) {
        if (checkedReasonButton != null) {
            checkedReasonButton.setChecked(false);

        }
        btn_exit_delete.setEnabled(true);
        btn_exit_delete.setAlpha(1.0f);
        selectedDeleteType = selectedReason;
    }
}
