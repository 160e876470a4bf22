package es.dalnevo.arangi.base.exception.device;

/**
 * Error buscando objetos (alias, certificados) en el dispositivo.
 */
public class SearchingException extends Exception {

	private static final long serialVersionUID = 1L;

	public SearchingException () {
        super();
    } // Constructor of SearchingException
    
    public SearchingException (String message) {
        super(message);
    } // Constructor of SearchingException
    
    public SearchingException (Throwable cause) {
        super(cause);
    } // Constructor of SearchingException
    
    public SearchingException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of SearchingException

}
