package es.dalnevo.arangi.base.exception.document;

/**
 * Error obteniendo el hash de un documento.
 */
public class HashingException extends Exception {

	private static final long serialVersionUID = 1L;

	public HashingException () {
        super();
    } // Constructor of HashingException
    
    public HashingException (String message) {
        super(message);
    } // Constructor of HashingException
    
    public HashingException (Throwable cause) {
        super(cause);
    } // Constructor of HashingException
    
    public HashingException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of HashingException

}
