/*
 * Lets a user request a password-reset email for a typed address through FirebaseAuth. remember
 * checks first for an empty field and then for a bad format with bingo_Utils.isValidEmail. Either
 * failure gives the field a red border and shows an alert; only a passing address reaches
 * resendOnEmail. A progress dialog stays up while the request runs. On success it closes when the
 * confirmation alert is dismissed and the screen finishes; on failure it closes right after the
 * error alert appears.
 */
package com.soltaro.bingoplus.login;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.utils.bingo_Utils;

public class bingo_RePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView       img_back;
    private EditText        txt_email;
    private Button          btn_remember;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bingo_repassword);
        build();
    }

    private void build() {
        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(this);
        txt_email = findViewById(R.id.txt_email);
        btn_remember = findViewById(R.id.btn_remember);
        btn_remember.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.img_back) {
            finish();
        }
        else if (view.getId() == R.id.btn_remember) {
            remember();
        }
    }

    private void remember () {
        // The border is reset to the normal drawable first, so a red mark from an earlier failed
        // attempt clears when this input passes.
        txt_email.setBackground(getResources().getDrawable(R.drawable.corner_text));
        if (txt_email.getText().toString().isEmpty()) {
            bingo_Utils.showAlert_basic(this, getString(R.string.email_empty_warrning));
            txt_email.setBackground(getResources().getDrawable(R.drawable.corner_red));
        }
        else if (!bingo_Utils.isValidEmail(txt_email.getText().toString())) {
            txt_email.setBackground(getResources().getDrawable(R.drawable.corner_red));
            bingo_Utils.showAlert_basic(this, getString(R.string.email_format_warrning));
        }
        else {
            resendOnEmail(txt_email.getText().toString());
        }
    }

    private void resendOnEmail(String emailAddress) {
        // The dialog is a local that both listeners capture, so whichever outcome arrives closes
        // this same instance.
        final Dialog progress = bingo_Utils.progress(this);
        progress.show();

        final FirebaseAuth auth = FirebaseAuth.getInstance();

        auth.sendPasswordResetEmail(emailAddress)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        bingo_Utils.showAlert(bingo_RePasswordActivity.this, getResources().getString(R.string.ok), "",
                                getResources().getString(R.string.reset_password_message), 0, false, new bingo_Utils.ClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // The progress is closed only when the alert's button is
                                        // pressed, together with leaving the screen.
                                        bingo_Utils.cancelDialog(progress);
                                        bingo_RePasswordActivity.this.finish();
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        bingo_Utils.showAlert_basic(bingo_RePasswordActivity.this, getResources().getString(R.string.general_error));
                        bingo_Utils.cancelDialog(progress);
                    }
                });
    }
}
