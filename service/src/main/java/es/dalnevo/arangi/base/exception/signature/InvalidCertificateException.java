package es.dalnevo.arangi.base.exception.signature;

/**
 * El certificado de firma no es válido (por ejemplo, está revocado).
 */
public class InvalidCertificateException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidCertificateException () {
        super();
    } // Constructor of InvalidCertificateException
    
    public InvalidCertificateException (String message) {
        super(message);
    } // Constructor of InvalidCertificateException
    
    public InvalidCertificateException (Throwable cause) {
        super(cause);
    } // Constructor of InvalidCertificateException
    
    public InvalidCertificateException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of InvalidCertificateException

}
