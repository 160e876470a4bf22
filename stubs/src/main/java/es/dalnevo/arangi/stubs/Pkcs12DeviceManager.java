package es.dalnevo.arangi.stubs;

import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.device.SearchingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Stand-in (sustituto) común de los dispositivos de claves (almacenes de los navegadores y
 * tarjetas PKCS#11): cada dispositivo es un fichero PKCS#12 de la carpeta de la propiedad de
 * sistema arangi.stubs.keystores (por defecto stubs/keystores).
 */
public abstract class Pkcs12DeviceManager implements DeviceManager {

	static Logger logger = Logger.getLogger(Pkcs12DeviceManager.class);

	/** Contraseña de los almacenes de los navegadores */
	protected static final String PASSWORD = PkiGenerator.PASSWORD;

	private KeyStore keyStore;
	private char[] password;

	/**
	 * @param fileName nombre del fichero del dispositivo
	 * @return el fichero del dispositivo en la carpeta de los almacenes sustitutos
	 */
	public static File getFile(String fileName) {
		return new File(getFolder(), fileName);
	}

	/**
	 * @return carpeta de los almacenes sustitutos
	 */
	public static File getFolder() {
		return new File(System.getProperty("arangi.stubs.keystores", "stubs/keystores"));
	}

	/**
	 * Lee un fichero PKCS#12.
	 * 
	 * @param file fichero
	 * @param password contraseña, o null para leer sin ella sólo los certificados no cifrados
	 * @return el almacén
	 * @throws IOException no se puede leer el fichero o la contraseña es incorrecta (causa
	 * 	UnrecoverableKeyException)
	 * @throws GeneralSecurityException el fichero no es un PKCS#12 correcto
	 */
	public static KeyStore load(File file, String password) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(file)) {
			keyStore.load(is, password == null ? null : password.toCharArray());
		}
		return keyStore;
	}

	/**
	 * Abre el dispositivo.
	 * 
	 * @param file fichero PKCS#12 del dispositivo
	 * @param password contraseña del fichero y de sus claves
	 * @throws IOException no se puede leer el fichero o la contraseña es incorrecta
	 * @throws GeneralSecurityException el fichero no es un PKCS#12 correcto
	 */
	protected void open(File file, String password) throws IOException, GeneralSecurityException {
		logger.debug("[Pkcs12DeviceManager.open]::Abriendo " + file.getAbsolutePath());
		keyStore = load(file, password);
		this.password = password.toCharArray();
	}

	@Override
	public String[] getAliasNamesList() throws SearchingException {
		try {
			return Collections.list(keyStore.aliases()).toArray(new String[0]);
		} catch (KeyStoreException e) {
			throw new SearchingException("No se pueden obtener los alias del dispositivo", e);
		}
	}

	@Override
	public X509Certificate getCertificate(String alias) throws SearchingException {
		try {
			return (X509Certificate) keyStore.getCertificate(alias);
		} catch (KeyStoreException e) {
			throw new SearchingException("No se puede obtener el certificado del alias " + alias, e);
		}
	}

	@Override
	public PrivateKey getPrivateKey(String alias) throws LoadingObjectException {
		try {
			return (PrivateKey) keyStore.getKey(alias, password);
		} catch (GeneralSecurityException e) {
			throw new LoadingObjectException("No se puede cargar la clave privada del alias " + alias, e);
		}
	}

	/**
	 * Cierra el dispositivo: olvida las claves leídas y la contraseña.
	 */
	@Override
	public void close() {
		keyStore = null;
		if (password != null) {
			Arrays.fill(password, '\0');
			password = null;
		}
	}
}
