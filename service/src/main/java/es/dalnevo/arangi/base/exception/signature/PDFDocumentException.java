package es.dalnevo.arangi.base.exception.signature;

/**
 * El documento no es un PDF o está mal formado.
 */
public class PDFDocumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public PDFDocumentException () {
        super();
    } // Constructor of PDFDocumentException
    
    public PDFDocumentException (String message) {
        super(message);
    } // Constructor of PDFDocumentException
    
    public PDFDocumentException (Throwable cause) {
        super(cause);
    } // Constructor of PDFDocumentException
    
    public PDFDocumentException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of PDFDocumentException

}
