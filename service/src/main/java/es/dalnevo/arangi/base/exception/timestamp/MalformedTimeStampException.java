package es.dalnevo.arangi.base.exception.timestamp;

/**
 * El sello de tiempos está mal formado.
 */
public class MalformedTimeStampException extends Exception {

	private static final long serialVersionUID = 1L;

	public MalformedTimeStampException () {
        super();
    } // Constructor of MalformedTimeStampException
    
    public MalformedTimeStampException (String message) {
        super(message);
    } // Constructor of MalformedTimeStampException
    
    public MalformedTimeStampException (Throwable cause) {
        super(cause);
    } // Constructor of MalformedTimeStampException
    
    public MalformedTimeStampException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of MalformedTimeStampException

}
