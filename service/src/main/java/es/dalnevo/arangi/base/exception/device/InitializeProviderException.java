package es.dalnevo.arangi.base.exception.device;

/**
 * No se puede inicializar el proveedor criptográfico del dispositivo.
 */
public class InitializeProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitializeProviderException () {
        super();
    } // Constructor of InitializeProviderException
    
    public InitializeProviderException (String message) {
        super(message);
    } // Constructor of InitializeProviderException
    
    public InitializeProviderException (Throwable cause) {
        super(cause);
    } // Constructor of InitializeProviderException
    
    public InitializeProviderException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of InitializeProviderException

}
