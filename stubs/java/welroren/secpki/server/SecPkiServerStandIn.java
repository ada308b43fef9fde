// A stand-in for a SecPKI API server: a TLS server on a loopback port with its own certificate (made at
// start), taking requests in the binary form (Java serialization), as SOAP 1.1 (POST /SOAP, the request
// Base64-serialized in an element named by its class) and as HTTP POST of the serialized request. It answers
// a ReqSign holding documents with status 0 and any other request with status 4001, which in SOAP is a fault.
// A test can see the requests received and have the next requests dropped unanswered.
package welroren.secpki.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.ReqSign;

public class SecPkiServerStandIn
implements AutoCloseable
{
	public static final int STATUS_FAILED = 4001;

	private static final Pattern SOAP_REQUEST = Pattern.compile("<request>\\s*<([\\w.]+)>([^<]*)</\\1>");

	private final SSLServerSocket serverSocket;
	private final X509Certificate certificate;
	private final List<SecPKIRequest> received = new CopyOnWriteArrayList<>();
	private final AtomicInteger toDrop = new AtomicInteger();

	public SecPkiServerStandIn() throws Exception
	{
		this("localhost", null, null);
	}

	/** With the host name in its certificate, which the CA of the issuer name and (EC) key issues, self-signed for null. */
	public SecPkiServerStandIn(String hostName, X500Name issuer, PrivateKey issuerKey) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=SecPKI stand-in");
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(null == issuer ? name : issuer, BigInteger.valueOf(System.nanoTime()),
			new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, hostName)));
		certificate = new JcaX509CertificateConverter().getCertificate(
			builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(null == issuerKey ? keys.getPrivate() : issuerKey)));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, new char[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve, "SecPKI stand-in " + getPort());
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/** The DER encoding of the server certificate. */
	public byte[] getCertificate() throws Exception
	{
		return certificate.getEncoded();
	}

	/** The requests received so far, also those dropped. */
	public List<SecPKIRequest> getReceived()
	{
		return received;
	}

	/** The next n requests are read, but their connection is closed without an answer. */
	public void dropNext(int n)
	{
		toDrop.set(n);
	}

	@Override
	public void close() throws IOException
	{
		serverSocket.close();
	}

	private void serve()
	{
		while (!serverSocket.isClosed())
		{
			try (Socket socket = serverSocket.accept())
			{
				handle(new BufferedInputStream(socket.getInputStream()), socket.getOutputStream());
			}
			catch (Exception e)
			{
				// this connection failed (or the client refused the certificate); go on with the next
			}
		}
	}

	private void handle(InputStream in, OutputStream out) throws Exception
	{
		in.mark(2);
		boolean binary = in.read() == 0xAC;
		in.reset();
		if (binary)
		{
			SecPKIRequest request = (SecPKIRequest) new ObjectInputStream(in).readObject();
			if (take(request))
			{
				out.write(serialize(answer(request)));
			}
			out.flush();
			return;
		}
		String path = readLine(in).split(" ")[1];
		int length = 0;
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
		{
			if (line.toLowerCase().startsWith("content-length:"))
			{
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		byte[] body = new byte[length];
		new DataInputStream(in).readFully(body);
		if ("/SOAP".equals(path))
		{
			Matcher m = SOAP_REQUEST.matcher(new String(body, StandardCharsets.UTF_8));
			SecPKIRequest request = m.find() ? (SecPKIRequest) deserialize(Base64.getDecoder().decode(m.group(2))) : null;
			if (take(request))
			{
				SecPKIResponse response = answer(request);
				String soap = (0 == response.getStatusCode())
					? "<result><" + response.getClass().getName() + ">" + Base64.getEncoder().encodeToString(serialize(response))
						+ "</" + response.getClass().getName() + "></result>"
					: "<soapenv:Fault><faultcode>" + response.getStatusCode() + "</faultcode><faultstring>request failed</faultstring></soapenv:Fault>";
				soap = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soapenv:Body>" + soap + "</soapenv:Body></soapenv:Envelope>";
				respond(out, (0 == response.getStatusCode()) ? "200 OK" : "500 Internal Server Error", "text/xml; charset=utf-8",
					soap.getBytes(StandardCharsets.UTF_8));
			}
		}
		else
		{
			SecPKIRequest request = (SecPKIRequest) deserialize(body);
			if (take(request))
			{
				respond(out, "200 OK", "application/java-serialized-object", serialize(answer(request)));
			}
		}
		out.flush();
	}

	/** Records the request; false if it is to be dropped. */
	private boolean take(SecPKIRequest request)
	{
		received.add(request);
		return toDrop.getAndUpdate(n -> Math.max(0, n - 1)) == 0;
	}

	private static SecPKIResponse answer(SecPKIRequest request)
	{
		boolean hasDocuments = request instanceof ReqSign
			&& null != ((ReqSign) request).getDocumentSig() && ((ReqSign) request).getDocumentSig().length > 0;
		return new SecPKIResponse(hasDocuments ? 0 : STATUS_FAILED);
	}

	private static void respond(OutputStream out, String status, String contentType, byte[] body) throws IOException
	{
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
			+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n' && b >= 0; b = in.read())
		{
			if (b != '\r')
			{
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static byte[] serialize(Object object) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	private static Object deserialize(byte[] data) throws Exception
	{
		return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
	}
}
