package com.soltaro.bingoplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.soltaro.bingoplus.objects.bingo_User;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the tests share: a fresh backend (the stand-ins' process-wide instances dropped), media info for the raw files
 * (the device's part), and following the screens that the app starts, as a phone does.
 */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Drops the stand-ins' instances, so that the next getInstance() starts from the seed, and gives media info. */
    public static void freshBackend() {
        for (Class<?> c : new Class<?>[] {FirebaseFirestore.class, FirebaseAuth.class, FirebaseStorage.class}) {
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // An hour each: the shadow player posts more messages on each loop of looping music.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /**
     * Makes an account as bingo_NewAccount does (Auth, bingo_users/{uid}, bingo_nameEmail/{username}) and leaves it
     * signed in; the caller may change the user before it is written.
     */
    public static bingo_User newUser(String username, String email, String password, int chips,
                                     java.util.function.Consumer<bingo_User> change) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        run(0);
        bingo_User user = new bingo_User(RuntimeEnvironment.getApplication());
        user.user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
        user.username = username;
        user.user_name = username;
        user.user_email = email;
        user.user_chip = chips;
        user.user_token = token.getResult();
        user.user_saloonTooltipShown = true;
        user.user_gameTooltipShown = true;
        if (change != null) {
            change.accept(user);
        }
        FirebaseFirestore.getInstance().collection("bingo_users").document(user.user_id).set(user);
        FirebaseFirestore.getInstance().collection("bingo_nameEmail").document(username)
                .set(Collections.singletonMap("email", email));
        run(0);
        return user;
    }

    /** The fields of the document at the path (sub-collections included), read as the app reads; null when missing. */
    public static Map<String, Object> doc(String path) {
        String[] parts = path.split("/");
        DocumentReference ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            ref = ref.collection(parts[i]).document(parts[i + 1]);
        }
        Task<DocumentSnapshot> read = ref.get();
        run(0);
        // with screen frames paused, a message may wait behind the next frame until the clock moves
        for (int i = 0; i < 20 && !read.isComplete(); i++) {
            run(100);
        }
        return read.getResult().getData();
    }

    /** What the lobby's join (bingo_SaloonActivity.joinDesk) writes to the user: the desk, its creator, a card, bets unused. */
    public static void joinDesk(String userId, String deskId, String card) {
        Map<String, Object> bet = new HashMap<>();
        bet.put("bet_count", 5);
        bet.put("bet_index", -1);
        bet.put("bet_type", 0);
        bet.put("bet_amount", 0);
        bet.put("bet_exist", false);
        Map<String, Object> active = new HashMap<>();
        active.put("desk_numbers", card);
        active.put("game_bet", bet);
        active.put("game_index", 0);
        active.put("game_creator", doc("bingo_desks/" + deskId).get("game_creator"));
        active.put("game_id", deskId);
        Map<String, Object> fields = new HashMap<>();
        fields.put("user_gameInvite", "");
        fields.put("user_inGame", "");
        fields.put("user_activeGameID", deskId);
        fields.put("active_game", active);
        FirebaseFirestore.getInstance().collection("bingo_users").document(userId).update(fields);
        run(0);
    }

    /** Runs the main looper for the given time, then everything due. */
    public static void run(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < millis; t += 100) {
            looper.idleFor(Duration.ofMillis(100));
        }
        looper.idle();
    }

    /** Starts the activity that the given activity last started, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
