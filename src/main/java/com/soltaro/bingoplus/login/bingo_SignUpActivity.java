/*
 * Signs an existing user in and routes to account creation or password reset. The entry field
 * takes either an email or a username. enter validates both fields; a value with no "@" is turned
 * into an email through checkUserExist before login runs. login chains three asynchronous steps:
 * it fetches the messaging token, signs in with FirebaseAuth, then writes that token and an online
 * flag to the user's bingo_users document. Only when all three succeed does a welcome alert
 * appear, and its button opens the saloon. One progress dialog, created in build, is shared by
 * every step and closed by the failure listeners, the final alert, onPause and onDestroy.
 */
package com.soltaro.bingoplus.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.HashMap;
import java.util.Map;

public class bingo_SignUpActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Package-private and built once in build, so every show and cancel in checkUserExist, login
     * and the lifecycle methods acts on the same dialog across repeated attempts.
     */
    Dialog                  progress;

    private Button          btn_enter;
    private Button          btn_create;
    private Button          btn_forgot;
    private ImageView       img_back;
    private EditText        txt_username;
    private EditText        txt_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bingo_signup);
        build();
    }

    private void build() {
        progress = bingo_Utils.progress(this);

        btn_enter = findViewById(R.id.btn_enter);
        btn_create = findViewById(R.id.btn_create);
        btn_forgot = findViewById(R.id.btn_forgot);

        img_back = findViewById(R.id.img_back);

        txt_username = findViewById(R.id.txt_username);
        txt_password = findViewById(R.id.txt_password);

        btn_enter.setOnClickListener(this);
        btn_create.setOnClickListener(this);
        btn_forgot.setOnClickListener(this);

        img_back.setOnClickListener(this);

        // Any edit to the username field resets both borders to normal, clearing red marks left by
        // enter; edits to the password field have no such watcher.
        txt_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                txt_username.setBackground(getResources().getDrawable(R.drawable.corner_text));
                txt_password.setBackground(getResources().getDrawable(R.drawable.corner_text));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_create) {
            createAccount();
        }
        else if (view.getId() == R.id.btn_enter) {
            enter();
        }
        else if (view.getId() == R.id.btn_forgot) {
            openPasswordReset();
        }
        else if (view.getId() == R.id.img_back) {
            finish();
        }
    }

    private void createAccount() {
        Intent intent = new Intent(bingo_SignUpActivity.this, bingo_NewAccount.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void enter() {
        String username = txt_username.getText().toString();
        String password = txt_password.getText().toString();

        // Both borders are reset before validating, so only the fields that fail this attempt end
        // up red.
        txt_username.setBackground(getResources().getDrawable(R.drawable.corner_text));
        txt_password.setBackground(getResources().getDrawable(R.drawable.corner_text));

        // Example: both empty gives the general warning and two red fields; with only the username
        // empty, just that field turns red and the username warning shows.
        if (username.isEmpty() && password.isEmpty()) {
            txt_username.setBackground(getResources().getDrawable(R.drawable.corner_red));
            txt_password.setBackground(getResources().getDrawable(R.drawable.corner_red));
            bingo_Utils.showAlert_basic(this, getString(R.string.general_empty_warrning));
        }
        else if (username.isEmpty()) {
            bingo_Utils.showAlert_basic(this, getString(R.string.email_username_empty_warrning));
            txt_username.setBackground(getResources().getDrawable(R.drawable.corner_red));
        }
        else if (password.isEmpty()) {
            bingo_Utils.showAlert_basic(this, getString(R.string.password_empty_warrning));
            txt_password.setBackground(getResources().getDrawable(R.drawable.corner_red));
        }
        else {
            if (!username.contains("@")) {
                checkUserExist(username, new bingo_Utils.UserExistCheckListener() {
                    @Override
                    public void onChecked(bingo_User foundUser) {
                        // Closed here because login shows it again; on a miss it is already gone
                        // when the wrong-username alert appears.
                        bingo_Utils.cancelDialog(progress);
                        if (foundUser != null) {
                            // Signs in with the email stored for that name, not with the typed
                            // text.
                            login(foundUser.user_email, password);
                        }
                        else {
                            bingo_Utils.showAlert_basic(bingo_SignUpActivity.this, getString(R.string.wrong_userName));
                        }
                    }
                });
            }
            else {
                login(username, password);
            }
        }
    }

    /**
     * Reads the document whose ID is the username itself. The listener receives a user holding
     * only the stored "email" field. It receives null when the document is missing or the name
     * holds a slash (no username does). A failed read closes the dialog and shows a general error.
     */
    private void checkUserExist(String userName, final bingo_Utils.UserExistCheckListener userExistCheckListener) {
        // Shown before the slash check, so even the early null result depends on the caller's
        // listener to close it.
        progress.show();
        if (userName.contains("/")) {
            userExistCheckListener.onChecked(null);
            return;
        }
        FirebaseFirestore.getInstance()
                .collection("bingo_nameEmail")
                .document(userName)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot.exists()) {
                            bingo_User foundUser = new bingo_User(bingo_SignUpActivity.this);
                            // Firestore's get returns null for an absent field, so user_email can
                            // be null even though the document exists.
                            foundUser.user_email = (String) documentSnapshot.get("email");
                            userExistCheckListener.onChecked(foundUser);
                        }
                        else {
                            userExistCheckListener.onChecked(null);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        bingo_Utils.cancelDialog(progress);
                        bingo_Utils.showAlert_basic(bingo_SignUpActivity.this, getResources().getString(R.string.general_error));
                    }
                });
    }

    private void login(final String email, final String password) {
        // Shown again because the username path closes the dialog in onChecked before calling
        // here.
        progress.show();

        final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // When the task fails, the failure listener at the end of this chain
                        // closes the progress and alerts; this branch only logs and stops.
                        if (!task.isSuccessful()) {
                            Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        final String user_token = task.getResult();

                        final FirebaseAuth auth = FirebaseAuth.getInstance();

                        // Sign-in starts only after the token has arrived, so the token can be
                        // stored on the user document in the same step.
                        auth.signInWithEmailAndPassword(email, password)
                                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                                    @Override
                                    public void onSuccess(final AuthResult authResult) {
                                        // Used with update, which changes only these two fields
                                        // and fails if the user's document does not exist; that
                                        // case lands in the failure listener below.
                                        final Map<String, Object> map = new HashMap<>();
                                        map.put("user_token", user_token);
                                        map.put("user_isonline", true);

                                        FirebaseFirestore.getInstance()
                                                .collection("bingo_users")
                                                .document(authResult.getUser().getUid())
                                                .update(map)
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        // The progress stays up until the welcome alert's
                                                        // button is tapped, and that same tap opens the
                                                        // saloon.
                                                        bingo_Utils.showAlert(bingo_SignUpActivity.this, getString(R.string.ok), "",
                                                                getString(R.string.entry_wellcome), 0, false, new bingo_Utils.ClickListener() {
                                                            @Override
                                                            public void onClick(int which) {
                                                                bingo_Utils.cancelDialog(progress);
                                                                goToSaloon();
                                                            }
                                                        });
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        bingo_Utils.cancelDialog(progress);
                                                        bingo_Utils.showAlert_basic(bingo_SignUpActivity.this, getResources().getString(R.string.general_error));
                                                    }
                                                });
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        bingo_Utils.cancelDialog(progress);
                                        bingo_Utils.showAlert_basic(bingo_SignUpActivity.this, getResources().getString(R.string.general_error));
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        bingo_Utils.cancelDialog(progress);
                        bingo_Utils.showAlert_basic(bingo_SignUpActivity.this, getResources().getString(R.string.general_error));
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any open progress is closed when the activity leaves the foreground, for example when
        // account creation or password reset opens on top.
        bingo_Utils.cancelDialog(progress);
    }

    private void openPasswordReset() {
        Intent intent = new Intent(bingo_SignUpActivity.this, bingo_RePasswordActivity.class);
        startActivity(intent);
    }

    void goToSaloon() {
        Intent intent = new Intent(bingo_SignUpActivity.this, bingo_SaloonActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so back from the saloon does
        // not return to this login screen or the screens beneath it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the dialog as the activity goes away, so it is not left attached to a destroyed
        // window.
        bingo_Utils.cancelDialog(progress);
    }
}
