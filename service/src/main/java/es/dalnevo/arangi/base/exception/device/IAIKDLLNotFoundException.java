package es.dalnevo.arangi.base.exception.device;

/**
 * No se encuentra la librería nativa para acceder a los dispositivos PKCS#11.
 */
public class IAIKDLLNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public IAIKDLLNotFoundException () {
        super();
    } // Constructor of IAIKDLLNotFoundException
    
    public IAIKDLLNotFoundException (String message) {
        super(message);
    } // Constructor of IAIKDLLNotFoundException
    
    public IAIKDLLNotFoundException (Throwable cause) {
        super(cause);
    } // Constructor of IAIKDLLNotFoundException
    
    public IAIKDLLNotFoundException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of IAIKDLLNotFoundException

}
