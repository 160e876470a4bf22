/*
 * Drives the signature and validation applets through the public methods a page would call. host()
 * gives each applet an AppletStub that answers with null and then runs init(). Any dialog the
 * applet opens is answered by a DialogAnswerer held in try-with-resources; its list of shown
 * dialogs lets a test check titles, messages and options, and closing it stops the answering
 * thread. Store, filter and display settings are set on the applet before sign() and stay across
 * later sign() calls until resetFilter(). Every signature made is then checked with the validation
 * applet.
 */
package es.dalnevo.arangi.client;

import static es.dalnevo.arangi.client.DialogAnswerer.answer;
import static es.dalnevo.arangi.client.DialogAnswerer.choose;
import static es.dalnevo.arangi.client.DialogAnswerer.file;
import static es.dalnevo.arangi.client.DialogAnswerer.press;
import static es.dalnevo.arangi.client.DialogAnswerer.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.stubs.StubServers;

import java.applet.Applet;
import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El applet de firma a través de sus métodos públicos, como lo usa una página, contestando sus
 * diálogos desde la prueba; sus firmas se comprueban con el applet de validación.
 */
@SuppressWarnings("removal")
class SignatureAppletTest {

	/**
	 * The label of the Windows store certificate as listShown returns it: store name in braces,
	 * then the common name.
	 */
	static final String SELLO = "{IExplorer}: SELLO ELECTRÓNICO DE LA AGENCIA DE SERVICIOS DIGITALES";

	/**
	 * Static and shared by all tests; the tests write files with fixed names into it.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void startServers() {
		StubServers.start();
	}

	/** Aloja el applet como el navegador, sin parámetros (español), y lo inicia */
	static <A extends Applet> A host(A applet) {
		// A dynamic proxy implements each AppletStub method by returning null, so each parameter
		// lookup gives null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(), 
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> null));
		// init() runs after setStub, once the stub is in place.
		applet.init();
		return applet;
	}

	/** Valida la firma (Base64) con el applet de validación y devuelve el XML del resultado */
	static String validate(String type, String signatureB64, String detached) {
		// A new applet for each validation, so no setting from an earlier call carries over.
		ArangiClientValidationApplet applet = host(new ArangiClientValidationApplet());
		applet.setSignatureType(type);
		applet.setSignatureContentBase64(signatureB64);
		// Detached content is set only for detached signatures; otherwise the signature is
		// validated alone.
		if (detached != null) {
			applet.setDetachedContent(detached);
		}
		return applet.validateSignature();
	}

	/** Applet que firma con el único certificado del almacén de Windows sin mostrar la lista */
	static ArangiClientSignatureApplet signingWithSello(String signatureType) {
		ArangiClientSignatureApplet applet = host(new ArangiClientSignatureApplet());
		applet.setSignatureType(signatureType);
		// With only the Windows store and no list shown for a single certificate, sign() runs with
		// no dialog, as piecesJoinToTheSignature asserts.
		applet.useOnlyIExplorerKeystore();
		applet.setMostrarSeleccionSiSoloUno(false);
		return applet;
	}

	/** Firma, cancela la lista de certificados y devuelve las etiquetas que mostró (sin fecha ni posición) */
	static List<String> listShown(ArangiClientSignatureApplet applet) throws Exception {
		// answer() with no answers: the certificate list gets the value 0 with nothing chosen,
		// which the applet treats as the user cancelling, so sign() returns null.
		try (DialogAnswerer answerer = answer()) {
			assertNull(applet.sign());
			assertEquals("El usuario ha cancelado la firma", applet.getError());
			assertEquals("Elegir el certificado de firma", answerer.shown.get(0).title());
			// Each label is cut at the first " [", so "X [...]" becomes "X". A label without " ["
			// would make indexOf give -1 and substring throw.
			return answerer.shown.get(0).options().stream().map(l -> l.substring(0, l.indexOf(" ["))).toList();
		}
	}

	@Test
	void tokenCertificateAsksThePinAgainAfterAWrongOne() throws Exception {
		ArangiClientSignatureApplet applet = host(new ArangiClientSignatureApplet());
		// With both software stores disabled, only PKCS#11 certificates are offered.
		applet.disableMozillaKeystore();
		applet.disableIExplorerKeystore();
		applet.setContentToSign("Hola mundo", "documento");
		String signature;
		// Four dialogs in this order: choose the certificate, type a wrong PIN, press OK on the
		// error message, type the right PIN.
		try (DialogAnswerer answerer = answer(choose("PÉREZ MARTÍN"), type("0000"), press(JOptionPane.OK_OPTION), type("1234"))) {
			signature = applet.sign();
			// Exactly four shows that no PIN prompt follows the correct PIN.
			assertEquals(4, answerer.shown.size(), answerer.shown.toString());
			assertTrue(answerer.shown.get(1).message().startsWith("Escriba el PIN de la tarjeta"));
			assertEquals("El PIN es incorrecto", answerer.shown.get(2).message());
		}
		// Validated after the answerer has closed; no dialog is involved.
		String xml = validate("xades", signature, null);
		assertTrue(xml.contains("<valid>true</valid>") && xml.contains("<type>DNI electrónico</type>"), xml);
	}

	@Test
	void cancellingThePinGivesUpTheSignature() throws Exception {
		ArangiClientSignatureApplet applet = host(new ArangiClientSignatureApplet());
		applet.disableMozillaKeystore();
		applet.disableIExplorerKeystore();
		// With no list for a single certificate, the first dialog is the PIN prompt. Cancelling it
		// brings a confirmation at index 1, answered yes.
		applet.setMostrarSeleccionSiSoloUno(false);
		applet.setContentToSign("Hola mundo", "documento");
		try (DialogAnswerer answerer = answer(press(JOptionPane.CANCEL_OPTION), press(JOptionPane.YES_OPTION))) {
			assertNull(applet.sign());
			assertEquals("No ha escrito el PIN. ¿Desea cancelar?", answerer.shown.get(1).message());
		}
		// Giving up the PIN ends as a failure to open the card, read after the answerer is closed.
		assertEquals("No se ha podido abrir la tarjeta", applet.getError());
	}

	@Test
	void piecesJoinToTheSignature() throws Exception {
		ArangiClientSignatureApplet applet = signingWithSello("cms");
		// 6000 random bytes encode to 8000 Base64 characters, and the attached 'cms' signature is
		// longer still, so it cannot fit in one piece.
		byte[] content = new byte[6000];
		new Random().nextBytes(content);
		applet.setContentToSignBase64(Util.encodeBase64(content), "documento");
		try (DialogAnswerer answerer = answer()) {
			// sign() returns the whole signature; signReturnStream() signs again and keeps the
			// result to be read piece by piece.
			String whole = applet.sign();
			applet.signReturnStream();
			StringBuilder joined = new StringBuilder();
			int pieces = 0;
			// The loop stops at the first empty piece, and pieces counts each non-empty piece
			// read.
			for (String piece = applet.getResultPiece(); !piece.isEmpty(); piece = applet.getResultPiece(), pieces++) {
				joined.append(piece);
			}
			assertTrue(pieces > 1);
			// Las dos firmas sólo difieren en la hora de firma y en el valor de firma
			assertEquals(whole.length(), joined.length());
			assertTrue(validate("cms", joined.toString(), null).contains("<valid>true</valid>"));
			// No dialog at all: the certificate is taken without a list.
			assertTrue(answerer.shown.isEmpty(), answerer.shown.toString());
		}
	}

	@Test
	void signsTheFileChosenWithGetPathAndSavesTheSignature() throws Exception {
		File document = new File(dir, "contrato.txt");
		Files.writeString(document.toPath(), "Contrato de prueba");
		File saved = new File(dir, "contrato.xsig");
		ArangiClientSignatureApplet applet = signingWithSello("xades-bes-detached");
		// Two file dialogs answered in order: the first supplies the path returned by getPath(),
		// the second the place where save() writes.
		try (DialogAnswerer answerer = answer(file(document), file(saved))) {
			applet.setFileToSign(applet.getPath(), "contrato");
			// save() receives the result of sign(); both run inside the try so the second chooser
			// is still answered.
			assertTrue(applet.save(applet.sign()));
			assertEquals(List.of("Elegir un fichero", "Elegir dónde guardar"), 
					answerer.shown.stream().map(DialogAnswerer.Shown::title).toList());
		}
		ArangiClientValidationApplet validation = host(new ArangiClientValidationApplet());
		// The signature is detached, so validation reads both the saved signature and the original
		// document from disk.
		validation.setSignatureFile(saved.getPath());
		validation.setDetachedFile(document.getPath());
		String xml = validation.validateSignature();
		assertTrue(xml.contains("<valid>true</valid>") && xml.contains("SELLO ELECTRÓNICO"), xml);
	}

	@Test
	void coSignsAndThenCounterSignsTheChosenSignature() throws Exception {
		ArangiClientSignatureApplet applet = signingWithSello("xades-bes-attached");
		applet.setContentToSign("Hola mundo", "documento");
		// The first signature is made with no dialog and becomes the content for coSign.
		// resetFilter() lifts the Windows-only restriction, so the later lists offer other
		// certificates.
		applet.setSignatureContentBase64(applet.sign());
		applet.resetFilter();
		// Three answers: coSign's certificate, the signature to countersign, then the
		// countersigning certificate.
		try (DialogAnswerer answerer = answer(choose("MARÍA GARCÍA"), choose("SELLO"), choose("ANA SÁNCHEZ"))) {
			applet.setSignatureContentBase64(applet.coSign());
			applet.counterSignReturnStream();
			assertEquals("Elegir la firma a contrafirmar", answerer.shown.get(1).title());
			// Two options: the original signature and the co-signature just added.
			assertEquals(2, answerer.shown.get(1).options().size());
		}
		StringBuilder signature = new StringBuilder();
		// counterSignReturnStream() left its result as pieces; they are joined until the empty
		// piece.
		for (String piece = applet.getResultPiece(); !piece.isEmpty(); piece = applet.getResultPiece()) {
			signature.append(piece);
		}
		String xml = validate("xades", signature.toString(), null);
		// split gives one part more than there are matches, so three valid signatures give four
		// parts.
		assertEquals(3, xml.split("<valid>true</valid>").length - 1, xml);
		// The order in the XML is the seal's signature holding ANA SÁNCHEZ's countersignature,
		// then the co-signature by MARÍA GARCÍA.
		assertTrue(xml.matches(".*SELLO ELECTRÓNICO.*<countersignature>.*ANA SÁNCHEZ.*</countersignature>.*MARÍA GARCÍA.*"), xml);
	}

	@Test
	void coSignUsesTheTsaSetOnTheApplet() throws Exception {
		ArangiClientSignatureApplet applet = signingWithSello("xades-t-attached");
		applet.setContentToSign("Hola mundo", "documento");
		try (DialogAnswerer answerer = answer()) {
			applet.setSignatureContentBase64(applet.sign());
			// Changed only after the first signature is made; the malformed URL makes coSign
			// return null.
			applet.setUrlTSA("tsa.no.es.una.url");
			assertNull(applet.coSign());
		}
		assertEquals("La URL del servidor de sello de tiempos es incorrecta", applet.getError());
	}

	@Test
	void signsWithTheAppleKeystore() throws Exception {
		File keystores = new File(dir, "apple");
		keystores.mkdir();
		// The same .p12 file is copied as apple.p12 into a folder of its own, and the property
		// names that folder.
		Files.copy(new File("stubs/keystores/windows.p12").toPath(), new File(keystores, "apple.p12").toPath());
		System.setProperty("arangi.stubs.keystores", keystores.getPath());
		try (DialogAnswerer answerer = answer()) {
			ArangiClientSignatureApplet applet = host(new ArangiClientSignatureApplet());
			applet.setSignatureType("xades-bes-attached");
			applet.setContentToSign("Hola mundo", "documento");
			applet.setMostrarSeleccionSiSoloUno(false);
			String xml = validate("xades", applet.sign(), null);
			assertTrue(xml.contains("<valid>true</valid>") && xml.contains("SELLO ELECTRÓNICO"), xml);
			// No dialog is shown, so the certificate is taken without a list.
			assertTrue(answerer.shown.isEmpty(), answerer.shown.toString());
		} finally {
			// Cleared in finally so later tests do not see this folder even when an assertion
			// fails.
			System.clearProperty("arangi.stubs.keystores");
		}
	}

	@Test
	void filtersChangeTheCertificateListAndCancellingIsAnError() throws Exception {
		ArangiClientSignatureApplet applet = host(new ArangiClientSignatureApplet());
		applet.setContentToSign("Hola mundo", "documento");
		List<String> all = listShown(applet);
		// Nine labels with every store enabled. The Base64 error stack names the cancellation
		// exception.
		assertEquals(9, all.size(), all.toString());
		assertTrue(all.containsAll(List.of(SELLO, "{PKCS#11_1}: PÉREZ MARTÍN, JUAN (FIRMA)", 
				"{mozilla}: MARC PUIG SERRA - NIF 78901234X")), all.toString());
		assertTrue(new String(Util.decodeBase64(applet.getPilaError())).contains("SignatureCancelledByUserException"));

		applet.allKeyUsagesFilter(true);
		// With all key usages allowed, a certificate marked for encryption joins the list.
		assertTrue(listShown(applet).contains("{mozilla}: ELENA TORRES BLANCO - NIF 67890123B (CIFRADO)"));

		applet.resetFilter();
		// Subject rules add up: one rule gives 3 certificates and a second gives 4, so a
		// certificate that matches either rule is listed.
		applet.addSubjectDNFilterRule("O=DALNEVO SOLUCIONES SL");
		assertEquals(3, listShown(applet).size());
		applet.addSubjectDNFilterRule("O=AGENCIA DE SERVICIOS DIGITALES");
		assertEquals(4, listShown(applet).size());
		// Keeps the two subject rules; with Mozilla off, only the seal is left.
		applet.disableMozillaKeystore();
		assertEquals(List.of(SELLO), listShown(applet));

		// resetFilter() before each new rule keeps earlier rules out of the count.
		applet.resetFilter();
		applet.addIssuerDNFilterRule("CN=Otra CA Raiz Pruebas");
		assertEquals(List.of("{mozilla}: MARC PUIG SERRA - NIF 78901234X"), listShown(applet));

		applet.resetFilter();
		applet.addSerialNumberFilterRule("2b1a2fee4285f578");
		assertEquals(List.of("{mozilla}: MARÍA GARCÍA LÓPEZ - NIF 12345678Z"), listShown(applet));

		applet.resetFilter();
		applet.useOnlyIExplorerKeystore();
		assertEquals(List.of(SELLO), listShown(applet));
		applet.resetFilter();
		applet.useOnlyMozillaKeystore();
		// Mozilla alone gives 7 of the 9 labels. Disabling Windows and PKCS#11 also leaves 7, so
		// those two stores hold the other 2.
		assertEquals(7, listShown(applet).size());
		applet.resetFilter();
		applet.disableIExplorerKeystore();
		applet.disablePkcs11Keystores();
		assertEquals(7, listShown(applet).size());
	}
}
