/*
 * Gives every screen that extends it shared ad handling, online-presence tracking and Firestore
 * helpers for relationships between two users, plus popover builders. Interstitial and rewarded
 * ads follow one cycle: a load callback stores the ad and attaches a full-screen callback, and
 * dismissing the ad clears the field and starts a new load. The static flags are shared by all
 * subclasses, so onStart, onStop and onWindowFocusChanged of any screen together decide when an
 * online or offline write happens. Each relationship helper first edits the lists held by the
 * passed bingo_User objects, then writes the current user's document, then, from that write's
 * completion callback, writes the other user's document, and only then calls the listener.
 */
package com.soltaro.bingoplus.main;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_Report;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_PopoverView;
import com.soltaro.bingoplus.utils.bingo_SharedHelper;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract so that each concrete screen inherits the lifecycle overrides; the ad fields are per
 * instance, so each screen loads its own interstitial in onCreate.
 */
public abstract class bingo_BaseActivity extends AppCompatActivity {

    /**
     * Static, so one value is shared across every screen. onWindowFocusChanged writes it and
     * applicationDidEnterBackground reads it: if another screen of the app has reported focus by
     * the time this one stops, the value is true and no offline write is made.
     */
    public static boolean isWindowFocused = false;
    /**
     * Read only in onWindowFocusChanged; when true at a focus loss, it is reset and
     * isWindowFocused is forced to true so the following onStop skips the offline write.
     */
    public static boolean isBackPressed = false;
    /**
     * Set only when an offline write was made, so onStart writes online only after a matching
     * offline write and not on every screen change.
     */
    public static boolean isAppWentToBg = false;
    /**
     * Null until the interstitial load callback fires, and cleared again after the ad is dismissed
     * or fails to show.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The interstitial load starts on every creation of any subclass screen; the exception is
        // swallowed so an ad error never stops the screen from being built.
        super.onCreate(savedInstanceState);

        try {
            loadInterstitial();
        } catch (Exception ignored) {
        }


        // The lock-screen check only logs its result; nothing else depends on it.
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            Log.d("locked", "");
        } else {
            Log.d("un locked", "");
        }
    }

    /**
     * Must run only after mInterstitialAd is set, which is why onAdLoaded calls it. Dismissal
     * clears the ad and reloads, so the next showInterstitialAd can find a fresh one; a failure to
     * show clears it without reloading, leaving no interstitial until loadInterstitial runs again,
     * for example in the next onCreate.
     */
    public void setInterstitialCallback() {
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d("TAG", "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("TAG", "Ad dismissed fullscreen content.");
                // Cleared before reloading so showInterstitialAd reports "not ready" instead of
                // reusing the shown ad until the reload's onAdLoaded stores a new one.
                mInterstitialAd = null;
                loadInterstitial();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.e("TAG", "Ad failed to show fullscreen content.");
                // No reload here, unlike dismissal.
                mInterstitialAd = null;
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d("TAG", "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d("TAG", "Ad showed fullscreen content.");
            }
        });
    }

    /**
     * Replaced by a new request on each loadInterstitial call.
     */
    AdRequest adRequest;

    /**
     * Asynchronous: returns at once, and mInterstitialAd is only set later in onAdLoaded.
     */
    public void loadInterstitial() {
        adRequest = new AdRequest.Builder().build();
        // The second unit ID is used when bingo_SharedHelper.isTest() returns true, the first
        // otherwise.
        InterstitialAd.load(this, !bingo_SharedHelper.isTest() ? "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID" : "ca-app-pub-3940256099942544/1033173712", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        // The callback is attached right after the field is set so the dismiss and
                        // failure handlers exist before any show.
                        setInterstitialCallback();
                        Log.i("TAG", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d("TAG", loadAdError.toString());
                        // A failed load leaves the field null and does not retry.
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Shows only an ad that has finished loading; otherwise it just logs, and the caller gets no
     * signal either way.
     */
    public void showInterstitialAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(bingo_BaseActivity.this);

        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * Paired with applicationDidEnterBackground through isAppWentToBg, so the online write happens
     * once per return from the background.
     */
    private void applicationWillEnterForeground() {
        if (isAppWentToBg) {
            isAppWentToBg = false;
            setOnline(true);
        }

    }

    /**
     * Marks the app as backgrounded only when no screen of the app holds window focus, then writes
     * the offline state.
     */
    public void applicationDidEnterBackground() {
        if (!isWindowFocused) {
            isAppWentToBg = true;
            setOnline(false);
        }
    }

    @Override
    protected void onStart() {
        // Runs on every start of any subclass screen; the flag inside limits the online write to
        // the first start after a background period.
        applicationWillEnterForeground();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after the platform stop, so focus events from a screen that has just opened have
        // already updated isWindowFocused.
        applicationDidEnterBackground();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Example: screen A loses focus (false), screen B gains focus (true), then A stops;
        // applicationDidEnterBackground sees true and makes no offline write.
        isWindowFocused = hasFocus;

        // A focus loss while isBackPressed is set is treated as staying in the app: the flag is
        // consumed and focus is forced to true.
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Writes nothing when no Firebase user is signed in; any exception is swallowed so presence
     * updates cannot crash a lifecycle callback.
     */
    private void setOnline(boolean isOnline) {
        try {
            if (FirebaseAuth.getInstance().getCurrentUser() != null)
                bingo_Utils.setOnForeground(isOnline, FirebaseAuth.getInstance().getCurrentUser().getUid(), this);
        } catch (Exception ignored) {

        }

    }

    /**
     * Not loaded at creation: the first openAd call without an ad starts the load, and after that
     * each dismissal or show failure reloads it.
     */
    private RewardedAd rewardedAd;

    /**
     * A user_rewardTime of 0 means no cooldown is running. Then the rewarded ad is shown if
     * loaded; if not, a load starts and nothing is shown, so the user has to call again once it
     * has loaded. A non-zero time shows the remaining wait instead.
     */
    public void openAd(int rewardType, bingo_User bingoUser) {

        if (bingoUser.user_rewardTime == 0) {

            if (rewardedAd != null) {
                rewardedAd.show(this, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        rewardItem.getAmount();
                        rewardItem.getType();
                        Log.d("TAG", "The user earned the reward.");
                        // The reward is granted only from the earned-reward callback, so closing
                        // the ad before it completes grants nothing.
                        rewardResult(rewardType, bingoUser);
                    }
                });
            } else {
                loadAd();
                Log.d("TAG", "The rewarded ad wasn't ready yet.");
            }
        } else {
            // bingo_Utils turns the stored reward time into a count and formats it for the toast.
            long count = bingo_Utils.getRewardCount(bingoUser.user_rewardTime);
            String value = bingo_Utils.getRewardMinutes(count);
            Toast.makeText(this, getString(R.string.please_wait) + ": " + value, Toast.LENGTH_SHORT).show();
        }


    }

    private void loadAd() {
        // Here isTest() true selects the first unit ID, the reverse order of loadInterstitial.
        RewardedAd.load(this, bingo_SharedHelper.isTest() ? "ca-app-pub-3940256099942544/5224354917" : "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        rewardedAd = null;

                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                        // Custom data is attached to the loaded ad before it is shown, so it goes
                        // along with server-side verification of the reward.
                        ServerSideVerificationOptions options =
                                new ServerSideVerificationOptions.Builder()
                                        .setCustomData("SAMPLE_CUSTOM_DATA_STRING")
                                        .build();
                        rewardedAd.setServerSideVerificationOptions(options);
                        // Requires rewardedAd to be set, which is why it is called only after the
                        // assignment above.
                        fullScreenReward();

                    }
                });
    }

    /**
     * Both dismissal and show failure clear rewardedAd and start a new load, so after any show
     * attempt the next ad is already on its way.
     */
    private void fullScreenReward() {
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d("TAG", "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("TAG", "Ad dismissed fullscreen content.");
                rewardedAd = null;
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.e("TAG", "Ad failed to show fullscreen content.");
                rewardedAd = null;
                Toast.makeText(bingo_BaseActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                loadAd();
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d("TAG", "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d("TAG", "Ad showed fullscreen content.");
            }
        });
    }

    /**
     * Maps a reward type to points, a cooldown in milliseconds and a success message, then hands
     * them to bingo_Utils.updateRewardTime.
     */
    private void rewardResult(int rewardType, bingo_User bingoUser) {
        String message = "";
        // Defaults apply to any case that does not set them: type 3 keeps reward_point 100.
        int reward_time = 0, reward_point = 100;

        // reward_time is in milliseconds
        switch (rewardType) {
            case 0:
                // Type 0 includes the user's current chips: with user_chip 250, reward_point is
                // 350 and the cooldown is 600000 ms.
                reward_point = 100 + bingoUser.user_chip;
                reward_time = 10 * 60 * 1000;
                message = getString(R.string.chip_bought, "100");
                break;
            case 1:
                reward_point = 1;
                // Type 1: 1 point with a 180000 ms cooldown.
                reward_time = 3 * 60 * 1000;
                message = getString(R.string.chip_slot_right);

                break;
            case 2:
                reward_point = 10;
                // Type 2: 10 points, no cooldown and an empty message, so no alert is shown on
                // success.
                reward_time = 0;
                message = "";
                break;
            case 3:
                reward_time = 5 * 60 * 1000;
                message = getString(R.string.gift_chips_success);
                break;
            default:
                // Unknown types send 0 points, 0 time and an empty message.
                reward_point = 0;
                reward_time = 0;
                break;

        }


        // A separate variable is needed because message is reassigned, and the anonymous listener
        // can capture only effectively final locals.
        String finalMessage = message;
        // On success an alert is shown only for a non-empty message; on failure a generic error
        // toast is shown.
        bingo_Utils.updateRewardTime(bingoUser, reward_time, reward_point, rewardType, new bingo_Utils.CheckListenerWithType() {
            @Override
            public void onCheck(boolean result, int type) {
                if (result) {
                    if (!finalMessage.isEmpty())
                        bingo_Utils.showAlert_basic(bingo_BaseActivity.this, finalMessage);
                } else {
                    Toast.makeText(bingo_BaseActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();

                }

            }
        });
    }

    /**
     * Needs a positive user_inviteDailyLimit. The two users' lists are updated in place, the
     * current user's invited list and reduced limit are written, and only after that succeeds is
     * the other user's incoming list written. A failure at either step shows a toast and reports
     * false; a failure in the second step leaves the first write in place.
     */
    public void addFunction(bingo_User bingoUser, bingo_User bingoChatUser, bingo_Utils.CheckListener addListener) {
        if (bingoUser.user_inviteDailyLimit <= 0) {
            // The listener is told false before the toast appears, and no write is made.
            addListener.onCheck(false);
            Toast.makeText(this, getString(R.string.invite_limit_full_message), Toast.LENGTH_SHORT).show();
        } else {
            // The local name refers to the object's own list, so the caller's bingo_User already
            // shows the new invite even if the later writes fail.
            List<String> user_invitedArray = bingoUser.user_invitedArray;
            // The contains checks keep each ID from being added twice when an invite is repeated.
            if (!user_invitedArray.contains(bingoChatUser.user_id))
                user_invitedArray.add(bingoChatUser.user_id);

            List<String> user_inviteMeArray = bingoChatUser.user_inviteMeArray;
            if (!user_inviteMeArray.contains(bingoUser.user_id))
                user_inviteMeArray.add(bingoUser.user_id);

            // Example: a limit of 15 becomes 14 in the written document.
            int limit = bingoUser.user_inviteDailyLimit - 1;

            Map<String, Object> currentMap = new HashMap<>();
            currentMap.put("user_invitedArray", user_invitedArray);
            currentMap.put("user_inviteDailyLimit", limit);

            FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(currentMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!task.isSuccessful()) {
                        Toast.makeText(bingo_BaseActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                        addListener.onCheck(false);
                        return;
                    }
                    FirebaseFirestore.getInstance().collection("bingo_users").document(bingoChatUser.user_id).update("user_inviteMeArray", user_inviteMeArray).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                Toast.makeText(bingo_BaseActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                                addListener.onCheck(false);
                                return;
                            }
                            addListener.onCheck(true);

                            // Shows an interstitial when the new limit is a multiple of 7 from 7
                            // to 91; for example 14 triggers it, while 0 and 98 do not.
                            if (limit % 7 == 0 && limit >= 7 && limit < 95)
                                showInterstitialAd();
                        }
                    });
                }
            });

        }
    }

    /**
     * Removes each user from the other's friends list in memory, then writes the current user's
     * document and after it the other's. The listener always gets true once the second write
     * completes, whatever the outcome of either write.
     */
    public void unaddFunction(bingo_User bingoUser, bingo_User bingoChatUser, bingo_Utils.CheckListener unaddListener) {
        List<String> user_friendsArray = bingoUser.user_friendsArray;
        if (user_friendsArray.contains(bingoChatUser.user_id))
            user_friendsArray.remove(bingoChatUser.user_id);

        List<String> user_friendsArrayR = bingoChatUser.user_friendsArray;
        if (user_friendsArrayR.contains(bingoUser.user_id))
            user_friendsArrayR.remove(bingoUser.user_id);

        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update("user_friendsArray", user_friendsArray).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                FirebaseFirestore.getInstance().collection("bingo_users").document(bingoChatUser.user_id).update("user_friendsArray", user_friendsArrayR).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        unaddListener.onCheck(true);

                    }
                });
            }
        });
    }

    /**
     * Undoes the list changes of addFunction on both sides; user_inviteDailyLimit is not written,
     * so the used invite is not given back.
     */
    public void cancelInviteFunction(bingo_User bingoUser, bingo_User myChatUser, bingo_Utils.CheckListener cancelListener) {
        List<String> user_invitedArray = bingoUser.user_invitedArray;
        if (user_invitedArray.contains(myChatUser.user_id))
            user_invitedArray.remove(myChatUser.user_id);

        List<String> user_inviteMeArrayR = myChatUser.user_inviteMeArray;
        if (user_inviteMeArrayR.contains(bingoUser.user_id))
            user_inviteMeArrayR.remove(bingoUser.user_id);

        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update("user_invitedArray", user_invitedArray).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                FirebaseFirestore.getInstance().collection("bingo_users").document(myChatUser.user_id).update("user_inviteMeArray", user_inviteMeArrayR).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        cancelListener.onCheck(true);

                    }
                });
            }
        });
    }

    /**
     * Moves the inviter from the current user's incoming list into friends, and mirrors this on
     * the other user by moving the current user from invited to friends; both documents are
     * updated with two fields each.
     */
    public void acceptInviteFunction(bingo_User bingoUser, bingo_User bingoChatUser, bingo_Utils.CheckListener acceptListener) {
        List<String> user_inviteMeArray = bingoUser.user_inviteMeArray;
        if (user_inviteMeArray.contains(bingoChatUser.user_id))
            user_inviteMeArray.remove(bingoChatUser.user_id);

        List<String> user_friendsArray = bingoUser.user_friendsArray;
        // Checking first keeps an accept that runs twice from adding a duplicate friend ID.
        if (!user_friendsArray.contains(bingoChatUser.user_id))
            user_friendsArray.add(bingoChatUser.user_id);

        Map<String, Object> currentMap = new HashMap<>();

        currentMap.put("user_inviteMeArray", user_inviteMeArray);
        currentMap.put("user_friendsArray", user_friendsArray);


        List<String> user_invitedArray = bingoChatUser.user_invitedArray;
        if (user_invitedArray.contains(bingoUser.user_id))
            user_invitedArray.remove(bingoUser.user_id);

        List<String> user_friendsArrayR = bingoChatUser.user_friendsArray;
        if (!user_friendsArrayR.contains(bingoUser.user_id))
            user_friendsArrayR.add(bingoUser.user_id);

        Map<String, Object> oppositeMap = new HashMap<>();
        oppositeMap.put("user_invitedArray", user_invitedArray);
        oppositeMap.put("user_friendsArray", user_friendsArrayR);

        // Both writes run in order and the listener gets true once the second completes, without
        // checking either result.
        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(currentMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                FirebaseFirestore.getInstance().collection("bingo_users").document(bingoChatUser.user_id).update(oppositeMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        acceptListener.onCheck(true);

                    }
                });
            }
        });
    }

    /**
     * Removes the block from both sides, then resets the conversation type of both chat entries to
     * 0 before reporting true.
     */
    public void unblockFunction(bingo_User bingoUser, bingo_User bingoChatUser, bingo_Utils.CheckListener unblockListener) {
        List<String> user_blockMeArray = bingoChatUser.user_blockMeArray;
        if (user_blockMeArray.contains(bingoUser.user_id))
            user_blockMeArray.remove(bingoUser.user_id);

        List<String> user_blockArray = bingoUser.user_blockArray;
        if (user_blockArray.contains(bingoChatUser.user_id))
            user_blockArray.remove(bingoChatUser.user_id);

        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update("user_blockArray", user_blockArray).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                FirebaseFirestore.getInstance().collection("bingo_users").document(bingoChatUser.user_id).update("user_blockMeArray", user_blockMeArray).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Type 0 is passed to the other side unchanged, since only 12 is mapped to
                        // a different value.
                        updateConvoUserType(bingoUser, bingoChatUser, 0);

                        unblockListener.onCheck(true);

                    }
                });
            }
        });
    }

    /**
     * Clears the pending invite from both sides without adding any friendship; the listener gets
     * true whatever the outcome of the writes.
     */
    public void rejectFunction(bingo_User bingoUser, bingo_User bingoChatUser, bingo_Utils.CheckListener rejectListener) {
        List<String> user_invitedArray = bingoChatUser.user_invitedArray;
        if (user_invitedArray.contains(bingoUser.user_id))
            user_invitedArray.remove(bingoUser.user_id);

        List<String> user_inviteMeArray = bingoUser.user_inviteMeArray;
        if (user_inviteMeArray.contains(bingoChatUser.user_id))
            user_inviteMeArray.remove(bingoChatUser.user_id);

        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update("user_inviteMeArray", user_inviteMeArray).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                FirebaseFirestore.getInstance().collection("bingo_users").document(bingoChatUser.user_id).update("user_invitedArray", user_invitedArray).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        rejectListener.onCheck(true);

                    }
                });
            }
        });
    }

    public void blockFunction(bingo_User bingoUser, bingo_User bingoChatUser, bingo_Utils.CheckListener blockListener) {
        // Removes the other person from all arrays and adds them to the block array

        List<String> user_invitedArray = bingoChatUser.user_invitedArray;
        // These lists belong to the other user and are edited in place before being written
        // through oppositeMap.
        List<String> user_inviteMeArray = bingoChatUser.user_inviteMeArray;
        List<String> user_friendsArray = bingoChatUser.user_friendsArray;
        List<String> user_blockMeArray = bingoChatUser.user_blockMeArray;

        if (user_invitedArray.contains(bingoUser.user_id))
            user_invitedArray.remove(bingoUser.user_id);

        if (user_inviteMeArray.contains(bingoUser.user_id))
            user_inviteMeArray.remove(bingoUser.user_id);

        if (user_friendsArray.contains(bingoUser.user_id))
            user_friendsArray.remove(bingoUser.user_id);

        if (!user_blockMeArray.contains(bingoUser.user_id))
            user_blockMeArray.add(bingoUser.user_id);


        // Holds all four of the other user's lists so one update replaces them together.
        Map<String, Object> oppositeMap = new HashMap<>();

        oppositeMap.put("user_invitedArray", user_invitedArray);
        oppositeMap.put("user_inviteMeArray", user_inviteMeArray);
        oppositeMap.put("user_friendsArray", user_friendsArray);
        oppositeMap.put("user_blockMeArray", user_blockMeArray);


        // The same clean-up for the current user, who gets the other ID added to user_blockArray
        // instead of user_blockMeArray.
        List<String> user_invitedArrayR = bingoUser.user_invitedArray;
        List<String> user_inviteMeArrayR = bingoUser.user_inviteMeArray;
        List<String> user_friendsArrayR = bingoUser.user_friendsArray;
        List<String> user_blockArrayR = bingoUser.user_blockArray;

        if (user_invitedArrayR.contains(bingoChatUser.user_id))
            user_invitedArrayR.remove(bingoChatUser.user_id);

        if (user_inviteMeArrayR.contains(bingoChatUser.user_id))
            user_inviteMeArrayR.remove(bingoChatUser.user_id);

        if (user_friendsArrayR.contains(bingoChatUser.user_id))
            user_friendsArrayR.remove(bingoChatUser.user_id);

        if (!user_blockArrayR.contains(bingoChatUser.user_id))
            user_blockArrayR.add(bingoChatUser.user_id);


        Map<String, Object> currentMap = new HashMap<>();

        currentMap.put("user_invitedArray", user_invitedArrayR);
        currentMap.put("user_inviteMeArray", user_inviteMeArrayR);
        currentMap.put("user_friendsArray", user_friendsArrayR);
        currentMap.put("user_blockArray", user_blockArrayR);


        // Unlike the other relationship helpers, each write here is checked, and a failure stops
        // the chain with a toast and false.
        FirebaseFirestore.getInstance().collection("bingo_users").document(bingoUser.user_id).update(currentMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    Toast.makeText(bingo_BaseActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                    blockListener.onCheck(false);
                    return;
                }
                FirebaseFirestore.getInstance().collection("bingo_users").document(bingoChatUser.user_id).update(oppositeMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Toast.makeText(bingo_BaseActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                            blockListener.onCheck(false);
                            return;
                        }
                        // Runs only after both documents are written; type 12 is stored for the
                        // current user and 21 for the other user.
                        updateConvoUserType(bingoUser, bingoChatUser, 12);
                        blockListener.onCheck(true);

                    }
                });
            }
        });
    }

    // The other side's conversation stores type 12 as 21; other types are copied as they are
    public void updateConvoUserType(bingo_User bingoUser, bingo_User bingoChatUser, int type) {
        // Each user has a chat entry under bingo_chat/{owner}/chat_list/{other}; these are the two
        // entries for this pair, one per direction.
        DocumentReference myConvo = FirebaseFirestore.getInstance().collection("bingo_chat").document(bingoUser.user_id).collection("chat_list").document(bingoChatUser.user_id);
        DocumentReference otherConvo = FirebaseFirestore.getInstance().collection("bingo_chat").document(bingoChatUser.user_id).collection("chat_list").document(bingoUser.user_id);

        // Nothing is written if the read fails. On a successful read both branches issue the same
        // updates, so whether the entry exists does not change what is attempted.
        myConvo.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().exists()) {
                        // The other side's update starts from this completion callback whatever
                        // its outcome, and the final result is not examined, so the caller is
                        // never told of a failure.
                        myConvo.update("convo_user_type", type).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Example: type 12 gives 21 for the other side; type 0 gives 0.
                                int otherSideType;
                                if (type == 12)
                                    otherSideType = 21;
                                else
                                    otherSideType = type;

                                otherConvo.update("convo_user_type", otherSideType).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                    }
                                });
                            }
                        });
                    } else {
                        myConvo.update("convo_user_type", type).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                int otherSideType;
                                if (type == 12)
                                    otherSideType = 21;
                                else
                                    otherSideType = type;

                                otherConvo.update("convo_user_type", otherSideType).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                    }
                                });
                            }
                        });
                    }
                }
            }
        });


    }

    /**
     * Shows a complaint popover anchored to view, with three choices that each set report_type to
     * 1, 2 or 3 on the given report and send it. The popover is closed only after sendReport
     * answers, and its result is passed on to complaintListener.
     */
    public void reportPopover(Context context, ViewGroup viewGroup, View view, bingo_Report bingoReport, bingo_Utils.CheckListener complaintListener) {
        View viewComplaint = getLayoutInflater().inflate(R.layout.view_complaint, viewGroup, false);

        TextView lblSegment1 = viewComplaint.findViewById(R.id.lbl_segment1);
        TextView lblSegment2 = viewComplaint.findViewById(R.id.lbl_segment2);
        TextView lblSegment3 = viewComplaint.findViewById(R.id.lbl_segment3);

        // Density is truncated to an int: at 2.75 it becomes 2, giving a 1000 by 800 pixel content
        // size.
        int density = (int) getResources().getDisplayMetrics().density;
        int height = 400;

        // The popover is built around the inflated layout, so the label references above belong to
        // the content it shows.
        bingo_PopoverView bingoComplaintPopoverView = new bingo_PopoverView(context, viewComplaint);

        bingoComplaintPopoverView.setContentSizeForViewInPopover(new Point(density * 500, density * height));

        // The anchor rectangle comes from bingo_PopoverView.getFrameForView(view).
        bingoComplaintPopoverView.showPopoverFromRectInViewGroup(viewGroup, bingo_PopoverView.getFrameForView(view), 15, true);
        // The background color is set after the popover is already showing.
        bingoComplaintPopoverView.setBackgroundColor(ContextCompat.getColor(this, R.color.half_black));


        lblSegment1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mutates the caller's report object, so a later tap on another label overwrites
                // the type set here.
                bingoReport.report_type = 1;

                bingo_Utils.sendReport(bingoReport, new bingo_Utils.CheckListener() {
                    @Override
                    public void onCheck(boolean result) {
                        bingoComplaintPopoverView.dismissPopover(true);
                        complaintListener.onCheck(result);
                    }
                });

            }
        });
        lblSegment2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bingoReport.report_type = 2;
                bingo_Utils.sendReport(bingoReport, new bingo_Utils.CheckListener() {
                    @Override
                    public void onCheck(boolean result) {
                        bingoComplaintPopoverView.dismissPopover(true);
                        complaintListener.onCheck(result);
                    }
                });
            }
        });
        lblSegment3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bingoReport.report_type = 3;
                bingo_Utils.sendReport(bingoReport, new bingo_Utils.CheckListener() {
                    @Override
                    public void onCheck(boolean result) {
                        bingoComplaintPopoverView.dismissPopover(true);
                        complaintListener.onCheck(result);
                    }
                });
            }
        });


    }

    /**
     * Shows two info lines and an action label in a popover whose height is height times the
     * truncated density. Only a tap on the action closes it and reports true; no path here reports
     * false.
     */
    public void basicActionPopover(Context context, String info1, String info2, String action, ViewGroup viewGroup, View view, int height, bingo_Utils.CheckListener listener) {

        View viewAction = getLayoutInflater().inflate(R.layout.view_popover_basic_action, viewGroup, false);

        TextView lblInfo1 = viewAction.findViewById(R.id.lbl_info1);
        TextView lblInfo2 = viewAction.findViewById(R.id.lbl_info2);
        TextView lblAction = viewAction.findViewById(R.id.lbl_action);

        lblInfo1.setText(info1);
        lblInfo2.setText(info2);
        lblAction.setText(action);

        int density = (int) getResources().getDisplayMetrics().density;

        bingo_PopoverView bingoInfoPopoverView = new bingo_PopoverView(context, viewAction);

        // The width is fixed at 500 times density, as in the other popovers; only the height comes
        // from the caller.
        bingoInfoPopoverView.setContentSizeForViewInPopover(new Point(density * 500, density * height));

        bingoInfoPopoverView.showPopoverFromRectInViewGroup(viewGroup, bingo_PopoverView.getFrameForView(view), 15, true);
        bingoInfoPopoverView.setBackgroundColor(ContextCompat.getColor(this, R.color.half_black));


        lblAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popover is dismissed before the listener runs, so the listener can open
                // another popover without this one in the way.
                bingoInfoPopoverView.dismissPopover(true);
                listener.onCheck(true);
            }
        });
    }

    /**
     * Like basicActionPopover but with a single text; tapping that text closes the popover and
     * reports true.
     */
    public void infoPopover(Context context, String info, ViewGroup viewGroup, View view, int height, bingo_Utils.CheckListener listener) {

        View viewInfo = getLayoutInflater().inflate(R.layout.view_popover_info, viewGroup, false);

        TextView lblInfo = viewInfo.findViewById(R.id.lbl_info);

        lblInfo.setText(info);

        // Same truncation as above: a density of 1.5 becomes 1, so the height in pixels equals the
        // height argument.
        int density = (int) getResources().getDisplayMetrics().density;

        bingo_PopoverView bingoInfoPopoverView = new bingo_PopoverView(context, viewInfo);

        bingoInfoPopoverView.setContentSizeForViewInPopover(new Point(density * 500, density * height));

        bingoInfoPopoverView.showPopoverFromRectInViewGroup(viewGroup, bingo_PopoverView.getFrameForView(view), 15, true);
        bingoInfoPopoverView.setBackgroundColor(ContextCompat.getColor(this, R.color.half_black));


        // The info text is the only tap target, so the popover cannot be closed from this method
        // except by tapping it.
        lblInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bingoInfoPopoverView.dismissPopover(true);
                listener.onCheck(true);
            }
        });
    }
}
