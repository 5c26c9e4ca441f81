/*
 * Tests MainActivity's startup with Phone: the two pages and their dots, starting and binding
 * UartService and stopping and unbinding it on destroy, the location permission request, the
 * dialog when location is off, the Bluetooth enable request, and the help button.
 */
package com.valvira.bobsUltra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.valvira.bobsUltra.services.UartService;
import com.valvira.bobsUltra.views.QuickHelpActivity;
import com.valvira.bobsUltra.views.MainActivity;
import com.valvira.bobsUltra.views.fragments.LiftFragment;
import com.valvira.bobsUltra.views.fragments.MassageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void startShowsLiftThenMassageWithDotsAndBindsTheService() {
        MainActivity main = phone.start(true);
        ViewPager pager = main.findViewById(R.id.container);
        TabLayout dots = main.findViewById(R.id.tabDots);
        assertEquals(2, dots.getTabCount());
        // instantiateItem returns the fragment the pager already holds for that position, found by
        // its tag, so these check the pages actually shown.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof LiftFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof MassageFragment);
        phone.page(1);
        assertEquals(1, pager.getCurrentItem());
        // The activity both starts and binds the service; destroying it must stop the one and
        // unbind the other, checked below.
        assertEquals(UartService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(phone.app).getBoundServiceConnections().size());

        phone.controller.destroy();
        assertNotNull(shadowOf(phone.app).getNextStoppedService());
        assertEquals(1, shadowOf(phone.app).getUnboundServiceConnections().size());
    }

    @Test
    public void locationNotGrantedIsAskedFor() {
        // start(false) grants nothing, so the first permission requested is coarse location.
        MainActivity main = phone.start(false);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void locationOffShowsTheDialogThatOffersLocationSettings() {
        // Set before start, so the check made at startup sees location off.
        Settings.Secure.putInt(phone.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        phone.start(true);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals("Location must be enabled for android 6.0 and up to scan for BT devices.", message.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(phone.app).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothOffOpensTheEnableScreen() {
        // Phone's constructor turned Bluetooth on; turning it off has to come before start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        phone.start(true);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(phone.app).getNextStartedActivity().getAction());
    }

    @Test
    public void theHelpButtonOpensQuickHelp() {
        phone.start(true);
        phone.tap(R.id.help_button);
        // open fails unless QuickHelpActivity was the last screen started.
        TextView help = phone.open(QuickHelpActivity.class).get().findViewById(R.id.help_text);
        assertTrue(help.getText().toString().contains("Hold Lounge or Zero Gravity for 3.5 seconds"));
    }
}
