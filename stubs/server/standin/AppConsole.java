/*
 * The start command's host (see README): launches the app under Robolectric the way a phone does
 * (the manifest's application, then its launcher activity), with the stand-in server running, and
 * plays lines read from standard input as what the game or the player does. After each line it
 * runs the main looper for a while and prints what the game received (UnitySendMessage lines),
 * toasts, and what the screen shows.
 *
 * Lines: code N | invoke NAME ARG... | call NAME ARG... | tap ID | type ID TEXT | back | screen | quit
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alterio.common.inface.SDKManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppConsole.class, "run"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int logsSeen;
    private int toastsSeen;
    private String lastScreen = "";

    @Test
    public void run() throws Exception {
        StandInServer.start(new File("stubs/www"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launch);
        settle(8000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                play(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle(line.equals("screen") ? 0 : 3000);
            if (line.equals("screen")) {
                lastScreen = "";
                printScreen();
            }
        }
        StandInServer.stop();
    }

    private void play(String line) throws Exception {
        String[] w = line.split(" ");
        Activity top = top();
        switch (w[0]) {
            case "code":
                SDKManager.SendUnityMessage(Integer.parseInt(w[1]));
                break;
            case "invoke":
                SDKManager.invoke((Object[]) Arrays.copyOfRange(w, 1, w.length));
                break;
            case "call":
                call(top, w[1], Arrays.copyOfRange(w, 2, w.length));
                break;
            case "tap":
                find(w[1]).performClick();
                break;
            case "type":
                ((TextView) find(w[1])).setText(line.substring(line.indexOf(w[1]) + w[1].length() + 1));
                break;
            case "back":
                Dialog dialog = showingDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top.onBackPressed();
                }
                break;
            case "screen":
                break;
            default:
                System.out.println("! unknown line");
        }
    }

    /** Calls a public method of the activity with the words as its arguments. */
    private void call(Activity activity, String name, String[] args) throws Exception {
        for (Method m : activity.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            Object[] values = new Object[args.length];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                values[i] = types[i] == int.class ? Integer.valueOf(args[i])
                        : types[i] == boolean.class ? Boolean.valueOf(args[i])
                        : types[i] == long.class ? Long.valueOf(args[i]) : args[i];
            }
            Object result = m.invoke(activity, values);
            if (m.getReturnType() != void.class) {
                System.out.println("= " + result);
            }
            return;
        }
        System.out.println("! no public method " + name + " with " + args.length + " arguments");
    }

    private View find(String idName) {
        Activity top = top();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        Dialog dialog = showingDialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) {
            view = top.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        return view;
    }

    private void start(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (Exception e) {
            System.out.println("* starts " + (name != null ? name : intent) + " (not part of the app)");
        }
    }

    private Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing() || a.isDestroyed()) {
                stack.remove(i).pause().stop().destroy();
            } else {
                return a;
            }
        }
        return null;
    }

    /** Runs the main looper, clock in step, for up to ms, starting activities as they are asked. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(next);
            }
            top();
            report();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        printScreen();
    }

    private void report() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if ("Unity".equals(item.tag) && item.msg.startsWith("UnitySendMessage")) {
                System.out.println("game: " + item.msg);
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private Dialog showingDialog() {
        Activity top = top();
        if (top instanceof FragmentActivity) {
            for (androidx.fragment.app.Fragment f
                    : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    return ((DialogFragment) f).getDialog();
                }
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getOwnerActivity() == null || d.isShowing() && d.getOwnerActivity() == top) {
                return d;
            }
        }
        return null;
    }

    private void printScreen() {
        Activity top = top();
        StringBuilder sb = new StringBuilder();
        sb.append("screen: ").append(top == null ? "(none)" : top.getClass().getSimpleName());
        Dialog dialog = showingDialog();
        View root = top == null ? null : top.getWindow().getDecorView();
        if (dialog != null) {
            sb.append(" + dialog");
            root = dialog.getWindow().getDecorView();
        }
        if (root != null) {
            texts(root, sb);
        }
        String screen = sb.toString();
        if (!screen.equals(lastScreen)) {
            System.out.println(screen);
            lastScreen = screen;
        }
    }

    private void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint() : null;
            String shown = ((TextView) view).getText().toString();
            String id = view.getId() > 0 ? idName(view) : null;
            if (shown.length() > 0 || id != null && view.isClickable()) {
                sb.append("\n  ").append(id != null ? "[" + id + "] " : "").append(shown.length() > 0 ? shown : text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb);
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            Log.d("AppConsole", "no name for id " + view.getId());
            return null;
        }
    }
}
