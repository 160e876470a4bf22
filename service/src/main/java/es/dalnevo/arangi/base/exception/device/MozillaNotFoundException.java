package es.dalnevo.arangi.base.exception.device;

/**
 * Mozilla no está instalado en el equipo.
 */
public class MozillaNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public MozillaNotFoundException () {
        super();
    } // Constructor of MozillaNotFoundException
    
    public MozillaNotFoundException (String message) {
        super(message);
    } // Constructor of MozillaNotFoundException
    
    public MozillaNotFoundException (Throwable cause) {
        super(cause);
    } // Constructor of MozillaNotFoundException
    
    public MozillaNotFoundException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of MozillaNotFoundException

}
