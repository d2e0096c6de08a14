/*
 * Base for the Robolectric tests. Once per class it makes sure a server process listens on local
 * port 443, starting it from a Java source file if needed and stopping it when the JVM exits.
 * Helpers create users through plain HTTP form posts, store one as the app's account, open Home
 * and pump the main looper until Volley's background replies land. Other helpers read visible
 * texts from the view tree, find fragments by class, tap entries in the topmost window and turn
 * started intents into new activities.
 */
package com.dravizo.vivi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dravizo.vivi.activities.Home;
import com.dravizo.vivi.fragments.MatchListFragment;
import com.dravizo.vivi.utilities.AppPreferences;
import com.dravizo.vivi.utilities.AppUtils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Shared by the job tests: starts the stub server as its own process, waits for Volley's replies
 * and reads the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // A server that is already listening, for example one started by an earlier test class in
        // the same JVM, is reused rather than started twice.
        if (listening()) return;
        String java = System.getProperty("java.home") + "/bin/java";
        // Launches the single-file Java source with the keystore path and its password as
        // arguments, and sends output and errors to one log file under target.
        final Process server = new ProcessBuilder(java, "stubs/server/StubServer.java", "target/stub/server.p12", "changeit")
                .redirectErrorStream(true).redirectOutput(new File("target/stub/server.log")).start();
        // The hook stops the child process when the test JVM exits, since nothing else here
        // destroys it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls up to 300 times at 100 ms intervals, which gives startup about 30 seconds before
        // the assertion fails.
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
        assertTrue("the stub server did not start", listening());
    }

    private static boolean listening() {
        // A successful TCP connect is the readiness signal; the socket is closed at once and no
        // request is sent.
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Idles the main looper until the condition holds, while Volley's threads answer. */
    public static void waitFor(BooleanSupplier condition) {
        // 200 rounds of 50 ms of looper time plus a 50 ms real sleep give Volley's threads about
        // 10 seconds of wall time before the test fails.
        for (int i = 0; i < 200; i++) {
            // Volley delivers responses by posting to the main looper, which Robolectric runs only
            // when it is idled, so callbacks fire only through this step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                // The real sleep lets the network threads make progress, since idling the paused
                // looper advances only simulated time.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Lets a second pass and draws a frame, as the phone would, so that scrolls and animations end. */
    public static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        // Drawing into an offscreen bitmap the size of the window runs the drawing code as a real
        // frame would. The window must already have a non-zero size, or createBitmap throws.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a form to the stub server as another user's app would. */
    public static JSONObject post(String api, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields come in name and value pairs, and an odd count makes fields[i + 1] throw. Only
        // values are URL-encoded, so ("id", "a b") becomes id=a+b.
        for (int i = 0; i < fields.length; i += 2) {
            if (i > 0) body.append('&');
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        // setDoOutput makes the request a POST. The whole response body is parsed as one JSON
        // object, and an HTTP error status throws from getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://www.app.example/index.php/api/" + api).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a user on the server, with its name as its installation id, and answers its id. */
    public static String register(String name) throws Exception {
        // The name serves as display name, e-mail prefix and installation id. Callers pass
        // uniqueName results so that runs against the same server do not reuse them.
        JSONObject answer = post("userregister", "displayname", name, "password", "secret1", "email", name + "@mail.example",
                "gender", "Femme", "installation_id", name, "datetype", "fun", "objective", "Homme");
        return answer.getJSONObject("data").getString("id");
    }

    /** Registers a user on the server and records it as this app's account, as a sign-in does. */
    public static String signIn(String name) throws Exception {
        // Unlike in register, this random installation id is also saved as appid, so the app sends
        // the same id the server recorded.
        String installation = UUID.randomUUID().toString();
        JSONObject data = post("userregister", "displayname", name, "password", "secret1", "email", name + "@mail.example",
                "gender", "Homme", "installation_id", installation, "datetype", "fun", "objective", "Femme").getJSONObject("data");
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        // Writes the account fields into the same preferences file the app reads, then imports the
        // reply's charms as a sign-in would.
        preferences.setAccountCreated(1);
        preferences.setUniqueid(data.getString("id"));
        preferences.setAppid(installation);
        preferences.setPseudo(name);
        preferences.setGender("Homme");
        preferences.setEmail(name + "@mail.example");
        AppUtils.importCharms(data.getJSONArray("charms"));
        return data.getString("id");
    }

    /** Opens Home and fetches the matches with the retry button, so that the other users are stored. */
    public static Home homeWithMatches() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The retry button starts the list fetch, and waitFor then pumps the looper until at least
        // one row is bound.
        page(home, MatchListFragment.class).findViewById(R.id.try_again).performClick();
        waitFor(() -> HomeTest.rows(page(home, MatchListFragment.class), R.id.match_list) > 0);
        return home;
    }

    public static String uniqueName(String prefix) {
        // Adds the first six characters of a random UUID to the prefix, keeping names distinct
        // across runs against a long-lived server.
        return prefix + UUID.randomUUID().toString().substring(0, 6);
    }

    /** The texts that show in the view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden subtrees are skipped entirely. A TextView must also have a visible on-screen
        // rectangle, so views that are scrolled out or clipped away are left out.
        if (!view.isShown()) return;
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            TextView text = (TextView) view;
            // An empty text falls back to its hint, so empty inputs still report their
            // placeholder.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) texts.add(shown.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The view of the fragment of that type that the activity shows. */
    public static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Compares the exact class, so a subclass such as AdmirersFragment does not count as
            // MatchListFragment.
            if (fragment.getClass() == type) return fragment.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the item or button with that text in the newest window that shows it: a menu, sheet or dialog. */
    public static void tap(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records every window added through the window manager. Scanning from the
        // last one means a popup takes precedence over the activity beneath it.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view == null) continue;
            // Walks up from the matched text. If an ancestor sits directly in an AdapterView, the
            // click goes through performItemClick so the list's item listener gets the right
            // position and id.
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) child.getParent();
                    int position = list.getPositionForView(child);
                    list.performItemClick(child, position, list.getItemIdAtPosition(position));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            while (!view.isClickable()) view = (View) view.getParent();
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("nothing shows " + text);
    }

    private static View find(View view, String text) {
        // Matches the full text exactly and returns the first match in depth-first order, whether
        // or not it is visible.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the activity that the given one asked for, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next;
        do {
            // Drains the started intents in order and skips those aimed at other activities,
            // failing once none are left.
            next = shadowOf(from).getNextStartedActivity();
            assertTrue("no " + type.getSimpleName() + " started", next != null);
        } while (next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName()));
        // Runs the target through its full setup lifecycle with the captured intent, so its extras
        // reach it as in a real start.
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
