/*
 * Signs a one-page PDF built in memory with OpenPDF through ArangiClient, then checks the
 * validation XML that ArangiClient returns, for the 'pdf' and 'pades-ltv' types and for inputs
 * that must fail. sign() and validate() each build a new client, so the state the tests share is
 * the key store manager and the servers started once in start(), plus the class-wide temporary
 * folder that holds the signature image. Each assertion looks for a substring of the XML and
 * passes the whole XML as its message, so a failure shows what came back.
 */
package es.dalnevo.arangi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.dalnevo.arangi.base.device.MozillaKeyStoreManager;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.util.I18n;
import es.dalnevo.arangi.stubs.StubServers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Firmas 'pdf' y 'pades-ltv' a través de ArangiClient, con los servidores sustitutos.
 */
public class PdfSignatureTest {

	/**
	 * pdf() writes this title into the document metadata, and changedByteIsInvalid looks for it in
	 * the signed bytes as a known place to alter.
	 */
	static final String TITLE = "Documento de prueba";

	static MozillaKeyStoreManager manager;
	/**
	 * Uses the same locale the clients are built with, so expected messages come from the bundle
	 * the client itself reads.
	 */
	static I18n i18n = new I18n(new Locale("es", "ES"));

	/**
	 * Static so that the static image() can write into it; one folder serves the whole class.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// Runs once, before any test signs; the manager created next is shared by all tests.
		StubServers.start();
		manager = new MozillaKeyStoreManager();
	}

	/** Firma 'pdf' visible, con imagen en la página 1 y sello de tiempos, y su validación. */
	@Test
	void pdfSignAndValidate() throws Exception {
		// The corners are strings: 100,500 to 300,600 is a 200x100 box on page 1, the same size as
		// the image drawn by image().
		Map<String, Object> options = new HashMap<String, Object>();
		options.put(ArangiClient.OPCION_IMAGE_PATH, image().getAbsolutePath());
		options.put(ArangiClient.OPCION_X_BOTTOM_LEFT, "100");
		options.put(ArangiClient.OPCION_Y_BOTTOM_LEFT, "500");
		options.put(ArangiClient.OPCION_X_TOP_RIGHT, "300");
		options.put(ArangiClient.OPCION_Y_TOP_RIGHT, "600");
		options.put(ArangiClient.OPCION_PAGE, "1");
		String xml = validate(sign("pdf", "ciudadano", options));
		assertTrue(xml.contains("<signature_type>pdf</signature_type>"), xml);
		assertTrue(xml.contains("<valid>true</valid>"), xml);
		// A plain 'pdf' signature gets a timestamp but no OCSP responses; the 'pades-ltv' test
		// asserts that the OCSP block is present.
		assertTrue(xml.contains("<timestamp>"), xml);
		assertFalse(xml.contains("<ocsps>"), xml);
	}

	/** Firma 'pades-ltv': sello de tiempos y respuesta OCSP que la validación lee de la firma. */
	@Test
	void padesLtvSignAndValidate() throws Exception {
		// Validated as 'pdf', yet the XML reports the detected type, pades-ltv, in signature_type.
		String xml = validate(sign("pades-ltv", "ciudadano", new HashMap<String, Object>()));
		assertTrue(xml.contains("<signature_type>pades-ltv</signature_type>"), xml);
		assertTrue(xml.contains("<valid>true</valid>"), xml);
		assertTrue(xml.contains("<timestamp>"), xml);
		assertTrue(xml.contains("<ocsps><ocsp><ocsp_certificate>"), xml);
	}

	/** Un byte cambiado en el rango firmado invalida la firma. */
	@Test
	void changedByteIsInvalid() throws Exception {
		Map<String, Object> options = new HashMap<String, Object>();
		// Signs without a timestamp, so the signed range is the only thing validation can reject,
		// and no timestamp may appear.
		options.put(ArangiClient.OPCION_FIRMAR_SIN_SELLO, Boolean.TRUE);
		byte[] signed = sign("pdf", "ciudadano", options);
		// ISO-8859-1 maps each byte to one char, so an index into text is the same index into
		// signed.
		String text = new String(signed, StandardCharsets.ISO_8859_1);
		// Turns the first 'D' of the title into 'd'. If the title is not found verbatim, indexOf
		// gives -1 and the write throws.
		signed[text.indexOf(TITLE)] = 'd';
		String xml = validate(signed);
		// Result 1 is the code the other tests get when a signature no longer matches its
		// document.
		assertTrue(xml.contains("<valid>false</valid><result>1</result>"), xml);
		assertFalse(xml.contains("<timestamp>"), xml);
	}

	/** Un fichero de texto no se puede firmar como PDF. */
	@Test
	void textIsNoPdf() {
		ArangiClient client = new ArangiClient("es", "ES");
		client.setUrlTSA("http://localhost:8318/tsa");
		// Plain text passed with type 'pdf'; the expected message is looked up by its key, so a
		// change in the bundle text does not break the test.
		SignatureException e = assertThrows(SignatureException.class, () -> client.signContent(
				"Esto no es un PDF".getBytes(StandardCharsets.UTF_8), manager, "ciudadano", null, "pdf"));
		assertEquals(i18n.getString("error.pdf.mal.formado"), e.getMessage());
	}

	/** PAdES-LTV necesita el OCSP de la CA del firmante, que debe ser de confianza. */
	@Test
	void padesLtvForeignCa() {
		SignatureException e = assertThrows(SignatureException.class, 
				() -> sign("pades-ltv", "ajena", new HashMap<String, Object>()));
		assertEquals(i18n.getString("error.no.ca.confianza"), e.getMessage());
	}

	/**
	 * A new client on each call keeps the options of one test from reaching another. The Base64
	 * result is decoded to the raw signed PDF.
	 */
	static byte[] sign(String type, String alias, Map<String, Object> options) throws Exception {
		ArangiClient client = new ArangiClient("es", "ES");
		client.setUrlTSA("http://localhost:8318/tsa");
		client.setOpciones(options);
		return Util.decodeBase64(client.signContent(pdf(), manager, alias, null, type));
	}

	static String validate(byte[] signed) throws Exception {
		ArangiClient client = new ArangiClient("es", "ES");
		// validateSignature returns an object that getSignatureValidationResultXML turns into the
		// XML the tests search.
		return client.getSignatureValidationResultXML(client.validateSignature(signed, "pdf"));
	}

	/** PDF de una página hecho con OpenPDF. */
	static byte[] pdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		// The writer must be bound to the document before open(); the title is set before open()
		// as well.
		PdfWriter.getInstance(document, out);
		document.addTitle(TITLE);
		document.open();
		document.add(new Paragraph("Contenido del documento que se firma."));
		// close() finishes writing the PDF into out, so toByteArray() must come after it.
		document.close();
		return out.toByteArray();
	}

	/** Imagen PNG de la firma visible: un rectángulo azul con un aspa roja. */
	static File image() throws Exception {
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 200, 100);
		g.setColor(Color.RED);
		// The two diagonals run corner to corner; in a 200x100 image the last pixel is 199,99.
		g.drawLine(0, 0, 199, 99);
		g.drawLine(0, 99, 199, 0);
		// Releases the graphics context before the image is written.
		g.dispose();
		// The name is fixed, so each call overwrites the same file in the shared folder.
		File file = new File(dir, "firma.png");
		ImageIO.write(image, "png", file);
		return file;
	}
}
