package es.dalnevo.arangi.base.exception.device;

/**
 * No se encuentra el módulo que debe abrir el dispositivo.
 */
public class ModuleNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModuleNotFoundException () {
        super();
    } // Constructor of ModuleNotFoundException
    
    public ModuleNotFoundException (String message) {
        super(message);
    } // Constructor of ModuleNotFoundException
    
    public ModuleNotFoundException (Throwable cause) {
        super(cause);
    } // Constructor of ModuleNotFoundException
    
    public ModuleNotFoundException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of ModuleNotFoundException

}
