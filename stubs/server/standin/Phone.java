/*
 * Plays the phone around the app under Robolectric, for the start command and the tests: the
 * device's state (storage mounted, memory and storage space to spare), the stand-in server, the
 * app's process start (its providers, the measurement service it binds), the launcher intent, the
 * system's permission prompt (the player allows), the activities the app starts, and what the
 * screen shows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.measurement.AppMeasurementService;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Phone {

    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Sets the device's state and starts the stand-in server; launch() then taps the app icon. */
    public Phone() throws IOException {
        StandInServer.start(new File("stubs/www"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Granted at install, as a phone grants the manifest's normal permissions (Facebook's share
        // and Firebase Analytics check them).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE);
        // Storage with room to spare: 4 GB free of 8 GB, blocks of 4 KB.
        ShadowStatFs.registerStats("/", 2 << 20, 1 << 20, 1 << 20);
    }

    /**
     * Creates the providers the manifest declares (Firebase's init among them), as the app's
     * process does when it starts, then taps the app icon.
     */
    public Phone launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        // The measurement service that Firebase Analytics binds in the app's own process.
        Service measurement = Robolectric.buildService(AppMeasurementService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppMeasurementService.class),
                measurement.onBind(new Intent("com.google.android.gms.measurement.START").setClass(app, AppMeasurementService.class)));
        start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        return this;
    }

    public void start(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The system's permission prompt: the player allows all, and the answer goes back to
            // the activity or fragment that asked.
            String[] names = intent.getStringArrayExtra(PERMISSION_NAMES);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            Log.i("Phone", "* allowed " + String.join(", ", names));
            Intent answer = new Intent().putExtra(PERMISSION_NAMES, names)
                    .putExtra(PERMISSION_RESULTS, new int[names.length]);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, answer);
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (Exception e) {
            Log.i("Phone", "* starts " + (name != null ? name : intent) + " (not part of the app)");
        }
    }

    public Activity top() {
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

    public void settle(long ms) throws InterruptedException {
        settle(ms, null);
    }

    /** Runs the main looper, clock in step, for ms, starting activities as they are asked. */
    public void settle(long ms, Runnable tick) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(next);
            }
            top();
            if (tick != null) {
                tick.run();
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    public Dialog dialog() {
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
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && c == top) {
                return d;
            }
        }
        return null;
    }

    /** The drop-down list that a tapped spinner opened, while it shows. */
    public View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup.getContentView() : null;
    }

    public View find(String idName) {
        Activity top = top();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) {
            view = top.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        return view;
    }

    /** The top activity's name, or the dialog over it, and the visible texts. */
    public String screen() {
        Activity top = top();
        StringBuilder sb = new StringBuilder();
        sb.append(top == null ? "(none)" : top.getClass().getSimpleName());
        Dialog dialog = dialog();
        View root = top == null ? null : top.getWindow().getDecorView();
        if (dialog != null) {
            sb.append(" + dialog");
            root = dialog.getWindow().getDecorView();
        }
        if (root != null) {
            texts(root, sb);
        }
        if (popup() != null) {
            sb.append("\n  + drop-down list");
            texts(popup(), sb);
        }
        return sb.toString();
    }

    private void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE || view.isLaidOut() && view.getWidth() == 0) {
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
        if (view instanceof UnityPlayer) {
            sb.append("\n  (the game's view)");
        } else if (!(view instanceof TextView) && view.isClickable() && view.getId() > 0
                && view.getContentDescription() != null) {
            sb.append("\n  [").append(idName(view)).append("] ").append(view.getContentDescription());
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
