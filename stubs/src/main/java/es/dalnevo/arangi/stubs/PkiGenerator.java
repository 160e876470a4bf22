package es.dalnevo.arangi.stubs;

import es.dalnevo.arangi.certificate.CertificateFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in (sustituto) de la PKI de Arangí: genera una vez la CA raíz de pruebas, una CA ajena,
 * el certificado de la TSA y un certificado de firma por cada tipo de certificado, y los deja en
 * stubs/pki (PEM y PKCS#12), en los almacenes de stubs/keystores y, la CA raíz, en la lista de CAs
 * de confianza de service. Se ejecuta desde la raíz del proyecto; los ficheros generados se
 * guardan en el repositorio.
 */
public class PkiGenerator {

	static Logger logger = Logger.getLogger(PkiGenerator.class);

	/** Contraseña de los PKCS#12 de stubs/pki y de los almacenes de Mozilla y Windows */
	static final String PASSWORD = "arangi";

	/** PIN de la tarjeta PKCS#11 sustituta */
	static final String PIN = "1234";

	/** URL del responder OCSP sustituto que llevan los certificados */
	static final String OCSP_URL = "http://localhost:8319/ocsp";

	static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/** Uso de clave de los certificados de firma */
	static final int KEY_USAGE_FIRMA = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;

	private final File pkiFolder = new File("stubs/pki");
	private final File keystoresFolder = new File("stubs/keystores");
	private final File caListFile = new File("service/src/main/resources/es/dalnevo/arangi/util/ca-list.pem");

	private final SecureRandom random = new SecureRandom();
	private final KeyPairGenerator keyPairGenerator;
	private final Date notBefore = new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000);
	private final Date notAfter = Date.from(ZonedDateTime.of(2045, 12, 31, 23, 59, 59, 0, ZoneOffset.UTC).toInstant());

	private PkiGenerator() throws Exception {
		keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048, random);
	}

	/**
	 * Genera la PKI. Se ejecuta desde la raíz del proyecto.
	 * 
	 * @param args no se usan
	 * @throws Exception error generando o guardando algún fichero
	 */
	public static void main(String[] args) throws Exception {
		new PkiGenerator().generate();
	}

	private void generate() throws Exception {
		pkiFolder.mkdirs();
		keystoresFolder.mkdirs();

		// CAs
		KeyPair caKeys = keyPairGenerator.generateKeyPair();
		X509Certificate ca = createCA(new X500Name("CN=Arangi Root CA Pruebas,O=Dalnevo,C=ES"), caKeys);
		save("ca", ca, caKeys.getPrivate());
		KeyPair ajenaCaKeys = keyPairGenerator.generateKeyPair();
		X509Certificate ajenaCa = createCA(new X500Name("CN=Otra CA Raiz Pruebas,O=Otra Entidad de Certificacion,C=ES"), ajenaCaKeys);
		save("ajena-ca", ajenaCa, ajenaCaKeys.getPrivate());

		// TSA
		KeyPair tsaKeys = keyPairGenerator.generateKeyPair();
		X509Certificate tsa = issue(new X500Name("CN=Arangi TSA Pruebas,OU=Sellado de tiempo,O=Dalnevo,C=ES"), tsaKeys,
				null, KEY_USAGE_FIRMA, ca, caKeys.getPrivate(), true);
		save("tsa", tsa, tsaKeys.getPrivate());

		// Certificados de firma
		KeyStore mozilla = newKeyStore();
		KeyStore windows = newKeyStore();
		KeyStore pkcs11 = newKeyStore();
		List<BigInteger> revoked = new ArrayList<BigInteger>();

		endEntity(mozilla, PASSWORD, "ciudadano", CertificateFactory.POLICY_CIUDADANO, KEY_USAGE_FIRMA, ca, caKeys, persona(
				"MARÍA", "GARCÍA LÓPEZ", "12345678Z", "MARÍA GARCÍA LÓPEZ - NIF 12345678Z").addRDN(BCStyle.EmailAddress, "maria.garcia@correo.es"));
		endEntity(pkcs11, PIN, "dnie", CertificateFactory.POLICY_DNIE, KEY_USAGE_FIRMA, ca, caKeys, persona(
				"JUAN", "PÉREZ MARTÍN", "87654321X", "PÉREZ MARTÍN, JUAN (FIRMA)"));
		endEntity(mozilla, PASSWORD, "empleado-publico", CertificateFactory.POLICY_EMPLEADO_PUBLICO, KEY_USAGE_FIRMA, ca, caKeys, persona(
				"ANA", "SÁNCHEZ RUIZ", "23456789D", "ANA SÁNCHEZ RUIZ - DNI 23456789D")
				.addRDN(BCStyle.T, "TÉCNICA DE SISTEMAS")
				.addRDN(BCStyle.O, "AYUNTAMIENTO DE VILLAVERDE DEL RÍO")
				.addRDN(BCStyle.OU, "SERVICIO DE INFORMÁTICA")
				.addRDN(BCStyle.ORGANIZATION_IDENTIFIER, "VATES-P4612300D")
				.addRDN(BCStyle.PSEUDONYM, "2345678957A6150")
				.addRDN(BCStyle.EmailAddress, "ana.sanchez@villaverde.es"));
		endEntity(mozilla, PASSWORD, "pertenencia-empresa", CertificateFactory.POLICY_PERTENENCIA_EMPRESA, KEY_USAGE_FIRMA, ca, caKeys, persona(
				"LUIS", "FERNÁNDEZ GIL", "34567890V", "LUIS FERNÁNDEZ GIL - NIF 34567890V")
				.addRDN(BCStyle.T, "DIRECTOR FINANCIERO")
				.addRDN(BCStyle.O, "DALNEVO SOLUCIONES SL")
				.addRDN(BCStyle.OU, "DEPARTAMENTO FINANCIERO")
				.addRDN(BCStyle.ORGANIZATION_IDENTIFIER, "VATES-B12345674")
				.addRDN(BCStyle.PSEUDONYM, "EMP-0042")
				.addRDN(BCStyle.EmailAddress, "luis.fernandez@dalnevo.es"));
		endEntity(mozilla, PASSWORD, "entidad", CertificateFactory.POLICY_ENTIDAD, KEY_USAGE_FIRMA, ca, caKeys, new X500NameBuilder(BCStyle.INSTANCE)
				.addRDN(BCStyle.C, "ES")
				.addRDN(BCStyle.O, "DALNEVO SOLUCIONES SL")
				.addRDN(BCStyle.ORGANIZATION_IDENTIFIER, "VATES-B12345674")
				.addRDN(BCStyle.SERIALNUMBER, "45678901G")
				.addRDN(BCStyle.GIVENNAME, "CARMEN")
				.addRDN(BCStyle.SURNAME, "LÓPEZ VIDAL")
				.addRDN(BCStyle.CN, "B12345674 DALNEVO SOLUCIONES SL (R: 45678901G)")
				.addRDN(BCStyle.EmailAddress, "administracion@dalnevo.es"));
		endEntity(mozilla, PASSWORD, "aplicacion", CertificateFactory.POLICY_APLICACION, KEY_USAGE_FIRMA, ca, caKeys, new X500NameBuilder(BCStyle.INSTANCE)
				.addRDN(BCStyle.C, "ES")
				.addRDN(BCStyle.O, "DALNEVO SOLUCIONES SL")
				.addRDN(BCStyle.GIVENNAME, "PEDRO")
				.addRDN(BCStyle.SURNAME, "MORENO DÍAZ")
				.addRDN(BCStyle.CN, "REGISTRO ELECTRÓNICO DALNEVO")
				.addRDN(BCStyle.EmailAddress, "registro@dalnevo.es"));
		endEntity(windows, PASSWORD, "sello", CertificateFactory.POLICY_SELLO, KEY_USAGE_FIRMA, ca, caKeys, new X500NameBuilder(BCStyle.INSTANCE)
				.addRDN(BCStyle.C, "ES")
				.addRDN(BCStyle.O, "AGENCIA DE SERVICIOS DIGITALES")
				.addRDN(BCStyle.ORGANIZATION_IDENTIFIER, "VATES-Q1234567A")
				.addRDN(BCStyle.CN, "SELLO ELECTRÓNICO DE LA AGENCIA DE SERVICIOS DIGITALES")
				.addRDN(BCStyle.EmailAddress, "sede@agenciadigital.es"));
		revoked.add(endEntity(mozilla, PASSWORD, "revocado", CertificateFactory.POLICY_CIUDADANO, KEY_USAGE_FIRMA, ca, caKeys, persona(
				"JORGE", "NAVARRO PONS", "56789012B", "JORGE NAVARRO PONS - NIF 56789012B").addRDN(BCStyle.EmailAddress, "jorge.navarro@correo.es")));
		endEntity(mozilla, PASSWORD, "sin-uso-firma", CertificateFactory.POLICY_CIUDADANO, KeyUsage.keyEncipherment, ca, caKeys, persona(
				"ELENA", "TORRES BLANCO", "67890123B", "ELENA TORRES BLANCO - NIF 67890123B (CIFRADO)").addRDN(BCStyle.EmailAddress, "elena.torres@correo.es"));
		endEntity(mozilla, PASSWORD, "ajena", CertificateFactory.POLICY_CIUDADANO, KEY_USAGE_FIRMA, ajenaCa, ajenaCaKeys, persona(
				"MARC", "PUIG SERRA", "78901234X", "MARC PUIG SERRA - NIF 78901234X").addRDN(BCStyle.EmailAddress, "marc.puig@correo.cat"));

		store(mozilla, new File(keystoresFolder, "mozilla.p12"), PASSWORD);
		store(windows, new File(keystoresFolder, "windows.p12"), PASSWORD);
		// En la tarjeta los certificados se leen sin PIN: sus bolsas de certificados no se cifran
		System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
		try {
			store(pkcs11, new File(keystoresFolder, "pkcs11-1.p12"), PIN);
		} finally {
			System.clearProperty("keystore.pkcs12.certProtectionAlgorithm");
		}

		StringBuilder revokedText = new StringBuilder();
		for (BigInteger serial : revoked) {
			revokedText.append(serial.toString(16)).append('\n');
		}
		Files.write(new File(pkiFolder, "revoked.txt").toPath(), revokedText.toString().getBytes(StandardCharsets.US_ASCII));

		caListFile.getParentFile().mkdirs();
		writePem(caListFile, ca);
		logger.info("[PkiGenerator.generate]::PKI generada en " + pkiFolder.getAbsolutePath());
	}

	/**
	 * Datos de persona física comunes a los certificados de persona.
	 */
	private static X500NameBuilder persona(String givenName, String surname, String nif, String commonName) {
		return new X500NameBuilder(BCStyle.INSTANCE)
				.addRDN(BCStyle.C, "ES")
				.addRDN(BCStyle.SERIALNUMBER, nif)
				.addRDN(BCStyle.SURNAME, surname)
				.addRDN(BCStyle.GIVENNAME, givenName)
				.addRDN(BCStyle.CN, commonName);
	}

	/**
	 * Emite un certificado final, guarda su PEM en stubs/pki y lo añade con su clave y su cadena
	 * al almacén, protegida con la contraseña del almacén.
	 * 
	 * @return número de serie del certificado
	 */
	private BigInteger endEntity(KeyStore keyStore, String password, String alias, String policy, int keyUsage,
			X509Certificate issuer, KeyPair issuerKeys, X500NameBuilder subject) throws Exception {
		KeyPair keys = keyPairGenerator.generateKeyPair();
		X509Certificate certificate = issue(subject.build(), keys, policy, keyUsage, issuer, issuerKeys.getPrivate(), false);
		writePem(new File(pkiFolder, alias + ".pem"), certificate);
		keyStore.setKeyEntry(alias, keys.getPrivate(), password.toCharArray(), new X509Certificate[] { certificate, issuer });
		return certificate.getSerialNumber();
	}

	private X509Certificate createCA(X500Name name, KeyPair keys) throws Exception {
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial(), notBefore, notAfter, name, keys.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
				.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
		return sign(builder, keys.getPrivate());
	}

	/**
	 * Emite un certificado final con el OCSP sustituto en su AIA.
	 * 
	 * @param policy OID de la política, o null para no poner políticas
	 * @param timeStamping el certificado es de TSA (extendedKeyUsage timeStamping crítico)
	 */
	private X509Certificate issue(X500Name subject, KeyPair keys, String policy, int keyUsage,
			X509Certificate issuer, PrivateKey issuerKey, boolean timeStamping) throws Exception {
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial(), notBefore, notAfter, subject, keys.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
				.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage))
				.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()))
				.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer.getPublicKey()))
				.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
						new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, OCSP_URL))));
		if (policy != null) {
			builder.addExtension(Extension.certificatePolicies, false,
					new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
		}
		if (timeStamping) {
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		}
		return sign(builder, issuerKey);
	}

	private X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(key)));
	}

	private BigInteger serial() {
		return new BigInteger(63, random).add(BigInteger.ONE);
	}

	/**
	 * Guarda en stubs/pki el certificado (nombre.pem) y su clave con el certificado (nombre.p12).
	 */
	private void save(String name, X509Certificate certificate, PrivateKey key) throws Exception {
		writePem(new File(pkiFolder, name + ".pem"), certificate);
		KeyStore keyStore = newKeyStore();
		keyStore.setKeyEntry(name, key, PASSWORD.toCharArray(), new X509Certificate[] { certificate });
		store(keyStore, new File(pkiFolder, name + ".p12"), PASSWORD);
	}

	private static KeyStore newKeyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		return keyStore;
	}

	private static void store(KeyStore keyStore, File file, String password) throws Exception {
		try (OutputStream os = new FileOutputStream(file)) {
			keyStore.store(os, password.toCharArray());
		}
	}

	private static void writePem(File file, X509Certificate certificate) throws IOException {
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file, StandardCharsets.US_ASCII))) {
			writer.writeObject(certificate);
		}
	}
}
