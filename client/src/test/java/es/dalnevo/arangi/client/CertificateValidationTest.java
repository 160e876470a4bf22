/*
 * Validates PEM certificates from stubs/pki with validateCertificate, against stub servers that
 * are started once for the class. It checks the returned XML by substring and regular expression.
 */
package es.dalnevo.arangi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.dalnevo.arangi.client.exception.MalformedCertificateException;
import es.dalnevo.arangi.client.exception.NoArangiCertificateException;
import es.dalnevo.arangi.stubs.StubServers;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Validación de certificados con ArangiClient.validateCertificate, contra la PKI y el OCSP sustitutos.
 */
class CertificateValidationTest {

	/**
	 * A single client is shared by every test.
	 */
	static ArangiClient client = new ArangiClient("es", "ES");

	@BeforeAll
	static void startServers() {
		StubServers.start();
	}

	static String validate(String alias) throws Exception {
		// The alias selects the PEM file, and the stream is closed after validation.
		try (FileInputStream is = new FileInputStream("stubs/pki/" + alias + ".pem")) {
			return client.validateCertificate(is);
		}
	}

	@Test
	void validCertificateGivesItsSubjectData() throws Exception {
		String xml = validate("ciudadano");
		assertTrue(xml.contains("<valid>true</valid><result>0</result>"), xml);
		assertTrue(xml.contains("<type>Certificado de ciudadano</type>"), xml);
		// The NIF must have eight digits and a letter, such as 12345678Z.
		assertTrue(xml.matches(".*<nif>[0-9]{8}[A-Z]</nif>.*"), xml);
		assertTrue(xml.contains("<issuer>"), xml);
	}

	@Test
	void typeIsChosenByPolicy() throws Exception {
		Map<String, String> expected = Map.of(
				"dnie", "<type>DNI electrónico</type>",
				"empleado-publico", "<type>Certificado de empleado público</type>",
				"pertenencia-empresa", "<type>Certificado de pertenencia a empresa</type>",
				"entidad", "<type>Certificado de entidad</type>",
				"aplicacion", "<type>Certificado de aplicación</type>",
				"sello", "<type>Certificado de sello electrónico</type>");
		for (Map.Entry<String, String> entry : expected.entrySet()) {
			String xml = validate(entry.getKey());
			assertTrue(xml.contains(entry.getValue()), xml);
		}
		// Public-employee certificates add a position, a CIF and an NRP/NIP, and entity
		// certificates add the agent's NIF.
		String xml = validate("empleado-publico");
		assertTrue(xml.contains("<position>") && xml.contains("<cif>") && xml.contains("<nrpnip>"), xml);
		assertTrue(validate("entidad").contains("<agent_nif>"));
	}

	@Test
	void revokedCertificateIsNotValid() throws Exception {
		String xml = validate("revocado");
		// Revocation gives result 3 with valid false.
		assertTrue(xml.contains("<valid>false</valid><result>3</result>"), xml);
		assertTrue(xml.contains("<result_message>El certificado está revocado</result_message>"), xml);
	}

	@Test
	void foreignCertificateIsRejected() {
		assertThrows(NoArangiCertificateException.class, () -> validate("ajena"));
	}

	@Test
	void bytesThatAreNoCertificateAreRejected() {
		assertThrows(MalformedCertificateException.class,
				() -> client.validateCertificate(new ByteArrayInputStream("no soy un certificado".getBytes())));
	}

	@Test
	void unreachableOcspGivesUnknownStatus() throws Exception {
		// With the servers stopped, the OCSP status is unknown, so result 4 is expected. The
		// finally block restarts the servers because later tests share them and test order is not
		// fixed.
		StubServers.stop();
		try {
			assertTrue(validate("ciudadano").contains("<valid>false</valid><result>4</result>"));
		} finally {
			StubServers.start();
		}
	}
}
