package es.dalnevo.arangi.base.exception.device;

/**
 * Error abriendo o leyendo el almacén de claves de Apple Safari.
 */
public class AppleSafariKeyStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppleSafariKeyStoreException () {
        super();
    } // Constructor of AppleSafariKeyStoreException
    
    public AppleSafariKeyStoreException (String message) {
        super(message);
    } // Constructor of AppleSafariKeyStoreException
    
    public AppleSafariKeyStoreException (Throwable cause) {
        super(cause);
    } // Constructor of AppleSafariKeyStoreException
    
    public AppleSafariKeyStoreException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of AppleSafariKeyStoreException

}
