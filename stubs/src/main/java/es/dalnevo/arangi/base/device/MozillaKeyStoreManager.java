package es.dalnevo.arangi.base.device;

import es.dalnevo.arangi.base.exception.device.MozillaKeyStoreException;
import es.dalnevo.arangi.base.exception.device.MozillaNotFoundException;
import es.dalnevo.arangi.stubs.Pkcs12DeviceManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Stand-in (sustituto) del almacén de claves de Mozilla: es el fichero PKCS#12 mozilla.p12 de la
 * carpeta de los almacenes sustitutos (contraseña "arangi"); si no existe, Mozilla no está
 * instalado.
 */
public class MozillaKeyStoreManager extends Pkcs12DeviceManager {

	/**
	 * Abre el almacén de Mozilla.
	 * 
	 * @throws MozillaNotFoundException Mozilla no está instalado (no hay mozilla.p12)
	 * @throws MozillaKeyStoreException no se puede abrir el almacén
	 */
	public MozillaKeyStoreManager() throws MozillaNotFoundException, MozillaKeyStoreException {
		File file = getFile("mozilla.p12");
		if (!file.exists()) {
			throw new MozillaNotFoundException("Mozilla no está instalado: no existe " + file.getAbsolutePath());
		}
		try {
			open(file, PASSWORD);
		} catch (IOException | GeneralSecurityException e) {
			throw new MozillaKeyStoreException("No se puede abrir el almacén de Mozilla " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Abre el almacén de Mozilla. Los parámetros son los textos con que Mozilla pediría su
	 * contraseña maestra; el sustituto no tiene contraseña maestra, así que no la pide y no los usa.
	 * 
	 * @param text texto de la petición de la contraseña maestra
	 * @param title título de la petición de la contraseña maestra
	 * @param windows la ejecución es en Windows
	 * @throws MozillaNotFoundException Mozilla no está instalado (no hay mozilla.p12)
	 * @throws MozillaKeyStoreException no se puede abrir el almacén
	 */
	public MozillaKeyStoreManager(String text, String title, boolean windows) throws MozillaNotFoundException, MozillaKeyStoreException {
		this();
	}
}
