package es.dalnevo.arangi.client.exception;

/**
 * Error durante la validación de una firma.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException () {
        super();
    } // Constructor of ValidationException
    
    public ValidationException (String message) {
        super(message);
    } // Constructor of ValidationException
    
    public ValidationException (Throwable cause) {
        super(cause);
    } // Constructor of ValidationException
    
    public ValidationException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of ValidationException

}
