/*
 * Checks the device values that SystemUtil feeds into CMDFactory's login data, under Robolectric
 * device configurations. setUp initialises the CastingSenderApi singleton with the application
 * context before each test. netMac is read once, when the test object is built, and the MAC
 * expectations branch on it because a host interface takes priority over the Wi-Fi MAC.
 */
package com.nd.casting.sender.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.nd.casting.sender.CastingSenderApi;
import com.nd.casting.sender.util.SystemUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device values SystemUtil feeds into the login command. */
@RunWith(RobolectricTestRunner.class)
public class CMDFactoryLoginTest {
    private Context context;
    /** A wlan0 interface on the host supplies the MAC ahead of Wi-Fi. */
    private final String netMac = SystemUtil.getNetMac();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CastingSenderApi.getInstance().init(context, "guid");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void phoneWithHiddenWifiMacSendsEmptyMacRealSizeAndVersion() throws Exception {
        // The qualifiers give 360x640 dp at xhdpi, which is twice the baseline density, so the
        // real size is 720x1280 pixels.
        JSONObject data = CMDFactory.getInstance().createLoginCmdData(true);
        // No Wi-Fi MAC is set here, so the value is empty unless the host has its own MAC.
        assertEquals(netMac != null ? netMac : "", data.getString("mac"));
        assertEquals("phone", data.getString("mobileSubtype"));
        assertEquals(720, data.getInt("width"));
        assertEquals(1280, data.getInt("height"));
        assertEquals("1.0", data.getString("versionname"));
        assertEquals(1, data.getInt("versioncode"));
        assertFalse(data.getBoolean("broadcast"));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletSendsItsReadableWifiMac() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("AA:BB:CC:DD:EE:FF");
        // Sets the shadow WifiInfo as the Wi-Fi connection info, so it is where SystemUtil reads
        // the MAC.
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);

        JSONObject data = CMDFactory.getInstance().createLoginCmdData(false);
        assertEquals(netMac != null ? netMac : "AA:BB:CC:DD:EE:FF", data.getString("mac"));
        assertEquals("tablet", data.getString("mobileSubtype"));
    }
}
