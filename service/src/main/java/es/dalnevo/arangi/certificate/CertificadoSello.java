package es.dalnevo.arangi.certificate;

import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Certificado de sello electrónico de una entidad.
 */
public class CertificadoSello extends ValidateCertificate {

	/**
	 * Constructor.
	 * 
	 * @param certificate certificado
	 * @param issuer certificado de la CA emisora
	 * @throws NormalizeCertificateException el certificado no puede ser normalizado
	 */
	public CertificadoSello(X509Certificate certificate, X509Certificate issuer) throws NormalizeCertificateException {
		super(certificate, issuer);
	}

	/**
	 * @return nombre del sello (atributo CN del titular), o null si no lo tiene
	 */
	public String getName() {
		return getSubjectAttribute(BCStyle.CN);
	}

	/**
	 * @return NIF de la entidad (atributo ORGANIZATION_IDENTIFIER del titular), o null si no lo tiene
	 */
	public String getEntityNIF() {
		return getSubjectAttribute(BCStyle.ORGANIZATION_IDENTIFIER);
	}

	/**
	 * @return nombre de la entidad (atributo O del titular), o null si no lo tiene
	 */
	public String getEntityName() {
		return getSubjectAttribute(BCStyle.O);
	}

	/**
	 * @return correo electrónico (atributo EmailAddress del titular), o null si no lo tiene
	 */
	public String getEmail() {
		return getSubjectAttribute(BCStyle.EmailAddress);
	}
}
