package es.dalnevo.arangi.base.device;

import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.device.SearchingException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Acceso a un dispositivo (almacén de claves o tarjeta) que guarda certificados
 * y sus claves privadas, identificados por un alias.
 */
public interface DeviceManager {

	/**
	 * Obtiene los alias del dispositivo.
	 * 
	 * @return los alias
	 * @throws SearchingException no se pueden consultar los alias
	 */
	String[] getAliasNamesList() throws SearchingException;

	/**
	 * Obtiene el certificado de un alias.
	 * 
	 * @param alias alias
	 * @return el certificado, o null si el alias no existe
	 * @throws SearchingException no se puede leer el certificado
	 */
	X509Certificate getCertificate(String alias) throws SearchingException;

	/**
	 * Obtiene la clave privada de un alias.
	 * 
	 * @param alias alias
	 * @return la clave privada, o null si el alias no tiene clave privada
	 * @throws LoadingObjectException no se puede cargar la clave
	 */
	PrivateKey getPrivateKey(String alias) throws LoadingObjectException;

	/**
	 * Cierra el dispositivo.
	 */
	void close();
}
