package es.dalnevo.arangi.base.exception.device;

/**
 * El almacén de claves de Apple Safari no está disponible en el equipo.
 */
public class AppleSafariNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppleSafariNotFoundException () {
        super();
    } // Constructor of AppleSafariNotFoundException
    
    public AppleSafariNotFoundException (String message) {
        super(message);
    } // Constructor of AppleSafariNotFoundException
    
    public AppleSafariNotFoundException (Throwable cause) {
        super(cause);
    } // Constructor of AppleSafariNotFoundException
    
    public AppleSafariNotFoundException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of AppleSafariNotFoundException

}
