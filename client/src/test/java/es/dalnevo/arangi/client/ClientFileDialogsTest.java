/*
 * Drives the client's file choosers with DialogAnswerer, which answers each dialog in turn with
 * queued files and records the titles shown. The test signs a document, writes that signature to
 * disk, co-signs it, and then validates both signatures.
 */
package es.dalnevo.arangi.client;

import static es.dalnevo.arangi.client.DialogAnswerer.answer;
import static es.dalnevo.arangi.client.DialogAnswerer.file;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.filter.ArangiClientFilter;
import es.dalnevo.arangi.stubs.StubServers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Los cuadros de selección de ficheros de ArangiClient: firmar y cofirmar los ficheros que elige el usuario.
 */
class ClientFileDialogsTest {

	/**
	 * Static, so the same temporary directory is shared across the class.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void startServers() {
		StubServers.start();
	}

	@Test
	void signFileAndCoSignAskForTheirFiles() throws Exception {
		File document = new File(dir, "contrato.txt");
		Files.writeString(document.toPath(), "Contrato de prueba");
		File signature = new File(dir, "contrato.xsig");
		ArangiClient client = new ArangiClient("es", "ES");
		client.setMostrarSeleccionSiSoloUno(false);
		ArangiClientFilter filter = new ArangiClientFilter();
		// Only the certificate with this serial number can be chosen for signing.
		filter.addSerialNumberFilterRule("2b1a2fee4285f578");
		String coSigned;
		// Answers are used in order: the document for signFile, then the signature and the
		// document for coSign.
		try (DialogAnswerer answerer = answer(file(document), file(signature), file(document))) {
			// signFile returns Base64, which is decoded and saved where the second dialog will
			// pick it up.
			Util.saveFile(signature, Util.decodeBase64(client.signFile(filter, "contrato", "xades-bes-detached")));
			coSigned = client.coSign(filter, "contrato", "xades-bes-detached");
			assertEquals(List.of("Elegir el documento a firmar", "Elegir la firma", "Elegir el documento que originó la firma"), 
					answerer.shown.stream().map(DialogAnswerer.Shown::title).toList());
		}
		String xml = SignatureAppletTest.validate("xades", coSigned, "Contrato de prueba");
		// Splitting on the marker gives one more piece than the number of matches. For example,
		// two matches give three pieces, so the result 2 means both signatures are valid.
		assertEquals(2, xml.split("<valid>true</valid>").length - 1, xml);
		// With no answers queued, no file is chosen, and signFile is expected to raise
		// NoDocumentToSignException.
		try (DialogAnswerer answerer = answer()) {
			assertThrows(NoDocumentToSignException.class, () -> client.signFile(filter, "contrato", "xades-bes-detached"));
		}
	}
}
