/*
 * Checked exception that adds no fields; each constructor passes its optional message and cause
 * directly to Exception, and callers must catch or declare it.
 */
package es.dalnevo.arangi.client.exception;

public class SignatureFormatException extends Exception {

	/**
	 * Serialization version fixed at 1.
	 */
	private static final long serialVersionUID = 1L;

	public SignatureFormatException () {
        super();
    } // Constructor de SignatureFormatException
    
    public SignatureFormatException (String message) {
        super(message);
    } // Constructor de SignatureFormatException
    
    public SignatureFormatException (Throwable cause) {
        super(cause);
    } // Constructor de SignatureFormatException
    
    public SignatureFormatException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor de SignatureFormatException

}
