package es.dalnevo.arangi.base.exception.device;

/**
 * Error abriendo el dispositivo.
 */
public class OpeningDeviceException extends Exception {

	private static final long serialVersionUID = 1L;

	public OpeningDeviceException () {
        super();
    } // Constructor of OpeningDeviceException
    
    public OpeningDeviceException (String message) {
        super(message);
    } // Constructor of OpeningDeviceException
    
    public OpeningDeviceException (Throwable cause) {
        super(cause);
    } // Constructor of OpeningDeviceException
    
    public OpeningDeviceException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of OpeningDeviceException

}
