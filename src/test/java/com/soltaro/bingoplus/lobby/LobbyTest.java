package com.soltaro.bingoplus.lobby;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    static Map<String, Object> doc(String collection, String id) {
        Task<DocumentSnapshot> t = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        AppTestSupport.run(0);
        return t.getResult().getData();
    }

    static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no dialog showing with view " + id);
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        AppTestSupport.run(500);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppTestSupport.run(500);
    }

    static Object dump(Object o, String name) throws Exception {
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            try { java.lang.reflect.Field f = k.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException e) { }
        }
        return "?";
    }

    @Test
    public void lobbyLong() {
        AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        bingo_SaloonActivity lobby = Robolectric.buildActivity(bingo_SaloonActivity.class).setup().get();
        for (int i = 0; i < 10; i++) { AppTestSupport.run(500); System.out.println("T " + i); }
    }

    @Test
    public void newDesk() {
        String uid = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null).user_id;
        org.robolectric.android.controller.ActivityController<bingo_SaloonActivity> lobbyController = Robolectric.buildActivity(bingo_SaloonActivity.class).setup();
        bingo_SaloonActivity lobby = lobbyController.get();
        AppTestSupport.run(1000);
        click(lobby.getWindow().getDecorView(), R.id.frame_button1);
        Dialog d = dialogWith(R.id.spinner_bet);
        String id = ((TextView) d.findViewById(R.id.lbl_id)).getText().toString();
        System.out.println("ID=" + id);
        click(d, R.id.btn_start);
        System.out.println("DESK=" + doc("bingo_desks", id));
        System.out.println("USER=" + doc("bingo_users", uid));
        System.out.println("PAUSING");
        bingo_GameActivity game = AppTestSupport.follow(lobby, bingo_GameActivity.class);
        System.out.println("FOLLOWED");
        AppTestSupport.run(1000);
        System.out.println("GAME finishing=" + game.isFinishing());
    }
}
