package es.dalnevo.arangi.base.exception.device;

/**
 * La ejecución no se realiza en un sistema operativo Windows.
 */
public class WindowsNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public WindowsNotFoundException () {
        super();
    } // Constructor of WindowsNotFoundException
    
    public WindowsNotFoundException (String message) {
        super(message);
    } // Constructor of WindowsNotFoundException
    
    public WindowsNotFoundException (Throwable cause) {
        super(cause);
    } // Constructor of WindowsNotFoundException
    
    public WindowsNotFoundException (String message, Throwable cause) {
        super(message, cause);
    } // Constructor of WindowsNotFoundException

}
