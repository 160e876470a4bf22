package es.dalnevo.arangi.base.exception.certificate;

/**
 * El certificado no puede ser normalizado con las librerías de BouncyCastle.
 */
public class NormalizeCertificateException extends Exception {

	private static final long serialVersionUID = 1L;

	public NormalizeCertificateException () {
        super();
    } // Constructor of NormalizeCertificateException
    
    public NormalizeCertificateException (String message) {
        super(message);
    } // Constructor of NormalizeCertificateException
    
    public NormalizeCertificateException (Throwable cause) {
        super(cause);
    } // Constructor of NormalizeCertificateException
    
    public NormalizeCertificateException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of NormalizeCertificateException

}
