package com.soltaro.bingoplus.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.objects.bingo_Game;
import com.soltaro.bingoplus.objects.bingo_User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class GameProbeTest {
    static java.io.PrintStream log;
    static void log(String s) { log.println(s); log.flush(); }
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackend();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        log = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/game_probe.log", false));
        Thread main = Thread.currentThread();
        Thread w = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(30000);
                    StringBuilder b = new StringBuilder("STACK\n");
                    for (StackTraceElement e : main.getStackTrace()) b.append("  ").append(e).append("\n");
                    log(b.toString());
                }
            } catch (InterruptedException e) { }
        });
        w.setDaemon(true);
        w.start();
    }

    static Map<String, Object> doc(String path) {
        final Map<String, Object>[] out = new Map[1];
        FirebaseFirestore.getInstance().collection(path.split("/")[0]).document(path.split("/")[1]).get().addOnSuccessListener(s -> out[0] = s.getData());
        AppTestSupport.run(0);
        return out[0];
    }

    @Test
    public void probe() {
        bingo_User u = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        bingo_Game g = new bingo_Game();
        g.game_id = "BINGOFOXTEST1";
        g.game_admin = u.user_id;
        g.game_creator = u.user_id;
        g.game_numbers = "11,12,13,14,1,2,3,4,5,6,7,8,9,10,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32";
        g.game_numbers_remain = g.game_numbers;
        g.game_cpu_numbers = "25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32,25,26,27,28,29,30,31,32";
        g.game_bet = 100;
        g.game_totalChip = 100;
        g.game_isAlive = 1;
        g.game_isPublic = 0;
        g.game_hasAssistant = 0;
        g.game_autoPilot = 0;
        FirebaseFirestore.getInstance().collection("bingo_desks").document(g.game_id).set(g);
        Map<String, Object> bet = new HashMap<>();
        bet.put("bet_count", 5);
        bet.put("bet_index", -1);
        bet.put("bet_type", 0);
        bet.put("bet_amount", 0);
        bet.put("bet_exist", false);
        Map<String, Object> active = new HashMap<>();
        active.put("desk_numbers", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24");
        active.put("game_bet", bet);
        active.put("game_index", 0);
        active.put("game_creator", u.user_id);
        active.put("game_id", g.game_id);
        Map<String, Object> m = new HashMap<>();
        m.put("user_gameInvite", "");
        m.put("user_inGame", "");
        m.put("user_activeGameID", g.game_id);
        m.put("active_game", active);
        FirebaseFirestore.getInstance().collection("bingo_users").document(u.user_id).update(m);
        AppTestSupport.run(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), bingo_GameActivity.class);
        intent.putExtra("game_id", g.game_id);
        intent.putExtra("game_type", 0);
        intent.putExtra("game_creator", u.user_id);
        log("start");
        bingo_GameActivity game = Robolectric.buildActivity(bingo_GameActivity.class, intent).setup().get();
        log("T0 " + System.currentTimeMillis() + " " + new java.util.Date().getTime());
        AppTestSupport.run(1000);
        log("T1 " + System.currentTimeMillis() + " " + new java.util.Date().getTime());
        VideoView v = game.findViewById(R.id.videoView_animation);
        shadowOf(v).getOnCompletionListener().onCompletion(null);
        AppTestSupport.run(5000);
        log("DESK " + doc("bingo_desks/" + g.game_id));
        log("USER " + doc("bingo_users/" + u.user_id));
        log("NUMBER " + ((TextView) game.findViewById(R.id.lbl_number)).getText());
        RecyclerView card = game.findViewById(R.id.recycler_game);
        log("CARD children " + card.getChildCount() + " h=" + card.getHeight());
        log("PLAY enabled " + game.findViewById(R.id.img_play).isEnabled());
        log("video vis " + game.findViewById(R.id.linear_video).getVisibility());
        game.findViewById(R.id.img_play).performClick();
        AppTestSupport.run(5000);
        log("DESK2 " + doc("bingo_desks/" + g.game_id).get("game_numbers_out"));
    }
}
