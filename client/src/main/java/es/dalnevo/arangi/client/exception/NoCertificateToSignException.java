/*
 * Checked exception carrying an optional text and an optional underlying cause; all four
 * constructors only forward their arguments to the matching Exception constructor.
 */
package es.dalnevo.arangi.client.exception;

public class NoCertificateToSignException extends Exception {

	/**
	 * Explicit serialization version, kept at 1.
	 */
	private static final long serialVersionUID = 1L;

	public NoCertificateToSignException () {
        super();
    } // Constructor of NoCertificateToSignException
    
    public NoCertificateToSignException (String message) {
        super(message);
    } // Constructor of NoCertificateToSignException
    
    public NoCertificateToSignException (Throwable cause) {
        super(cause);
    } // Constructor of NoCertificateToSignException
    
    public NoCertificateToSignException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of NoCertificateToSignException

}
