package es.dalnevo.arangi.base.exception.certificate.validation;

/**
 * Error producido por un servicio de validación de certificados.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException () {
        super();
    } // Constructor of ServiceException
    
    public ServiceException (String message) {
        super(message);
    } // Constructor of ServiceException
    
    public ServiceException (Throwable cause) {
        super(cause);
    } // Constructor of ServiceException
    
    public ServiceException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of ServiceException

}
