package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

/** Signal scanning: MeasureThread and SensorThread in MODE_SCAN, BLEBroadcastReceiver, the older MeasurerThread. */
public class HostScanTest extends SdkTestBase
{
    private BluetoothAdapter adapter;
    private WifiManager wifi;

    /** Location permission, WiFi and Bluetooth switched on. */
    private void radiosOn()
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Global.putInt(app.getContentResolver(), "wifi_on", 1);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        wifi = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
    }

    /** An iBeacon advertisement in the zero-padded 62-byte buffer Android hands over. */
    private static byte[] beacon(int minor)
    {
        return Arrays.copyOf(iBeaconRecord(UUID, 100, minor, -59), 62);
    }

    private static boolean heard(List<Intent> detected, int minor)
    {
        for (Intent i : detected)
            if (i.getIntExtra("beacon_minor", 0) == minor) return true;
        return false;
    }

    private static WScanResult find(List<WScanResult> results, int type, String bssid)
    {
        for (WScanResult r : results)
            if (r.type == type && r.BSSID.equals(bssid)) return r;
        return null;
    }

    private BluetoothAdapter.LeScanCallback leScan()
    {
        waitFor("an LE scan", 10000, () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        return shadowOf(adapter).getLeScanCallbacks().iterator().next();
    }

    @Test
    public void scanModeTurnsWifiBeaconGpsAndSensorReadingsIntoResults() throws Exception
    {
        radiosOn();
        SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        gpsFix(55.75, 37.62);
        List<Intent> detected = new ArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent i) { detected.add(i); }
        }, new IntentFilter("com.obtebex.naviginesdk.BEACON_DETECTED"));
        startSdk();
        NavigationThread navigation = ObtebexSDK.getNavigation();
        // At once, as an app does: the measure thread starts the scans once it has made its scanners
        navigation.setMode(NavigationThread.MODE_SCAN);
        LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
        waitFor("GPS updates", 10000, () -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        long modeTime = System.currentTimeMillis();

        BluetoothAdapter.LeScanCallback scan = leScan();
        scan.onLeScan(adapter.getRemoteDevice("C0:00:00:00:00:02"), -70, new byte[] {0x02, 0x01, 0x06});
        scan.onLeScan(adapter.getRemoteDevice("C0:00:00:00:00:03"), 0, beacon(3));
        // Results within a second of the scan start count as a duplicate: the scan answers later
        waitFor("the scan to run", 5000, () -> System.currentTimeMillis() > modeTime + 1200);
        shadowOf(wifi).setScanResults(Arrays.asList(
            ShadowScanResult.newInstance("Mall", "00:11:22:33:44:55", "", -60, 2412),
            ShadowScanResult.newInstance("Phone", "02:11:22:33:44:66", "", -50, 2412),
            ShadowScanResult.newInstance("Far", "00:11:22:33:44:77", "", -130, 2412)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // BLEBroadcastReceiver takes the results of a PendingIntent scan
        ArrayList<ScanResult> batch = new ArrayList<ScanResult>();
        batch.add(new ScanResult(adapter.getRemoteDevice("C0:00:00:00:00:04"), ScanRecord.parseFromBytes(beacon(4)), -75, 0));
        Intent bleBatch = new Intent(app, BLEBroadcastReceiver.class)
            .putExtra("android.bluetooth.le.extra.CALLBACK_TYPE", 1)
            .putExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT", batch);
        // Beacons advertise again and again: a sample stamped just before a posting pass is never posted
        waitFor("BEACON_DETECTED", 10000, () ->
        {
            if (!heard(detected, 1)) scan.onLeScan(adapter.getRemoteDevice("C0:00:00:00:00:01"), -65, beacon(1));
            if (!heard(detected, 4)) app.sendBroadcast(bleBatch);
            return heard(detected, 1) && heard(detected, 4);
        });
        waitFor("listeners", 10000, () -> !shadowOf(sensors).getListeners().isEmpty());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accel).setValues(new float[] {0.1f, 0.2f, 9.8f}).build());

        List<WScanResult> results = navigation.getScanResults(0);
        WScanResult ap = find(results, WScanResult.TYPE_WIFI, "00:11:22:33:44:55");
        assertEquals(-60, ap.level);
        assertEquals(2412, ap.frequency);
        WScanResult b1 = find(results, WScanResult.TYPE_BEACON, "(00100,00001," + UUID + ")");
        assertEquals(-59, b1.power);
        assertEquals(Math.pow(10, 6 / 20.0), b1.distance, 0.01);
        assertEquals(-70, find(results, WScanResult.TYPE_BLE, "C0:00:00:00:00:02").level);
        assertEquals(-75, find(results, WScanResult.TYPE_BEACON, "(00100,00004," + UUID + ")").level);
        // Locally administered and out-of-range access points and a zero level are left out
        assertNull(find(results, WScanResult.TYPE_WIFI, "02:11:22:33:44:66"));
        assertNull(find(results, WScanResult.TYPE_WIFI, "00:11:22:33:44:77"));
        for (WScanResult r : results)
            assertFalse(r.BSSID, r.BSSID.contains("00003") || r.BSSID.equals("C0:00:00:00:00:03"));

        assertEquals(9.8, navigation.getSensorResults(0).get(0).values[2], 1e-5);
        assertEquals(SensorResult.TYPE_ACCELEROMETER, navigation.getSensorResults(0).get(0).type);
        Map<String, String> signals = navigation.getRecentSignals(60);
        assertTrue(signals.get("BEACON:100:1:" + UUID).startsWith("-59:0:55.75000000:37.62000000:"));
        assertTrue(signals.get("WIFI:001122334455").startsWith("4D616C6C:55.75000000:37.62000000:"));
        Intent first = detected.get(0);
        assertEquals(100, first.getIntExtra("beacon_major", 0));
        assertEquals(UUID, first.getStringExtra("beacon_uuid"));
    }

    @Test
    public void scansAskedForBeforeTheMeasureThreadHasItsScannersStillStart() throws Exception
    {
        radiosOn();
        MeasureThread measure = new MeasureThread(app);   // it starts itself and makes its scanners in run()
        measure.setWifiScanEnabled(true);
        measure.setGpsScanEnabled(true);
        LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
        waitFor("GPS updates", 10000, () -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        measure.terminate();
        measure.join(5000);
    }

    @Test
    public void olderMeasurerGivesWifiAndBeaconResultsTheSameWay() throws Exception
    {
        radiosOn();
        MeasurerThread measurer = new MeasurerThread(app);
        measurer.setScanEnabled(true);
        BluetoothAdapter.LeScanCallback scan = leScan();
        // It scans again on every result list, and the shadow answers at once while it holds results: answer one scan
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent i) { shadowOf(wifi).setScanResults(new ArrayList<>()); }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        String beacon1 = "(00100,00001," + UUID + ")";
        waitFor("both results", 10000, () ->
        {
            List<WScanResult> results = measurer.getScanResults(0);
            if (find(results, WScanResult.TYPE_BEACON, beacon1) == null)
                scan.onLeScan(adapter.getRemoteDevice("C0:00:00:00:00:01"), -65, beacon(1));
            if (find(results, WScanResult.TYPE_WIFI, "00:11:22:33:44:55") == null)
            {
                shadowOf(wifi).setScanResults(Arrays.asList(
                    ShadowScanResult.newInstance("Mall", "00:11:22:33:44:55", "", -60, 2412),
                    ShadowScanResult.newInstance("Phone", "02:11:22:33:44:66", "", -50, 2412)));
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
            return find(results, WScanResult.TYPE_BEACON, beacon1) != null
                && find(results, WScanResult.TYPE_WIFI, "00:11:22:33:44:55") != null;
        });
        measurer.terminate();
        measurer.join(5000);

        List<WScanResult> results = measurer.getScanResults(0);
        assertEquals(-60, find(results, WScanResult.TYPE_WIFI, "00:11:22:33:44:55").level);
        WScanResult b1 = find(results, WScanResult.TYPE_BEACON, beacon1);
        assertEquals(-59, b1.power);
        assertEquals(Math.pow(10, 6 / 20.0), b1.distance, 0.01);
        // The locally administered access point is left out
        assertNull(find(results, WScanResult.TYPE_WIFI, "02:11:22:33:44:66"));
    }
}
