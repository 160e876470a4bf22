package es.dalnevo.arangi.base.device.model;

import es.dalnevo.arangi.stubs.Pkcs12DeviceManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stand-in (sustituto) de una tarjeta PKCS#11 conectada: es un fichero PKCS#12
 * pkcs11-&lt;slot&gt;.p12 de la carpeta de los almacenes sustitutos, cuya contraseña es el PIN.
 * Sus certificados no están cifrados, así que se leen sin el PIN, como en una tarjeta.
 */
public class Pkcs11Device {

	static Logger logger = Logger.getLogger(Pkcs11Device.class);

	/** Fabricante y modelo de las tarjetas sustitutas */
	private static final String MANUFACTURER = "Dalnevo (sustituto)";
	private static final String MODEL = "Dalnevo Token (sustituto)";

	private final File file;
	private final Token token;

	/**
	 * Constructor.
	 * 
	 * @param file fichero PKCS#12 de la tarjeta
	 * @param slotID slot en que está conectada
	 */
	public Pkcs11Device(File file, long slotID) {
		this.file = file;
		this.token = new Token(new Slot(slotID));
	}

	/**
	 * @return fichero PKCS#12 de la tarjeta
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @return la tarjeta conectada
	 */
	public Token getToken() {
		return token;
	}

	/**
	 * @return fabricante de la tarjeta
	 */
	public String getManufacturerId() {
		return MANUFACTURER;
	}

	/**
	 * @return modelo de la tarjeta
	 */
	public String getModel() {
		return MODEL;
	}

	/**
	 * Lee sin PIN los certificados de la tarjeta.
	 * 
	 * @return los certificados, en el orden de getAliases(), o null si no se puede leer la tarjeta
	 */
	public X509Certificate[] getCertificates() {
		try {
			KeyStore keyStore = Pkcs12DeviceManager.load(file, null);
			List<String> aliases = Collections.list(keyStore.aliases());
			X509Certificate[] certificates = new X509Certificate[aliases.size()];
			for (int i = 0; i < certificates.length; i++) {
				certificates[i] = (X509Certificate) keyStore.getCertificate(aliases.get(i));
			}
			return certificates;
		} catch (IOException | GeneralSecurityException e) {
			logger.error("[Pkcs11Device.getCertificates]::No se pueden leer los certificados de " + file.getAbsolutePath(), e);
			return null;
		}
	}

	/**
	 * Lee sin PIN los alias de la tarjeta.
	 * 
	 * @return los alias, en el orden de getCertificates(), o null si no se puede leer la tarjeta
	 */
	public String[] getAliases() {
		try {
			return Collections.list(Pkcs12DeviceManager.load(file, null).aliases()).toArray(new String[0]);
		} catch (IOException | GeneralSecurityException e) {
			logger.error("[Pkcs11Device.getAliases]::No se pueden leer los alias de " + file.getAbsolutePath(), e);
			return null;
		}
	}

	/**
	 * Tarjeta conectada a un slot.
	 */
	public static class Token {

		private final Slot slot;

		Token(Slot slot) {
			this.slot = slot;
		}

		/**
		 * @return slot en que está conectada
		 */
		public Slot getSlot() {
			return slot;
		}
	}

	/**
	 * Slot de un lector.
	 */
	public static class Slot {

		private final long slotID;

		Slot(long slotID) {
			this.slotID = slotID;
		}

		/**
		 * @return identificador del slot
		 */
		public long getSlotID() {
			return slotID;
		}
	}
}
