package com.soltaro.bingoplus.chat;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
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
import com.soltaro.bingoplus.utils.bingo_Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatProbeTest {
    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
    }

    @Test
    public void probe() throws Exception {
        bingo_User bob = AppTestSupport.newUser("bob", "bob@example.com", "secret1", 300, null);
        bingo_User carol = AppTestSupport.newUser("carol", "carol@example.com", "secret1", 300, null);
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        AppTestSupport.run(0);
        bingo_User me = AppTestSupport.newUser("anna", "anna@example.com", "secret1", 500, u -> {
            u.user_token = token.getResult();
            u.user_type = 1;
        });
        signIn("bob@example.com");
        bingo_Utils.sendMessage(user(bob.user_id), user(me.user_id), "hello anna", r -> { }, 0);
        AppTestSupport.run(0);
        Thread.sleep(5);
        signIn("anna@example.com");
        bingo_Utils.sendMessage(user(me.user_id), user(carol.user_id), "hi carol", r -> { }, 0);
        AppTestSupport.run(0);

        bingo_SaloonActivity lobby = Robolectric.buildActivity(bingo_SaloonActivity.class).setup().get();
        AppTestSupport.run(1000);
        lobby.findViewById(R.id.btn_friend).performClick();
        bingo_Chat_v2_MainActivity hub = AppTestSupport.follow(lobby, bingo_Chat_v2_MainActivity.class);
        AppTestSupport.run(1000);
        ListView list = hub.findViewById(R.id.list_chat);
        System.out.println("COUNT " + list.getAdapter().getCount());
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView d = row.findViewById(R.id.lbl_detail);
            System.out.println("ROW " + ((TextView) row.findViewById(R.id.lbl_username)).getText() + " / " + d.getText()
                    + " bold=" + (d.getTypeface() != null && d.getTypeface().isBold()) + " color=" + Integer.toHexString(d.getCurrentTextColor()) + " style=" + (d.getTypeface() == null ? -1 : d.getTypeface().getStyle()) + " eye=" + row.findViewById(R.id.img_eye).getVisibility());
        }
        System.out.println("HEADER " + ((TextView) hub.findViewById(R.id.lbl_invites_header)).getText());
    }

    @Test
    public void themeProbe() {
        bingo_User bob = AppTestSupport.newUser("bob", "bob@example.com", "secret1", 500, null);
        AppTestSupport.newUser("anna", "anna@example.com", "secret1", 500, u -> u.user_friendsArray.add(bob.user_id));
        for (Class<? extends android.app.Activity> c : java.util.List.of(bingo_Chat_v2_MainActivity.class, bingo_Chat_v2_AddActivity.class, bingo_Chat_v2_ChatActivity.class, bingo_Chat_v2_ProfileActivity.class)) {
        android.content.Intent i = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), c);
        i.putExtra("type_activity", 102);
        i.putExtra("user_id", bob.user_id);
        i.putExtra("enterType", 0);
        try {
            android.app.Activity a = Robolectric.buildActivity(c, i).setup().get();
            AppTestSupport.run(500);
            System.out.println("THEME OK " + c.getSimpleName() + " floating=" + a.getWindow().isFloating());
        } catch (Throwable t) {
            System.out.println("THEME FAIL " + t);
        }
        }
    }

    static void signIn(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        AppTestSupport.run(0);
    }

    static bingo_User user(String id) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("bingo_users").document(id).get();
        AppTestSupport.run(0);
        return read.getResult().toObject(bingo_User.class);
    }
}
