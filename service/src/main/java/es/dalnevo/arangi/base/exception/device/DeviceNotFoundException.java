package es.dalnevo.arangi.base.exception.device;

/**
 * El dispositivo no se encuentra (por ejemplo, la tarjeta se ha extraído).
 */
public class DeviceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceNotFoundException () {
        super();
    } // Constructor of DeviceNotFoundException
    
    public DeviceNotFoundException (String message) {
        super(message);
    } // Constructor of DeviceNotFoundException
    
    public DeviceNotFoundException (Throwable cause) {
        super(cause);
    } // Constructor of DeviceNotFoundException
    
    public DeviceNotFoundException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of DeviceNotFoundException

}
