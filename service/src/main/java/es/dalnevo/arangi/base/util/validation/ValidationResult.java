package es.dalnevo.arangi.base.util.validation;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.certificate.validation.CertificateValidator;
import es.dalnevo.arangi.base.certificate.validation.OCSPResponse;
import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.base.certificate.validation.ValidatingTrace;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.timestamp.TimeStamp;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Resultado de la validación de una firma. Los códigos de resultado son comunes
 * a todos los formatos de firma; 0 indica que la firma es válida.
 */
public class ValidationResult {

	/** La firma es válida */
	public static final int RESULT_VALID = 0;
	/** La firma no se corresponde con el documento o el valor de la firma es incorrecto */
	public static final int RESULT_SIGNATURE_NOT_MATCH_DATA = 1;
	/** El certificado de firma no ha sido emitido por una de las CAs de confianza */
	public static final int RESULT_CERTIFICATE_NOT_BELONGS_TRUSTED_CAS = 2;
	/** El certificado de firma no estaba vigente en la fecha de la firma */
	public static final int RESULT_CERTIFICATE_NOT_ACTIVE = 3;
	/** El certificado de firma está revocado */
	public static final int RESULT_CERTIFICATE_REVOKED = 4;
	/** No se ha podido conocer el estado del certificado de firma */
	public static final int RESULT_CERTIFICATE_UNKNOWN = 5;
	/** El sello de tiempos de la firma no es válido */
	public static final int RESULT_INVALID_TIMESTAMP = 6;

	int result;
	Certificate certificate;
	Date date;
	TimeStamp timeStamp;
	OCSPResponse[] ocspResponses;
	ValidationResult[] counterSignatures;

	/**
	 * Constructor.
	 * 
	 * @param result código del resultado
	 * @param certificate certificado del firmante
	 * @param date fecha de la firma (puede ser null)
	 * @param timeStamp sello de tiempos de la firma (puede ser null)
	 * @param ocspResponses respuestas OCSP que contiene la firma (puede ser null)
	 */
	public ValidationResult(int result, Certificate certificate, Date date, TimeStamp timeStamp,
			OCSPResponse[] ocspResponses) {
		this.result = result;
		this.certificate = certificate;
		this.date = date;
		this.timeStamp = timeStamp;
		this.ocspResponses = ocspResponses;
	}

	/**
	 * Obtiene el código de validación del certificado de un firmante: debe haber sido emitido
	 * por una de las CAs de la lista, estar vigente en la fecha de la firma y no estar revocado
	 * según el OCSP de su CA.
	 * 
	 * @param certificate certificado del firmante
	 * @param date fecha de la firma (si es null, la actual)
	 * @param caList lista de certificados de CA de confianza
	 * @return RESULT_VALID, RESULT_CERTIFICATE_NOT_BELONGS_TRUSTED_CAS, RESULT_CERTIFICATE_NOT_ACTIVE,
	 * RESULT_CERTIFICATE_REVOKED o RESULT_CERTIFICATE_UNKNOWN
	 * @throws NormalizeCertificateException el certificado no puede ser normalizado
	 */
	public static int validateSignerCertificate(X509Certificate certificate, Date date,
			List<X509Certificate> caList) throws NormalizeCertificateException {
		X509Certificate issuer = ValidateCertificate.getIssuer(certificate, caList);
		if (issuer == null) {
			return RESULT_CERTIFICATE_NOT_BELONGS_TRUSTED_CAS;
		}
		int result = new ValidateCertificate(certificate, issuer).validate(new ValidatingTrace(),
				date == null ? new Date() : date);
		switch (result) {
			case CertificateValidator.RESULT_VALID: return RESULT_VALID;
			case CertificateValidator.RESULT_NOT_ACTIVE: return RESULT_CERTIFICATE_NOT_ACTIVE;
			case CertificateValidator.RESULT_INVALID_ISSUER_SIGNATURE: return RESULT_CERTIFICATE_NOT_BELONGS_TRUSTED_CAS;
			case CertificateValidator.RESULT_REVOKED: return RESULT_CERTIFICATE_REVOKED;
			default: return RESULT_CERTIFICATE_UNKNOWN;
		}
	}

	/**
	 * @return cierto si la firma es válida
	 */
	public boolean isValid() {
		return result == RESULT_VALID;
	}

	/**
	 * @return código del resultado
	 */
	public int getResult() {
		return result;
	}

	/**
	 * @return certificado del firmante
	 */
	public Certificate getCertificate() {
		return certificate;
	}

	/**
	 * @return fecha de la firma, o null si la firma no la contiene
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @return sello de tiempos de la firma, o null si no tiene
	 */
	public TimeStamp getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @return respuestas OCSP que contiene la firma, o null si no tiene
	 */
	public OCSPResponse[] getOcspResponses() {
		return ocspResponses;
	}

	/**
	 * @return resultados de las contrafirmas de esta firma, o null si no tiene
	 */
	public ValidationResult[] getCounterSignatures() {
		return counterSignatures;
	}

	/**
	 * @param counterSignatures resultados de las contrafirmas de esta firma
	 */
	public void setCounterSignatures(ValidationResult[] counterSignatures) {
		this.counterSignatures = counterSignatures;
	}
}
