/*
 * Signs a short UTF-8 text through ArangiClient with the Mozilla key store manager, as detached
 * 'pkcs7' or as 'cms' that carries the document, then checks the validation XML or the exception
 * for each case. One client and one manager are created once, after the servers start, and are
 * shared by every test; the manager is closed once all tests have run. sign() returns DER bytes. A
 * detached signature validates only when its document is passed alongside, either as bytes or as a
 * file in the temporary folder that each test gets.
 */
package es.dalnevo.arangi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.dalnevo.arangi.base.device.MozillaKeyStoreManager;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.exception.SignatureFormatException;
import es.dalnevo.arangi.client.signature.Pkcs7SignatureFactory;
import es.dalnevo.arangi.client.util.I18n;
import es.dalnevo.arangi.stubs.StubServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Firmas pkcs7 (detached) y cms (con el documento incluido) a través de ArangiClient, con el
 * almacén de Mozilla y los servidores de los sustitutos.
 */
class Pkcs7CmsSignatureTest {

	/**
	 * The trailing newline is part of the signed bytes, so any copy used for detached validation
	 * must keep it.
	 */
	static final byte[] DOCUMENT = "Documento de prueba para firmar\n".getBytes(StandardCharsets.UTF_8);

	static ArangiClient client;
	static MozillaKeyStoreManager manager;

	/**
	 * An instance field, so each test gets a folder of its own.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		StubServers.start();
		client = new ArangiClient("es", "ES");
		manager = new MozillaKeyStoreManager();
	}

	@AfterAll
	static void tearDown() {
		// Released once, after the last test that signs with it.
		manager.close();
	}

	/** Firma con el alias y el tipo y devuelve la firma en DER. */
	static byte[] sign(String alias, String type) throws Exception {
		// The null argument is passed on unchanged; the Base64 result is decoded to DER.
		return Util.decodeBase64(client.signContent(DOCUMENT, manager, alias, null, type));
	}

	@Test
	void pkcs7DetachedValidatesWithItsFile() throws Exception {
		File signature = dir.resolve("firma.p7s").toFile();
		File document = dir.resolve("documento.txt").toFile();
		// The signature and the document go to separate files, and validateSignature(File, File,
		// type) reads both.
		Util.saveFile(signature, sign("ciudadano", "pkcs7"));
		Util.saveFile(document, DOCUMENT);

		String xml = client.getSignatureValidationResultXML(client.validateSignature(signature, document, "pkcs7"));

		assertTrue(xml.contains("<signature_type>pkcs7</signature_type>"), xml);
		assertTrue(xml.contains("<valid>true</valid>"), xml);
		// Checks the date format: two-digit day and month, a four-digit year, then hours and
		// minutes.
		assertTrue(xml.matches(".*<signature>.*<date>\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d</date>.*"), xml);
		// The signer's certificate is recognised by type and its NIF is read out.
		assertTrue(xml.contains("<type>Certificado de ciudadano</type><nif>12345678Z</nif>"), xml);
	}

	@Test
	void attachedPkcs7ContainsTheDocument() throws Exception {
		// Built with the factory directly because the client's 'pkcs7' type is detached. With
		// true, the signature validates without a separate document.
		byte[] signature = Util.decodeBase64(new Pkcs7SignatureFactory(true, new I18n(new Locale("es", "ES")))
				.sign(DOCUMENT, manager, "ciudadano", null));

		String xml = client.getSignatureValidationResultXML(client.validateSignature(signature, "pkcs7"));

		assertTrue(xml.contains("<valid>true</valid>"), xml);
	}

	@Test
	void cmsContainsTheDocument() throws Exception {
		String xml = client.getSignatureValidationResultXML(client.validateSignature(sign("ciudadano", "cms"), "cms"));

		assertTrue(xml.contains("<signature_type>cms</signature_type>"), xml);
		assertTrue(xml.contains("<valid>true</valid>"), xml);
		assertTrue(xml.contains("<type>Certificado de ciudadano</type>"), xml);
	}

	@Test
	void anotherDocumentDoesNotMatch() throws Exception {
		String xml = client.getSignatureValidationResultXML(client.validateSignature(
				sign("ciudadano", "pkcs7"), "otro documento".getBytes(StandardCharsets.UTF_8), "pkcs7"));

		assertTrue(xml.contains("<valid>false</valid><result>1</result>"
				+ "<result_message>La firma no se corresponde con el documento firmado</result_message>"), xml);
	}

	@Test
	void pkcs7WithoutItsDocumentIsRejected() throws Exception {
		byte[] signature = sign("ciudadano", "pkcs7");

		SignatureFormatException e = assertThrows(SignatureFormatException.class,
				() -> client.validateSignature(signature, "pkcs7"));

		// The text sits two causes deep: the thrown exception wraps one that wraps the exception
		// carrying the message.
		assertEquals("La firma no contiene el documento firmado: debe indicarse para validarla",
				e.getCause().getCause().getMessage());
	}

	@Test
	void fileThatIsNoSignatureIsRejected() throws Exception {
		File notASignature = dir.resolve("texto.txt").toFile();
		// A plain text file given as 'cms'. Only the type of the innermost cause checked here is
		// asserted.
		Files.write(notASignature.toPath(), DOCUMENT);

		SignatureFormatException e = assertThrows(SignatureFormatException.class,
				() -> client.validateSignature(notASignature, "cms"));

		assertTrue(e.getCause().getCause() instanceof SignatureException, String.valueOf(e.getCause().getCause()));
	}

	@Test
	void revokedCertificateIsReported() throws Exception {
		// Signing with this alias succeeds; the revocation shows only at validation, as result 4.
		String xml = client.getSignatureValidationResultXML(client.validateSignature(sign("revocado", "cms"), "cms"));

		assertTrue(xml.contains("<valid>false</valid><result>4</result>"), xml);
	}

	@Test
	void unknownAliasIsReported() {
		SignatureException e = assertThrows(SignatureException.class, () -> sign("no-existe", "cms"));

		// The failure happens while signing, and the message names the alias.
		assertEquals("No se encuentra el alias no-existe en el dispositivo", e.getMessage());
	}
}
