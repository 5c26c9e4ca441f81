/*
 * Each test starts the phone, usually connects through the connect screen as a user would, drives
 * controls, speech or the bed's own disconnect, then checks the exact frames the Bed object
 * received, in order. assertReceived clears that list, so each later check sees only frames sent
 * since the last one.
 */
package com.valvira.bobsUltra;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.TextView;

import com.valvira.bobsUltra.constants.Commands;
import com.valvira.bobsUltra.views.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import phone.Bed;
import phone.Phone;

/**
 * Every command that reaches the bed, through MainActivity with its real pages, UartService and the bed
 * stand-in, connected as the user does it on the connect screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BedLinkTest {

    private final Phone phone = new Phone();

    private void connect() {
        // Exactly two lines are expected: the bed, listed once under its name, then the status
        // after the tap.
        assertEquals(Arrays.asList("bed found: " + Bed.NAME, "shows: Connected to your bed."), phone.connect());
    }

    private void assertReceived(byte[]... frames) {
        // byte[] compares by identity, so both sides are rendered with deepToString to compare
        // contents. Called with no frames, it asserts that nothing was received.
        assertEquals(Arrays.deepToString(frames), Arrays.deepToString(phone.bed.received.toArray()));
        phone.bed.received.clear();
    }

    @Test
    public void theConnectScreenFindsTheBedAndATapConnectsIt() {
        phone.start(true);
        connect();
        assertTrue(phone.service.hasConnection());
        phone.tap(R.id.preset_button4);
        assertReceived(Commands.LIFT_PRESET_FLAT);
    }

    @Test
    public void aCommandWithoutConnectionAsksToConnect() {
        phone.start(true);
        phone.tap(R.id.preset_button1);
        assertEquals("Please Connect to your Power Bob Ultra Bed.", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        assertReceived();
    }

    @Test
    public void aLiftHoldRepeatsEvery200msUntilRelease() {
        phone.start(true);
        connect();
        phone.hold(R.id.hu_button, 1000);
        phone.idle(1000);
        // The hold is taken after 500 ms, then repeats at 700 and 900 ms.
        assertReceived(Commands.LIFT_HEAD_UP, Commands.LIFT_HEAD_UP, Commands.LIFT_HEAD_UP);
        // A new touch within 200 ms of the release does not carry the old hold on.
        phone.touch(R.id.hu_button, MotionEvent.ACTION_DOWN);
        phone.idle(600);
        phone.touch(R.id.hu_button, MotionEvent.ACTION_UP);
        // The earlier 600 ms touch yields one frame, taken at 500 ms and released before the 700
        // ms repeat. This 150 ms hold adds none, so one frame in total.
        phone.hold(R.id.hu_button, 150);
        assertReceived(Commands.LIFT_HEAD_UP);
        // A hold that the pager takes over ends as a release does.
        phone.touch(R.id.hu_button, MotionEvent.ACTION_DOWN);
        phone.idle(600);
        phone.touch(R.id.hu_button, MotionEvent.ACTION_CANCEL);
        // A full second after the cancel, still only one frame, so repeating stopped at the
        // cancel.
        phone.idle(1000);
        assertReceived(Commands.LIFT_HEAD_UP);
    }

    @Test
    public void presetTapSendsThePresetAndALongLoungeHoldSavesIt() {
        phone.start(true);
        connect();
        phone.tap(R.id.preset_button2);
        assertReceived(Commands.LIFT_PRESET_ANTI_SNORE);
        // A 2000 ms hold is longer than a tap but sends neither the preset nor the memory. The
        // help screen gives 3.5 s as the save time.
        phone.hold(R.id.preset_button1, 2000);
        assertReceived();
        phone.hold(R.id.preset_button1, 4500);
        assertReceived(Commands.LIFT_MEMORY_LOUNGE);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals("Customizing Lounge to new position.", message.getText().toString());
        // A hold that the pager takes over saves nothing.
        phone.touch(R.id.preset_button1, MotionEvent.ACTION_DOWN);
        phone.idle(600);
        phone.touch(R.id.preset_button1, MotionEvent.ACTION_CANCEL);
        // 600 + 4000 ms passes the 4500 ms that saved above, so the empty result shows the cancel
        // discarded the save.
        phone.idle(4000);
        assertReceived();
    }

    @Test
    public void massageTapAndHoldSendTheirOwnCodesAndLightHoldTurnsItOff() {
        phone.start(true);
        connect();
        phone.page(1);
        phone.tap(R.id.hu_button);
        assertReceived(Commands.MASSAGE_HEAD_MOTOR_UP);
        // A 700 ms hold gives two continuous-motor frames; the single tap above gave the plain
        // motor code.
        phone.hold(R.id.hu_button, 700);
        assertReceived(Commands.MASSAGE_HEAD_CONS_MOTOR_UP, Commands.MASSAGE_HEAD_CONS_MOTOR_UP);
        // A hold that the pager takes over stops, and taps work after it.
        phone.touch(R.id.hu_button, MotionEvent.ACTION_DOWN);
        phone.idle(600);
        phone.touch(R.id.hu_button, MotionEvent.ACTION_CANCEL);
        phone.idle(1000);
        phone.tap(R.id.hd_button);
        // The cancelled 600 ms touch gives one continuous frame and nothing more, then the hd tap
        // goes through.
        assertReceived(Commands.MASSAGE_HEAD_CONS_MOTOR_UP, Commands.MASSAGE_HEAD_MOTOR_DOWN);
        phone.hold(R.id.light_button, 800);
        assertReceived(Commands.UBL_SWITCH_OFF);
    }

    @Test
    public void voiceReachesTheBedOrSaysWhyNot() {
        phone.start(true);
        connect();
        phone.say("Wave Two");
        assertReceived(Commands.MASSAGE_MOTOR_WAVE2);
        // Neither the empty phrase nor the unknown one sends a frame; the final empty assertion
        // checks both, since the Wave Two frame was already cleared.
        phone.say("");
        assertEquals("Unable to process speech.", ShadowToast.getTextOfLatestToast());
        phone.say("make coffee");
        assertEquals("No Command Found.", ShadowToast.getTextOfLatestToast());
        assertReceived();
    }

    @Test
    public void aGrantGivenAfterStartLetsCommandsThrough() {
        // No permissions at start; connecting still works.
        phone.start(false);
        connect();
        shadowOf(phone.app).grantPermissions(ACCESS_COARSE_LOCATION, BLUETOOTH);
        phone.tap(R.id.preset_button4);
        // Two taps after the grant produce only one frame, so the first tap after the grant sends
        // nothing.
        phone.tap(R.id.preset_button4);
        assertReceived(Commands.LIFT_PRESET_FLAT);
    }

    @Test
    public void aDisconnectIsToldAndEndsTheConnection() {
        phone.start(true);
        connect();
        phone.bed.disconnect();
        // disconnect calls the app's callback directly; idle(0) runs the work it posts, so the
        // toast appears.
        phone.idle(0);
        assertEquals("Your Bed has disconnected.", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.service.hasConnection());
    }

    @Test
    public void withoutARecognizerTheMicOpensTheStorePage() {
        phone.start(true);
        // With checkActivities on, starting an intent that no activity resolves fails. The
        // recognizer intent has no activity, while the store intent resolves to the ResolveInfo
        // registered below.
        shadowOf(phone.app).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "Store";
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        phone.tap(R.id.mic_button);
        assertEquals(store.getData(), shadowOf(phone.app).getNextStartedActivity().getData());
    }
}
