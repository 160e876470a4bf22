package es.dalnevo.arangi.base.exception.signature;

/**
 * El documento no es un XML válido.
 */
public class XMLDocumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLDocumentException () {
        super();
    } // Constructor of XMLDocumentException
    
    public XMLDocumentException (String message) {
        super(message);
    } // Constructor of XMLDocumentException
    
    public XMLDocumentException (Throwable cause) {
        super(cause);
    } // Constructor of XMLDocumentException
    
    public XMLDocumentException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of XMLDocumentException

}
