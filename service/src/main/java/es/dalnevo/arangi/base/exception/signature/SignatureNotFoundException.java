package es.dalnevo.arangi.base.exception.signature;

/**
 * No se encuentra la firma.
 */
public class SignatureNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureNotFoundException () {
        super();
    } // Constructor of SignatureNotFoundException
    
    public SignatureNotFoundException (String message) {
        super(message);
    } // Constructor of SignatureNotFoundException
    
    public SignatureNotFoundException (Throwable cause) {
        super(cause);
    } // Constructor of SignatureNotFoundException
    
    public SignatureNotFoundException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of SignatureNotFoundException

}
