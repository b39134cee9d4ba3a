/*
 * Runs the sign-up screen: it validates a username, email and password, checks the username
 * against the bingo_nameEmail collection in Firestore, creates a Firebase Auth account and stores
 * the profile in bingo_users together with the messaging token. Control passes save → saveAction →
 * checkUserName → signUp → updateUI → createUser → saveUserImage → goToSaloon, and each step
 * starts the next from its async callback. The progress dialog stays up until a failure, a pause
 * or the dismissal of the welcome alert. The shared bingoUser object is filled by the form, the
 * country spinner and those callbacks before it is written whole. An optional profile picture from
 * the gallery or the camera lands in the bitmap field through onActivityResult and is uploaded to
 * Firebase Storage once the user record exists.
 */
package com.soltaro.bingoplus.login;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_SharedHelper;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own View.OnClickListener, so one onClick method dispatches the save button, back
 * arrow, photo and info label by view id.
 */
public class bingo_NewAccount extends AppCompatActivity implements View.OnClickListener{
    private Button btn_save;
    private TextView lbl_button;
    private ImageView img_back, img_photo;
    private EditText txt_username, txt_password, txt_email;
    private Spinner spinner_country;
    /**
     * Country display names, one entry per distinct name, sorted; this list is the spinner
     * adapter's data, so spinner positions index into it.
     */
    ArrayList<String> countries;
    /**
     * The same countries as "name#code" strings, sorted on their own; the spinner listener splits
     * the entry at the selected position to get the name and the code.
     */
    ArrayList<String> countrieAndId;
    /**
     * Profile under construction: form values, spinner choice, Auth uid and messaging token are
     * set on it in turn before createUser writes it to Firestore.
     */
    bingo_User bingoUser;
    /**
     * Shown by checkUserName and saveAction, and hidden on each failure path, on entering the
     * saloon, and in onPause and onDestroy.
     */
    private Dialog progress;
    /**
     * Request codes matched in onRequestPermissionsResult; both open the camera.
     */
    private static final int MY_PERMISSIONS_REQUEST_FILE = 215;
    private static final int MY_PERMISSIONS_CAMERA = 216;
    File fileStorage;
    /**
     * Picked or captured picture, shared by onActivityResult, getQuality and saveUserImage; null
     * means no photo, and saveUserImage then reports an empty URL.
     */
    Bitmap bitmap;
    /**
     * Absolute path of the camera's output file, set before the capture starts; onActivityResult
     * only decodes a camera result when this is non-null.
     */
    public String imageFilePath;
    private static final int GALLERY_REQUEST = 2000;
    private static final int CAMERA_REQUEST = 3000;
    private static final int REQUEST_PERMISSIONS = 1;
    boolean boolean_permission;
    /**
     * URI handed to the camera as EXTRA_OUTPUT in the permission-result and pre-N camera paths.
     */
    public Uri initialURI;
    File photoFile;
    /**
     * The image-read permission depends on the platform: READ_MEDIA_IMAGES from API 33 (TIRAMISU),
     * READ_EXTERNAL_STORAGE below it, plus CAMERA in both cases.
     */
    private String [] permissions={ Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? READ_MEDIA_IMAGES : READ_EXTERNAL_STORAGE,
            CAMERA};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bingo_new_account);
        // Must follow setContentView, because build looks up every view by id.
        build();
    }

    private void build(){
        progress = bingo_Utils.progress(this);
        bingoUser = new bingo_User(this);
        btn_save = findViewById(R.id.btn_save);
        spinner_country = findViewById(R.id.spinner_country);
        lbl_button = findViewById(R.id.lbl_button);
        txt_username = findViewById(R.id.txt_username);
        txt_password = findViewById(R.id.txt_password);
        txt_email = findViewById(R.id.txt_email);
        img_back = findViewById(R.id.img_back);
        img_photo = findViewById(R.id.img_photo);

        btn_save.setOnClickListener(bingo_NewAccount.this);
        lbl_button.setOnClickListener(bingo_NewAccount.this);
        img_back.setOnClickListener(bingo_NewAccount.this);
        img_photo.setOnClickListener(bingo_NewAccount.this);

        // Checks the name as soon as the field loses focus with text in it, so a taken name is
        // flagged before the user reaches save.
        txt_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b && !txt_username.getText().toString().isEmpty()){
                    checkUserName(txt_username.getText().toString(), new bingo_Utils.CheckListener() {
                        @Override
                        public void onCheck(boolean isTaken) {
                            // The result is not needed here; the callback only hides the dialog
                            // that checkUserName showed.
                            bingo_Utils.cancelDialog(progress);
                        }
                    });
                }
            }
        });
        //fill the country spinner
        countries();
    }

    /**
     * Reports through checkListener whether userName may not be used: true when it contains
     * "bingofox", when a document with that id exists in bingo_nameEmail, or when the lookup
     * fails; false otherwise. It shows the progress dialog but never hides it, so every caller's
     * listener must cancel the dialog or move on to a step that does.
     */
    public void checkUserName(String userName, bingo_Utils.CheckListener checkListener) {
        progress.show();
        if (userName.contains("bingofox")) {
            bingo_Utils.showAlert_basic(this, getString(R.string.bingofox_contain));
            checkListener.onCheck(true);
            return;
        }
        if (userName.contains("/")) {
            // Not a valid document id; save() refuses such a name with its own message.
            checkListener.onCheck(false);
            return;
        }
        // The username itself is the document id; setNameEmail writes that same id after a
        // sign-up, so an existing document means the name is taken.
        FirebaseFirestore.getInstance().collection("bingo_nameEmail").document(userName).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                if (documentSnapshot.exists()) {
                    // Clearing the field forces a new name before the next save attempt.
                    txt_username.setText("");
                    bingo_Utils.showAlert_basic(bingo_NewAccount.this, getString(R.string.same_username_alert));
                    checkListener.onCheck(true);
                } else {
                    checkListener.onCheck(false);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                bingo_Utils.showAlert_basic(bingo_NewAccount.this, getString(R.string.general_error));
                // A failed lookup counts as taken, so sign-up never goes ahead without a completed
                // check.
                checkListener.onCheck(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_save){
            save();
        }else if(v.getId() == R.id.img_back){
            finish();
        }else if(v.getId() == R.id.img_photo){
            // Picking a photo needs both the image-read and camera permissions; otherwise only the
            // ones still missing are requested and the picker is not opened.
            if(arePermissionsEnabled()){
                addNewDocument();
            }else{
                requestMultiplePermissions();
            }
        }else if(v.getId() == R.id.lbl_button){
            bingo_Utils.showAlert_basic(this, getResources().getString(R.string.sign_up_message));
        }
    }

    /**
     * Validates the form in a fixed order and stops at the first rule that fails, with a single
     * alert; only when every rule passes does it fill bingoUser and start saveAction.
     */
    private void save(){
        String username = txt_username.getText().toString();
        String email = txt_email.getText().toString();
        String password = txt_password.getText().toString();
        // Resets any red highlight left from a previous attempt before the checks mark fields
        // again.
        txt_username.setBackground(getResources().getDrawable(R.drawable.corner_text));
        txt_email.setBackground(getResources().getDrawable(R.drawable.corner_text));
        txt_password.setBackground(getResources().getDrawable(R.drawable.corner_text));

        // Length and character checks on the username come first; if this branch is taken with an
        // empty username, the message is replaced by the empty-field text.
        if(username.length() > 16 || !bingo_Utils.checkSelectedCharacter(username)){
            String u =getString(R.string.username);
            String msg = u + " " + getString(R.string.check_word, "16");
            if(username.isEmpty()){
                msg = u + " " + getString(R.string.username_empty_warrning);
            }
            bingo_Utils.showAlert_basic(this, msg);
        }else if(email.length() > 30){
            String e = getString(R.string.email);
            String msg  = e + " " + getString(R.string.check_word, "30");
            bingo_Utils.showAlert_basic(this, msg);
        }else if(password.length() > 16){
            bingo_Utils.showAlert_basic(this, getString(R.string.check_word, "16"));
        }else if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            bingo_Utils.showAlert_basic(this, getString(R.string.general_empty_warrning));
            if(username.isEmpty()){
                txt_username.setBackground(getResources().getDrawable(R.drawable.corner_red));
            }
            if(email.isEmpty()){
                txt_email.setBackground(getResources().getDrawable(R.drawable.corner_red));
            }
            if(password.isEmpty()){
                txt_password.setBackground(getResources().getDrawable(R.drawable.corner_red));
            }
        }else if(username.contains("@")){
            txt_username.setBackground(getResources().getDrawable(R.drawable.corner_red));
            bingo_Utils.showAlert_basic(this, getString(R.string.password_lenght));
        }else if (!bingo_Utils.isValidEmail(txt_email.getText().toString())) {
            txt_email.setBackground(getResources().getDrawable(R.drawable.corner_red));
            bingo_Utils.showAlert_basic(this, getString(R.string.email_format_warrning));
        }else if(password.length() < 6 ){
            txt_password.setBackground(getResources().getDrawable(R.drawable.corner_red));
            bingo_Utils.showAlert_basic(this, getString(R.string.password_lenght));
        }else{
            bingoUser.user_email = email;
            bingoUser.username = username;
            bingoUser.user_password = password;
            // Starts at 1000 chips, or keeps a larger count stored locally: a stored 2500 gives
            // 2500, a stored 800 gives 1000.
            bingoUser.user_chip = 1000;
            if(bingo_SharedHelper.getUserChip() > 1000){
                bingoUser.user_chip = bingo_SharedHelper.getUserChip();
            }
            saveAction();
        }
    }

    /**
     * Checks the username again right before creating the account, since the focus check may be
     * stale; only a free name reaches signUp, and anything else hides the dialog.
     */
    private void saveAction(){
        progress.show();
        checkUserName(bingoUser.username, new bingo_Utils.CheckListener() {
            @Override
            public void onCheck(boolean isTaken) {
                if(!isTaken){
                    signUp();
                }else{
                    bingo_Utils.cancelDialog(progress);
                }
            }
        });
    }

    /**
     * Creates the Auth account with the form's email and password; on failure it alerts and hides
     * the dialog, and on success it completes bingoUser and passes it on to updateUI.
     */
    private void signUp() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(bingoUser.user_email, bingoUser.user_password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    // The Auth uid becomes the Firestore document id in createUser and part of the
                    // Storage path in saveUserImage.
                    bingoUser.user_id = user.getUid();
                    bingoUser.user_type = 1;
                    // Auth now keeps the password; the user record keeps none.
                    bingoUser.user_password = "";
                    updateUI(user, bingoUser);
                } else {
                    bingo_Utils.showAlert_basic(bingo_NewAccount.this, getResources().getString(R.string.general_error));
                    bingo_Utils.cancelDialog(progress);
                }
            }
        });
    }
    /**
     * Fetches the messaging token and stores it in the user before createUser runs, so the record
     * is written with it. A failed token task returns early in the complete listener and also
     * reaches the failure listener, which hides the dialog and alerts.
     */
    private void updateUI(FirebaseUser firebaseUser, bingo_User newUser) {
        if(firebaseUser != null){
            FirebaseMessaging
                    .getInstance()
                    .getToken()
                    .addOnCompleteListener(
                            new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                                        return;
                                    }
                                    newUser.user_token = task.getResult();
                                    createUser();
                                }
                            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            bingo_Utils.cancelDialog(progress);
                            bingo_Utils.showAlert_basic(bingo_NewAccount.this, getResources().getString(R.string.general_error));
                        }
                    });

        }else{
            // Without a signed-in user nothing is written; the dialog is simply hidden.
            bingo_Utils.cancelDialog(progress);
        }
    }

    /**
     * Records username → email in bingo_nameEmail; this is the document that checkUserName tests
     * for existence. The write is not awaited, so navigation does not wait for it.
     */
    private void setNameEmail(String userName, String email){
        Map<String, Object> updates = new HashMap<>();
        updates.put("email", email);
        FirebaseFirestore.getInstance().collection("bingo_nameEmail").document(userName).set(updates);
    }

    /**
     * Writes the whole bingoUser under its uid, then the name mapping and the photo. A missing or
     * failed photo still leads to goToSaloon, but if the main write fails the flow stops here with
     * an alert.
     */
    private void createUser(){
        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).set(bingoUser).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                setNameEmail(bingoUser.username, bingoUser.user_email);
                saveUserImage(bingoUser.user_id, bingoUser.username, new bingo_Utils.CallbackStringListener() {
                    @Override
                    public void onCallbackDone(String imageUrl) {
                        // An empty string from saveUserImage means no photo or a failed upload, so
                        // the record keeps its photo field as written.
                        if(!imageUrl.isEmpty()){
                            Map<String, Object> updates = new HashMap<>();
                            updates.put("user_photoURL", imageUrl);
                            // Success and failure of the photo-URL update both continue to the
                            // saloon, because the account already exists.
                            FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id)
                                    .update("user_photoURL", imageUrl)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            goToSaloon();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            goToSaloon();
                                        }
                                    });
                        }else{
                            goToSaloon();
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                bingo_Utils.cancelDialog(progress);
                bingo_Utils.showAlert_basic(bingo_NewAccount.this, getResources().getString(R.string.general_error));
            }
        });
    }

    /**
     * Shows the welcome alert and waits for its click before it hides the dialog, opens the saloon
     * and finishes this screen, so Back does not return to sign-up.
     */
    void goToSaloon(){
        bingo_Utils.showAlert(this, getString(R.string.ok), "", getString(R.string.first_entry_wellcome), 0, false, new bingo_Utils.ClickListener() {
            @Override
            public void onClick(int pos) {
                bingo_Utils.cancelDialog(progress);
                Intent intent = new Intent(bingo_NewAccount.this, bingo_SaloonActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Calls back once with the download URL of the uploaded picture, or with an empty string when
     * there is no bitmap or when the upload or the URL lookup fails.
     */
    private void saveUserImage(String userID, String userName, bingo_Utils.CallbackStringListener callbackStringListener){
        if(bitmap != null){
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReference();
            // Each uid has one fixed object name, so a later upload for the same user replaces the
            // earlier picture.
            final StorageReference userImageRef = storageRef.child("bingo_users/profile_photos/"+userID+"/" + "profilePhoto" + ".JPG");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality is chosen from the bitmap's in-memory size, so larger pictures are
            // compressed harder before upload.
            int quality = getQuality();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] data = baos.toByteArray();
            UploadTask uploadTask = userImageRef.putBytes(data);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle unsuccessful uploads
                    callbackStringListener.onCallbackDone("");
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    userImageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            callbackStringListener.onCallbackDone(uri.toString());
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            callbackStringListener.onCallbackDone("");
                        }
                    });
                }
            });
        }else{
            callbackStringListener.onCallbackDone("");
        }
    }

    /**
     * Maps the decoded bitmap's in-memory byte count, not the file size, to a JPEG quality that
     * falls as the bitmap grows. A 1000×1000 ARGB_8888 bitmap holds 4,000,000 bytes and gets 40; a
     * 4000×3000 one holds 48,000,000 bytes and gets 5.
     */
    private int getQuality(){
        int byteCount = bitmap.getByteCount();
        if(byteCount < 1000000){
            return 100;
        }else if(byteCount > 1000000 && byteCount <= 1500000){
            return 80;
        } else if(byteCount > 1500000 && byteCount <= 3000000){
            return 60;
        } else if(byteCount > 3000000 && byteCount <= 6000000){
            return 40;
        } else if(byteCount > 6000000 && byteCount <= 10000000){
            return 20;
        }else if(byteCount > 10000000 && byteCount <= 15000000){
            return 10;
        }else{
            return 5;
        }
    }

    /**
     * True only when every entry in permissions is granted; returns false at the first one that is
     * not.
     */
    private boolean arePermissionsEnabled(){
        for(String permission : permissions){
            if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Requests only the permissions still missing, so a user who already allowed one is asked only
     * for the other.
     */
    private void requestMultiplePermissions(){
        List<String> remainingPermissions = new ArrayList<>();
        for(String permission : permissions){
            if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                remainingPermissions.add(permission);
            }
        }
        requestPermissions(remainingPermissions.toArray(new String[remainingPermissions.size()]), 101);
    }

    /**
     * Builds the country list from every available locale, keeping one entry per non-blank display
     * name, and preselects the country stored in bingoUser.
     */
    private void countries(){
        try{
            Locale[] locales = Locale.getAvailableLocales();
            getResources().getConfiguration().getLocales().get(0).getCountry();
            countries = new ArrayList<>();
            countrieAndId = new ArrayList<>();

            for (Locale loc : locales) {
                String country = loc.getDisplayCountry();
                String countryID = loc.getCountry();

                // Many locales share a country, and locales without a country have a blank display
                // name; the blank ones are skipped and only the first locale for each name is
                // kept.
                if (country.trim().length() > 0 && !countries.contains(country)) {
                    countries.add(country);
                    countrieAndId.add(country+"#"+countryID);
                }
            }

            Collections.sort(countries);
            Collections.sort(countrieAndId);
            // The codes are taken in the sorted order of countrieAndId, so an index into ids is
            // also a spinner position for preselection.
            List<String> ids = new ArrayList<>();
            for(String entry: countrieAndId){
                System.out.println(entry);
                String [] parts = entry.split("#");
                ids.add(parts[1]);
            }

            int position = ids.indexOf(bingoUser.user_countryID);
            ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.spinner_item, countries);
            spinner_country.setAdapter(adapter);
            spinner_country.setSelection(position);
            spinner_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position comes from the adapter built on countries and is used as the
                    // index into countrieAndId to get the code as well as the name.
                    String data = countrieAndId.get(position);
                    String [] parts = data.split("#");
                    String country = parts[0];
                    String countryID = parts[1];
                    bingoUser.user_countryID = countryID;
                    bingoUser.user_country = country;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }catch (Exception e){

        }

    }

    //image from camera
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantedPermissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, grantedPermissions, grantResults);
        // cases fall through into the next one
        switch (requestCode) {
            // Codes 215 and 216 both open the camera into a new temporary JPEG in the app's
            // external pictures directory, shared through the package's ".fileprovider" authority.
            // The capture is started under GALLERY_REQUEST, so onActivityResult handles its result
            // in the gallery branch.
            case MY_PERMISSIONS_REQUEST_FILE: {
                Log.v("","Permission: "+grantedPermissions[0]+ "was "+grantResults[0]);
                // If request is cancelled, the result arrays are empty.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    try {
                        // createTempFile adds its own random part after the timestamp, so two
                        // captures in the same second still get different files.
                        photoFile = File.createTempFile(
                                "picture_" + new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date()) + "_",
                                ".jpg",
                                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        );
                    } catch (IOException ex) {
                        Toast.makeText(getApplicationContext(), "Error while saving picture.", Toast.LENGTH_LONG).show();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        Uri uri = FileProvider.getUriForFile(
                                getApplicationContext(),
                                getPackageName() + ".fileprovider",
                                photoFile
                        );
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        initialURI = uri;
                        startActivityForResult(intent, GALLERY_REQUEST);
                    }
                }
            }
            case MY_PERMISSIONS_CAMERA:{
                Log.v("","Permission: "+grantedPermissions[0]+ "was "+grantResults[0]);
                // If request is cancelled, the result arrays are empty.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    try {
                        photoFile = File.createTempFile(
                                "picture_" + new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date()) + "_",
                                ".jpg",
                                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        );
                    } catch (IOException ex) {
                        Toast.makeText(getApplicationContext(), "Error while saving picture.", Toast.LENGTH_LONG).show();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        Uri uri = FileProvider.getUriForFile(
                                getApplicationContext(),
                                getPackageName() + ".fileprovider",
                                photoFile
                        );
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        initialURI = uri;
                        startActivityForResult(intent, GALLERY_REQUEST);
                    }
                }
            }

            // Code 1 only records whether the first requested permission was granted, or shows a
            // toast when it was not.
            case REQUEST_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean_permission = true;
                } else {
                    Toast.makeText(bingo_NewAccount.this, "Please allow the permission", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Offers two choices: position 0 opens the gallery picker and position 1 opens the camera;
     * both return through onActivityResult.
     */
    private void addNewDocument() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.document_select_alert));
        CharSequence[] selectOptions = {getResources().getString(R.string.gallery), getResources().getString(R.string.cam)};
        builder.setItems(selectOptions, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        Intent gallery = new Intent(Intent.ACTION_PICK);
                        gallery.setType("image/*");
                        gallery.putExtra("tagValue", "GALLERY");
                        Intent chooser = Intent.createChooser(gallery, getResources().getString(R.string.document_choose));
                        startActivityForResult(chooser, GALLERY_REQUEST);
                        break;
                    case 1:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                File file = null;
                                try {
                                    file = createImageFile();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    // Without an output file the camera is not started.
                                    return;
                                }
                                // Uses the package name + ".provider" authority, a different
                                // authority from the one used in onRequestPermissionsResult.
                                Uri photoUri = FileProvider.getUriForFile(bingo_NewAccount.this, getPackageName() + ".provider", file);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                startActivityForResult(intent, CAMERA_REQUEST);
                            }
                        }else{

                            // Below N the camera receives a plain file URI under the external
                            // storage directory, with the file named by a timestamp.
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File file;
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                file=new File(Environment.getExternalStorageDirectory(), "some_directory_to_save_images/");
                            } else {
                                file=getCacheDir();
                            }

                            if (!file.exists()) {
                                file.mkdirs();
                            }

                            String fnm ="picture_"+ new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date())+".jpg";
                            File myNewFile=new File(Environment.getExternalStorageDirectory(), "some_directory_to_save_images/" + fnm);
                            initialURI = Uri.fromFile(myNewFile);
                            // Setting imageFilePath lets the camera branch of onActivityResult
                            // decode the capture from disk.
                            imageFilePath = myNewFile.getAbsolutePath();
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, initialURI);
                            startActivityForResult(intent, CAMERA_REQUEST);
                        }
                        break;
                }

            }
        });
        builder.show();
    }

    /**
     * Creates an empty JPEG named IMG_<timestamp>_<random>.jpg in the app's external pictures
     * directory and stores its absolute path in imageFilePath, which the camera branch of
     * onActivityResult decodes later.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Turns a capture or pick into the bitmap field and shows it in img_photo: a camera result is
     * read from imageFilePath, a gallery result from the returned URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (imageFilePath != null && requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // For an ordinary absolute path, parsing it as a URI and taking getPath gives the same
            // path back.
            Uri uri = Uri.parse(imageFilePath);
            String path = uri.getPath();
            fileStorage = new File(path);
            bitmap = BitmapFactory.decodeFile(fileStorage.getAbsolutePath());
            int fileSize = bitmap.getByteCount();
            // Glide crops to the view and rounds the corners with a 120-pixel radius for display
            // only; the bitmap field stays full size for the upload.
            Glide.with(this)
                    .load(bitmap)
                    .transform(new CenterCrop(), new RoundedCorners(120))
                    .into(img_photo);
        } else if (data != null && data.getData() != null && requestCode == GALLERY_REQUEST) {
            Uri uri = data.getData();
            // read file from result gallery
            String path = getRealPathFromURI(uri);
            // A real file path is used when the MediaStore row provides one; otherwise the content
            // is streamed.
            if (path != null) {
                fileStorage = new File(path);
                bitmap = BitmapFactory.decodeFile(fileStorage.getAbsolutePath());
            } else {
                // No file path for this content URI: the picture is read through the resolver.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // An unreadable stream leaves the previous bitmap and preview unchanged.
                    return;
                }
            }
            int fileSize = bitmap.getByteCount();
            Glide.with(this)
                    .load(bitmap)
                    .transform(new CenterCrop(), new RoundedCorners(120))
                    .into(img_photo);
        }
    }

    /**
     * Returns a file path for a picked image: the URI's own path when the resolver gives no
     * cursor, the MediaStore DATA column of the first row when it exists, and null when there is
     * no row or column, which makes onActivityResult read through an input stream instead.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            String res = null;
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (index >= 0) res = cursor.getString(index);
            }
            // The cursor is closed on both the found and not-found paths before returning.
            cursor.close();
            return res;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Hides the progress dialog when the screen leaves the foreground, so it is not left
        // showing over other screens.
        bingo_Utils.cancelDialog(progress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the dialog again on destruction, covering paths that skip onPause's effect, so no
        // dialog outlives this activity.
        bingo_Utils.cancelDialog(progress);

    }
}
