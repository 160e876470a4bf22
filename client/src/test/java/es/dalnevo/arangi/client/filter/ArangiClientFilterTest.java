/*
 * Checks the certificate filter rules against PEM certificates loaded by alias from stubs/pki. By
 * default only signing certificates pass, until all key usages are allowed. The subject DN rules
 * pass when any single rule has every token present. An issuer rule and a serial number rule must
 * both hold, and a serial rule passes if any listed serial matches.
 */
package es.dalnevo.arangi.client.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.util.Util;

import java.io.FileInputStream;

import org.junit.jupiter.api.Test;

/**
 * Las reglas del filtro de certificados.
 */
class ArangiClientFilterTest {

	static Certificate load(String alias) throws Exception {
		// The relative path is resolved against the working directory of the test run.
		try (FileInputStream is = new FileInputStream("stubs/pki/" + alias + ".pem")) {
			return new Certificate(Util.getCertificate(is));
		}
	}

	@Test
	void onlySigningCertificatesPassUntilAllKeyUsagesAreAllowed() throws Exception {
		ArangiClientFilter filter = new ArangiClientFilter();
		assertTrue(filter.matchFilter(load("ciudadano")));
		assertFalse(filter.matchFilter(load("sin-uso-firma")));
		filter.setAllKeyUsages(true);
		assertTrue(filter.matchFilter(load("sin-uso-firma")));
	}

	@Test
	void everyTokenOfOneRuleMustBeInTheSubject() throws Exception {
		Certificate certificate = load("empleado-publico");
		ArangiClientFilter filter = new ArangiClientFilter();
		filter.addSubjectDNFilterRule("C=ES,O=NADIE");
		assertFalse(filter.matchFilter(certificate));
		// Adding a second rule lets the certificate through even though the first rule still
		// fails, so rules are alternatives.
		filter.addSubjectDNFilterRule("C=ES,OU=SERVICIO");
		assertTrue(filter.matchFilter(certificate));
	}

	@Test
	void issuerAndSerialRulesFilterToo() throws Exception {
		Certificate certificate = load("ciudadano");
		ArangiClientFilter filter = new ArangiClientFilter();
		filter.addIssuerDNFilterRule(load("ajena").getIssuerDN());
		assertFalse(filter.matchFilter(certificate));
		filter = new ArangiClientFilter();
		filter.addIssuerDNFilterRule(certificate.getIssuerDN());
		// The issuer matches but the serial belongs to another certificate, so the certificate is
		// still rejected.
		filter.addSerialNumberFilterRule(load("entidad").getSerialNumber());
		assertFalse(filter.matchFilter(certificate));
		filter.addSerialNumberFilterRule(certificate.getSerialNumber());
		assertTrue(filter.matchFilter(certificate));
	}
}
