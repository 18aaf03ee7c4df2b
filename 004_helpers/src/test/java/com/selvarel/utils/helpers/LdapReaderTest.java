/*
 * Checks LdapReader against an in-memory directory that holds SIGNER: a lookup by its serial and
 * issuer returns it, an unknown serial gives null, and no connection stays open.
 */
package com.selvarel.utils.helpers;

import static com.selvarel.testsupport.Fixtures.*;
import static com.selvarel.testsupport.LocalLdapServer.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.selvarel.testsupport.LocalLdapServer;

class LdapReaderTest {

    @Test
    void lookupGivesTheCertificateOrNullAndClosesItsConnection() throws Exception {
        try (LocalLdapServer ldap = new LocalLdapServer()) {
            ldap.addCertificate(SIGNER);

            assertEquals(SIGNER, LdapReader.getCertificate("127.0.0.1", ldap.port(), BIND_DN, BIND_PASSWORD, SEARCH_DN, serial(SIGNER), issuer(SIGNER)));
            assertNull(LdapReader.getCertificate("127.0.0.1", ldap.port(), BIND_DN, BIND_PASSWORD, SEARCH_DN, "0badc0de", issuer(SIGNER)));
            // The server's access log is polled for up to five seconds, so a lookup that leaves
            // its context open fails here.
            assertTrue(ldap.allConnectionsClosed());
        }
    }
}
