package es.dalnevo.arangi.device;

import es.dalnevo.arangi.base.device.model.Pkcs11Device;
import es.dalnevo.arangi.base.exception.device.DeviceNotFoundException;
import es.dalnevo.arangi.base.exception.device.IAIKDLLNotFoundException;
import es.dalnevo.arangi.base.exception.device.IncorrectPINException;
import es.dalnevo.arangi.base.exception.device.InitializeProviderException;
import es.dalnevo.arangi.base.exception.device.LockedPINException;
import es.dalnevo.arangi.base.exception.device.ModuleNotFoundException;
import es.dalnevo.arangi.base.exception.device.OpeningDeviceException;
import es.dalnevo.arangi.stubs.Pkcs12DeviceManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Stand-in (sustituto) del acceso a las tarjetas PKCS#11 (librería IAIK): cada fichero
 * pkcs11-&lt;slot&gt;.p12 de la carpeta de los almacenes sustitutos es una tarjeta conectada en
 * ese slot, y la contraseña del fichero es su PIN.
 */
public class Pkcs11Manager extends Pkcs12DeviceManager {

	static Logger logger = Logger.getLogger(Pkcs11Manager.class);

	/** Nombre de los ficheros de las tarjetas, con el número de slot */
	private static final Pattern TOKEN_FILE = Pattern.compile("pkcs11-(\\d+)\\.p12");

	/**
	 * Abre una tarjeta con su PIN.
	 * 
	 * @param device tarjeta
	 * @param pin PIN
	 * @throws ModuleNotFoundException no se lanza en el sustituto
	 * @throws IncorrectPINException el PIN es incorrecto
	 * @throws LockedPINException no se lanza en el sustituto
	 * @throws OpeningDeviceException no se puede leer la tarjeta
	 * @throws DeviceNotFoundException la tarjeta ya no está conectada (no existe su fichero)
	 * @throws IAIKDLLNotFoundException no se lanza en el sustituto
	 * @throws InitializeProviderException no se lanza en el sustituto
	 */
	public Pkcs11Manager(Pkcs11Device device, String pin) throws ModuleNotFoundException, IncorrectPINException, LockedPINException, OpeningDeviceException, DeviceNotFoundException, IAIKDLLNotFoundException, InitializeProviderException {
		File file = device.getFile();
		if (!file.exists()) {
			throw new DeviceNotFoundException("La tarjeta del slot " + device.getToken().getSlot().getSlotID() + " no está conectada");
		}
		try {
			open(file, pin);
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException) {
				throw new IncorrectPINException("El PIN de la tarjeta es incorrecto", e);
			}
			throw new OpeningDeviceException("No se puede abrir la tarjeta " + file.getAbsolutePath(), e);
		} catch (GeneralSecurityException e) {
			throw new OpeningDeviceException("No se puede abrir la tarjeta " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Obtiene las tarjetas conectadas: una por cada fichero pkcs11-&lt;slot&gt;.p12.
	 * 
	 * @return las tarjetas, ordenadas por nombre de fichero (lista vacía si no hay ninguna)
	 * @throws IAIKDLLNotFoundException no se lanza en el sustituto
	 */
	public static List<Pkcs11Device> getConnectedDevices() throws IAIKDLLNotFoundException {
		List<Pkcs11Device> devices = new ArrayList<Pkcs11Device>();
		String[] fileNames = getFolder().list();
		if (fileNames == null) {
			return devices;
		}
		Arrays.sort(fileNames);
		for (String fileName : fileNames) {
			Matcher matcher = TOKEN_FILE.matcher(fileName);
			if (matcher.matches()) {
				logger.debug("[Pkcs11Manager.getConnectedDevices]::Tarjeta conectada: " + fileName);
				devices.add(new Pkcs11Device(getFile(fileName), Long.parseLong(matcher.group(1))));
			}
		}
		return devices;
	}
}
