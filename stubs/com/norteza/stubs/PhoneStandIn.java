/*
 * Runs the app's activities under Robolectric, driven by text commands read on standard input,
 * with its own stack of activity controllers kept index for index with their request codes. After
 * each command it runs the main looper, prints the visible texts and saves a PNG of the screen.
 */
package com.norteza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * STAND-IN for the phone: runs the app under Robolectric (its host here), with the real application
 * class, manifest and resources and native graphics. It starts the manifest's launcher activity,
 * keeps the main looper running in step with real time, keeps the stack of started activities,
 * saves the current screen as a PNG after each step (target/phone-screens), prints the current
 * activity and the texts shown, keeps the app's log in target/phone-log.txt, and reads commands from standard input:
 *   tap ID|TEXT, long ID|TEXT, type ID TEXT (a field) or type TEXT (key presses), menu ID|TITLE,
 *   back, wait MS, shot, usb PATH (attaches a USB accessory whose file leads to PATH), quit
 * The phone's Wi-Fi address is 127.0.0.1, so discovery finds the stand-in desktop server.
 * Start it as the README says; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStandIn {

    private static final long STEP_MS = 50;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private int shots = 0;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(PhoneStandIn.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new File("target").mkdirs();
        ShadowLog.stream = new java.io.PrintStream(new FileOutputStream("target/phone-log.txt"), true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);

        final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    commands.put(line.trim());
                }
            } catch (Exception ignored) {
            }
            commands.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch, -1);
        step("start");
        while (true) {
            String line = commands.poll(STEP_MS, TimeUnit.MILLISECONDS);
            idle(STEP_MS);
            if (line == null || line.isEmpty()) {
                continue;
            }
            String[] words = line.split(" ", 2);
            String arg = words.length > 1 ? words[1].trim() : "";
            try {
                switch (words[0]) {
                    case "quit":
                        while (!stack.isEmpty()) {
                            stack.remove(stack.size() - 1).pause().stop().destroy();
                        }
                        return;
                    case "tap":
                        click(find(arg), false);
                        break;
                    case "long":
                        click(find(arg), true);
                        break;
                    case "type":
                        type(arg);
                        break;
                    case "menu":
                        menu(arg);
                        break;
                    case "back":
                        back();
                        break;
                    case "wait":
                        long until = System.currentTimeMillis() + Long.parseLong(arg);
                        while (System.currentTimeMillis() < until) {
                            Thread.sleep(STEP_MS);
                            idle(STEP_MS);
                        }
                        break;
                    case "shot":
                        break;
                    case "usb":
                        usb(arg);
                        break;
                    default:
                        System.out.println("? commands: tap, long, type, menu, back, wait, shot, usb, quit");
                        continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            idle(STEP_MS);
            step(line);
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void start(Intent intent, int requestCode) throws ClassNotFoundException {
        // An intent without a component is only printed and dropped, whereas on a device Android
        // resolves an implicit intent to a matching activity or throws ActivityNotFoundException
        // when none matches.
        if (intent.getComponent() == null) {
            System.out.println("Intent for outside the app (not followed): " + intent + " " + intent.getExtras());
            return;
        }
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        requestCodes.add(requestCode);
    }

    /** Runs the main looper for the given time and follows started and finished activities. */
    private void idle(long ms) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        boolean changed = true;
        while (changed) {
            changed = false;
            ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
            if (next != null) {
                start(next.intent, next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (!a.isFinishing() && !a.isDestroyed()) {
                    continue;
                }
                boolean wasTop = i == stack.size() - 1;
                ActivityController<? extends Activity> c = stack.remove(i);
                int requestCode = requestCodes.remove(i);
                if (wasTop) {
                    c.pause().stop();
                }
                c.destroy();
                if (wasTop && !stack.isEmpty()) {
                    if (requestCode >= 0) {
                        ShadowActivity finished = shadowOf(a);
                        shadowOf(top()).receiveResult(a.getIntent(), finished.getResultCode(), finished.getResultIntent());
                    }
                    stack.get(stack.size() - 1).restart().resume();
                }
                changed = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void step(String what) throws Exception {
        Activity top = top();
        if (top == null) {
            System.out.println("[" + what + "] no activity left");
            return;
        }
        View root = top.getWindow().getDecorView();
        Dialog dialog = dialog();
        File dir = new File("target/phone-screens");
        dir.mkdirs();
        File file = new File(dir, String.format("step-%03d.png", shots++));
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawARGB(96, 0, 0, 0);
            canvas.translate((bmp.getWidth() - d.getWidth()) / 2f, (bmp.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[" + what + "] " + top.getClass().getSimpleName() + (dialog != null ? " + dialog" : "")
                + " screen: " + file.getAbsolutePath());
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        if (dialog != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println(texts);
    }

    private void collectTexts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(name(v)).append(": ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private String name(View v) {
        try {
            return (v.getId() >>> 24) != 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
        } catch (RuntimeException e) {
            return v.getClass().getSimpleName();
        }
    }

    /** The view with the given id name or text, in the dialog first, then the activity. */
    private View find(String key) {
        Dialog dialog = dialog();
        View found = dialog != null ? find(dialog.getWindow().getDecorView(), key) : null;
        if (found == null && top() != null) {
            found = find(top().getWindow().getDecorView(), key);
        }
        if (found == null) {
            throw new IllegalArgumentException("no view " + key);
        }
        return found;
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() > 0 && key.equals(name(v))) {
            return v;
        }
        if (v instanceof TextView && key.equals(((TextView) v).getText().toString().trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private void click(View v, boolean longPress) {
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (!v.isClickable() && !v.isLongClickable() && row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            if (!longPress) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
            if (list.getOnItemLongClickListener() != null
                    && list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position))) {
                return;
            }
            list.showContextMenuForChild(row);
            return;
        }
        if (longPress) {
            v.performLongClick();
        } else if (v.isClickable()) {
            v.performClick();
        } else {
            // a view that reads touches itself gets a finger down and up at its centre
            long now = android.os.SystemClock.uptimeMillis();
            float x = v.getWidth() / 2f;
            float y = v.getHeight() / 2f;
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private void type(String arg) {
        String[] words = arg.split(" ", 2);
        Dialog dialog = dialog();
        View field = null;
        try {
            field = find(words[0]);
        } catch (IllegalArgumentException ignored) {
        }
        if (field instanceof EditText && words.length > 1) {
            ((EditText) field).setText(words[1]);
            return;
        }
        // Typed text reaches the app as key events built from the virtual keyboard map, not
        // through an input method as on a device.
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray());
        for (KeyEvent e : events) {
            if (dialog != null) {
                dialog.dispatchKeyEvent(e);
            } else {
                top().dispatchKeyEvent(e);
            }
        }
    }

    private void menu(String key) {
        Activity top = top();
        // A new menu is built and onCreateOptionsMenu runs again for every menu command, whereas
        // Android creates the options menu once and reuses it until it is invalidated.
        RoboMenu menu = new RoboMenu(top);
        top.onCreateOptionsMenu(menu);
        top.onPrepareOptionsMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            titles.append(" [").append(item.getTitle()).append("]");
            if (item.isVisible() && (key.contentEquals(item.getTitle()) || key.equals(String.valueOf(item.getItemId())))) {
                top.onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + key + "; menu:" + titles);
    }

    /**
     * Attaches a USB accessory: the file that ShadowUsbManager.openAccessory opens becomes a link to
     * PATH (UsbAccessoryBridge's ACCESSORY). The connection screen lists it when it next fills its
     * list (when it comes up, or "menu Refresh").
     */
    private void usb(String path) {
        try {
            Path link = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, Paths.get(path).toAbsolutePath());
        } catch (IOException e) {
            throw new IllegalArgumentException("can't link the accessory to " + path + ": " + e);
        }
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Only the shadow's attached accessory is set, with fixed description values. No
        // ACTION_USB_ACCESSORY_ATTACHED intent is delivered, as a device would on attach, so the
        // app notices the accessory only when it queries the manager again.
        shadowOf(usb).setAttachedUsbAccessory(new UsbAccessory("Stand-in", "Desktop (USB)", "stand-in desktop server", "1", null, (String) null));
    }

    /**
     * Back calls onBackPressed directly rather than sending a KEYCODE_BACK key event, so onKeyDown
     * and key listeners never see it, unlike the back key on a device.
     */
    private void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
    }
}
