/*
 * Runs ReleasingSecPkiApiClient against two local SecPKI test servers and against a port with
 * nothing listening. The tests cover failover, round-robin load balancing, resending a failed
 * ReqSign, certificate trust by hash or by CA root and host name, and the binary, SOAP and POST
 * transports. Both servers live for the whole class, so each test compares their received-request
 * counts with values taken at its start. The released counter and config are instance fields,
 * which JUnit's default per-method lifecycle resets for every test. config has to be set before
 * client() is called, because the constructor receives it.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashSet;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.api.SecPkiApiOptions;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.server.SecPkiServerStandIn;

/** Requests sent through ReleasingSecPkiApiClient to SecPKI server stand-ins on loopback ports. */
class SecPkiApiClientTest {
	private static SecPkiServerStandIn server1;
	private static SecPkiServerStandIn server2;
	/**
	 * The port is taken from a socket that is closed again at once, so connections to it are
	 * refused.
	 */
	private static TCPHostPort dead;
	/**
	 * The hashes of both servers' certificates; with these, the connection is trusted by hash
	 * instead of through a CA.
	 */
	private static HashSet<HashValue> trusted = new HashSet<>();
	private int released;
	private ClientConfig config;

	@BeforeAll
	static void start() throws Exception {
		server1 = new SecPkiServerStandIn();
		server2 = new SecPkiServerStandIn();
		trusted.add(new HashValue(server1.getCertificate()));
		trusted.add(new HashValue(server2.getCertificate()));
		try (ServerSocket s = new ServerSocket(0)) {
			dead = new TCPHostPort("127.0.0.1", s.getLocalPort());
		}
	}

	@AfterAll
	static void stop() throws Exception {
		server1.close();
		server2.close();
	}

	private static TCPHostPort at(SecPkiServerStandIn server) {
		return new TCPHostPort("127.0.0.1", server.getPort());
	}

	private ReleasingSecPkiApiClient client(HashSet<HashValue> trust, boolean soap, boolean post, boolean jdk,
			boolean balance, boolean reassign, TCPHostPort... servers) throws Exception {
		// getConnection returns null, and release only counts its calls, so the tests can check
		// how many times the client gives its handle back.
		ConnectionHandle handle = new ConnectionHandle() {
			public ConnectorSettings getConnection() {
				return null;
			}

			public void release() {
				released++;
			}
		};
		return new ReleasingSecPkiApiClient(handle, servers, new SecPkiApiOptions(jdk, 2, 3), new TlsConfig(), trust,
			"ORG", 5, soap, post, balance, 0, 2, reassign, config);
	}

	private static ReqSign sign(int documents) {
		ReqSign request = new ReqSign();
		// The array is filled with empty DocumentSig objects; sign(0) sends no documents, which
		// the servers answer as a failed request.
		request.setDocumentSig(new DocumentSig[documents]);
		for (int i = 0; i < documents; i++)
			request.getDocumentSig()[i] = new DocumentSig();
		return request;
	}

	private static int status(ReleasingSecPkiApiClient client, ReqSign request) throws ApduException {
		return ((SecPKIResponse) client.sendRequest(request, false)).getStatusCode();
	}

	@Test
	void failsOverWithDefaultOrgShortNameAndReleasesOncePerRequest() throws Exception {
		int before = server2.getReceived().size();
		// The unreachable port is listed first, so the request reaches server 2 only by failover,
		// and the empty org short name is replaced by the "ORG" passed to the client.
		assertEquals(0, status(client(trusted, false, false, false, false, false, dead, at(server2)), sign(1)));
		assertEquals(before + 1, server2.getReceived().size());
		assertEquals("ORG", server2.getReceived().get(before).getOrgShortName());
		assertEquals(1, released);

		// Failure on every server still releases the handle once, so the count goes from 1 to 2.
		assertThrows(ApduException.class, () -> client(trusted, false, false, false, false, false, dead, dead).sendRequest(sign(1), false));
		assertEquals(2, released);
	}

	@Test
	void loadBalancingGoesRoundTheServers() throws Exception {
		ReleasingSecPkiApiClient client = client(trusted, false, false, false, true, false, at(server1), at(server2));
		int n1 = server1.getReceived().size(), n2 = server2.getReceived().size();
		for (int i = 1; i <= 4; i++) {
			status(client, sign(1));
			// Requests alternate starting with server 1: after i = 1, 2, 3, 4, server 1 has
			// received 1, 1, 2, 2 more and server 2 has received 0, 1, 1, 2 more.
			assertEquals(n1 + (i + 1) / 2, server1.getReceived().size());
			assertEquals(n2 + i / 2, server2.getReceived().size());
		}
	}

	@Test
	void reassignResendsFailedReqSignToNextServer() throws Exception {
		int n1 = server1.getReceived().size(), n2 = server2.getReceived().size();
		server1.dropNext(2);
		server2.dropNext(1);
		// failover: server 1, server 2 drop; reassigned: server 1 drops again, server 2 answers
		assertEquals(0, status(client(trusted, false, false, false, false, true, at(server1), at(server2)), sign(2)));
		assertEquals(n1 + 2, server1.getReceived().size());
		assertEquals(n2 + 2, server2.getReceived().size());
		// The resent request is the second one server 2 received, and it still carries both
		// documents.
		assertEquals(2, ((ReqSign) server2.getReceived().get(n2 + 1)).getDocumentSig().length);
	}

	@Test
	void untrustedServerCertificateIsRefused() throws Exception {
		HashSet<HashValue> onlyServer2 = new HashSet<>();
		onlyServer2.add(new HashValue(server2.getCertificate()));
		int n1 = server1.getReceived().size();
		assertThrows(ApduException.class, () -> client(onlyServer2, false, false, false, false, false, at(server1)).sendRequest(sign(1), false));
		// The untrusted server records no request, so the connection is refused before anything is
		// sent.
		assertEquals(n1, server1.getReceived().size());
	}

	@Test
	void serverCertificateOfTrustedRootIsAcceptedForTheHostNameItNames() throws Exception {
		KeyPair ca = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X500Name name = new X500Name("CN=SecPKI test CA");
		// With an empty hash set, trust has to come from this root in config; it is valid from one
		// minute ago to one hour ahead.
		config = new ClientConfig(new CardSlot[] { new CardSlot(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
			new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, ca.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withECDSA").build(ca.getPrivate())).getEncoded()) });
		try (SecPkiServerStandIn issued = new SecPkiServerStandIn("127.0.0.1", name, ca.getPrivate());
				SecPkiServerStandIn otherName = new SecPkiServerStandIn("secpki.example.org", name, ca.getPrivate())) {
			assertEquals(0, status(client(new HashSet<>(), false, false, false, false, false, at(issued)), sign(1)));
			// another name, another CA (server 1 is self-signed)
			for (SecPkiServerStandIn refused : new SecPkiServerStandIn[] { otherName, server1 })
				assertThrows(ApduException.class, () -> client(new HashSet<>(), false, false, false, false, false, at(refused)).sendRequest(sign(1), false));
		}
	}

	@Test
	void soapAndPostGetTheAnswerOfTheBinaryForm() throws Exception {
		assertEquals(0, status(client(trusted, false, false, false, false, false, at(server1)), sign(1)));
		assertEquals(0, status(client(trusted, true, false, false, false, false, at(server1)), sign(1)));
		assertEquals(0, status(client(trusted, false, true, false, false, false, at(server1)), sign(1)));
		// The fourth boolean switches POST to the JDK HTTP client; all four transport forms have
		// to return the same status.
		assertEquals(0, status(client(trusted, false, true, true, false, false, at(server1)), sign(1)));

		// a failed request: a response with its status, in SOAP a fault
		assertEquals(SecPkiServerStandIn.STATUS_FAILED, status(client(trusted, false, false, false, false, false, at(server1)), sign(0)));
		assertEquals(SecPkiServerStandIn.STATUS_FAILED, status(client(trusted, false, true, false, false, false, at(server1)), sign(0)));
		ApduException fault = assertThrows(ApduException.class,
			() -> client(trusted, true, false, false, false, false, at(server1)).sendRequest(sign(0), false));
		// In SOAP, the failed status does not come back as a response; it comes back as an
		// ApduException whose message carries the status code.
		assertTrue(fault.getMessage().contains("SOAP fault: " + SecPkiServerStandIn.STATUS_FAILED), fault.getMessage());
	}

	@Test
	void matchesHostName() {
		assertTrue(SecPkiApiClient.matchesHostName("a.example.org", "*.example.org"));
		// A wildcard covers exactly one extra label, so the bare domain is not matched.
		assertFalse(SecPkiApiClient.matchesHostName("example.org", "*.example.org"));
		assertFalse(SecPkiApiClient.matchesHostName("localhost", "localhost"));
		// Matching ignores case in both arguments.
		assertTrue(SecPkiApiClient.matchesHostName("A.Example.org", "a.example.ORG"));
	}
}
