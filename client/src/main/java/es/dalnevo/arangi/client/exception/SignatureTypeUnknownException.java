/*
 * Checked exception that forwards an optional message and cause to Exception through four
 * constructors; it adds no state, and code throwing it must declare it.
 */
package es.dalnevo.arangi.client.exception;

public class SignatureTypeUnknownException extends Exception {

	/**
	 * Explicit serialization version of 1.
	 */
	private static final long serialVersionUID = 1L;

	public SignatureTypeUnknownException () {
        super();
    } // Constructor of SignatureTypeUnknownException
    
    public SignatureTypeUnknownException (String message) {
        super(message);
    } // Constructor of SignatureTypeUnknownException
    
    public SignatureTypeUnknownException (Throwable cause) {
        super(cause);
    } // Constructor of SignatureTypeUnknownException
    
    public SignatureTypeUnknownException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of SignatureTypeUnknownException

}
