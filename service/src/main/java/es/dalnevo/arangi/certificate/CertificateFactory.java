package es.dalnevo.arangi.certificate;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.util.ArangiUtil;

import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;

/**
 * Obtiene el tipo de certificado de Arangí que corresponde a un certificado
 * según la política de certificación que contiene.
 */
public class CertificateFactory {

	static Logger logger = Logger.getLogger(CertificateFactory.class);

	/** Política de los certificados de ciudadano */
	public static final String POLICY_CIUDADANO = "1.3.6.1.4.1.47802.1.1";
	/** Política de los certificados DNIe */
	public static final String POLICY_DNIE = "1.3.6.1.4.1.47802.1.2";
	/** Política de los certificados de empleado público */
	public static final String POLICY_EMPLEADO_PUBLICO = "1.3.6.1.4.1.47802.1.3";
	/** Política de los certificados de pertenencia a empresa */
	public static final String POLICY_PERTENENCIA_EMPRESA = "1.3.6.1.4.1.47802.1.4";
	/** Política de los certificados de entidad */
	public static final String POLICY_ENTIDAD = "1.3.6.1.4.1.47802.1.5";
	/** Política de los certificados de aplicación */
	public static final String POLICY_APLICACION = "1.3.6.1.4.1.47802.1.6";
	/** Política de los certificados de sello */
	public static final String POLICY_SELLO = "1.3.6.1.4.1.47802.1.7";

	/**
	 * Obtiene el objeto del tipo que corresponde al certificado.
	 * 
	 * @param certificate certificado
	 * @return el objeto del tipo de la política del certificado (un ValidateCertificate si la
	 * política es desconocida), o null si su emisor no es una de las CAs de Arangí
	 * @throws NormalizeCertificateException el certificado no puede ser normalizado
	 */
	public static ValidateCertificate getInstance(Certificate certificate) throws NormalizeCertificateException {
		if (certificate == null) {
			return null;
		}
		X509Certificate x509Certificate = certificate.toX509Certificate();
		X509Certificate issuer = ValidateCertificate.getIssuer(x509Certificate, ArangiUtil.getACCVCaList());
		if (issuer == null) {
			logger.debug("[CertificateFactory.getInstance]::El emisor no es una CA de Arangí: " + certificate.getIssuerDN());
			return null;
		}
		String policy = getPolicy(x509Certificate);
		logger.debug("[CertificateFactory.getInstance]::Política del certificado: " + policy);
		if (POLICY_CIUDADANO.equals(policy)) {
			return new CertificadoCiudadano(x509Certificate, issuer);
		} else if (POLICY_DNIE.equals(policy)) {
			return new CertificadoDNIe(x509Certificate, issuer);
		} else if (POLICY_EMPLEADO_PUBLICO.equals(policy)) {
			return new CertificadoEmpleadoPublico(x509Certificate, issuer);
		} else if (POLICY_PERTENENCIA_EMPRESA.equals(policy)) {
			return new CertificadoPertenenciaEmpresa(x509Certificate, issuer);
		} else if (POLICY_ENTIDAD.equals(policy)) {
			return new CertificadoEntidad(x509Certificate, issuer);
		} else if (POLICY_APLICACION.equals(policy)) {
			return new CertificadoAplicacion(x509Certificate, issuer);
		} else if (POLICY_SELLO.equals(policy)) {
			return new CertificadoSello(x509Certificate, issuer);
		}
		return new ValidateCertificate(x509Certificate, issuer);
	}

	/**
	 * @return el OID de la primera política del certificado, o null si no tiene
	 */
	private static String getPolicy(X509Certificate certificate) {
		byte[] extension = certificate.getExtensionValue(Extension.certificatePolicies.getId());
		if (extension == null) {
			return null;
		}
		PolicyInformation[] policies = CertificatePolicies.getInstance(
				ASN1OctetString.getInstance(extension).getOctets()).getPolicyInformation();
		return policies.length == 0 ? null : policies[0].getPolicyIdentifier().getId();
	}
}
