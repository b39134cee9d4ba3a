/*
 * Splash screen for the app. onCreate starts ad initialization, records the activity as the static
 * instance and as bingo_SharedHelper's context, hides the system bars and schedules the splash
 * sequence. After a one-second delay the plus image spins for one second. When the spin ends, a
 * signed-in Firebase user whose record bingo_Utils.getUserByUserID finds goes to the saloon, and
 * every other case goes to the home screen. Both exits finish this activity and are skipped if it
 * is already finishing.
 */
package com.soltaro.bingoplus.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_SharedHelper;
import com.soltaro.bingoplus.utils.bingo_Utils;

public class bingo_WellcomeActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
     * destroying an older instance does not wipe a newer one's value.
     */
    private static bingo_WellcomeActivity      bingoInstance;

    private ImageView   img_plus;

    /**
     * Returns null before onCreate has run and after onDestroy.
     */
    public static synchronized bingo_WellcomeActivity getInstance() {
        return bingoInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bingo_wellcome);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("AdMob", initializationStatus.toString());
            }
        });

        img_plus = findViewById(R.id.img_plus);

        bingoInstance = this;
        bingo_SharedHelper.context = this;

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        splash();
        // splash only posts a delayed task, so its FirebaseAuth call runs after this
        // initialization even though splash is called first.
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                    }
                });
    }

    private void splash() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // rotation(360) is an absolute angle, so from the default 0 it is one full turn
                // over 1000 ms; the routing decision comes about two seconds after onCreate.
                img_plus.animate().rotation(360).setDuration(1000).withEndAction(new Runnable() {
                    @Override
                    public void run() {

                        FirebaseUser fireuser = FirebaseAuth.getInstance().getCurrentUser();
                        if (fireuser != null) {
                            // A signed-in account is not enough on its own: if the lookup hands
                            // back null, the user is sent home as though signed out.
                            bingo_Utils.getUserByUserID(fireuser.getUid(), new bingo_Utils.GetUserListener() {
                                @Override
                                public void getUser(bingo_User mUser) {
                                    if (mUser != null) {
                                        goSaloon();
                                    }
                                    else {
                                        goHome();
                                    }
                                }
                            });
                        }
                        else {
                            goHome();
                        }
                    }
                }).start();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bingoInstance == this) {
            bingoInstance = null;
        }
    }

    private void goHome() {
        // Back during the splash finishes it; the pending animation's end must not open a screen then.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, bingo_HomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void goSaloon() {
        // Same finishing check as goHome, since the lookup callback can arrive after the user has
        // pressed back.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, bingo_SaloonActivity.class);
        startActivity(intent);
        finish();
    }
}
