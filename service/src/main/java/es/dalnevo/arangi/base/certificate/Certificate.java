package es.dalnevo.arangi.base.certificate;

import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * Certificado X.509 normalizado con BouncyCastle.
 */
public class Certificate {

	/**
	 * Proveedor con que se normalizan los certificados
	 */
	protected static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	/**
	 * Índices de los usos de clave en el array de java.security.cert.X509Certificate
	 */
	private static final int KEY_USAGE_DIGITAL_SIGNATURE = 0;
	private static final int KEY_USAGE_NON_REPUDIATION = 1;

	protected X509Certificate certificate;

	/**
	 * Constructor.
	 * 
	 * @param certificate certificado
	 * @throws NormalizeCertificateException el certificado no puede ser normalizado
	 */
	public Certificate(X509Certificate certificate) throws NormalizeCertificateException {
		try {
			this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509", PROVIDER)
					.generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
		} catch (CertificateException | RuntimeException e) {
			throw new NormalizeCertificateException("El certificado no puede ser normalizado", e);
		}
	}

	/**
	 * @return el certificado X.509
	 */
	public X509Certificate toX509Certificate() {
		return certificate;
	}

	/**
	 * @return el CN del titular
	 */
	public String getCommonName() {
		return getAttribute(getSubject(), BCStyle.CN);
	}

	/**
	 * @return el CN del emisor
	 */
	public String getIssuerCommonName() {
		return getAttribute(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()), BCStyle.CN);
	}

	/**
	 * @return el DN del titular (formato RFC 2253)
	 */
	public String getSubjectDN() {
		return certificate.getSubjectX500Principal().getName();
	}

	/**
	 * @return el DN del emisor (formato RFC 2253)
	 */
	public String getIssuerDN() {
		return certificate.getIssuerX500Principal().getName();
	}

	/**
	 * @return el número de serie en hexadecimal
	 */
	public String getSerialNumber() {
		return certificate.getSerialNumber().toString(16);
	}

	/**
	 * @return comienzo del periodo de validez
	 */
	public Date getValidityPeriodBeginning() {
		return certificate.getNotBefore();
	}

	/**
	 * @return fin del periodo de validez
	 */
	public Date getValidityPeriodEnd() {
		return certificate.getNotAfter();
	}

	/**
	 * @return el identificador de la clave del titular en hexadecimal (el de la extensión o,
	 * si no la tiene, el calculado a partir de la clave pública)
	 */
	public String getSubjectKeyIdentifier() {
		try {
			byte[] extension = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
			if (extension != null) {
				return Hex.toHexString(SubjectKeyIdentifier.getInstance(
						ASN1OctetString.getInstance(extension).getOctets()).getKeyIdentifier());
			}
			return Hex.toHexString(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(
					certificate.getPublicKey()).getKeyIdentifier());
		} catch (Exception e) {
			// Sin identificador: el certificado no se puede comparar con otros
			return null;
		}
	}

	/**
	 * @return cierto si el certificado tiene el uso de clave 'firma digital'
	 */
	public boolean isKeyUsageDigitalSignature() {
		boolean[] keyUsage = certificate.getKeyUsage();
		return keyUsage != null && keyUsage[KEY_USAGE_DIGITAL_SIGNATURE];
	}

	/**
	 * @return cierto si el certificado tiene el uso de clave 'no repudio'
	 */
	public boolean isKeyUsageNonRepudiation() {
		boolean[] keyUsage = certificate.getKeyUsage();
		return keyUsage != null && keyUsage[KEY_USAGE_NON_REPUDIATION];
	}

	/**
	 * Obtiene un atributo del DN del titular.
	 * 
	 * @param oid identificador del atributo (ver BCStyle)
	 * @return el valor del primer atributo con ese identificador, o null si no existe
	 */
	protected String getSubjectAttribute(ASN1ObjectIdentifier oid) {
		return getAttribute(getSubject(), oid);
	}

	private X500Name getSubject() {
		return X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
	}

	private static String getAttribute(X500Name name, ASN1ObjectIdentifier oid) {
		RDN[] rdns = name.getRDNs(oid);
		if (rdns.length == 0) {
			return null;
		}
		return ((ASN1String) rdns[0].getFirst().getValue()).getString();
	}

	@Override
	public String toString() {
		return getSubjectDN();
	}
}
