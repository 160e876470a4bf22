package es.dalnevo.arangi.base.exception.device;

/**
 * El PIN del dispositivo es incorrecto.
 */
public class IncorrectPINException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncorrectPINException () {
        super();
    } // Constructor of IncorrectPINException
    
    public IncorrectPINException (String message) {
        super(message);
    } // Constructor of IncorrectPINException
    
    public IncorrectPINException (Throwable cause) {
        super(cause);
    } // Constructor of IncorrectPINException
    
    public IncorrectPINException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of IncorrectPINException

}
