package es.dalnevo.arangi.base.exception.signature;

/**
 * No hay documento que firmar o con el que validar la firma.
 */
public class NoDocumentToSignException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoDocumentToSignException () {
        super();
    } // Constructor of NoDocumentToSignException
    
    public NoDocumentToSignException (String message) {
        super(message);
    } // Constructor of NoDocumentToSignException
    
    public NoDocumentToSignException (Throwable cause) {
        super(cause);
    } // Constructor of NoDocumentToSignException
    
    public NoDocumentToSignException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of NoDocumentToSignException

}
