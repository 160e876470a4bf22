package es.dalnevo.arangi.base.exception.device;

/**
 * El alias no existe en el dispositivo.
 */
public class AliasNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public AliasNotFoundException () {
        super();
    } // Constructor of AliasNotFoundException
    
    public AliasNotFoundException (String message) {
        super(message);
    } // Constructor of AliasNotFoundException
    
    public AliasNotFoundException (Throwable cause) {
        super(cause);
    } // Constructor of AliasNotFoundException
    
    public AliasNotFoundException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of AliasNotFoundException

}
