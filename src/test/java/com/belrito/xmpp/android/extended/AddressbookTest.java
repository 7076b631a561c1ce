/*
 * Round-trips an Addressbook through XMPP private storage on a live server. login registers the
 * Addressbook provider, connects without TLS and signs in. Each test then writes a document with
 * PrivateDataManager and reads it back into a new Addressbook through load. The provider has to be
 * registered before any getPrivateData call; otherwise Smack does not parse the reply into an
 * Addressbook, and the cast fails.
 */
package com.belrito.xmpp.android.extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The personal address book kept in the XMPP server's private storage, against prosody as .ci/run
 * starts it (xmpp.host and xmpp.port name it; loopback and 5222 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class AddressbookTest {

    private XMPPConnection connection;
    private PrivateDataManager storage;

    @Before
    public void login() throws Exception {
        PrivateDataManager.addPrivateDataProvider(Addressbook.ELEMENT_NAME, Addressbook.NAMESPACE,
                new Addressbook.Provider());
        ConnectionConfiguration config = new ConnectionConfiguration(
                System.getProperty("xmpp.host", InetAddress.getLoopbackAddress().getHostAddress()),
                Integer.parseInt(System.getProperty("xmpp.port", "5222")), "example.com");
        // With security disabled, the test connects in plain text and needs no certificate setup.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        connection = new XMPPConnection(config);
        connection.connect();
        // The third argument is the resource name Smack gives this session.
        connection.login("carol", "carol-chat", "AddressbookTest");
        storage = new PrivateDataManager(connection);
    }

    @After
    public void logout() {
        // Runs after every test, failing ones included, so each test starts from a fresh login.
        connection.disconnect();
    }

    @Test
    public void storedContactComesBack() throws Exception {
        Addressbook book = new Addressbook();
        book.load(null);
        ExtendedContact bob = new ExtendedContact();
        bob.setName("Bob & Co");
        bob.addJid("bob@example.com");
        bob.addWorkPhone(new Communication("+15550001002"));
        // The stored dial string is the number followed by each code with a '#' after it, all
        // joined by commas, which is what the getNumberToBeDialed assertion expects.
        bob.createConfNumber("+15550009000", "77", "99");
        book.updateContact(bob);
        // The contact goes into the book and into its favourites, so the favourites read back must
        // hold an equal contact.
        book.getFavorites().addContact(bob);
        storage.setPrivateData(book);

        Addressbook stored = new Addressbook();
        // The book is read back from the server rather than reused, so the assertions cover both
        // serialising and parsing.
        stored.load((Addressbook) storage.getPrivateData(Addressbook.ELEMENT_NAME, Addressbook.NAMESPACE));
        assertTrue(stored.canUploadAddressBook());
        ExtendedContact storedBob = stored.getContactsByJid("bob@example.com").get(0);
        assertEquals(bob.getId(), storedBob.getId());
        // The ampersand must survive XML escaping on the way out and back.
        assertEquals("Bob & Co", storedBob.getDisplayName());
        assertEquals("+15550001002", storedBob.getPriorityNumber());
        assertEquals("+15550009000,77#,99#", storedBob.getConfNumberList().get(0).getNumberToBeDialed());
        assertEquals(storedBob, stored.getFavorites().getContacts().get(0));
    }

    @Test
    public void bookWithUnknownContentIsNeverUploaded() throws Exception {
        // Writes raw XML with a photo element holding binary data, to check how load treats
        // content this test never builds through Addressbook.
        storage.setPrivateData(new PrivateData() {
            public String getElementName() {
                return Addressbook.ELEMENT_NAME;
            }

            public String getNamespace() {
                return Addressbook.NAMESPACE;
            }

            public String toXML() {
                return "<addressbook xmlns='" + Addressbook.NAMESPACE + "'><contact id='1' name='Bob'>"
                        + "<photo><binval>AA==</binval></photo></contact></addressbook>";
            }
        });

        Addressbook stored = new Addressbook();
        stored.load((Addressbook) storage.getPrivateData(Addressbook.ELEMENT_NAME, Addressbook.NAMESPACE));
        // With the photo present, canUploadAddressBook is false, yet the contact's name still
        // loads.
        assertFalse(stored.canUploadAddressBook());
        assertEquals("Bob", ((ExtendedContact) stored.getContactList().get(0)).getName());
        // Parsing the unexpected content must leave the XMPP connection open.
        assertTrue(connection.isConnected());
    }
}
