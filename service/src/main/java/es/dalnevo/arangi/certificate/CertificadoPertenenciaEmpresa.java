package es.dalnevo.arangi.certificate;

import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Certificado de pertenencia a empresa.
 */
public class CertificadoPertenenciaEmpresa extends CertificadoPersona {

	/**
	 * Constructor.
	 * 
	 * @param certificate certificado
	 * @param issuer certificado de la CA emisora
	 * @throws NormalizeCertificateException el certificado no puede ser normalizado
	 */
	public CertificadoPertenenciaEmpresa(X509Certificate certificate, X509Certificate issuer) throws NormalizeCertificateException {
		super(certificate, issuer);
	}

	/**
	 * @return cargo (atributo T del titular), o null si no lo tiene
	 */
	public String getPosition() {
		return getSubjectAttribute(BCStyle.T);
	}

	/**
	 * @return CIF de la empresa (atributo ORGANIZATION_IDENTIFIER del titular), o null si no lo tiene
	 */
	public String getEntityCIF() {
		return getSubjectAttribute(BCStyle.ORGANIZATION_IDENTIFIER);
	}

	/**
	 * @return nombre de la empresa (atributo O del titular), o null si no lo tiene
	 */
	public String getEntityName() {
		return getSubjectAttribute(BCStyle.O);
	}

	/**
	 * @return unidad organizativa (atributo OU del titular), o null si no lo tiene
	 */
	public String getOrganizationalUnit() {
		return getSubjectAttribute(BCStyle.OU);
	}

	/**
	 * @return número de identificación en la empresa (atributo PSEUDONYM del titular), o null si no lo tiene
	 */
	public String getIDNumber() {
		return getSubjectAttribute(BCStyle.PSEUDONYM);
	}
}
