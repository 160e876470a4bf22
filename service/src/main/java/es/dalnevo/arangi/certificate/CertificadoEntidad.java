package es.dalnevo.arangi.certificate;

import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Certificado de entidad (persona jurídica), con los datos de su representante.
 */
public class CertificadoEntidad extends ValidateCertificate {

	/**
	 * Constructor.
	 * 
	 * @param certificate certificado
	 * @param issuer certificado de la CA emisora
	 * @throws NormalizeCertificateException el certificado no puede ser normalizado
	 */
	public CertificadoEntidad(X509Certificate certificate, X509Certificate issuer) throws NormalizeCertificateException {
		super(certificate, issuer);
	}

	/**
	 * @return nombre de la entidad (atributo O del titular), o null si no lo tiene
	 */
	public String getName() {
		return getSubjectAttribute(BCStyle.O);
	}

	/**
	 * @return CIF de la entidad (atributo ORGANIZATION_IDENTIFIER del titular), o null si no lo tiene
	 */
	public String getCIF() {
		return getSubjectAttribute(BCStyle.ORGANIZATION_IDENTIFIER);
	}

	/**
	 * @return correo electrónico (atributo EmailAddress del titular), o null si no lo tiene
	 */
	public String getEmail() {
		return getSubjectAttribute(BCStyle.EmailAddress);
	}

	/**
	 * @return nombre del representante (atributo GIVENNAME del titular), o null si no lo tiene
	 */
	public String getAgentName() {
		return getSubjectAttribute(BCStyle.GIVENNAME);
	}

	/**
	 * @return apellidos del representante (atributo SURNAME del titular), o null si no lo tiene
	 */
	public String getAgentSurnames() {
		return getSubjectAttribute(BCStyle.SURNAME);
	}

	/**
	 * @return NIF del representante (atributo SERIALNUMBER del titular), o null si no lo tiene
	 */
	public String getAgentNIF() {
		return getSubjectAttribute(BCStyle.SERIALNUMBER);
	}
}
