/*
 * Defines string identifiers for signature formats: PKCS#7, CMS, a PDF timestamp form, and
 * PAdES-LTV. It also covers XAdES at the BES, T and XL levels, each in attached and detached form,
 * plus a second detached BES identifier.
 */
package es.dalnevo.arangi.client;

public class SignatureConstants {
	
	public static final String SIGNATURE_PKCS7 = "pkcs7";
	
	public static final String SIGNATURE_CMS = "cms";
	
	public static final String SIGNATURE_TIMESTAMP_PDF = "pdf";
	
	public static final String SIGNATURE_PADES_LTV = "pades-ltv";
	
	public static final String SIGNATURE_XADES_BES_ATTACHED = "xades-bes-attached";
	
	public static final String SIGNATURE_XADES_BES_DETACHED = "xades-bes-detached";
	
	public static final String SIGNATURE_XADES_BES_DETACHED_AFIRMA = "xades-bes-detached-aFirma";	
	
	public static final String SIGNATURE_XADES_T_ATTACHED = "xades-t-attached";
	
	public static final String SIGNATURE_XADES_T_DETACHED = "xades-t-detached";
	
	public static final String SIGNATURE_XADES_XL_ATTACHED = "xades-xl-attached";
	
	public static final String SIGNATURE_XADES_XL_DETACHED = "xades-xl-detached";

}
