package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import stubs.server.StubServer;

/** App-level server tasks: login, the app config and crash reports. */
public class NetAppTest extends SdkTestBase
{
    private static String authenticate(String login, String password, UserInfo user)
    {
        ObtebexSDK.startAuthentication(login, password);
        String[] status = new String[1];
        waitFor("auth", 20000, () -> !(status[0] = ObtebexSDK.getAuthenticationStatus(user)).equals("AUTH_NOT_READY"));
        return status[0];
    }

    @Test
    public void authenticationChecksLoginAndPasswordAtTheServer() throws Exception
    {
        Files.write(new File(dataDir, "users.xml").toPath(), ("<users><user email=\"ann@example.org\" password=\"pw\" "
            + "id=\"5\" active=\"1\" name=\"Ann\" company_name=\"Acme\" hash=\"H5\"/></users>").getBytes(StandardCharsets.UTF_8));
        startSdk();
        UserInfo user = new UserInfo();
        assertEquals("AUTH_NOT_STARTED", ObtebexSDK.getAuthenticationStatus(user));

        assertEquals("AUTH_SUCCESS", authenticate("ann@example.org", "pw", user));
        assertEquals(5, user.id);
        assertEquals("Acme", user.company);
        assertEquals("H5", user.hash);
        // The result is reported once
        assertEquals("AUTH_NOT_STARTED", ObtebexSDK.getAuthenticationStatus(user));

        assertEquals("AUTH_FAILED", authenticate("ann@example.org", "wrong", new UserInfo()));
        assertEquals("pw", requests("/userAuth").get(0).part("password"));
    }

    @Test
    public void navigationPassPostsDeviceConfigAndAppliesTheAnswer() throws Exception
    {
        Files.write(new File(dataDir, "config.json").toPath(),
                    "{\"notifications_enabled\":true,\"location_update_timeout\":120}".getBytes(StandardCharsets.UTF_8));
        startSdk();

        // The navigation thread applies the keys one by one
        waitFor("config applied", 20000, () -> ObtebexSDK.getParameter(app, "location_update_timeout", 0) == 120
                                                && ObtebexSDK.getParameter(app, "notifications_enabled", false));
        StubServer.Request r = requests("/v0/apps/config").get(0);
        assertTrue(r.part("data"), r.part("data").startsWith("<device androidID="));
        assertTrue(r.part("data").contains(" userHash=\"H1\" "));
    }

    @Test
    public void sentryThreadSendsCrashFilesAndRemovesThem() throws Exception
    {
        ObtebexSDK.setParameter(app, "crash_messages_enabled", true);
        File crash = new File(app.getFilesDir(), "Obtebex/.crashes/crash-1-1.txt");
        crash.getParentFile().mkdirs();
        Files.write(crash.toPath(), "java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8));
        startSdk();

        waitFor("crash sent", 20000, () -> !crash.exists());
        StubServer.Request r = requests("/crashes").get(0);
        assertEquals("java.lang.IllegalStateException: boom", r.part("crash"));
        assertEquals("crash-1-1.txt", r.part("fileName"));
        assertEquals("H1", r.part("userHash"));
    }
}
