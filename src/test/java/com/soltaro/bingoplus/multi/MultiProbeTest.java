package com.soltaro.bingoplus.multi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MultiProbeTest {
    static void log(String m) { try { java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/multi-probe.log"), (m + "\n").getBytes(), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND); } catch (Exception e) { } }
    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        log("step 1");
    }

    @Test
    public void probe() {
        bingo_User u = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        log("step 2");
        bingo_SaloonActivity lobby = Robolectric.buildActivity(bingo_SaloonActivity.class).setup().get();
        log("step 3");
        AppTestSupport.run(1000);
        log("step 4");
        lobby.findViewById(R.id.frame_button3).performClick();
        log("step 5");
        AppTestSupport.run(100);
        log("step 6");
        Dialog d = ShadowDialog.getLatestDialog();
        log("step 7");
        log("DIALOG " + d);
        log("step 8");
        d.findViewById(R.id.btn_start).performClick();
        log("step 9");
        AppTestSupport.run(500);
        log("step 10");
        bingo_GameActivity game = AppTestSupport.follow(lobby, bingo_GameActivity.class);
        log("step 11");
        log("GAMEID " + game.gameId);
        log("step 12");
        VideoView v = game.findViewById(R.id.videoView_animation);
        log("step 13");
        shadowOf(v).getOnCompletionListener().onCompletion(null);
        log("step 14");
        AppTestSupport.run(2000);
        log("step 15");
        log("FRAGS " + game.getSupportFragmentManager().getFragments());
        log("step 16");
        ListView invited = game.findViewById(R.id.list_allUser);
        log("step 17");
        log("ALL " + (invited == null ? null : invited.getCount()));
        log("step 18");
        log("DESK " + FirebaseFirestore.getInstance().collection("bingo_desks").document(game.gameId));
        log("step 19");
    }
}
