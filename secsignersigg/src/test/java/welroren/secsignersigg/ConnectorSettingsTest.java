/*
 * Fills a settings object, stores it to bytes and loads them into a fresh instance. The test then
 * checks that both are equal, that the byte arrays come back unchanged, and that a byte array can
 * be cleared again.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** Connector settings survive Properties.store and load. */
class ConnectorSettingsTest {
	@Test
	void storedSettingsLoadBackEqual() throws Exception {
		ConnectorSettings settings = new ConnectorSettings();
		// A new instance starts inactive and has no stored certificate.
		assertFalse(settings.isConnectorActive());
		assertNull(settings.getAllowedConnectorTlsCertDer());

		settings.setConnectorActive(true);
		settings.setConnectorUrl("https://localhost:8443/connector");
		settings.setMandantId("m1");
		// A zero and negative bytes are included, so the stored form must keep the full byte
		// range.
		settings.setAllowedConnectorTlsCertDer(new byte[] {0x30, (byte) 0x82, 0, -1});
		settings.setTlsClientAuthKeyBase64(new byte[] {1, 2, 3});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		settings.store(out, null);

		ConnectorSettings loaded = new ConnectorSettings();
		loaded.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(settings, loaded);
		assertTrue(loaded.isConnectorActive());
		assertEquals("m1", loaded.getMandantId());
		assertArrayEquals(new byte[] {0x30, (byte) 0x82, 0, -1}, loaded.getAllowedConnectorTlsCertDer());
		assertArrayEquals(new byte[] {1, 2, 3}, loaded.getTlsClientAuthKeyBase64());

		// Setting null clears the loaded value again.
		loaded.setAllowedConnectorTlsCertDer(null);
		assertNull(loaded.getAllowedConnectorTlsCertDer());
	}
}
