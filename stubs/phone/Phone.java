package phone;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valvira.bobsUltra.R;
import com.valvira.bobsUltra.services.UartService;
import com.valvira.bobsUltra.views.MainActivity;
import com.valvira.bobsUltra.views.QuickHelpActivity;
import com.valvira.bobsUltra.views.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone that the app runs on; its host here is Robolectric. It does the system's
 * part, creating UartService and MainActivity and opening the screens the app starts, and the
 * user's: Allow on the permission request, taps, holds, page switches and speech. Run as README's
 * start command, it performs the actions given in -Dactions and prints what the user sees after
 * each, and the frames the bed received.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    public Bed bed;
    public UartService service;
    public ActivityController<MainActivity> controller;
    public MainActivity main;
    private int toastsSeen, framesSeen;
    private Dialog dialogSeen;

    public Phone() {
        // The user keeps Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Starts the app; allow grants location and Bluetooth as a user tapping Allow. */
    public MainActivity start(boolean allow) {
        if (allow)
            shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, BLUETOOTH);
        bed = new Bed();
        service = Robolectric.buildService(UartService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(0);
        return main;
    }

    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The page on show. */
    public View page() {
        ViewPager pager = main.findViewById(R.id.container);
        String tag = "android:switcher:" + R.id.container + ":" + pager.getCurrentItem();
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** One touch event on the control of the page on show, as the pager delivers it. */
    public void touch(int id, int action) {
        long now = SystemClock.uptimeMillis();
        // This goes straight to the control, so no parent view, the ViewPager included, can
        // intercept it as it would a real touch. A pager takeover has to be sent by hand as
        // ACTION_CANCEL.
        page().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** A finger down on the control for ms, then up, and a pause before the next action. */
    public void hold(int id, long ms) {
        touch(id, MotionEvent.ACTION_DOWN);
        idle(ms);
        touch(id, MotionEvent.ACTION_UP);
        idle(300);
    }

    public void tap(int id) {
        hold(id, 50);
    }

    /** Taps the page's dot. */
    public void page(int index) {
        ViewGroup dots = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabDots)).getChildAt(0);
        dots.getChildAt(index).performClick();
        idle(1000);
    }

    /** Taps the mic and says the phrase to the recognizer that it opens. */
    public void say(String phrase) {
        tap(R.id.mic_button);
        Intent recognizer = shadowOf(app).getNextStartedActivity();
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(phrase)));
        shadowOf(main).receiveResult(recognizer, Activity.RESULT_OK, heard);
        idle(0);
    }

    /** Opens the screen that the app last started, as Android would. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName()))
            throw new AssertionError(screen.getSimpleName() + " was not opened: " + intent);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Opens the connect screen with the page's settings button, taps the bed there and closes the
     * screen. Returns what it showed: the beds found, then the status line.
     */
    public List<String> connect() {
        tap(R.id.settings_button);
        ActivityController<SettingsActivity> settings = open(SettingsActivity.class);
        ListView beds = settings.get().findViewById(R.id.beds);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < beds.getCount(); i++) {
            shown.add("bed found: " + beds.getItemAtPosition(i));
            if (Bed.NAME.equals(beds.getItemAtPosition(i)))
                beds.performItemClick(null, i, i);
        }
        idle(0);
        shown.add("shows: " + ((TextView) settings.get().findViewById(R.id.status)).getText());
        settings.pause().stop().destroy();
        return shown;
    }

    @Test
    public void start() {
        start(true);
        showPage();
        for (String action : System.getProperty("actions", "").split(",")) {
            String[] words = action.trim().split(" ");
            if (words[0].isEmpty())
                continue;
            System.out.println("> " + action.trim());
            int id = words.length > 1 ? app.getResources().getIdentifier(words[1], "id", app.getPackageName()) : 0;
            switch (words[0]) {
                case "tap": tap(id); break;
                case "hold": hold(id, Long.parseLong(words[2])); break;
                case "page": page(Integer.parseInt(words[1])); showPage(); break;
                case "say": say(action.trim().substring(3).trim()); break;
                case "connect":
                    for (String line : connect())
                        System.out.println("  " + line);
                    break;
                case "help":
                    tap(R.id.help_button);
                    TextView help = open(QuickHelpActivity.class).get().findViewById(R.id.help_text);
                    System.out.println("  shows: " + help.getText());
                    break;
                default: System.out.println("  actions: tap ID, hold ID MS, page N, say PHRASE, connect, help");
            }
            report();
        }
    }

    /** Prints the new toasts, dialog, opened screens and frames the bed received. */
    private void report() {
        if (ShadowToast.shownToastCount() > toastsSeen)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toastsSeen = ShadowToast.shownToastCount();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogSeen && dialog.isShowing())
            System.out.println("  dialog: " + ((TextView) dialog.findViewById(R.id.message)).getText());
        dialogSeen = dialog;
        for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("  opened: " + (opened.getComponent() != null ? opened.getComponent().getShortClassName() : opened.getAction()));
        StringBuilder frames = new StringBuilder();
        for (byte[] frame : bed.received.subList(framesSeen, bed.received.size()))
            frames.append(String.format(" %02X%02X", frame[0], frame[1]));
        framesSeen = bed.received.size();
        if (frames.length() > 0)
            System.out.println("  bed received:" + frames);
    }

    /** Prints the controls of the page on show, with the words on its Buttons, and the page dots. */
    private void showPage() {
        StringBuilder line = new StringBuilder("  controls:");
        controls(page(), line);
        System.out.println(line);
        ViewGroup dots = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabDots)).getChildAt(0);
        line = new StringBuilder("  page dots:");
        for (int i = 0; i < dots.getChildCount(); i++)
            line.append(dots.getChildAt(i).isSelected() ? " (*)" : " ( )");
        System.out.println(line);
    }

    private void controls(View view, StringBuilder line) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                controls(((ViewGroup) view).getChildAt(i), line);
        } else {
            line.append(' ').append(app.getResources().getResourceEntryName(view.getId()));
            if (view instanceof Button)
                line.append(" \"").append(((Button) view).getText()).append('"');
        }
    }
}
