package es.dalnevo.arangi.base.certificate.validation;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;

import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Certificado que puede validarse: periodo de validez, firma de su emisor y
 * estado de revocación según el OCSP que indica el propio certificado.
 */
public class ValidateCertificate extends Certificate {

	static Logger logger = Logger.getLogger(ValidateCertificate.class);

	protected X509Certificate issuer;

	/**
	 * Constructor.
	 * 
	 * @param certificate certificado
	 * @param issuer certificado de la CA emisora
	 * @throws NormalizeCertificateException el certificado no puede ser normalizado
	 */
	public ValidateCertificate(X509Certificate certificate, X509Certificate issuer) throws NormalizeCertificateException {
		super(certificate);
		this.issuer = issuer;
	}

	/**
	 * Busca en una lista de CAs la que ha emitido un certificado (la firma del
	 * certificado debe verificarse con su clave pública).
	 * 
	 * @param certificate certificado
	 * @param caList certificados de CA
	 * @return el certificado de la CA emisora, o null si no está en la lista
	 */
	public static X509Certificate getIssuer(X509Certificate certificate, List<X509Certificate> caList) {
		for (X509Certificate ca : caList) {
			if (ca.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
				try {
					certificate.verify(ca.getPublicKey());
					return ca;
				} catch (Exception e) {
					logger.debug("[ValidateCertificate.getIssuer]::La CA " + ca.getSubjectX500Principal() 
							+ " no ha firmado el certificado", e);
				}
			}
		}
		return null;
	}

	/**
	 * @return certificado de la CA emisora
	 */
	public X509Certificate getIssuer() {
		return issuer;
	}

	/**
	 * Valida el certificado en este momento.
	 * 
	 * @param trace traza donde se anotan los pasos de la validación
	 * @return código de CertificateValidator (0 si es válido)
	 */
	public int validate(ValidatingTrace trace) {
		return validate(trace, new Date());
	}

	/**
	 * Valida el certificado en una fecha: periodo de validez en esa fecha, firma
	 * de la CA emisora y estado de revocación según el OCSP.
	 * 
	 * @param trace traza donde se anotan los pasos de la validación
	 * @param date fecha en que el certificado debe ser válido
	 * @return código de CertificateValidator (0 si es válido)
	 */
	public int validate(ValidatingTrace trace, Date date) {
		try {
			certificate.checkValidity(date);
			trace.addStep("Periodo de validez: correcto");
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			trace.addStep("Periodo de validez: " + e.getMessage());
			return CertificateValidator.RESULT_NOT_ACTIVE;
		}
		try {
			certificate.verify(issuer.getPublicKey());
			trace.addStep("Firma de la CA emisora: correcta");
		} catch (Exception e) {
			trace.addStep("Firma de la CA emisora: " + e.getMessage());
			return CertificateValidator.RESULT_INVALID_ISSUER_SIGNATURE;
		}
		OCSPResponse response;
		try {
			response = getOCSPResponse();
		} catch (IOException e) {
			logger.info("[ValidateCertificate.validate]::No es posible obtener la respuesta OCSP", e);
			trace.addStep("OCSP: " + e.getMessage());
			return CertificateValidator.RESULT_UNKNOWN;
		}
		trace.addStep("OCSP: estado " + response.getStatus());
		switch (response.getStatus()) {
			case OCSPResponse.STATUS_GOOD: return CertificateValidator.RESULT_VALID;
			case OCSPResponse.STATUS_REVOKED: return CertificateValidator.RESULT_REVOKED;
			default: return CertificateValidator.RESULT_UNKNOWN;
		}
	}

	/**
	 * Obtiene la respuesta OCSP del certificado del responder que indica su extensión
	 * de acceso a la información de la autoridad.
	 * 
	 * @return la respuesta OCSP
	 * @throws IOException el certificado no indica un OCSP, o no hay respuesta válida
	 */
	public OCSPResponse getOCSPResponse() throws IOException {
		String url = getOCSPURL();
		if (url == null) {
			throw new IOException("El certificado no indica la URL de su OCSP");
		}
		return OCSPResponse.request(new URL(url), certificate, issuer);
	}

	/**
	 * @return la URL del OCSP del certificado, o null si no la indica
	 */
	public String getOCSPURL() {
		byte[] extension = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (extension == null) {
			return null;
		}
		AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
				ASN1OctetString.getInstance(extension).getOctets());
		for (AccessDescription description : aia.getAccessDescriptions()) {
			if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
					&& description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
				return description.getAccessLocation().getName().toString();
			}
		}
		return null;
	}
}
