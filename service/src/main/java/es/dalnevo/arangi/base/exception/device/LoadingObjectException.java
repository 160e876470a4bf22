package es.dalnevo.arangi.base.exception.device;

/**
 * No es posible cargar un objeto (clave o certificado) del dispositivo.
 */
public class LoadingObjectException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoadingObjectException () {
        super();
    } // Constructor of LoadingObjectException
    
    public LoadingObjectException (String message) {
        super(message);
    } // Constructor of LoadingObjectException
    
    public LoadingObjectException (Throwable cause) {
        super(cause);
    } // Constructor of LoadingObjectException
    
    public LoadingObjectException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of LoadingObjectException

}
