/*
 * The start command's host (see README): launches the app under Robolectric the way a phone does
 * (the manifest's application, then its launcher activity), with the stand-in server running, and
 * plays lines read from standard input as what the game or the player does. After each line it
 * runs the main looper for a while and prints what the game received (UnitySendMessage lines),
 * the events Firebase Analytics logged, toasts, and what the screen shows.
 *
 * Lines: code N | invoke NAME ARG... | call NAME ARG... | tap ID (or TEXT) | type ID TEXT | back | wait S | screen | quit
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alterio.common.inface.SDKManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppConsole.class, "run"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Phone phone;
    private int logsSeen;
    private int toastsSeen;
    private String lastScreen = "";

    @Test
    public void run() throws Exception {
        // Firebase Analytics logs each event it takes at this level (adb shell setprop log.tag.FA VERBOSE).
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        phone = new Phone().launch();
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
            if (line.equals("screen")) {
                lastScreen = "";
            }
            settle(line.equals("screen") ? 0 : 3000);
        }
        StandInServer.stop();
    }

    private void play(String line) throws Exception {
        String[] w = line.split(" ");
        Activity top = phone.top();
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
                tap(line.substring(4).trim());
                break;
            case "type":
                ((TextView) phone.find(w[1])).setText(line.substring(line.indexOf(w[1]) + w[1].length() + 1));
                break;
            case "back":
                Dialog dialog = phone.dialog();
                if (dialog != null) {
                    // Through the dialog's key listener, as the key reaches it on a phone.
                    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else {
                    top.onBackPressed();
                }
                break;
            case "wait":
                settle(Long.parseLong(w[1]) * 1000);
                break;
            case "screen":
                break;
            default:
                System.out.println("! unknown line");
        }
    }

    /**
     * Taps the view with that id name; in a list's row, the list takes the tap (the first row with
     * that id). With no such id, taps the clickable view that shows that text (a tab, say, or an
     * item of an open drop-down list), or the link that shows it in a text.
     */
    private void tap(String what) {
        View view;
        try {
            view = phone.find(what);
        } catch (IllegalArgumentException e) {
            Dialog dialog = phone.dialog();
            View root = phone.popup() != null ? phone.popup()
                    : (dialog != null ? dialog.getWindow() : phone.top().getWindow()).getDecorView();
            view = showing(root, what);
            if (view == null && link(root, what)) {
                return;
            }
            if (view == null) {
                throw e;
            }
        }
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    private static View showing(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = showing(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the link that shows that text inside a text (the terms link of a checkbox, say). */
    private static boolean link(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned shown = (Spanned) ((TextView) view).getText();
            for (ClickableSpan link : shown.getSpans(0, shown.length(), ClickableSpan.class)) {
                if (text.equals(shown.subSequence(shown.getSpanStart(link), shown.getSpanEnd(link)).toString())) {
                    link.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (link(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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
                        : types[i] == long.class ? Long.valueOf(args[i])
                        : types[i] == byte.class ? Byte.valueOf(args[i]) : args[i];
            }
            Object result = m.invoke(activity, values);
            if (m.getReturnType() != void.class) {
                System.out.println("= " + result);
            }
            return;
        }
        System.out.println("! no public method " + name + " with " + args.length + " arguments");
    }

    private void report() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if ("Unity".equals(item.tag) && item.msg.startsWith("UnitySendMessage")) {
                System.out.println("game: " + item.msg);
            } else if ("FA".equals(item.tag) && item.msg.startsWith("Logging event")) {
                System.out.println("firebase: " + item.msg);
            } else if ("Phone".equals(item.tag)) {
                System.out.println(item.msg);
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void settle(long ms) throws InterruptedException {
        phone.settle(ms, this::report);
        String screen = "screen: " + phone.screen();
        if (!screen.equals(lastScreen)) {
            System.out.println(screen);
            lastScreen = screen;
        }
    }
}
