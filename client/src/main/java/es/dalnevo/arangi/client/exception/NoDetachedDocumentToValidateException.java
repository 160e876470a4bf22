/*
 * Checked exception with no state of its own; its four constructors mirror those of Exception and
 * forward the optional message and cause unchanged, so it must be caught or declared.
 */
package es.dalnevo.arangi.client.exception;

public class NoDetachedDocumentToValidateException extends Exception {

	/**
	 * Serialization version set explicitly to 1.
	 */
	private static final long serialVersionUID = 1L;

	public NoDetachedDocumentToValidateException () {
        super();
    } // Constructor of NoDetachedDocumentToValidateException
    
    public NoDetachedDocumentToValidateException (String message) {
        super(message);
    } // Constructor of NoDetachedDocumentToValidateException
    
    public NoDetachedDocumentToValidateException (Throwable cause) {
        super(cause);
    } // Constructor of NoDetachedDocumentToValidateException
    
    public NoDetachedDocumentToValidateException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of NoDetachedDocumentToValidateException

}
