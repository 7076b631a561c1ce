/*
 * Exercises XsiRequestManager end to end against a local BroadWorks server and its data file. The
 * tests cover services and licence, version, profile and device configuration, call forwarding,
 * call logs, paged directory search and the two kinds of failure. Each test gets a freshly started
 * server and a manager logged in as the first account, and both are released afterwards. Tests
 * that need other credentials make and release their own manager.
 */
package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.cellcom.cellapp.standin.BroadWorksServer;

import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The XSI jobs, through XsiRequestManager, HttpRetriever and the REST engine's stand-in, against
 * the BroadWorks stand-in server and its data file.
 */
@RunWith(RobolectricTestRunner.class)
public class XsiRequestManagerTest {

    private BroadWorksServer server;
    private XsiRequestManager alice;
    /**
     * Set by the authentication failure callback, possibly on another thread, hence volatile.
     * JUnit makes a new instance per test, so it starts false each time.
     */
    private volatile boolean authenticationFailed;

    @Before
    public void startServer() throws Exception {
        // The server must be running first, because the credentials carry its base URL.
        server = BroadWorksServer.start();
        alice = login("alice@example.com", "alice-secret");
    }

    @After
    public void stopServer() {
        // The manager is released before the server it talks to is stopped.
        alice.release();
        server.stop();
    }

    private XsiRequestManager login(String user, String password) {
        // Every manager made here reports authentication failures into the same flag.
        return new XsiRequestManager(RuntimeEnvironment.getApplication(),
                new XsiCredentials(user, password, server.getBaseUrl(), null, false),
                () -> authenticationFailed = true, "XsiRequestManagerTest");
    }

    @Test
    public void readsTheServicesAndTheLicence() throws Exception {
        CallSettingsData services = alice.getCallSettingsSupportedServicesRequest();

        // Feature ids and the licence string come from the server's data file, so changing that
        // file changes these expectations.
        assertTrue(services.isFeatureSupported(200));
        assertTrue(services.isFeatureSupported(207));
        assertFalse(services.isFeatureSupported(208));
        assertEquals("broadtouch business communicator mobile - video", services.getBusinessCommunicatorMobileLicense());
    }

    @Test
    public void loginFindsTheVersionTheDeviceAndItsConfiguration() throws Exception {
        assertEquals(22, alice.getVersion().getMajorVersion());
        assertEquals("+15550001001", alice.getProfileRequest().getOwnPhoneNumber());
        AccessDevice device = alice.getAccessDevices().get(0);
        assertTrue(device.isDeviceMobile("Business Communicator - Mobile"));

        // The configuration is fetched from the device type URL plus a file name, using the
        // device's own user name and password rather than the account's.
        Reader reader = alice.downloadConfiguration(device.getDeviceTypeUrl() + "mobile-config.xml",
                device.getUserName(), device.getPassword());
        StringWriter config = new StringWriter();
        reader.transferTo(config);
        // The XSI root in the document must equal this server's base URL, so the served
        // configuration points back at the same server.
        assertTrue(config.toString().contains("<xsi-root>" + server.getBaseUrl() + "</xsi-root>"));
        assertTrue(config.toString().contains("<sip-user>alice</sip-user>"));
        assertTrue(config.toString().contains("<xmpp-user>alice@example.com</xmpp-user>"));
    }

    @Test
    public void changesForwardingAndDoNotDisturb() throws Exception {
        // Each call writes one forwarding service, chosen by the first argument. The values are
        // read back afterwards to prove the server stored them.
        alice.putCallForwardServicesRequest(201, new CallForwardData(true, "+15557770009", false, -1));
        alice.putCallForwardServicesRequest(200, new CallForwardData(true, null, true, -1));

        CallForwardData always = alice.getCallForwardServicesRequest(201);
        assertTrue(always.isActive());
        assertEquals("+15557770009", always.getForwardNumber());
        CallForwardData doNotDisturb = alice.getCallForwardServicesRequest(200);
        assertTrue(doNotDisturb.isActive());
        assertTrue(doNotDisturb.isRingSplashEnabled());
        // Service 202 is not written here, so its ring count of 3 comes straight from the data
        // file.
        assertEquals(3, alice.getCallForwardServicesRequest(202).getNbRings());
    }

    @Test
    public void listsAndDeletesCallLogs() throws Exception {
        CallLogData logs = alice.getCallLogServiceRequest();
        assertEquals(2, logs.getPlacedCallLogs().size());
        assertEquals(2, logs.getReceivedCallLogs().size());
        assertEquals("301", logs.getAllCallLogs().get(0).getId());

        // The missed list is empty afterwards, so it held only the deleted entry, and the full
        // list drops to four.
        assertTrue(alice.deleteUserCallLogRequest(logs.getMissedCallLogs().get(0)));
        logs = alice.getCallLogServiceRequest();
        assertTrue(logs.getMissedCallLogs().isEmpty());
        assertEquals(4, logs.getAllCallLogs().size());

        // Deleting every log is then checked through an empty full list.
        assertTrue(alice.deleteCallLogRequest());
        assertTrue(alice.getCallLogServiceRequest().getAllCallLogs().isEmpty());
    }

    @Test
    public void searchesTheDirectoryPageByPage() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final ArrayList<ContactInfo> found = new ArrayList<ContactInfo>();
        // The search runs asynchronously. The listener fills the list and releases the latch on
        // failure as well, so a failed search ends the wait and then fails the size check.
        alice.searchDirectory("smith", new DirectoryContactsSearchListener() {
            @Override
            public void onSearchCompleted(ArrayList<ContactInfo> contacts, String searchString) {
                found.addAll(contacts);
                done.countDown();
            }

            @Override
            public void onSearchFailed(XsiException e) {
                done.countDown();
            }
        }, 0, Collections.singletonList(SubDirectoryTypes.ENTERPRISE));

        // Twenty seconds allow time for the second page request.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // six match, and the server gives five a page
        assertEquals(6, found.size());
        // Index 4 is the last result of the first page and index 5 the only one of the second, so
        // both pages were read.
        assertEquals("Hugo", found.get(4).getFirstName());
        assertEquals("Ivy Smith", found.get(5).getDisplayName());
    }

    @Test
    public void wrongPasswordIsReportedAsUnauthorized() throws Exception {
        XsiRequestManager wrong = login("alice@example.com", "wrong");
        try {
            wrong.getCallSettingsSupportedServicesRequest();
            fail();
        } catch (UnauthorizedXsiException e) {
            // The callback has already run by the time the exception reaches the caller.
            assertTrue(authenticationFailed);
        } finally {
            wrong.release();
        }
    }

    @Test
    public void serverErrorIsReportedWithItsSummary() throws Exception {
        XsiRequestManager bob = login("bob@example.com", "bob-secret");
        try {
            bob.putCallForwardServicesRequest(202, new CallForwardData(true, "+15557770009", false, 4));
            fail();
        } catch (XsiRequestException e) {
            // The exception message carries the summary from the server's error response.
            assertTrue(e.getMessage().contains("not assigned"));
        } finally {
            bob.release();
        }
        // A server error must not be reported as an authentication failure.
        assertFalse(authenticationFailed);
    }
}
