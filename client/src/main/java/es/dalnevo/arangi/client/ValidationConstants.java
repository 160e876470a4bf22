/*
 * Fixed lowercase string identifiers for four signature formats, exposed as public static
 * constants.
 */
package es.dalnevo.arangi.client;

public class ValidationConstants {
	
	/**
	 * Tipos de documentos a validar
	 */
	public static final String SIGNATURE_PKCS7 = "pkcs7";
	public static final String SIGNATURE_CMS = "cms";
	public static final String SIGNATURE_PDF = "pdf";
	public static final String SIGNATURE_XADES = "xades";

}
