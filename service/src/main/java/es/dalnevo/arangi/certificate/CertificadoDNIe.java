package es.dalnevo.arangi.certificate;

import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;

import java.security.cert.X509Certificate;

/**
 * Certificado del DNI electrónico.
 */
public class CertificadoDNIe extends CertificadoPersona {

	/**
	 * Constructor.
	 * 
	 * @param certificate certificado
	 * @param issuer certificado de la CA emisora
	 * @throws NormalizeCertificateException el certificado no puede ser normalizado
	 */
	public CertificadoDNIe(X509Certificate certificate, X509Certificate issuer) throws NormalizeCertificateException {
		super(certificate, issuer);
	}
}
