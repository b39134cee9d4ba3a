package com.soltaro.bingoplus.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.login.bingo_NewAccount;
import com.soltaro.bingoplus.login.bingo_SignUpActivity;

import java.util.Random;

/**
 * Signed-out landing screen. It shows the logo and opens log-in or account creation; it stays
 * beneath them, so closing either returns here.
 */
public class bingo_HomeActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String     RANDOM_CHARS    =   "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random     random          =   new Random();

    private Button      btn_login;
    private Button      btn_create;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bingo_home);
        build();
    }

    private void build() {
        btn_login = findViewById(R.id.btn_login);
        btn_create = findViewById(R.id.btn_create);

        btn_login.setOnClickListener(this);
        btn_create.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_login) {
            startActivity(new Intent(this, bingo_SignUpActivity.class));
        }
        else if (view.getId() == R.id.btn_create) {
            startActivity(new Intent(this, bingo_NewAccount.class));
        }
    }

    /**
     * Random letters and digits only, as the result is used for Firestore document ids and keys.
     */
    public static String getRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Fades the view out over durationMs. The view is GONE at once and is drawn only while the
     * animation runs; its alpha stays 1, so setting it VISIBLE later shows it fully again.
     */
    public static void fadeOut(View view, int durationMs) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setAlpha(1f);
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(durationMs);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }
}
