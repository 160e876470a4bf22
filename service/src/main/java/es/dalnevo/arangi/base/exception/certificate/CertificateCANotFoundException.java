package es.dalnevo.arangi.base.exception.certificate;

/**
 * La CA emisora del certificado no se encuentra en la lista de CAs de confianza.
 */
public class CertificateCANotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertificateCANotFoundException () {
        super();
    } // Constructor of CertificateCANotFoundException
    
    public CertificateCANotFoundException (String message) {
        super(message);
    } // Constructor of CertificateCANotFoundException
    
    public CertificateCANotFoundException (Throwable cause) {
        super(cause);
    } // Constructor of CertificateCANotFoundException
    
    public CertificateCANotFoundException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of CertificateCANotFoundException

}
