package es.dalnevo.arangi.base.certificate.validation;

/**
 * Códigos del resultado de la validación de un certificado y sus mensajes.
 * 0 indica que el certificado es válido.
 */
public class CertificateValidator {

	/** El certificado es válido */
	public static final int RESULT_VALID = 0;
	/** El certificado está caducado o aún no es válido */
	public static final int RESULT_NOT_ACTIVE = 1;
	/** La firma del emisor sobre el certificado no es correcta */
	public static final int RESULT_INVALID_ISSUER_SIGNATURE = 2;
	/** El certificado está revocado */
	public static final int RESULT_REVOKED = 3;
	/** No se puede conocer el estado del certificado (respuesta desconocida o sin acceso al OCSP) */
	public static final int RESULT_UNKNOWN = 4;

	private static final String[] MESSAGES = {
		"El certificado es válido",
		"El certificado está caducado o aún no es válido",
		"La firma de la autoridad de certificación sobre el certificado no es correcta",
		"El certificado está revocado",
		"No ha sido posible conocer el estado de revocación del certificado"
	};

	/**
	 * Obtiene el mensaje de un código de resultado.
	 * 
	 * @param result código de resultado
	 * @return el mensaje
	 */
	public static String getString(int result) {
		if (result < 0 || result >= MESSAGES.length) {
			return "Resultado de validación desconocido: " + result;
		}
		return MESSAGES[result];
	}
}
