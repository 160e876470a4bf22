package es.dalnevo.arangi.device;

import es.dalnevo.arangi.base.exception.device.OpeningDeviceException;
import es.dalnevo.arangi.base.exception.device.WindowsNotFoundException;
import es.dalnevo.arangi.stubs.Pkcs12DeviceManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Stand-in (sustituto) del almacén personal de certificados de Windows: es el fichero PKCS#12
 * windows.p12 de la carpeta de los almacenes sustitutos (contraseña "arangi"); si no existe, la
 * ejecución no es en Windows.
 */
public class PersonalWindowsKeyStoreManager extends Pkcs12DeviceManager {

	/**
	 * Abre el almacén personal de Windows.
	 * 
	 * @throws OpeningDeviceException no se puede abrir el almacén
	 * @throws WindowsNotFoundException la ejecución no es en Windows (no hay windows.p12)
	 */
	public PersonalWindowsKeyStoreManager() throws OpeningDeviceException, WindowsNotFoundException {
		File file = getFile("windows.p12");
		if (!file.exists()) {
			throw new WindowsNotFoundException("La ejecución no es en Windows: no existe " + file.getAbsolutePath());
		}
		try {
			open(file, PASSWORD);
		} catch (IOException | GeneralSecurityException e) {
			throw new OpeningDeviceException("No se puede abrir el almacén de Windows " + file.getAbsolutePath(), e);
		}
	}
}
