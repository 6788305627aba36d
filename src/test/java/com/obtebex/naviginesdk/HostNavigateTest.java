package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** Positioning from live scans: MODE_NORMAL on the heard beacon, MODE_ECONOMIC's scan phases. */
public class HostNavigateTest extends SdkTestBase
{
    private BluetoothAdapter adapter;

    private NavigationThread startWithLocation() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        startSdk();
        NavigationThread navigation = ObtebexSDK.getNavigation();
        navigation.loadLocation(demoArchive(new File(app.getFilesDir(), "demo.nvg")).getPath());
        return navigation;
    }

    private boolean scanning()
    {
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void normalModeLocatesTheDeviceAtTheHeardBeacon() throws Exception
    {
        NavigationThread navigation = startWithLocation();
        navigation.setMode(NavigationThread.MODE_NORMAL);
        waitFor("an LE scan", 10000, this::scanning);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        byte[] record = Arrays.copyOf(iBeaconRecord(UUID, 100, 1, -59), 62);
        waitFor("a position", 10000, () ->
        {
            scan.onLeScan(adapter.getRemoteDevice("C0:00:00:00:00:01"), -59, record);
            return navigation.getDeviceInfo().subLocation == 1;
        });
        DeviceInfo device = navigation.getDeviceInfo();
        assertEquals(0, device.errorCode);
        assertEquals(42, device.location);
        assertEquals(10.0, device.x, 0.01);
        assertEquals(10.0, device.y, 0.01);
        assertEquals(5, device.zones.get(0).id);
    }

    @Test
    public void economicModeScansInItsActivePhaseOnly() throws Exception
    {
        NavigationThread navigation = startWithLocation();
        ObtebexSDK.setParameter(app, "economic__active_phase_timeout", 1);
        ObtebexSDK.setParameter(app, "economic__sleep_phase_timeout", 1);
        navigation.setMode(NavigationThread.MODE_ECONOMIC);
        waitFor("the active phase", 10000, this::scanning);
        waitFor("the sleep phase", 10000, () -> !scanning());
        waitFor("the next active phase", 10000, this::scanning);
        // Navigating in that mode ends the active phase at the first answer of the engine
        ObtebexSDK.setParameter(app, "economic__navigation_enabled", true);
        ObtebexSDK.setParameter(app, "economic__active_phase_timeout", 30);
        ObtebexSDK.setParameter(app, "economic__sleep_phase_timeout", 30);
        navigation.setMode(NavigationThread.MODE_ECONOMIC);
        waitFor("the active phase", 10000, this::scanning);
        waitFor("the sleep phase after the answer", 10000, () -> !scanning());
        assertEquals(1, navigation.getTotalMessages());
    }
}
