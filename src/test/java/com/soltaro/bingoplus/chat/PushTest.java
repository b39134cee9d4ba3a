/*
 * Checks both ends of chat push messages. One test starts a local HttpServer, points the app at it
 * through the bingo.push_url system property, stores the server key in
 * bingo_NotificationServerID/notification, then sends chat messages and inspects what was posted.
 * The other test calls bingo_FirebaseMessagingService directly with built RemoteMessage objects,
 * while the shadow ActivityManager reports the app as foreground or cached. tearDown restores the
 * property and stops the server after each test.
 */
package com.soltaro.bingoplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.notification.bingo_FirebaseMessagingService;
import com.soltaro.bingoplus.objects.bingo_User;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Job 33: push messages, posted to a push server on this machine and received by the app's service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ChatTestBase {
    /**
     * Set by pushServer and stopped in tearDown; it stays null in a test that never starts one.
     */
    private HttpServer server;
    /**
     * The bingo.push_url value from before pushServer overwrote it, or null when the property was
     * unset.
     */
    private String pushUrlBefore;

    @After
    public void tearDown() {
        // Restores the property as it was, so later tests are not left pointing at this test's
        // stopped server.
        if (pushUrlBefore == null) {
            System.clearProperty("bingo.push_url");
        } else {
            System.setProperty("bingo.push_url", pushUrlBefore);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void messageToAFriendIsPushed() throws Exception {
        BlockingQueue<String[]> posts = pushServer();
        // The key stored here is what the post's Authorization header must carry, as
        // key=server-key-1.
        FirebaseFirestore.getInstance().collection("bingo_NotificationServerID").document("notification")
                .set(Collections.singletonMap("key", "server-key-1"));
        // Bob's token is replaced so that the post's registration_ids can be matched to him.
        bingo_User bob = person("bob", u -> u.user_token = "bob-token");
        bingo_User carol = person("carol", null);
        // Friendship is written on both sides: anna's through the callback and bob's by the update
        // below.
        bingo_User anna = person("anna", u -> u.user_friendsArray.add(bob.user_id));
        FirebaseFirestore.getInstance().collection("bingo_users").document(bob.user_id)
                .update("user_friendsArray", List.of(anna.user_id));

        bingo_Chat_v2_MainActivity hub = openHubFromLobby();
        click(hub.findViewById(R.id.img_more));
        click(hub.findViewById(R.id.lbl_friends));
        bingo_Chat_v2_AddActivity friends = AppTestSupport.follow(hub, bingo_Chat_v2_AddActivity.class);
        AppTestSupport.run(500);
        click(row(friends, R.id.list_add, "bob").findViewById(R.id.linear_chat));
        bingo_Chat_v2_ChatActivity chat = AppTestSupport.follow(friends, bingo_Chat_v2_ChatActivity.class);
        AppTestSupport.run(500);
        // The quotes in the text check that the body posted is valid JSON carrying the message
        // unchanged.
        type(chat, R.id.txt_message, "are you \"there\"?");
        click(chat.findViewById(R.id.lbl_sendMessage));

        // Waits up to 10 seconds because the post is recorded on the server's own thread, not on
        // the test thread.
        String[] post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing posted to the push server", post);
        assertEquals("POST /fcm/send", post[0]);
        assertEquals("key=server-key-1", post[1]);
        // The body is parsed as JSON. registration_ids carries bob's token, and data carries the
        // sender's name as titleVal and the text as messageVal.
        JSONObject body = new JSONObject(post[2]);
        assertEquals("bob-token", body.getJSONArray("registration_ids").getString(0));
        assertEquals("anna", body.getJSONObject("data").getString("titleVal"));
        assertEquals("are you \"there\"?", body.getJSONObject("data").getString("messageVal"));

        // a message to someone who is not a friend is not pushed
        click(chat.findViewById(R.id.img_back));
        // Carol has no friend link with anna, so sending to her is expected to post nothing; half
        // a second with an empty queue is taken as the result.
        chat = openChat(carol);
        type(chat, R.id.txt_message, "hi carol");
        click(chat.findViewById(R.id.lbl_sendMessage));
        assertNull(posts.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void dataMessageInTheBackgroundShowsANotificationThatOpensTheLobby() throws Exception {
        person("anna", null);
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is created through Robolectric and its onMessageReceived is called directly,
        // so no push server is involved.
        bingo_FirebaseMessagingService service = Robolectric.buildService(bingo_FirebaseMessagingService.class).create().get();

        // in the foreground the app shows no notification
        inForeground(activityManager, true);
        // With the app's process reported in the foreground, the message produces no notification.
        service.onMessageReceived(message("bob: hello"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        inForeground(activityManager, false);
        // With the process reported as cached, the same message is shown as one notification whose
        // content text is the message.
        service.onMessageReceived(message("bob: hello"));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("bob: hello", shadowOf(shown.get(0)).getContentText());

        // Firing the notification's content intent starts the lobby with IS_PUSH set, and opening
        // that lobby shows anna, the signed-in user.
        shown.get(0).contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(bingo_SaloonActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("IS_PUSH", false));
        lobby = Robolectric.buildActivity(bingo_SaloonActivity.class, opened).setup().get();
        AppTestSupport.run(1000);
        assertEquals("anna", text(lobby, R.id.lbl_username));
    }

    private static void inForeground(ActivityManager activityManager, boolean foreground) {
        // Registers one process under the app's package name with foreground or cached importance,
        // so ActivityManager reports the app in that state.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activityManager).setProcesses(List.of(process));
    }

    /** A data message as the push server sends it for a chat message. */
    private static RemoteMessage message(String text) {
        // Uses the same data keys the push body carries in the first test, titleVal and
        // messageVal, plus userID and type.
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234567890");
        bundle.putString("titleVal", "bob");
        bundle.putString("messageVal", text);
        bundle.putString("userID", "anna-id");
        bundle.putString("type", "0");
        return new RemoteMessage(bundle);
    }

    private static bingo_Chat_v2_ChatActivity openChat(bingo_User with) {
        // Opens the chat directly rather than through the friends list, since the other user need
        // not be a friend.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), bingo_Chat_v2_ChatActivity.class);
        intent.putExtra("user_id", with.user_id);
        bingo_Chat_v2_ChatActivity chat = Robolectric.buildActivity(bingo_Chat_v2_ChatActivity.class, intent).setup().get();
        AppTestSupport.run(500);
        return chat;
    }

    /** A push server on this machine, which the app is pointed at; it answers each post with 200. */
    private BlockingQueue<String[]> pushServer() throws Exception {
        BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back below to build the push URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request's body is read fully and answered with 200 and a small JSON body. Only
            // then is the request recorded as method plus URI, the Authorization header and the
            // body.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "{\"success\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            posts.add(new String[] {exchange.getRequestMethod() + " " + exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body});
        });
        server.start();
        // The previous value is saved before it is overwritten so that tearDown can put it back.
        pushUrlBefore = System.getProperty("bingo.push_url");
        System.setProperty("bingo.push_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send");
        return posts;
    }
}
