package es.dalnevo.arangi.base.exception.device;

/**
 * Error abriendo o leyendo el almacén de claves de Mozilla.
 */
public class MozillaKeyStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public MozillaKeyStoreException () {
        super();
    } // Constructor of MozillaKeyStoreException
    
    public MozillaKeyStoreException (String message) {
        super(message);
    } // Constructor of MozillaKeyStoreException
    
    public MozillaKeyStoreException (Throwable cause) {
        super(cause);
    } // Constructor of MozillaKeyStoreException
    
    public MozillaKeyStoreException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of MozillaKeyStoreException

}
