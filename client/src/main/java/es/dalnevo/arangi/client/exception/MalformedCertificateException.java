/*
 * Checked exception with an optional message and cause; each of its four constructors hands its
 * arguments unchanged to Exception, so callers must catch or declare it.
 */
package es.dalnevo.arangi.client.exception;

public class MalformedCertificateException extends Exception {

	/**
	 * Pinned serialization version, so it is not computed from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	public MalformedCertificateException () {
        super();
    } // Constructor of MalformedCertificateException
    
    public MalformedCertificateException (String message) {
        super(message);
    } // Constructor of MalformedCertificateException
    
    public MalformedCertificateException (Throwable cause) {
        super(cause);
    } // Constructor of MalformedCertificateException
    
    public MalformedCertificateException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of MalformedCertificateException

}
