/*
 * Exercises XAdES-T and XAdES-XL signing through ArangiClient: each test signs a fixed document,
 * validates the result, and searches the validation XML for the signature type, validity flags,
 * the timestamp authority's certificate name and, for XL, an embedded OCSP response. The stub
 * servers and the device manager are created once for the whole class. A fresh client pointing at
 * the local TSA is built before every test. The sign and validate helpers chain Base64 decoding of
 * the signature with validation against the same document.
 */
package es.dalnevo.arangi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.device.MozillaKeyStoreManager;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.signature.ArangiClientSignatureFactory;
import es.dalnevo.arangi.client.util.I18n;
import es.dalnevo.arangi.stubs.StubServers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Firmas XAdES-T y XAdES-XL a través de ArangiClient, con la TSA y el OCSP sustitutos.
 */
class XadesTXlSignatureTest {

	static final byte[] DOCUMENT = "Documento de prueba XAdES-T y XL".getBytes(StandardCharsets.UTF_8);
	/**
	 * Fragment of the validation XML that names the stub TSA certificate; counting its occurrences
	 * counts the timestamps in a signature.
	 */
	static final String TSA = "<timestamp><timestamp_certificate><common_name>Arangi TSA Pruebas</common_name>";
	/**
	 * Spanish messages used to check the exact text of the thrown exceptions.
	 */
	static final I18n I18N = new I18n(new Locale("es", "ES"));

	static DeviceManager manager;
	ArangiClient client;

	@BeforeAll
	static void setUpServers() throws Exception {
		// The stub servers must be running before any test signs, since every signature asks the
		// TSA on localhost for a timestamp.
		StubServers.start();
		manager = new MozillaKeyStoreManager();
	}

	@BeforeEach
	void setUp() {
		// A new client per test keeps the TSA URL changes made by the failure tests from reaching
		// later tests.
		client = new ArangiClient("es", "ES");
		client.setUrlTSA("http://localhost:8318/tsa");
	}

	@ParameterizedTest
	@ValueSource(strings = { "xades-t-attached", "xades-t-detached" })
	void signAndValidateT(String type) throws Exception {
		String result = validate(sign(type), DOCUMENT);
		assertTrue(result.contains("<signature_type>XAdES-T</signature_type>"), result);
		assertTrue(result.contains("<valid>true</valid>"), result);
		assertTrue(result.contains(TSA), result);
	}

	@ParameterizedTest
	@ValueSource(strings = { "xades-xl-attached", "xades-xl-detached" })
	void signAndValidateXL(String type) throws Exception {
		String result = validate(sign(type), DOCUMENT);
		assertTrue(result.contains("<signature_type>XAdES-X-L</signature_type>"), result);
		assertTrue(result.contains("<valid>true</valid>"), result);
		assertTrue(result.contains(TSA), result);
		assertTrue(result.contains("<ocsps><ocsp><ocsp_certificate>"), result);
	}

	@ParameterizedTest
	@ValueSource(strings = { "xades-t-detached", "xades-xl-attached" })
	void coSign(String type) throws Exception {
		// The co-signature comes from a second alias over the signature made by "ciudadano", so
		// validation should report two signers.
		byte[] coSigned = Util.decodeBase64(client.coSign(sign(type), DOCUMENT, manager, "empleado-publico", null, type));
		String result = validate(coSigned, DOCUMENT);
		// Counting by split: two markers inside the text give three pieces, and 3 - 1 = 2.
		assertEquals(2, result.split("<signature><valid>true</valid>").length - 1, result);
		assertEquals(2, result.split(TSA).length - 1, result);
	}

	@ParameterizedTest
	@ValueSource(strings = { "xades-t-attached", "xades-xl-detached" })
	void counterSign(String type) throws Exception {
		byte[] signature = sign(type);
		ArangiClientSignatureFactory factory = client.getClientSignatureFactory(type);
		// The factory gets its TSA URL and an empty options map directly before counterSign.
		factory.setUrlTSA("http://localhost:8318/tsa");
		factory.setSignatureOptions(new HashMap<String, Object>());
		// The first certificate of the existing signature is the signer being countersigned.
		Certificate signer = factory.getSignatureObject(signature).getCertificates()[0];
		byte[] counterSigned = Util.decodeBase64(factory.counterSign(signature, manager, "empleado-publico", signer));
		String result = validate(counterSigned, DOCUMENT);
		assertTrue(result.contains("<countersignatures><countersignature><valid>true</valid>"), result);
		// Two timestamps are expected, one on the original signature and one on the
		// countersignature.
		assertEquals(2, result.split(TSA).length - 1, result);
	}

	@Test
	void signWithoutTSAFails() {
		// Port 8317 is not the stub TSA port, so signing fails with the generic message and an
		// IOException two causes down.
		client.setUrlTSA("http://localhost:8317/tsa");
		SignatureException e = assertThrows(SignatureException.class, () -> sign("xades-t-attached"));
		assertEquals(I18N.getString("error.firmando"), e.getMessage());
		assertTrue(e.getCause().getCause() instanceof IOException, String.valueOf(e.getCause().getCause()));
	}

	@Test
	void malformedTSAUrlFails() {
		// A URL with no protocol gives the malformed-URL message instead of the generic signing
		// error.
		client.setUrlTSA("tsa sin protocolo");
		SignatureException e = assertThrows(SignatureException.class, () -> sign("xades-xl-detached"));
		assertEquals(I18N.getString("error.url.tsa.mal.formada"), e.getMessage());
	}

	private byte[] sign(String type) throws Exception {
		return Util.decodeBase64(client.signContent(DOCUMENT, manager, "ciudadano", "documento.txt", type));
	}

	private String validate(byte[] signature, byte[] document) throws Exception {
		return client.getSignatureValidationResultXML(client.validateSignature(signature, document, "xades"));
	}
}
