/*
 * Gathers signing certificates from the Mozilla, Windows personal, Apple Safari and connected
 * PKCS#11 keystores that the filter enables, and lets the user pick one through Swing dialogs.
 * getDeviceAndAlias opens each store and collects the entries that pass the filter (and, for the
 * non-PKCS#11 stores, that have a private key) into a map keyed by keystore name. It then turns
 * that map into display labels of the form "{key}: CN [end date] [n]". The chosen label is parsed
 * back into key, common name, date and ordinal to find its DeviceAndAlias in the same map, so
 * label building and label parsing must keep the same format.
 */
package es.dalnevo.arangi.client;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.AppleSafariManager;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.device.MozillaKeyStoreManager;
import es.dalnevo.arangi.base.device.model.Pkcs11Device;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.device.AppleSafariKeyStoreException;
import es.dalnevo.arangi.base.exception.device.AppleSafariNotFoundException;
import es.dalnevo.arangi.base.exception.device.IAIKDLLNotFoundException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.device.MozillaKeyStoreException;
import es.dalnevo.arangi.base.exception.device.MozillaNotFoundException;
import es.dalnevo.arangi.base.exception.device.OpeningDeviceException;
import es.dalnevo.arangi.base.exception.device.SearchingException;
import es.dalnevo.arangi.base.exception.device.WindowsNotFoundException;
import es.dalnevo.arangi.client.exception.NoCertificateToSignException;
import es.dalnevo.arangi.client.exception.SignatureCancelledByUserException;
import es.dalnevo.arangi.client.filter.ArangiClientFilter;
import es.dalnevo.arangi.client.util.DeviceAndAlias;
import es.dalnevo.arangi.client.util.I18n;
import es.dalnevo.arangi.device.PersonalWindowsKeyStoreManager;
import es.dalnevo.arangi.device.Pkcs11Manager;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Clase que gestiona la muestra de una lista de certificados para que el usuario 
 * pueda seleccionar el deseado.
 *
 */
public class CertificateSelector {
	
	// Tipos de keystore
	public static final String MOZILLA = "mozilla";
	public static final String IEXPLORER = "IExplorer";
	public static final String APPLE = "Apple";
	/**
	 * PKCS#11 devices are stored under this prefix plus "_" and the slot ID, so several tokens get
	 * separate map keys. The bare constant is also the keystore type put inside each PKCS#11
	 * DeviceAndAlias.
	 */
	public static final String PKCS11 = "PKCS#11"; 
	
	/**
	 * Static so the static list builders can log as well as the instance methods.
	 */
	static Logger logger = Logger.getLogger(CertificateSelector.class);
	
	/**
	 * Supplies the dialog texts, the Mozilla PIN prompt texts and the exception messages.
	 */
	I18n i18n;
	/**
	 * Decides which keystores are queried and which certificates are kept; its keystore flags are
	 * checked again when labels are built.
	 */
	ArangiClientFilter filter;
	/**
	 * When false and exactly one label results, the list dialog is skipped and that certificate is
	 * returned directly. The initial true is always replaced by the constructor.
	 */
	private boolean mostrarSeleccionSiSoloUno = true; 

	/**
	 * Constructor.
	 * @param i18nObject Textos de la aplicación
	 * @param filterObject Filtro de certificados (si es nulo se usa uno por defecto)
	 * @param param_mostrarSeleccionSiSoloUno Si se muestra la selección aunque sólo haya un certificado
	 */
	public CertificateSelector(I18n i18nObject, ArangiClientFilter filterObject, boolean param_mostrarSeleccionSiSoloUno) {
		super();
		this.i18n = i18nObject;
		
		// A null filter is replaced by a default ArangiClientFilter, so filter is never null
		// afterwards.
		if (filterObject!=null)
			this.filter = filterObject;
		else 
			this.filter = new ArangiClientFilter();
		
		this.mostrarSeleccionSiSoloUno = param_mostrarSeleccionSiSoloUno;
	}
	
	/**
	 * A store that cannot be opened is logged and contributes nothing, rather than aborting the
	 * whole search. Throws NoCertificateToSignException after an error dialog when no label is
	 * produced, and SignatureCancelledByUserException when the user confirms cancelling. It can
	 * return null if the chosen label matches no entry.
	 */
	public DeviceAndAlias getDeviceAndAlias() throws SignatureCancelledByUserException, NoCertificateToSignException {
		logger.info("[CertificateSelector.getDeviceAndAlias]::Entrada");
		
		// Keys are MOZILLA, IEXPLORER, APPLE or "PKCS#11_<slot ID>". The same keys appear between
		// braces in the labels and are used to look entries up again.
		HashMap<String, List<DeviceAndAlias>> hmCertificates = new HashMap<String, List<DeviceAndAlias>>();
		
		// Consultar Mozilla
		if (filter.isMozillaKeystore()) {
			logger.debug("[CertificateSelector.getDeviceAndAlias]::Obteniendo certificados de Mozilla");
			MozillaKeyStoreManager mozillaManager = null;
			// Either caught exception leaves mozillaManager null, so an empty list is stored under
			// MOZILLA. The third constructor argument is true only when os.name contains "indows".
			try{
				if (System.getProperty("os.name").contains("indows")) {
					mozillaManager = new MozillaKeyStoreManager(i18n.getString("texto.pin.mozilla"), i18n.getString("titulo.pin.mozilla"), true);
				} else {
					mozillaManager = new MozillaKeyStoreManager(i18n.getString("texto.pin.mozilla"), i18n.getString("titulo.pin.mozilla"), false);
				}				
			}catch(MozillaNotFoundException e){
				logger.info("[CertificateSelector.getDeviceAndAlias]::Mozilla no está instalado en el equipo");
			}catch(MozillaKeyStoreException e){
				logger.error("[CertificateSelector.getDeviceAndAlias]::Error abriendo el almacén de claves de Mozilla",e);
			}		
			
			List<DeviceAndAlias> lMozillaCertificates = new ArrayList<DeviceAndAlias>();
			if (mozillaManager != null) {
				lMozillaCertificates = getListaCertificados(mozillaManager, MOZILLA, null, filter);
			}
			hmCertificates.put(MOZILLA, lMozillaCertificates);
		}
		// Consultar IExplorer
		if (filter.isiExplorerKeystore()) {
			logger.debug("[CertificateSelector.getDeviceAndAlias]::Obteniendo certificados de IExplorer");
			PersonalWindowsKeyStoreManager iExplorerManager = null;
			// A WindowsNotFoundException is logged at info level and an OpeningDeviceException at
			// error level; either way an empty IEXPLORER list is stored.
			try{
				iExplorerManager = new PersonalWindowsKeyStoreManager();
			}catch(OpeningDeviceException e){
				logger.error("[CertificateSelector.getDeviceAndAlias]::Error abriendo el almacén de claves de IExplorer",e);
			}catch(WindowsNotFoundException e){
				logger.info("[CertificateSelector.getDeviceAndAlias]::La ejecución no se realiza en Windows");
			}	

			List<DeviceAndAlias> lIExplorerCertificates = new ArrayList<DeviceAndAlias>();
			if (iExplorerManager != null) {
				lIExplorerCertificates = getListaCertificados(iExplorerManager, IEXPLORER, null, filter);
			}
			hmCertificates.put(IEXPLORER, lIExplorerCertificates);
		}
		if (filter.isAppleKeystore()) {
			logger.debug("[CertificateSelector.getDeviceAndAlias]::Obteniendo certificados de Apple Safari");
			AppleSafariManager appleManager = null;
			try{
				appleManager = new AppleSafariManager();
			}catch(AppleSafariKeyStoreException e){
				logger.error("[CertificateSelector.getDeviceAndAlias]::Error abriendo el almacén de claves de Apple Safari",e);
			}catch(AppleSafariNotFoundException e){
				logger.info("[CertificateSelector.getDeviceAndAlias]::La ejecución no se realiza en Mac OS X");
			}
			// Unlike Mozilla and IExplorer, no APPLE key is added when Safari's store cannot be
			// opened. getListaEtiquetasCertificados checks containsKey, so both cases yield no
			// labels.
			if (appleManager != null) {
				hmCertificates.put(APPLE, getListaCertificados(appleManager, APPLE, null, filter));
			}
		}
		// Consultar PKCS11
		if (filter.isPkcs11Keystore()) {
			List<Pkcs11Device> connectedPkcs11 = null;
			try{
				// A missing IAIK DLL is logged and leaves connectedPkcs11 null, so no PKCS#11 keys
				// are added.
				connectedPkcs11 = Pkcs11Manager.getConnectedDevices();
			}catch(IAIKDLLNotFoundException e){
				logger.error("[CertificateSelector.getDeviceAndAlias]::No se encuentra la DLL de IAIK",e);
			}	
			
			if (connectedPkcs11 != null) {
				HashMap<String, List<DeviceAndAlias> > hmPkcs11Certificates = new HashMap<String, List<DeviceAndAlias> >();
				for (Iterator<Pkcs11Device> iterator = connectedPkcs11.iterator(); iterator.hasNext();) {
					// Each device's list comes from the PKCS#11 overload of getListaCertificados,
					// which does not check for private keys. The map key carries the slot ID; for
					// example, slot 3 gives "PKCS#11_3".
					Pkcs11Device pkcs11Device = iterator.next();
					logger.debug("[CertificateSelector.getDeviceAndAlias]::Dispositivo PKCS#11 conectado a slot " + pkcs11Device.getToken().getSlot());
					logger.debug("[CertificateSelector.getDeviceAndAlias]::Dispositivo PKCS#11 fabricante" + pkcs11Device.getManufacturerId());
					logger.debug("[CertificateSelector.getDeviceAndAlias]::Dispositivo PKCS#11 modelo" + pkcs11Device.getModel());
					
					// Cada dispositivo se guarda con una clave propia según su slot
					hmCertificates.put(PKCS11+"_"+pkcs11Device.getToken().getSlot().getSlotID(), getListaCertificados(pkcs11Device, filter));
				}
			}
		}

		// Labels come back without repeated subject key identifiers, ordered Apple, Mozilla,
		// IExplorer, then the PKCS#11 keys sorted as strings.
		String[] arrayEtiquetasCertificados = getListaEtiquetasCertificados(hmCertificates, filter);
		
		// The single-label shortcut is tested before the empty case. With one label and
		// mostrarSeleccionSiSoloUno true, the list dialog is still shown.
		if (arrayEtiquetasCertificados.length == 1 && !mostrarSeleccionSiSoloUno) // Si sólo hay uno entonces no se muestra la selección
		{
			logger.debug("[CertificateSelector.getDeviceAndAlias]::Como sólo hay uno no se muestra la selección");
			return getDeviceAndAlias(hmCertificates, arrayEtiquetasCertificados[0]); // Sólo hay 1
		}
		else if (arrayEtiquetasCertificados.length == 0) 
		{
			logger.debug("[CertificateSelector.getDeviceAndAlias]::No hay ningún certificado para firmar que cumpla con el filtro establecido");
			
			//Informamos al usuario
			JOptionPane.showMessageDialog(null,
										  i18n.getString("error.no.certificado.firma"),
										  i18n.getString("titulo.no.certificado.firma"),
										  JOptionPane.ERROR_MESSAGE);
			
			// The error dialog has already been shown, so callers get the exception after the user
			// has been told.
			throw new NoCertificateToSignException(i18n.getString("error.no.certificado.firma"));
		} 
		
		// Loops until the user picks a label or confirms cancellation. Answering No, or closing
		// the confirmation dialog (which gives a value other than YES_OPTION), shows the list
		// again.
		while(true)
		{
			//Mostramos la lista dinámica
			String etiquetaCertificadoElegido = (String)JOptionPane.showInputDialog(null,
																				   i18n.getString("texto.seleccione.lista.firmar"), 
																				   i18n.getString("titulo.elegir.certificado.firmar"),
																				   JOptionPane.PLAIN_MESSAGE,
																				   null,
																				   arrayEtiquetasCertificados,
																				   null);
			
			logger.debug("[CertificateSelector.getDeviceAndAlias]::El certificado elegido ha sido: " + etiquetaCertificadoElegido);
			
			//Si se acepta recuperamos el certificado seleccionado
			if(etiquetaCertificadoElegido!=null)
			{
				return getDeviceAndAlias(hmCertificates, etiquetaCertificadoElegido);
			}else
			{
				//Verificamos si realmente desea cancelar la firma
				int opcion = JOptionPane.showConfirmDialog(null,i18n.getString("pregunta.no.elegido.certificado"),
														         i18n.getString("pregunta.no.elegido.certificado"),
														         JOptionPane.YES_NO_OPTION);
				
				
				if(opcion==JOptionPane.YES_OPTION) //El usuario no desea elegir un certificado y se cancela la firma
				{
					logger.debug("[CertificateSelector.getDeviceAndAlias]::El usuario no desea elegir un certificado y continuar con la firma");
					throw new SignatureCancelledByUserException(i18n.getString("error.usuario.cancela.firma"));
				}	
			}
		}
	}
	
	// Obtiene el elemento a partir de una etiqueta con formato "{keystore}: CN [fecha] [posición]"
	private DeviceAndAlias getDeviceAndAlias(HashMap<String, List<DeviceAndAlias>> hmCertificates, String etiquetaCertificadoElegido) {
		// The label is split by the first '{', '}', ':' and '[' and by the last '[' and ']'. This
		// relies on the exact spacing that getListaEtiquetasCertificados writes.
		logger.debug("[CertificateSelector.getDeviceAndAlias]::Entrada::"+etiquetaCertificadoElegido);
		// Example: "{PKCS#11_3}: Alpha [D] [2]" gives the key "PKCS#11_3". The common name is
		// "Alpha", taken from two characters after ':' to one before the first '['. The date is
		// "D", inside the first brackets, and the ordinal is 2, inside the last brackets.
		String tipoKeystore = etiquetaCertificadoElegido.substring( etiquetaCertificadoElegido.indexOf("{")+1, etiquetaCertificadoElegido.indexOf("}"));
		List<DeviceAndAlias> lCertificates = hmCertificates.get(tipoKeystore);
		String commonName = etiquetaCertificadoElegido.substring(etiquetaCertificadoElegido.indexOf(":")+2, etiquetaCertificadoElegido.indexOf("[")-1);
		String date = etiquetaCertificadoElegido.substring(etiquetaCertificadoElegido.indexOf("[")+1, etiquetaCertificadoElegido.indexOf("]"));
		int posicionDeBusqueda = Integer.parseInt(etiquetaCertificadoElegido.substring(etiquetaCertificadoElegido.lastIndexOf("[")+1, etiquetaCertificadoElegido.lastIndexOf("]")));
		// Only entries whose common name and end date both match are counted, so the ordinal is
		// relative to same-label entries in one keystore's list. In the example, the second such
		// entry is returned.
		int posicion = 1;
		for(DeviceAndAlias deviceAndAlias : lCertificates){
			// The end date is compared in its ArangiClient.DATE_FORMAT text form, the same
			// formatter used when the label was built.
			if(deviceAndAlias.getCertificate().getCommonName().equals(commonName) && ArangiClient.DATE_FORMAT.format(deviceAndAlias.getCertificate().getValidityPeriodEnd()).equals(date)){
				if(posicion==posicionDeBusqueda){
					logger.debug("[CertificateSelector.getDeviceAndAlias]::Elemento encontrado::Keystore: "+deviceAndAlias.getKeystoreType());
					logger.debug("[CertificateSelector.getDeviceAndAlias]::Elemento encontrado::Alias: "+deviceAndAlias.getAlias());
					logger.debug("[CertificateSelector.getDeviceAndAlias]::Elemento encontrado::Certificado: "+deviceAndAlias.getCertificate().getCommonName());
					return deviceAndAlias;
				}
				posicion++;
			}
		}

		logger.debug("[CertificateSelector.getDeviceAndAlias]::No se ha encontrado el elemento");
		// Reached when no entry matches; the public method passes this null straight to its
		// caller.
		return null;
	}
	
	/**
	 * Lists the aliases of one keystore and keeps those that have a private key and whose
	 * certificate passes the filter. Each entry is tagged with keystoreType and pin (null at every
	 * call here) and no PKCS#11 device. If the alias list cannot be read, an empty list is
	 * returned. A failure on one alias is logged and only that alias is skipped.
	 */
	private static List<DeviceAndAlias> getListaCertificados(DeviceManager deviceManager, String keystoreType, String pin, ArangiClientFilter filter) {
		List<DeviceAndAlias> lCertificates = new ArrayList<DeviceAndAlias>();
		String[] alias = null;
		try {
			alias = deviceManager.getAliasNamesList();
		} catch (SearchingException e1) {
			logger.error("[CertificateSelector.getListaCertificados]::No se puede consulta la lista de alias del dispositivo", e1);
		}
		if (alias != null) {
			// Cargar los certificados contenidos en ese Keystore a la lista
			for (int i = 0; i < alias.length; i++) {
				try {
					logger.debug("[CertificateSelector.getListaCertificados]::Comprobar si el alias '" + alias[i] + "' tiene clave privada");
					try {
						// A null private key and a LoadingObjectException both skip the alias, so
						// certificates without a usable key never become selectable.
						if (deviceManager.getPrivateKey(alias[i])== null) {
							logger.debug("[CertificateSelector.getListaCertificados]::El alias '" + alias[i] + "' no tiene clave privada");
							continue;
						}
					} catch (LoadingObjectException ex) {
						logger.debug("[CertificateSelector.getListaCertificados]::No se puede comprobar si el alias '" + alias[i] + "' tiene clave privada");
						continue;
					}
					// Meter sólo los certificados que superan el filtro
					Certificate certificate = new Certificate(deviceManager.getCertificate(alias[i]));
					// A NormalizeCertificateException from wrapping the certificate, or a
					// SearchingException from getCertificate, is caught below and drops only this
					// alias.
					if (filter.matchFilter(certificate)) {
						lCertificates.add(new DeviceAndAlias(keystoreType, alias[i], null, certificate, pin));
					}

				} catch (NormalizeCertificateException e) {
					logger.error("[CertificateSelector.getListaCertificados]::No se puede normalizar el certificado que se encuentra en el alias '" + alias[i] + "'",e);
				} catch (SearchingException e) {
					logger.error("[CertificateSelector.getListaCertificados]::No se puede obtener el certificado que se  encuentra en el alias '" + alias[i] + "'",e);
				}
			}
		}
		return lCertificates;
	}
	
	
	// Recorrer la lista de certificados y generar la etiqueta
	private String[] getListaEtiquetasCertificados(HashMap<String, List<DeviceAndAlias> > hmCertificates, ArangiClientFilter filter) {
		// setSKIs is shared across all stores, so a certificate whose subject key identifier was
		// already seen is skipped, and the store visited first keeps it. hmNumeraciones maps each
		// label base, which includes the key, to its next ordinal. Two Mozilla certificates with
		// the same CN and end date become "... [1]" and "... [2]".
		ArrayList<String> lEtiquetasCertificados = new ArrayList<String>();
		
		HashSet<String> setSKIs = new HashSet<String>(); // Conjunto de SKIs que ya se han incluido
		HashMap<String, Integer> hmNumeraciones = new HashMap<String, Integer>();
		
		// Each block runs only if the filter enables that store. The order of the blocks decides
		// which store keeps a duplicate: Apple, then Mozilla, then IExplorer, then PKCS#11.
		if (filter.isAppleKeystore()) {
			logger.debug("[CertificateSelector.getListaEtiquetasCertificados]::Etiquetas para Apple Safari");
			// Entradas para Safari
			if (hmCertificates.containsKey(APPLE)) {
				List<DeviceAndAlias> lCertificates = hmCertificates.get(APPLE);
				for (Iterator<DeviceAndAlias> iterator = lCertificates.iterator(); iterator.hasNext();) {
					Certificate certificate = iterator.next().getCertificate();
					// Controla NO meter certificados repetidos
					if (!setSKIs.contains(certificate.getSubjectKeyIdentifier())) {
						String etiqueta = "{"+APPLE+"}: " + certificate.getCommonName()+" ["+ArangiClient.DATE_FORMAT.format(certificate.getValidityPeriodEnd())+"]";
						
						int posicion = 1;
						if (hmNumeraciones.containsKey(etiqueta)) {
							posicion = (hmNumeraciones.get(etiqueta)).intValue();
						}
						lEtiquetasCertificados.add(etiqueta+" ["+posicion+"]");
						hmNumeraciones.put(etiqueta, posicion+1);
					
					} else {
						logger.info("[CertificateSelector.getListaEtiquetasCertificados]::No se ha añadido el certificado porque ya existe en otro keystore: " + certificate.getCommonName());
					}
					// The SKI is recorded even for skipped certificates; adding it again to the
					// HashSet changes nothing.
					setSKIs.add(certificate.getSubjectKeyIdentifier());
				}
			}
		}
		// Mozilla
		if (filter.isMozillaKeystore()) {
			logger.debug("[CertificateSelector.getListaEtiquetasCertificados]::Etiquetas para Mozilla");
			// Entradas para Mozilla
			if (hmCertificates.containsKey(MOZILLA)) {
				List<DeviceAndAlias> lCertificates = hmCertificates.get(MOZILLA);
				for (Iterator<DeviceAndAlias> iterator = lCertificates.iterator(); iterator.hasNext();) {
					Certificate certificate = iterator.next().getCertificate();
					// Controla NO meter certificados repetidos
					if (!setSKIs.contains(certificate.getSubjectKeyIdentifier())) {
						String etiqueta = "{"+MOZILLA+"}: " + certificate.getCommonName()+" ["+ArangiClient.DATE_FORMAT.format(certificate.getValidityPeriodEnd())+"]";
						
						int posicion = 1;
						if (hmNumeraciones.containsKey(etiqueta)) {
							posicion = (hmNumeraciones.get(etiqueta)).intValue();
						}
						lEtiquetasCertificados.add(etiqueta+" ["+posicion+"]");
						hmNumeraciones.put(etiqueta, posicion+1);
					
					} else {
						logger.info("[CertificateSelector.getListaEtiquetasCertificados]::No se ha añadido el certificado porque ya existe en otro keystore: " + certificate.getCommonName());
					}
					setSKIs.add(certificate.getSubjectKeyIdentifier());
				}
			}
		}
		// IExplorer
		if (filter.isiExplorerKeystore()) {
			logger.debug("[CertificateSelector.getListaEtiquetasCertificados]::Etiquetas para IExplorer");
			// Entradas para IExplorer
			if (hmCertificates.containsKey(IEXPLORER)) {
				List<DeviceAndAlias> lCertificates = hmCertificates.get(IEXPLORER);
				for (Iterator<DeviceAndAlias> iterator = lCertificates.iterator(); iterator.hasNext();) {
					Certificate certificate = iterator.next().getCertificate();

					// Controla NO meter certificados repetidos
					if (!setSKIs.contains(certificate.getSubjectKeyIdentifier())) {
						String etiqueta = "{"+IEXPLORER+"}: " + certificate.getCommonName()+" ["+ArangiClient.DATE_FORMAT.format(certificate.getValidityPeriodEnd())+"]";
						
						int posicion = 1;
						if (hmNumeraciones.containsKey(etiqueta)) {
							posicion = (hmNumeraciones.get(etiqueta)).intValue();
						}
						lEtiquetasCertificados.add(etiqueta+" ["+posicion+"]");
						hmNumeraciones.put(etiqueta, posicion+1);
					
					} else {
						logger.info("[CertificateSelector.getListaEtiquetasCertificados]::No se ha añadido el certificado porque ya existe en otro keystore: " + certificate.getCommonName());
					}
					setSKIs.add(certificate.getSubjectKeyIdentifier());
				}
			}
		}
		// Elegido certificados PKCS#11
		if (filter.isPkcs11Keystore()) {
			logger.debug("[CertificateSelector.getListaEtiquetasCertificados]::Etiquetas para PKCS#11");
			// PKCS#11 keys are collected by prefix from the map because their slot suffixes are
			// only known at run time.
			ArrayList<String> pkcs11KeystoreNames = new ArrayList<String>();
			for (Iterator<String>  iterator = hmCertificates.keySet().iterator(); iterator.hasNext();) {
				String keystoreName =  iterator.next();
				if (keystoreName.startsWith(PKCS11)) {
					pkcs11KeystoreNames.add(keystoreName);	
				}
			}
			
			// Sorting is by string, which gives a fixed order across calls; for example,
			// "PKCS#11_10" sorts before "PKCS#11_2".
			Collections.sort(pkcs11KeystoreNames);
			
			// PKCS#11
			for (Iterator<String> iteratorkeystores = pkcs11KeystoreNames.iterator(); iteratorkeystores.hasNext();) {
				String keystoreName = iteratorkeystores.next();
				List<DeviceAndAlias> lCertificates = hmCertificates.get(keystoreName);
				for (Iterator<DeviceAndAlias> iterator = lCertificates.iterator(); iterator.hasNext();) {
					Certificate certificate = iterator.next().getCertificate();

					// Controla NO meter certificados repetidos
					if (!setSKIs.contains(certificate.getSubjectKeyIdentifier())) {
						// The label carries the full key with its slot suffix, which the label
						// parser needs to pick the right device list.
						String etiqueta = "{"+keystoreName+"}: " + certificate.getCommonName()+" ["+ArangiClient.DATE_FORMAT.format(certificate.getValidityPeriodEnd())+"]";
						
						int posicion = 1;
						if (hmNumeraciones.containsKey(etiqueta)) {
							posicion = (hmNumeraciones.get(etiqueta)).intValue();
						}
						lEtiquetasCertificados.add(etiqueta+" ["+posicion+"]");
						hmNumeraciones.put(etiqueta, posicion+1);
					
					} else {
						logger.info("[CertificateSelector.getListaEtiquetasCertificados]::No se ha añadido el certificado porque ya existe en otro keystore: " + certificate.getCommonName());
					}
					setSKIs.add(certificate.getSubjectKeyIdentifier());
				}
			}
		}
		
		// An empty array results when no store yields a certificate; the caller treats that as an
		// error.
		return lEtiquetasCertificados.toArray(new String[0]);
	}
	
	/**
	 * Pairs certificates[i] with aliases[i] by index and stores the device itself in each
	 * DeviceAndAlias, with the plain PKCS11 type and no slot suffix. No private-key check is made
	 * here. A null certificate array is treated as empty, and a certificate that fails
	 * normalization is logged and skipped.
	 */
	private static List<DeviceAndAlias> getListaCertificados(Pkcs11Device pkcs11Device, ArangiClientFilter filter) {
		logger.debug("[Util.getArangiCertificates]::Entrada");
		X509Certificate[] arrayX509Certificates = pkcs11Device.getCertificates();
		String[] arrayAlias = pkcs11Device.getAliases();

		if (arrayX509Certificates == null) arrayX509Certificates = new X509Certificate[0];
		List<DeviceAndAlias> lCertificates = new ArrayList<DeviceAndAlias>();

		for(int i=0;i<arrayX509Certificates.length; i++){
			try {
				Certificate certificate = new Certificate(arrayX509Certificates[i]);
				if (filter.matchFilter(certificate)) {
					lCertificates.add(new DeviceAndAlias(PKCS11, arrayAlias[i], pkcs11Device, certificate, null));
				}
				
			} catch (NormalizeCertificateException e) {
				logger.error("[CertificateSelector.toArangiCertificates]::No se puede normalizar el certificado"+arrayX509Certificates[i],e);
			}
		}
		return lCertificates;
	}
}
