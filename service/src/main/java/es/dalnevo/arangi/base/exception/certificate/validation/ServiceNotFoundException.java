package es.dalnevo.arangi.base.exception.certificate.validation;

/**
 * El certificado no existe en el servicio de validación.
 */
public class ServiceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceNotFoundException () {
        super();
    } // Constructor of ServiceNotFoundException
    
    public ServiceNotFoundException (String message) {
        super(message);
    } // Constructor of ServiceNotFoundException
    
    public ServiceNotFoundException (Throwable cause) {
        super(cause);
    } // Constructor of ServiceNotFoundException
    
    public ServiceNotFoundException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of ServiceNotFoundException

}
