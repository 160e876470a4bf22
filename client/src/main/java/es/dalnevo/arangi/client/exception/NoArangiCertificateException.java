/*
 * Checked exception type whose four constructors pass an optional message and cause straight to
 * Exception; code that throws it must declare it, and callers must handle it.
 */
package es.dalnevo.arangi.client.exception;

public class NoArangiCertificateException extends Exception {

	/**
	 * Serialization version fixed at 1 rather than derived by the runtime.
	 */
	private static final long serialVersionUID = 1L;

	public NoArangiCertificateException () {
        super();
    } // Constructor NoArangiCertificateException
    
    public NoArangiCertificateException (String message) {
        super(message);
    } // Constructor of NoArangiCertificateException
    
    public NoArangiCertificateException (Throwable cause) {
        super(cause);
    } // Constructor of NoArangiCertificateException
    
    public NoArangiCertificateException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of NoArangiCertificateException

}
