/*
 * Signs a short text with the 'ciudadano' alias through ArangiClient and validates it as 'xades'.
 * It covers three XAdES-BES variants, co-signing and countersigning with a second alias, and two
 * cases that must fail. The client and a Mozilla key store manager are created once, after the
 * servers start. sign() returns the raw XML bytes, and validate() takes the document only for
 * detached signatures.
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

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Firmas XAdES-BES (attached, detached y aFirma) a través de ArangiClient.
 */
class XadesBesSignatureTest {

	static final byte[] DOCUMENT = "Documento de prueba XAdES".getBytes(StandardCharsets.UTF_8);

	static ArangiClient client;
	static DeviceManager manager;

	@BeforeAll
	static void setUp() throws Exception {
		StubServers.start();
		manager = new MozillaKeyStoreManager();
		client = new ArangiClient("es", "ES");
	}

	@ParameterizedTest
	@ValueSource(strings = { "xades-bes-attached", "xades-bes-detached", "xades-bes-detached-aFirma" })
	void signAndValidate(String type) throws Exception {
		// Detached types need DOCUMENT at validation, while attached passes null. All three
		// variants report XAdES-BES.
		String result = validate(sign(type), type.contains("detached") ? DOCUMENT : null);
		assertTrue(result.contains("<signature_type>XAdES-BES</signature_type>"), result);
		assertTrue(result.contains("<valid>true</valid><result>0</result><result_message></result_message><date>"), result);
		assertTrue(result.contains("<common_name>MARÍA GARCÍA LÓPEZ - NIF 12345678Z</common_name>"), result);
	}

	@Test
	void coSign() throws Exception {
		// Co-signing a detached signature needs the document again; the second signer uses another
		// alias.
		byte[] coSigned = Util.decodeBase64(client.coSign(sign("xades-bes-detached"), DOCUMENT, manager, 
				"empleado-publico", null, "xades-bes-detached"));
		String result = validate(coSigned, DOCUMENT);
		// split gives one part more than there are matches, so two valid signatures give three
		// parts.
		assertEquals(2, result.split("<signature><valid>true</valid>").length - 1, result);
		assertTrue(result.contains("ANA SÁNCHEZ RUIZ"), result);
	}

	@Test
	void counterSign() throws Exception {
		byte[] signature = sign("xades-bes-attached");
		ArangiClientSignatureFactory factory = client.getClientSignatureFactory("xades-bes-attached");
		// The factory gets an empty options map before it is used.
		factory.setSignatureOptions(new HashMap<String, Object>());
		// The first certificate of the parsed signature is the one the countersignature is
		// attached to.
		Certificate signer = factory.getSignatureObject(signature).getCertificates()[0];
		byte[] counterSigned = Util.decodeBase64(factory.counterSign(signature, manager, "empleado-publico", signer));
		String result = validate(counterSigned, null);
		assertTrue(result.contains("<countersignatures><countersignature><valid>true</valid>"), result);
	}

	@Test
	void coSignWithAnotherDocumentFails() throws Exception {
		byte[] signature = sign("xades-bes-detached");
		// Co-signing with different document bytes fails with the "documents do not match"
		// message.
		SignatureException e = assertThrows(SignatureException.class, () -> client.coSign(signature, 
				"Otro documento".getBytes(StandardCharsets.UTF_8), manager, "empleado-publico", null, "xades-bes-detached"));
		assertEquals(new I18n(new Locale("es", "ES")).getString("error.documentos.no.coinciden"), e.getMessage());
	}

	@Test
	void changedAttachedDocumentIsInvalid() throws Exception {
		// In an attached signature the document appears in the XML as Base64.
		String xml = new String(sign("xades-bes-attached"), StandardCharsets.UTF_8);
		byte[] changed = DOCUMENT.clone();
		// Adds 1 to the first byte, turning 'D' (68) into 'E' (69); replacing its Base64 text
		// leaves the signature value untouched.
		changed[0]++;
		xml = xml.replace(Util.encodeBase64(DOCUMENT), Util.encodeBase64(changed));
		String result = validate(xml.getBytes(StandardCharsets.UTF_8), null);
		assertTrue(result.contains("<valid>false</valid><result>1</result>"), result);
	}

	private static byte[] sign(String type) throws Exception {
		// Besides the alias, the file name is passed on to signContent with the document.
		return Util.decodeBase64(client.signContent(DOCUMENT, manager, "ciudadano", "documento.txt", type));
	}

	private static String validate(byte[] signature, byte[] document) throws Exception {
		// Every variant validates with the same type, 'xades'.
		return client.getSignatureValidationResultXML(client.validateSignature(signature, document, "xades"));
	}
}
