package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** Device identity, battery, radios, GPS and clocks as the SDK reads them from the host. */
public class DeviceStateTest extends SdkTestBase
{
    @Test
    public void deviceIdIsTheSavedOneElseImeiElseAndroidId() throws Exception
    {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ShadowTelephonyManager phone = shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("356938035643809");
        app.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, 0).edit().putString("device_id", "SAVED").commit();
        startSdk();
        assertEquals("SAVED", ObtebexSDK.getDeviceId());
        assertTrue(ObtebexSDK.getNavigation().buildMessage(0, 1, null, null, null).contains(" id=\"SAVED\""));

        assertEquals("356938035643809", ObtebexSDK.generateUniqueID());
        phone.setReadPhoneStatePermission(false);
        assertEquals("A1B2C3D4", ObtebexSDK.generateUniqueID());       // no phone permission: no IMEI

        ShadowBuild.setManufacturer("abc");
        ShadowBuild.setModel("abc X1");
        assertEquals("Abc X1", ObtebexSDK.getDeviceModel());
        ShadowBuild.setModel("X1");
        assertEquals("Abc X1", ObtebexSDK.getDeviceModel());
    }

    @Test
    public void batteryBroadcastAndTimeOffsetFeedTheNavigateMessage() throws Exception
    {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 64));
        startSdk();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(64, ObtebexSDK.getBatteryLevel());                // the sticky one, at registration
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        shadowOf(Looper.getMainLooper()).idle();

        NavigationThread navigation = ObtebexSDK.getNavigation();
        long t = ObtebexSDK.timeFromString("2017-08-15 10:00:00.000");
        String message = navigation.buildMessage(t, 1, null, null, null);
        assertTrue(message, message.contains(" battery=\"57\" "));
        assertTrue(message, message.contains(" time=\"2017-08-15 10:00:00.000\" serverTime=\"\"/>"));
        ObtebexSDK.setTimeOffset(90000);
        assertTrue(navigation.buildMessage(t, 2, null, null, null).contains(" serverTime=\"2017-08-15 10:01:30.000\"/>"));

        ObtebexSDK.finish();                                           // the receiver goes with it
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(57, ObtebexSDK.getBatteryLevel());
    }

    @Test
    public void radiosNetworkAndGpsAreReadThroughTheHostServices() throws Exception
    {
        assertEquals("000000000000", ObtebexSDK.getBluetoothAddress());  // no SDK context yet
        assertNull(ObtebexSDK.getWifiNetworkBSSID());
        assertNull(ObtebexSDK.getLastKnownLocation());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Global.putInt(app.getContentResolver(), "wifi_on", 1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        gpsFix(55.75, 37.62);
        startSdk();

        Settings.Secure.putString(app.getContentResolver(), "bluetooth_address", "aa:bb:cc:00:11:22");
        assertEquals("AABBCC001122", ObtebexSDK.getBluetoothAddress());
        assertTrue(ObtebexSDK.getWifiAddress().matches("[0-9A-F]{12}"));
        WifiManager wifi = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("0a:1b:2c:3d:4e:5f");
        shadowOf(info).setSSID("Mall");
        shadowOf(info).setSupplicantState(SupplicantState.ASSOCIATED);
        shadowOf(wifi).setConnectionInfo(info);
        assertNull(ObtebexSDK.getWifiNetworkBSSID());                   // only a completed connection counts
        assertNull(ObtebexSDK.getWifiNetworkSSID());
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        assertEquals("0A1B2C3D4E5F", ObtebexSDK.getWifiNetworkBSSID());
        assertEquals("\"Mall\"", ObtebexSDK.getWifiNetworkSSID());
        assertEquals(37.62, ObtebexSDK.getLastKnownLocation().getLongitude(), 0);

        NavigationThread navigation = ObtebexSDK.getNavigation();
        waitFor("the radios of the measure thread", 10000, () -> navigation.getPermissions().matches("bwm?g"));
        navigation.setBluetoothEnabled(false);
        assertFalse(adapter.isEnabled());
        assertFalse(navigation.isBluetoothEnabled());
        navigation.setBluetoothEnabled(true);
        assertTrue(navigation.isBluetoothEnabled());
        navigation.setWifiEnabled(false);
        assertFalse(wifi.isWifiEnabled());
        Settings.Global.putInt(app.getContentResolver(), "wifi_on", 2);  // on in airplane mode
        assertTrue(navigation.isWifiEnabled());
    }

    @Test
    public void dateTimeUtilsPrintsWallClockDatesFromMonotonicTime() throws Exception
    {
        long saved = DateTimeUtils.mInitTime;
        DateTimeUtils.init();
        long wall = System.currentTimeMillis();
        String date = DateTimeUtils.currentDate(DateTimeUtils.currentTimeMillis());
        DateTimeUtils.mInitTime = saved;
        assertEquals(wall, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).parse(date).getTime(), 1000);
    }
}
