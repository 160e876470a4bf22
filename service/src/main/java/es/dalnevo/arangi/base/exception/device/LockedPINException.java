package es.dalnevo.arangi.base.exception.device;

/**
 * El PIN del dispositivo está bloqueado.
 */
public class LockedPINException extends Exception {

	private static final long serialVersionUID = 1L;

	public LockedPINException () {
        super();
    } // Constructor of LockedPINException
    
    public LockedPINException (String message) {
        super(message);
    } // Constructor of LockedPINException
    
    public LockedPINException (Throwable cause) {
        super(cause);
    } // Constructor of LockedPINException
    
    public LockedPINException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of LockedPINException

}
