package es.dalnevo.arangi.certificate;

import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Certificado de persona física.
 */
public class CertificadoPersona extends ValidateCertificate {

	/**
	 * Constructor.
	 * 
	 * @param certificate certificado
	 * @param issuer certificado de la CA emisora
	 * @throws NormalizeCertificateException el certificado no puede ser normalizado
	 */
	public CertificadoPersona(X509Certificate certificate, X509Certificate issuer) throws NormalizeCertificateException {
		super(certificate, issuer);
	}

	/**
	 * @return nombre (atributo GIVENNAME del titular), o null si no lo tiene
	 */
	public String getName() {
		return getSubjectAttribute(BCStyle.GIVENNAME);
	}

	/**
	 * @return apellidos (atributo SURNAME del titular), o null si no lo tiene
	 */
	public String getSurnames() {
		return getSubjectAttribute(BCStyle.SURNAME);
	}

	/**
	 * @return NIF (atributo SERIALNUMBER del titular), o null si no lo tiene
	 */
	public String getNIF() {
		return getSubjectAttribute(BCStyle.SERIALNUMBER);
	}

	/**
	 * @return correo electrónico (atributo EmailAddress del titular), o null si no lo tiene
	 */
	public String getEmail() {
		return getSubjectAttribute(BCStyle.EmailAddress);
	}
}
