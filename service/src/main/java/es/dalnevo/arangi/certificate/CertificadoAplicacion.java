package es.dalnevo.arangi.certificate;

import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Certificado de aplicación, con los datos de su responsable.
 */
public class CertificadoAplicacion extends ValidateCertificate {

	/**
	 * Constructor.
	 * 
	 * @param certificate certificado
	 * @param issuer certificado de la CA emisora
	 * @throws NormalizeCertificateException el certificado no puede ser normalizado
	 */
	public CertificadoAplicacion(X509Certificate certificate, X509Certificate issuer) throws NormalizeCertificateException {
		super(certificate, issuer);
	}

	/**
	 * @return nombre de la aplicación (atributo CN del titular), o null si no lo tiene
	 */
	public String getName() {
		return getSubjectAttribute(BCStyle.CN);
	}

	/**
	 * @return nombre del responsable (atributo GIVENNAME del titular), o null si no lo tiene
	 */
	public String getResponsibleName() {
		return getSubjectAttribute(BCStyle.GIVENNAME);
	}

	/**
	 * @return apellidos del responsable (atributo SURNAME del titular), o null si no lo tiene
	 */
	public String getResponsibleSurnames() {
		return getSubjectAttribute(BCStyle.SURNAME);
	}

	/**
	 * @return correo electrónico (atributo EmailAddress del titular), o null si no lo tiene
	 */
	public String getEmail() {
		return getSubjectAttribute(BCStyle.EmailAddress);
	}
}
