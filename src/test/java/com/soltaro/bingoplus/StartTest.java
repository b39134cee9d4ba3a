package com.soltaro.bingoplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltaro.bingoplus.main.bingo_HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The start command: starts the app as a phone's launcher does. It finds the launcher activity in the manifest,
 * starts it, runs the main looper through the splash, follows each activity that is started, prints the screen it
 * comes to (the activity's class and the texts it shows) and saves a PNG of it as start.png in the build folder.
 * A fresh start comes to Home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
    }

    @Test
    public void freshStartComesToHome() throws Exception {
        Activity screen = start();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts(screen.getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println("  " + text);
        }
        File png = new File(buildFolder(), "start.png");
        save(screen.getWindow().getDecorView(), png);
        System.out.println("Saved: " + png.getPath());
        assertEquals(bingo_HomeActivity.class, screen.getClass());
    }

    /** Starts the launcher activity and follows the activities started until one stays. */
    private static Activity start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), launcherActivity());
        Activity screen = launch(intent);
        while (true) {
            AppTestSupport.run(3000);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null) {
                return screen;
            }
            screen = launch(next);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The class of the activity whose intent filter holds MAIN and LAUNCHER in src/main/AndroidManifest.xml. */
    private static String launcherActivity() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element manifest = factory.newDocumentBuilder().parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        String pkg = manifest.getAttribute("package");
        NodeList activities = manifest.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            if (has(activity, "action", "android.intent.action.MAIN")
                    && has(activity, "category", "android.intent.category.LAUNCHER")) {
                String name = activity.getAttributeNS(ANDROID, "name");
                return name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name;
            }
        }
        throw new AssertionError("no launcher activity in the manifest");
    }

    private static boolean has(Element activity, String tag, String name) {
        NodeList nodes = activity.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (name.equals(((Element) nodes.item(i)).getAttributeNS(ANDROID, "name"))) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the TextViews shown, in layout order. */
    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static void save(View decor, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The build folder (target, or the one -Dout names): the parent of the test classes folder on the class path. */
    private static File buildFolder() throws Exception {
        String name = StartTest.class.getName().replace('.', '/') + ".class";
        String classFile = new File(ClassLoader.getSystemResource(name).toURI()).getPath();
        File testClasses = new File(classFile.substring(0, classFile.length() - name.length()));
        return testClasses.getParentFile();
    }
}
