package es.dalnevo.arangi.base.algorithm;

/**
 * Algoritmos de firma digital, con los nombres de la JCA.
 */
public class DigitalSignatureAlgorithm {

	/**
	 * SHA-256 con RSA
	 */
	public static final String SHA256_RSA = "SHA256withRSA";

	/**
	 * Obtiene el algoritmo de firma por defecto.
	 * 
	 * @return SHA-256 con RSA
	 */
	public static String getDefault() {
		return SHA256_RSA;
	}
}
