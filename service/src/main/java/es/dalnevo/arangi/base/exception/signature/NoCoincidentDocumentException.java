package es.dalnevo.arangi.base.exception.signature;

/**
 * El documento no se corresponde con el documento firmado.
 */
public class NoCoincidentDocumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoCoincidentDocumentException () {
        super();
    } // Constructor of NoCoincidentDocumentException
    
    public NoCoincidentDocumentException (String message) {
        super(message);
    } // Constructor of NoCoincidentDocumentException
    
    public NoCoincidentDocumentException (Throwable cause) {
        super(cause);
    } // Constructor of NoCoincidentDocumentException
    
    public NoCoincidentDocumentException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of NoCoincidentDocumentException

}
