package com.pelnodor.franchise.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Not a test itself (no *Test name): the body that Launch (and LaunchTest) runs inside the Robolectric sandbox. It
 * starts the launcher activity of the manifest and does what the host does: it starts each activity the app
 * starts, finishes those that finish, hands results back, and runs the main looper while the network answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    /** An activity the host runs, with the request code it was started for (-1: none). */
    private static final class Running {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;

        Running(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final List<Running> stack = new ArrayList<>();
    /** The last request an activity made to the system (no component, e.g. pick a picture), with its asker. */
    private ShadowActivity.IntentForResult systemRequest;
    private Activity systemAsker;
    private int toasts;

    @Test
    public void run() throws Exception {
        // a phone's storage is there, and its public folders (DCIM ...) lie in it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launch, -1);
        settle();
        System.out.println("commands: dump | text <id> <value> | click <id or text> | item <list id> <n> | scroll <list id>"
                + " | back | wait <ms> | shot <png> | grant | pick <file> | open <activity class> [key=value ...] | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] p = line.trim().split(" ", 3);
            try {
                switch (p[0]) {
                    case "": continue;
                    case "quit": return;
                    case "dump": dump(); break;
                    case "text": ((EditText) find(p[1])).setText(p.length > 2 ? p[2] : ""); break;
                    case "click": click(line.trim().substring(6)); break;
                    case "item": item(find(p[1]), Integer.parseInt(p[2])); break;
                    case "scroll": scroll((RecyclerView) find(p[1])); break;
                    case "back": back(); break;
                    case "wait": waitFor(Long.parseLong(p[1])); break;
                    case "shot": shot(p.length > 1 ? p[1] : "target/screenshots/app.png"); break;
                    case "grant": grant(); break;
                    case "pick": pick(new File(p[1])); break;
                    case "open": open(line.trim().split(" +")); break;
                    default: System.out.println("? " + line); continue;
                }
                settle();
                System.out.println("ok");
            } catch (Exception | LinkageError e) {
                // e.g. no such view, or an activity whose class is not there or can't be loaded here
                System.out.println("failed: " + e);
            }
        }
    }

    private void start(Intent intent, int requestCode) throws Exception {
        String name = intent.getComponent().getClassName();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        for (int i = 0; info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i < stack.size(); i++) {
            if (stack.get(i).controller.get().getClass() != type) continue;
            // a single-task activity that runs already: the ones above it end, and it takes the intent
            while (stack.size() > i + 1) end(stack.size() - 1);
            System.out.println("new intent " + name);
            top().controller.newIntent(intent).restart().resume();
            return;
        }
        // a new task in place of the old one (e.g. the login screen after a logout): every running activity ends
        while ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !stack.isEmpty()) end(stack.size() - 1);
        Running under = stack.isEmpty() ? null : top();
        if (under != null) under.controller.pause();
        System.out.println("start " + name);
        stack.add(new Running(Robolectric.buildActivity(type, intent).setup(), requestCode, intent));
        if (under != null && !translucent(activity())) under.controller.stop();
    }

    /** A translucent activity (e.g. Album's camera screen) leaves the one under it started, as Android does. */
    private static boolean translucent(Activity activity) {
        TypedArray theme = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = theme.getBoolean(0, false);
        theme.recycle();
        return translucent;
    }

    private Running top() {
        return stack.get(stack.size() - 1);
    }

    private Activity activity() {
        return top().controller.get();
    }

    /** Runs the looper, starts what the app started, ends what it finished, until nothing changes. */
    private void settle() throws Exception {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(activity()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() == null
                    && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                System.out.println("system request " + next.intent.getAction() + " (answer it with pick <file>)");
                systemRequest = next;
                systemAsker = activity();
            }
            if (next != null && next.intent.getComponent() != null) {
                start(next.intent, next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Running r = stack.get(i);
                if (!r.controller.get().isFinishing()) continue;
                boolean wasTop = i == stack.size() - 1;
                boolean wasTranslucent = translucent(r.controller.get());
                end(i);
                if (i > 0 && r.requestCode >= 0) {
                    ShadowActivity child = shadowOf(r.controller.get());
                    shadowOf(stack.get(i - 1).controller.get())
                            .receiveResult(r.intent, child.getResultCode(), child.getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) {
                    if (!wasTranslucent) top().controller.restart(); // it was stopped under an opaque screen
                    top().controller.resume();
                }
                changed = true;
            }
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (stack.isEmpty()) System.out.println("the app has no activity left");
    }

    /** Ends the activity at index i of the stack (only the top one runs). */
    private void end(int i) {
        Running r = stack.remove(i);
        System.out.println("finish " + r.controller.get().getClass().getName());
        if (i == stack.size()) r.controller.pause().stop();
        r.controller.destroy();
    }

    /** Runs the main looper for ms milliseconds of app time, while the network answers on other threads. */
    private void waitFor(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            settle();
        }
    }

    /** The roots that take input, the one on top first: a shown popup, a shown dialog, the activity. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) roots.add(popup.getContentView().getRootView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity().getWindow().getDecorView());
        return roots;
    }

    private View find(String idOrText) {
        int id = activity().getResources().getIdentifier(idOrText, "id", activity().getPackageName());
        if (id == 0) id = activity().getResources().getIdentifier(idOrText, "id", "android"); // e.g. a dialog's button1
        for (View root : roots()) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null) v = byText(root, idOrText);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view " + idOrText);
    }

    private static View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String idOrText) {
        View v = find(idOrText);
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) { // a row of a list, e.g. a dialog's items: tap that row
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                item(list, list.getPositionForView(v));
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static void item(View list, int n) {
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            rv.scrollToPosition(n);
            layOut(rv);
            rv.findViewHolderForAdapterPosition(n).itemView.performClick();
        } else {
            AdapterView<?> av = (AdapterView<?>) list;
            av.performItemClick(av.getChildAt(n - av.getFirstVisiblePosition()), n, av.getItemIdAtPosition(n));
        }
    }

    /** A finger's scroll down the list by one screen (its height): the list's scroll listeners see it move. */
    private static void scroll(RecyclerView rv) {
        layOut(rv);
        rv.scrollBy(0, rv.getHeight());
    }

    private static void layOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(rv.getHeight(), 1), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
    }

    /** The host starts the named activity with the key=value pairs as string extras, as it starts any declared activity. */
    private void open(String[] p) throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), p[1]);
        for (int i = 2; i < p.length; i++) intent.putExtra(p[i].substring(0, p[i].indexOf('=')), p[i].substring(p[i].indexOf('=') + 1));
        start(intent, -1);
    }

    /** The user allows what the activity on top last asked for. */
    private void grant() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity()).getLastRequestedPermission();
        if (asked == null) throw new IllegalStateException("no permission asked for");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    /**
     * The user picks the file in the system's picker the app last opened: it gets the file's Uri back. A camera
     * (a request with EXTRA_OUTPUT) first writes the file where the app asked.
     */
    private void pick(File file) throws Exception {
        if (systemRequest == null) throw new IllegalStateException("no system request to answer");
        Uri output = systemRequest.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream out = systemAsker.getContentResolver().openOutputStream(output)) {
                Files.copy(file.toPath(), out);
            }
        }
        shadowOf(systemAsker).receiveResult(systemRequest.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        systemRequest = null;
    }

    private void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
        else activity().onBackPressed();
    }

    private void dump() {
        System.out.println("screen " + activity().getClass().getName());
        for (View root : roots()) dump(root, "");
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException ignored) {
                // an id the app made in code
            }
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0
                ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private void shot(String path) throws Exception {
        View root = roots().get(0);
        int w = 360, h = 640;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(path).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out);
    }
}
