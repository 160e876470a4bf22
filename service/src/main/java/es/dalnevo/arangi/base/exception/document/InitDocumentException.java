package es.dalnevo.arangi.base.exception.document;

/**
 * El documento no puede inicializarse (no existe o no puede leerse).
 */
public class InitDocumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitDocumentException () {
        super();
    } // Constructor of InitDocumentException
    
    public InitDocumentException (String message) {
        super(message);
    } // Constructor of InitDocumentException
    
    public InitDocumentException (Throwable cause) {
        super(cause);
    } // Constructor of InitDocumentException
    
    public InitDocumentException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of InitDocumentException

}
