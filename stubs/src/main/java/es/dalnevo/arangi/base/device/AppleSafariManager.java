package es.dalnevo.arangi.base.device;

import es.dalnevo.arangi.base.exception.device.AppleSafariKeyStoreException;
import es.dalnevo.arangi.base.exception.device.AppleSafariNotFoundException;
import es.dalnevo.arangi.stubs.Pkcs12DeviceManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Stand-in (sustituto) del llavero de Apple (Safari): es el fichero PKCS#12 apple.p12 de la
 * carpeta de los almacenes sustitutos (contraseña "arangi"); si no existe, la ejecución no es en
 * Mac OS X. La PKI sustituta no trae apple.p12.
 */
public class AppleSafariManager extends Pkcs12DeviceManager {

	/**
	 * Abre el llavero de Apple.
	 * 
	 * @throws AppleSafariNotFoundException la ejecución no es en Mac OS X (no hay apple.p12)
	 * @throws AppleSafariKeyStoreException no se puede abrir el llavero
	 */
	public AppleSafariManager() throws AppleSafariNotFoundException, AppleSafariKeyStoreException {
		File file = getFile("apple.p12");
		if (!file.exists()) {
			throw new AppleSafariNotFoundException("La ejecución no es en Mac OS X: no existe " + file.getAbsolutePath());
		}
		try {
			open(file, PASSWORD);
		} catch (IOException | GeneralSecurityException e) {
			throw new AppleSafariKeyStoreException("No se puede abrir el llavero de Apple " + file.getAbsolutePath(), e);
		}
	}
}
