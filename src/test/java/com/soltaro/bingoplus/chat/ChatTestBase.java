/*
 * Shared helpers for the chat and friends tests. They create accounts on one device, switch which
 * account is signed in, open the hub from the lobby or directly, and read back screen rows,
 * labels, images, popovers and stored Firestore documents. Most helpers call AppTestSupport.run
 * before returning, and callers assert only after that. A test typically builds users with person,
 * signs in as whichever side acts, opens screens, then checks rows through rows, row and text, and
 * documents through user or data.
 */
package com.soltaro.bingoplus.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_PopoverView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** What the friends and chat tests share: users on this device, the screens' rows and popovers. */
public abstract class ChatTestBase {
    /**
     * Set by openHubFromLobby and by tests that build the lobby themselves, so the test keeps a
     * reference to the lobby after navigating away from it.
     */
    protected bingo_SaloonActivity lobby;

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
    }

    /** Makes an account on this device (signed in afterwards), with the device's push token. */
    protected static bingo_User person(String name, Consumer<bingo_User> change) {
        // The push token is requested first and read only after AppTestSupport.run, so the new
        // account stores the token the messaging library hands this device.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        AppTestSupport.run(0);
        // The password secret1 must match the one signIn uses. 500 is the starting chip count that
        // GiftTest's sums rely on: a 25-chip gift leaves the sender at 475.
        return AppTestSupport.newUser(name, name + "@example.com", "secret1", 500, u -> {
            u.user_token = token.getResult();
            u.user_type = 1;
            // The caller's change runs after the defaults, so it can replace them; PushTest sets
            // user_token to bob-token this way. Passing null keeps the defaults.
            if (change != null) {
                change.accept(u);
            }
        });
    }

    protected static void signIn(bingo_User user) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user.user_email, "secret1");
        AppTestSupport.run(0);
    }

    /** The signed-in user opens the lobby and taps its friends button. */
    protected bingo_Chat_v2_MainActivity openHubFromLobby() {
        // Kept in the lobby field. The lobby gets a longer run than other screens before its
        // friends button is tapped.
        lobby = Robolectric.buildActivity(bingo_SaloonActivity.class).setup().get();
        AppTestSupport.run(1000);
        lobby.findViewById(R.id.btn_friend).performClick();
        // follow returns the hub that the tap started, and the hub then gets its own run before
        // any of its lists are read.
        bingo_Chat_v2_MainActivity hub = AppTestSupport.follow(lobby, bingo_Chat_v2_MainActivity.class);
        AppTestSupport.run(500);
        return hub;
    }

    /** The hub as the lobby opens it (for a user on another phone, whose lobby is not under test). */
    protected static bingo_Chat_v2_MainActivity openHub() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), bingo_Chat_v2_MainActivity.class);
        intent.putExtra("type_activity", 10);
        bingo_Chat_v2_MainActivity hub = Robolectric.buildActivity(bingo_Chat_v2_MainActivity.class, intent).setup().get();
        AppTestSupport.run(500);
        return hub;
    }

    /** The rows a list shows below its header, as its adapter makes them. */
    protected static List<View> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<View> rows = new ArrayList<>();
        // Starts at the header count so that header views are left out. getView with a null
        // convertView builds a fresh row for every position, so rows scrolled off screen are
        // included too. An adapter with no items gives an empty list.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The row showing the given username. */
    protected static View row(Activity activity, int listId, String username) {
        // Returns the first row whose lbl_username matches exactly, so with duplicate names the
        // earlier row wins; no match fails the test with the missing name in the message.
        for (View row : rows(activity, listId)) {
            if (username.equals(text(row, R.id.lbl_username))) {
                return row;
            }
        }
        throw new AssertionError("no row for " + username);
    }

    protected static List<String> usernames(Activity activity, int listId) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity, listId)) {
            names.add(text(row, R.id.lbl_username));
        }
        return names;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean bold(View parent, int id) {
        Typeface typeface = ((TextView) parent.findViewById(id)).getTypeface();
        // A view with no typeface counts as not bold, and the style must equal BOLD exactly, so a
        // bold italic label reads as false.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    protected static int imageOf(View parent, int id) {
        // Robolectric records the resource a drawable was created from, so the result compares
        // directly with an R.drawable id such as new_eye_open.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
        AppTestSupport.run(0);
    }

    protected static void click(View view) {
        view.performClick();
        AppTestSupport.run(500);
    }

    /** The popover shown last over the screen's frame_main. */
    protected static View popover(Activity activity) {
        ViewGroup frame = activity.findViewById(R.id.frame_main);
        // Walks the children from last to first so that, when several popovers are stacked, the
        // one added most recently is returned.
        for (int i = frame.getChildCount() - 1; i >= 0; i--) {
            if (frame.getChildAt(i) instanceof bingo_PopoverView) {
                return frame.getChildAt(i);
            }
        }
        throw new AssertionError("no popover shown");
    }

    protected static String alertMessage() {
        // Reads the message label of the dialog Robolectric saw shown last, which is the alert the
        // preceding tap opened.
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.lbl_message);
    }

    protected static bingo_User user(String id) {
        return doc("bingo_users/" + id).toObject(bingo_User.class);
    }

    protected static Map<String, Object> data(String path) {
        return doc(path).getData();
    }

    private static DocumentSnapshot doc(String path) {
        // Path segments alternate between collection and document, so the count must be even. For
        // example, bingo_chat/A/chat_list/B reads collection bingo_chat and document A, then at i
        // = 2 collection chat_list and document B. An odd count fails with an index error on
        // parts[i + 1].
        String[] parts = path.split("/");
        com.google.firebase.firestore.DocumentReference ref =
                FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            ref = ref.collection(parts[i]).document(parts[i + 1]);
        }
        Task<DocumentSnapshot> read = ref.get();
        AppTestSupport.run(0);
        return read.getResult();
    }
}
