/*
 * Checked exception whose only behaviour comes from Exception; the four constructors forward an
 * optional message and cause, so methods that throw it must declare it.
 */
package es.dalnevo.arangi.client.exception;

public class SignatureCancelledByUserException extends Exception {

	/**
	 * Serialization version is pinned at 1.
	 */
	private static final long serialVersionUID = 1L;

	public SignatureCancelledByUserException () {
        super();
    } // Constructor of SignatureCancelledByUserException
    
    public SignatureCancelledByUserException (String message) {
        super(message);
    } // Constructor of SignatureCancelledByUserException
    
    public SignatureCancelledByUserException (Throwable cause) {
        super(cause);
    } // Constructor of SignatureCancelledByUserException
    
    public SignatureCancelledByUserException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of SignatureCancelledByUserException

}
