package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import welroren.secpki.api.SecPKIRequest;

/**
 * Encodes SecPKI requests and responses: binary as Java serialization; in SOAP 1.1 as an element named
 * by the object's class holding the Base64 of its Java serialization, in Body/request (requests) or
 * Body/result (responses).
 */
final class SoapSerializer {
	static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private SoapSerializer() {
	}

	public static byte[] serialize(SecPKIRequest request) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(request);
		}
		return bytes.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException {
		return deserializeStream(new ByteArrayInputStream(data));
	}

	/** Reads one serialized object; the stream is left open. */
	public static Object deserializeStream(InputStream in) throws IOException {
		try {
			return new ObjectInputStream(in).readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown class in response: " + e.getMessage(), e);
		}
	}

	/** The whole HTTP request (header and SOAP envelope) that posts the request to the URL. */
	public static byte[] createSoapRequest(SecPKIRequest request, String soapUrl) throws IOException {
		byte[] envelope = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENVELOPE_NS + "\"><soapenv:Body><request>"
			+ "<" + request.getClass().getName() + ">" + Base64.encode(serialize(request))
			+ "</" + request.getClass().getName() + ">"
			+ "</request></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		URI uri = URI.create(soapUrl);
		String head = "POST " + uri.getRawPath() + " HTTP/1.1\r\n"
			+ "Host: " + uri.getHost() + ":" + uri.getPort() + "\r\n"
			+ "Content-Type: text/xml; charset=utf-8\r\n"
			+ "SOAPAction: \"\"\r\n"
			+ "Content-Length: " + envelope.length + "\r\n"
			+ "Connection: close\r\n\r\n";
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(head.getBytes(StandardCharsets.ISO_8859_1));
		data.write(envelope);
		return data.toByteArray();
	}

	/** The object in the element (named by its class, holding Base64 of its serialization). */
	public static Serializable fromSoapElement(Class<?> clazz, XmlElement element) throws IOException {
		String text = element.getText();
		Object object = deserialize(Base64.decode(null == text ? "" : text.trim()));
		if (!(object instanceof Serializable) || !clazz.isInstance(object))
			throw new IOException("The SOAP element " + element.getName() + " holds no " + clazz.getName());
		return (Serializable) object;
	}
}
