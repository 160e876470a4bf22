package es.dalnevo.arangi.base.exception.signature;

/**
 * No es posible obtener la respuesta OCSP del certificado.
 */
public class RetrieveOCSPException extends Exception {

	private static final long serialVersionUID = 1L;

	public RetrieveOCSPException () {
        super();
    } // Constructor of RetrieveOCSPException
    
    public RetrieveOCSPException (String message) {
        super(message);
    } // Constructor of RetrieveOCSPException
    
    public RetrieveOCSPException (Throwable cause) {
        super(cause);
    } // Constructor of RetrieveOCSPException
    
    public RetrieveOCSPException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of RetrieveOCSPException

}
