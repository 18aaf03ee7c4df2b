/*
 * A real LDAP directory for the tests: UnboundID's in-memory server on 127.0.0.1 and a free port,
 * schema switched off, with the tree of the search DN. Certificates are added as entries with
 * attributeCertificateAttribute values "Issuer=<issuer>" and "serialNumber=<hex serial>" and their
 * userCertificate; CRLs as entries with a certificateRevocationList. Its access log counts the
 * client connections that are still open.
 */
package com.selvarel.testsupport;

import java.net.InetAddress;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

public class LocalLdapServer implements AutoCloseable {

    public static final String BASE_DN = "DC=EXAMPLE,DC=AZ";
    public static final String SEARCH_DN = "CN=Certificate users,CN=PKI," + BASE_DN;
    public static final String BIND_DN = "cn=Directory Manager";
    public static final String BIND_PASSWORD = "password";

    private final InMemoryDirectoryServer server;
    private final AtomicInteger openConnections = new AtomicInteger();

    public LocalLdapServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setSchema(null);
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        config.setAccessLogHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().contains(" CONNECT ")) {
                    openConnections.incrementAndGet();
                } else if (record.getMessage().contains(" DISCONNECT ")) {
                    openConnections.decrementAndGet();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.add(new Entry(BASE_DN, new Attribute("objectClass", "domain")));
        server.add(new Entry("CN=PKI," + BASE_DN, new Attribute("objectClass", "container")));
        server.add(new Entry(SEARCH_DN, new Attribute("objectClass", "container")));
        server.startListening();
    }

    public String port() {
        return String.valueOf(server.getListenPort());
    }

    /** Waits up to five seconds for the clients to close their connections; true when none is left open. */
    public boolean allConnectionsClosed() throws InterruptedException {
        for (int i = 0; i < 50 && openConnections.get() > 0; i++) {
            Thread.sleep(100);
        }
        return openConnections.get() == 0;
    }

    public void addCertificate(X509Certificate cert) throws Exception {
        server.add(new Entry("CN=" + Fixtures.serial(cert) + "," + SEARCH_DN,
                new Attribute("objectClass", "person"),
                new Attribute("attributeCertificateAttribute", "Issuer=" + Fixtures.issuer(cert), "serialNumber=" + Fixtures.serial(cert)),
                new Attribute("userCertificate", cert.getEncoded())));
    }

    public void addCrl(X509CRL crl) throws Exception {
        server.add(new Entry("CN=crl " + crl.getIssuerX500Principal().hashCode() + ",CN=PKI," + BASE_DN,
                new Attribute("objectClass", "cRLDistributionPoint"),
                new Attribute("certificateRevocationList", crl.getEncoded())));
    }

    @Override
    public void close() {
        server.shutDown(true);
    }
}
