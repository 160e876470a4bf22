package es.dalnevo.arangi.base.exception.signature;

/**
 * Error durante el proceso de firma o de tratamiento de una firma.
 */
public class SignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureException () {
        super();
    } // Constructor of SignatureException
    
    public SignatureException (String message) {
        super(message);
    } // Constructor of SignatureException
    
    public SignatureException (Throwable cause) {
        super(cause);
    } // Constructor of SignatureException
    
    public SignatureException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of SignatureException

}
