/*
 * Validates a detached XAdES-BES signature through the validation applet, hosted with
 * SignatureAppletTest.host, first against the signed content and then against other content. It
 * also checks that validating with nothing set returns null and leaves the stack trace as the
 * error.
 */
package es.dalnevo.arangi.client;

import static es.dalnevo.arangi.client.SignatureAppletTest.host;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.dalnevo.arangi.base.device.MozillaKeyStoreManager;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.stubs.StubServers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * El applet de validación a través de sus métodos públicos, como lo usa una página.
 */
class ValidationAppletTest {

	@BeforeAll
	static void startServers() {
		StubServers.start();
	}

	@Test
	void validatesTheSignatureContentAgainstTheDetachedContent() throws Exception {
		// The signature comes straight from ArangiClient; the applet receives it as decoded text,
		// not as Base64.
		String signature = new ArangiClient("es", "ES").signContent("Hola mundo".getBytes(), 
				new MozillaKeyStoreManager(), "ciudadano", "documento", "xades-bes-detached");
		ArangiClientValidationApplet applet = host(new ArangiClientValidationApplet());
		applet.setSignatureContent(new String(Util.decodeBase64(signature)));
		applet.setDetachedContent("Hola mundo");
		String xml = applet.validateSignature();
		assertTrue(xml.contains("<valid>true</valid><result>0</result>"), xml);
		// Only the detached content changes on the same applet; the signature set earlier stays
		// and no longer matches, giving result 1.
		applet.setDetachedContentBase64(Util.encodeBase64("Adiós mundo".getBytes()));
		xml = applet.validateSignature();
		assertTrue(xml.contains("<valid>false</valid><result>1</result><result_message>La firma no se corresponde"), xml);
	}

	@Test
	void nothingToValidateGivesNullAndTheStackTrace() {
		ArangiClientValidationApplet applet = host(new ArangiClientValidationApplet());
		assertNull(applet.validateSignature());
		String error = applet.getError();
		// getError() holds the whole stack trace: the exception class and message first, then the
		// frames, including validateSignature.
		assertTrue(error.startsWith("es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException: "
				+ "No se ha indicado la firma a validar"), error);
		assertTrue(error.contains("\tat es.dalnevo.arangi.client.ArangiClientValidationApplet.validateSignature("), error);
	}
}
