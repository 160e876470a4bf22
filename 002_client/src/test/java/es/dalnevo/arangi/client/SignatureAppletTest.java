package es.dalnevo.arangi.client;

import static es.dalnevo.arangi.client.DialogAnswerer.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.stubs.StubServers;

import java.applet.Applet;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * El applet de firma a través de sus métodos públicos, como lo usa una página, contestando sus
 * diálogos desde la prueba.
 */
@SuppressWarnings("removal")
class SignatureAppletTest {

	static final String SELLO = "{IExplorer}: SELLO ELECTRÓNICO DE LA AGENCIA DE SERVICIOS DIGITALES";

	@BeforeAll
	static void startServers() {
		StubServers.start();
	}

	/** Aloja el applet como el navegador, sin parámetros (español), y lo inicia */
	static <A extends Applet> A host(A applet) {
		applet.setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(), 
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> null));
		applet.init();
		return applet;
	}

	/** Firma, cancela la lista de certificados y devuelve las etiquetas que mostró (sin fecha ni posición) */
	static List<String> listShown(ArangiClientSignatureApplet applet) throws Exception {
		try (DialogAnswerer answerer = answer()) {
			assertNull(applet.sign());
			assertEquals("El usuario ha cancelado la firma", applet.getError());
			assertEquals("Elegir el certificado de firma", answerer.shown.get(0).title());
			return answerer.shown.get(0).options().stream().map(l -> l.substring(0, l.indexOf(" ["))).toList();
		}
	}

	@Test
	void filtersChangeTheCertificateListAndCancellingIsAnError() throws Exception {
		ArangiClientSignatureApplet applet = host(new ArangiClientSignatureApplet());
		applet.setContentToSign("Hola mundo", "documento");
		List<String> all = listShown(applet);
		assertEquals(9, all.size(), all.toString());
		assertTrue(all.containsAll(List.of(SELLO, "{PKCS#11_1}: PÉREZ MARTÍN, JUAN (FIRMA)", 
				"{mozilla}: MARC PUIG SERRA - NIF 78901234X")), all.toString());
		assertTrue(new String(Util.decodeBase64(applet.getPilaError())).contains("SignatureCancelledByUserException"));

		applet.allKeyUsagesFilter(true);
		assertTrue(listShown(applet).contains("{mozilla}: ELENA TORRES BLANCO - NIF 67890123B (CIFRADO)"));

		applet.resetFilter();
		applet.addSubjectDNFilterRule("O=DALNEVO SOLUCIONES SL");
		assertEquals(3, listShown(applet).size());
		applet.addSubjectDNFilterRule("O=AGENCIA DE SERVICIOS DIGITALES");
		assertEquals(4, listShown(applet).size());
		applet.disableMozillaKeystore();
		assertEquals(List.of(SELLO), listShown(applet));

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
		assertEquals(7, listShown(applet).size());
		applet.resetFilter();
		applet.disableIExplorerKeystore();
		applet.disablePkcs11Keystores();
		assertEquals(7, listShown(applet).size());
	}
}
