package es.dalnevo.arangi.client;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.certificate.validation.CertificateValidator;
import es.dalnevo.arangi.base.certificate.validation.OCSPResponse;
import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.base.certificate.validation.ValidatingTrace;
import es.dalnevo.arangi.base.device.AppleSafariManager;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.InputStreamDocument;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.device.AppleSafariKeyStoreException;
import es.dalnevo.arangi.base.exception.device.AppleSafariNotFoundException;
import es.dalnevo.arangi.base.exception.device.DeviceNotFoundException;
import es.dalnevo.arangi.base.exception.device.IAIKDLLNotFoundException;
import es.dalnevo.arangi.base.exception.device.IncorrectPINException;
import es.dalnevo.arangi.base.exception.device.InitializeProviderException;
import es.dalnevo.arangi.base.exception.device.LockedPINException;
import es.dalnevo.arangi.base.exception.device.ModuleNotFoundException;
import es.dalnevo.arangi.base.exception.device.MozillaKeyStoreException;
import es.dalnevo.arangi.base.exception.device.MozillaNotFoundException;
import es.dalnevo.arangi.base.exception.device.OpeningDeviceException;
import es.dalnevo.arangi.base.exception.device.WindowsNotFoundException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.exception.timestamp.MalformedTimeStampException;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.certificate.CertificateFactory;
import es.dalnevo.arangi.client.exception.MalformedCertificateException;
import es.dalnevo.arangi.client.exception.NoArangiCertificateException;
import es.dalnevo.arangi.client.exception.NoCertificateToSignException;
import es.dalnevo.arangi.client.exception.NoDetachedDocumentToValidateException;
import es.dalnevo.arangi.client.exception.SignatureCancelledByUserException;
import es.dalnevo.arangi.client.exception.SignatureFormatException;
import es.dalnevo.arangi.client.exception.SignatureTypeUnknownException;
import es.dalnevo.arangi.client.filter.ArangiClientFilter;
import es.dalnevo.arangi.client.model.SignerInformation;
import es.dalnevo.arangi.client.model.ValidationObject;
import es.dalnevo.arangi.client.signature.ArangiClientSignatureFactory;
import es.dalnevo.arangi.client.util.DeviceAndAlias;
import es.dalnevo.arangi.client.util.I18n;
import es.dalnevo.arangi.client.validation.ArangiClientValidationFactory;
import es.dalnevo.arangi.base.device.MozillaKeyStoreManager;
import es.dalnevo.arangi.device.PersonalWindowsKeyStoreManager;
import es.dalnevo.arangi.device.Pkcs11Manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Aplicación cliente de firma y validación de firmas, bien por separado,
 * o bien combinadas.
 * 
 */
public class ArangiClient {
	
	public static final long serialVersionUID = -1205867543798348959L;
	
	private static final String SIGNATURE_PACKAGE =  "es.dalnevo.arangi.client.signature";
	private static final String VALIDATION_PACKAGE =  "es.dalnevo.arangi.client.validation";
	/**
	 * Day-month-year with 24-hour time, to the minute, no seconds and no zone. The one static
	 * instance is shared by every client and every XML method in this class, so it formats one
	 * date at a time.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm") {
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};
	
	// Firma en que no se conecta con la TSA
	public static final String OPCION_FIRMAR_SIN_SELLO = "firmarSinSello";
	
	/**
	 * Keys for the description, MIME type and encoding options passed to the signature factory.
	 */
	public static final String OPCION_DESCRIPTION = "description";
	public static final String OPCION_MIME = "mime";
	public static final String OPCION_ENCODING = "encoding";
	
	// Parametros para la firma visible PDF
	public static final String OPCION_IMAGE_PATH = "imagePath";
	public static final String OPCION_X_BOTTOM_LEFT = "xBottomLeft";
	public static final String OPCION_Y_BOTTOM_LEFT = "yBottomLeft";
	public static final String OPCION_X_TOP_RIGHT = "xTopRight";
	public static final String OPCION_Y_TOP_RIGHT = "yTopRight";
	public static final String OPCION_PAGE = "page";
	
	/**
	 * Messages log the entry arguments of every public call, including file paths and certificate
	 * common names.
	 */
	private static Logger logger = Logger.getLogger(ArangiClient.class);
	
	private I18n i18n;
	/**
	 * By default the selection screen is shown even when the keystore holds a single certificate.
	 */
	private boolean mostrarSeleccionSiSoloUno = true;
	/**
	 * Default time stamping service used unless setUrlTSA is called. The value is passed unchanged
	 * to each signature factory.
	 */
	private String urlTSA = "http://tss.dalnevo.es:8318/tsa";
	// Opciones que se pasan al objeto que realiza la firma
	protected Map<String, Object> options = new HashMap<String, Object>();
	
	/**
	 * Constructor.
	 * @param language el lenguaje
	 * @param country el país
	 */
	public ArangiClient(final String language, final String country) {
		// The locale is chosen in this order. First come the two arguments, which are used only if
		// both are non-null. Next come the system properties "language" and "country", again used
		// only if both are set. Last come the JVM's user.language and user.country. A pair with
		// just one value is ignored as a whole.
		Locale locale = null;
		if (language != null && country != null) {
			locale = new Locale(language, country);
		}
		if (locale == null) {
			if (System.getProperty("language") != null && System.getProperty("country") != null) {
				locale = new Locale(System.getProperty("language"), System.getProperty("country"));
			}
		}
		if (locale == null) {
			// Last fallback: the JVM's own user locale properties.
			locale = new Locale(System.getProperty("user.language"), System.getProperty("user.country"));
		}
		logger.debug("[ArangiClient]::Locale: "  + locale);
		i18n = new I18n(locale);
	}
	
	/**
	 * Establece las opciones que se pasarán al objeto que realiza la firma.
	 * @param options las opciones
	 */
	public void setOpciones(final Map<String, Object> options) {
		// Stores the caller's map itself rather than a copy. Changes the caller makes later are
		// seen by every following signing call. The same map is handed to each signature factory
		// before it signs.
		this.options = options;
	}

	/**
	 * Indica si se debe mostrar la pantalla para la selección de un 
	 * certificado cuando el keystore sólo tenga uno.
	 * @param mostrarSeleccionSiSoloUno true si la pantalla se debe 
	 * mostrar aunque el keystore en que vaya a buscar el certificado 
	 * para firmar solo tenga uno.
	 */
	public void setMostrarSeleccionSiSoloUno(final boolean mostrarSeleccionSiSoloUno) {
		this.mostrarSeleccionSiSoloUno = mostrarSeleccionSiSoloUno;
	}
	
	/**
	 * Establece la URL de la TSA
	 * @param urlTSA la url
	 */
	public void setUrlTSA(final String urlTSA) {
		this.urlTSA = urlTSA;
	}
	
	/**
	 * Firma un fichero elegido por el usuario en un cuadro de diálogo.
	 * @param filter filtro aplicado a la búsqueda de certificados con que firmar. 
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma.
	 * @return la firma
	 */
	public String signFile(final ArangiClientFilter filter, 
			final String reference, final String signatureType)
				throws NoDocumentToSignException, OpeningDeviceException, 
					SignatureTypeUnknownException, SignatureException,
					SignatureCancelledByUserException, NoCertificateToSignException {
		
		logger.info("[ArangiClient.signFile]::Entrada::" 
				+ Arrays.asList(filter, reference, signatureType));
		
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle(i18n.getString("titulo.elegir.documento.firmar"));
		// Cancelling the file dialog throws NoDocumentToSignException before any certificate
		// selection or device access.
		int ret = jfc.showOpenDialog(null);
		if (ret == JFileChooser.APPROVE_OPTION) {
			String path = jfc.getSelectedFile().getAbsolutePath();
			logger.debug("[ArangiClient.signFile]::Documento a firmar: " + path);

			return signFile(new File(path), filter, reference, signatureType);
		} else {
			logger.warn("[ArangiClient.signFile]::El usuario no ha elegido un documento para firmar");
			throw new NoDocumentToSignException(
					i18n.getString("error.no.documento.firmar"));
		}
	}
	
	/**
	 * Firma un fichero.
	 * @param fileToSign fichero a firmar
	 * @param filter filtro aplicado a la búsqueda de certificados con que firmar.
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma.
	 * @return la firma
	 */
	public String signFile(final File fileToSign, final ArangiClientFilter filter, 
			final String reference, final String signatureType)
				throws OpeningDeviceException, NoDocumentToSignException, 
					SignatureTypeUnknownException, SignatureException, 
					SignatureCancelledByUserException, NoCertificateToSignException {
		
		logger.info("[ArangiClient.signFile]::Entrada::" 
				+ Arrays.asList(fileToSign, filter, reference, signatureType));

		// The certificate is chosen first, then its device is opened by the DeviceAndAlias
		// overload. The selector is what may throw SignatureCancelledByUserException or
		// NoCertificateToSignException.
		CertificateSelector selector = new CertificateSelector(i18n, filter, mostrarSeleccionSiSoloUno);
		final DeviceAndAlias element = selector.getDeviceAndAlias();
		
		logger.info("[ArangiClient.signFile]::Firmar con certificado: " 
				+ element.getCertificate().getCommonName());
		
		return signFile(fileToSign, element, reference, signatureType);
	}
	
	/**
	 * Firma un fichero.
	 * @param fileToSign fichero a firmar
	 * @param signCertificate información del certificado de firma
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma.
	 * @return la firma
	 */
	public String signFile(final File fileToSign, final DeviceAndAlias signCertificate, 
			final String reference, final String signatureType) 
				throws OpeningDeviceException, NoDocumentToSignException, 
					SignatureTypeUnknownException, SignatureException {
		
		logger.info("[ArangiClient.signFile]::Entrada::" 
				+ Arrays.asList(fileToSign, signCertificate.getCertificate().getCommonName(),
						reference, signatureType));
		
		// This method opens the device manager and also closes it in finally, whether signing
		// succeeds or throws. The overloads that take a DeviceManager directly never close it; the
		// caller that opened it owns it.
		DeviceManager manager = null;
		try {
			manager = getManager(signCertificate);
			logger.debug("[ArangiClient.signFile]::Obtenido el manager");
			return signFile(fileToSign, manager, signCertificate.getAlias(), reference, signatureType);
		} finally {
			// Closes only what this method opened; a failure in getManager leaves manager null and
			// there is nothing to close.
			if (manager != null) {
				manager.close();
			}
		}
	}
	
	/**
	 * Firma.
	 * @param fileToSign fichero a firmar
	 * @param manager Manager del dispositivo que contiene el certificado
	 * @param alias alias con que se identifica en el manager el certificado de firma
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma 
	 * @return la firma
	 */
	public String signFile(final File fileToSign, final DeviceManager manager, final String alias, final String reference, 
			final String signatureType) 
				throws NoDocumentToSignException, SignatureTypeUnknownException, SignatureException {
		logger.info("[ArangiClient.signFile]::Entrada::" +
				Arrays.asList(fileToSign, manager, alias, reference, signatureType));
		
		// An unknown signature type fails here, before the options or the TSA URL are applied.
		ArangiClientSignatureFactory clientSignature = getClientSignatureFactory(signatureType);
		logger.debug("[ArangiClient.signFile]::Se ha obtenido el objeto que realizará la firma: " + clientSignature);
		
		logger.debug("[ArangiClient.signFile]::Firmando");
		// Options and TSA URL are pushed into a new factory on each call, so setOpciones or
		// setUrlTSA affect every later signature. Whether the TSA is contacted depends on the
		// options, for example OPCION_FIRMAR_SIN_SELLO.
		clientSignature.setSignatureOptions(options);
		clientSignature.setUrlTSA(urlTSA);
		return clientSignature.sign(fileToSign, manager, alias, reference);
	}
	
	/**
	 * Firma un contenido.
	 * @param contentToSign contenido a firmar
	 * @param filter filtro aplicado a la búsqueda de certificados con que firmar.
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma.
	 * @return la firma
	 */
	public String signContent(final byte[] contentToSign, final ArangiClientFilter filter, 
			final String reference, final String signatureType)
				throws OpeningDeviceException, NoDocumentToSignException, 
					SignatureTypeUnknownException, SignatureException,
					SignatureCancelledByUserException, NoCertificateToSignException {
		// The byte[] is logged as a single list element, so the log shows the array's identity and
		// not its content.
		logger.info("[ArangiClient.signContent]::Entrada::" 
				+ Arrays.asList(contentToSign, filter, signatureType, reference));
		
		CertificateSelector selector = new CertificateSelector(i18n, filter, mostrarSeleccionSiSoloUno);
		final DeviceAndAlias element = selector.getDeviceAndAlias();
		
		logger.info("[ArangiClient.signContent]::Firmar con certificado: " 
				+ element.getCertificate().getCommonName());
		
		return signContent(contentToSign, element, reference, signatureType);
	}
	
	/**
	 * Firma un contenido.
	 * @param contentToSign  contenido a firmar
	 * @param signCertificate información del certificado de firma
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma.
	 * @return la firma
	 */
	public String signContent(final byte[] contentToSign, final DeviceAndAlias signCertificate,
			final String reference, final String signatureType) 
				throws OpeningDeviceException, NoDocumentToSignException, 
					SignatureTypeUnknownException, SignatureException {
		
		logger.info("[ArangiClient.signContent]::Entrada::" 
				+ Arrays.asList(contentToSign, signCertificate.getCertificate().getCommonName(),
				signatureType, reference));
		
		DeviceManager manager = null;
		try {
			manager = getManager(signCertificate);
			logger.debug("[ArangiClient.signContent]::Obtenido el manager");
			return signContent(contentToSign, manager, signCertificate.getAlias(), reference, signatureType);
		} finally {
			if (manager != null) {
				manager.close();
			}
		}
	}
	
	/**
	 * Firma un contenido.
	 * @param contentToSign contenido a firmar
	 * @param manager Manager del dispositivo que contiene el certificado
	 * @param alias alias con que se identifica en el manager el certificado de firma
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma 
	 * @return la firma
	 */
	public String signContent(final byte[] contentToSign, final DeviceManager manager, final String alias, 
			final String reference, final String signatureType) 
				throws NoDocumentToSignException, SignatureTypeUnknownException, SignatureException {
		
		logger.info("[ArangiClient.signContent]::Entrada::" +
				Arrays.asList(contentToSign, manager, alias, signatureType));
		
		ArangiClientSignatureFactory signatureFactory = getClientSignatureFactory(signatureType);
		logger.debug("[ArangiClient.signContent]::Se ha obtenido el objeto que realizará la firma: " + signatureFactory);
		
		logger.debug("[ArangiClient.signContent]::Firmando");
		signatureFactory.setSignatureOptions(options);
		signatureFactory.setUrlTSA(urlTSA);
		return signatureFactory.sign(contentToSign, manager, alias, reference);
	}
	
	/**
	 * Cofirma - Abre un cuadro de diálogo para que se elija el fichero con la 
	 * firma que se quiere cofirmar y otro, opcional, para elegir el documento 
	 * que la originó. Pide el certificado con el que también cofirmar.
	 * @param filter filtro aplicado a la búsqueda de certificados con que cofirmar. 
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma.
	 * @return la firma
	 */
	public String coSign(final ArangiClientFilter filter, final String reference, 
			final String signatureType)
					throws SignatureException, SignatureNotFoundException, 
						SignatureTypeUnknownException, OpeningDeviceException,
						SignatureCancelledByUserException, NoCertificateToSignException {
		
		logger.info("[ArangiClient.coSign]::Entrada::" 
				+ Arrays.asList(filter, reference, signatureType));
		
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle(i18n.getString("titulo.elegir.firma"));

		int ret = jfc.showOpenDialog(null);
		String path;
		File signature;
		// Cancelling the first dialog aborts before any certificate is chosen.
		if (ret == JFileChooser.APPROVE_OPTION) {
			path = jfc.getSelectedFile().getAbsolutePath();
			logger.debug("[ArangiClient.coSign]::Firma: " + path);
			signature = new File(path);
		} else {
			logger.warn("[ArangiClient.coSign]::El usuario no ha elegido un documento para firmar");
			throw new SignatureNotFoundException(
					i18n.getString("error.no.documento.firmar"));
		}

		// The second dialog is optional. If it is cancelled, the co-signature goes ahead with a
		// null document instead of failing.
		jfc = new JFileChooser();
		jfc.setDialogTitle(i18n.getString("titulo.elegir.documento.firma"));

		ret = jfc.showOpenDialog(null);
		if (ret == JFileChooser.APPROVE_OPTION) {
			path = jfc.getSelectedFile().getAbsolutePath();
			logger.debug("[ArangiClient.coSign]::Documento que originó la firma: " + path);
			return coSign(signature, new File(path), filter, reference, signatureType);
		} else {
			logger.debug("[ArangiClient.coSign]::No se pasa el documento que originó la "
					+ "firma y el tipo de firma es : " + signatureType);
			return coSign(signature, (File) null, filter, reference, signatureType);
		}
	}
	
	/**
	 * Cofirma - Recibe el fichero con la firma y el documento origen que se quiere cofirmar. 
	 * Pide el certificado con el que también cofirmar.
	 * @param signature firma a cofirmar
	 * @param document documento objeto de la firma
	 * @param filter filtro aplicado a la búsqueda de certificados con que cofirmar. 
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma. 
	 * @return la firma
	 */
	public String coSign(final File signature, final File document, final ArangiClientFilter filter,
			final String reference, final String signatureType) 
					throws SignatureException, SignatureNotFoundException, 
						SignatureTypeUnknownException, OpeningDeviceException,
						SignatureCancelledByUserException, NoCertificateToSignException {
		
		logger.info("[ArangiClient.coSign]::Entrada::" 
				+ Arrays.asList(signature, document, filter, reference, signatureType));
		
		CertificateSelector selector = new CertificateSelector(i18n, filter, mostrarSeleccionSiSoloUno);
		final DeviceAndAlias element = selector.getDeviceAndAlias();
		
		logger.info("[ArangiClient.coSign]::Cofirmar con certificado: " 
				+ element.getCertificate().getCommonName());
		
		return coSign(signature, document, element, reference, signatureType); 
	}
	
	/**
	 * Cofirma - Recibe el fichero con la firma y el documento origen que se quiere cofirmar. 
	 * Pide el certificado con el que también cofirmar.
	 * @param signature firma a cofirmar
	 * @param document contenido del documento objeto de la firma
	 * @param filter filtro aplicado a la búsqueda de certificados con que cofirmar. 
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma. 
	 * @return la firma
	 */
	public String coSign(final File signature, final byte[] document, final ArangiClientFilter filter,
			final String reference, final String signatureType) 
					throws SignatureException, SignatureNotFoundException, 
						SignatureTypeUnknownException, OpeningDeviceException,
						SignatureCancelledByUserException, NoCertificateToSignException {
		logger.info("[ArangiClient.coSign]::Entrada::" 
				+ Arrays.asList(signature, document, filter, reference, signatureType));
		
		// The signature file is read before any certificate dialog. A missing or unreadable file
		// fails with SignatureNotFoundException before the user is asked for a certificate.
		byte[] signatureContent;
		try {
			signatureContent = Util.loadFile(signature);
		} catch (IOException e) {
			logger.error("[ArangiClient.coSign]::No existe el fichero con la firma " 
					+ signature, e);
			throw new SignatureNotFoundException(i18n.getString("error.no.firma", signature), e);
		}
		
		logger.info("[ArangiClient.coSign]::Cofirmar");
		return coSign(signatureContent, document, filter, reference, signatureType);
	}
	
	/**
	 * Cofirma - Recibe el contenido de la firma y el fichero del documento origen que se 
	 * quiere cofirmar. Pide el certificado con el que también cofirmar.
	 * @param signature contenido de la firma a cofirmar
	 * @param document documento objeto de la firma
	 * @param filter filtro aplicado a la búsqueda de certificados con que cofirmar. 
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma. 
	 * @return la firma
	 */
	public String coSign(final byte[] signature, final File document, final ArangiClientFilter filter,
			final String reference, final String signatureType) 
					throws SignatureException, SignatureNotFoundException, 
						SignatureTypeUnknownException, OpeningDeviceException,
						SignatureCancelledByUserException, NoCertificateToSignException {
		logger.info("[ArangiClient.coSign]::Entrada::" 
				+ Arrays.asList(signature, document, filter, reference, signatureType));
		
		// A document that cannot be read is not an error. documentContent stays null and the
		// co-signature is made without the original document.
		byte[] documentContent = null;
		try {
			 documentContent = Util.loadFile(document);
		} catch (IOException e) {
			// Si no se puede leer el documento se cofirma sin él
		}
		logger.info("[ArangiClient.coSign]::Cofirmar");
		return coSign(signature, documentContent, filter, reference, signatureType);
	}
	
	/**
	 * Cofirma.
	 * @param signature fichero de firma a cofirmar
	 * @param document fichero del documento objeto de la firma
	 * @param signCertificate información del certificado de firma
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma. 
	 * @return la firma
	 */
	public String coSign(final File signature, final File document, final DeviceAndAlias signCertificate, 
			final String reference, final String signatureType) 
					throws SignatureException, SignatureNotFoundException, 
					SignatureTypeUnknownException, OpeningDeviceException {
		logger.info("[ArangiClient.coSign]::Entrada::" +
				Arrays.asList(signature, document, signCertificate.getCertificate().getCommonName(), 
						reference, signatureType));
		
		DeviceManager manager = null;
		try {
			manager = getManager(signCertificate);
			logger.debug("[ArangiClient.signFile]::Obtenido el manager");
			return coSign(signature, document, manager, signCertificate.getAlias(), reference, signatureType);
		} finally {
			if (manager != null) {
				manager.close();
			}
		}
	}
	
	/**
	 * Cofirma.
	 * @param signature fichero de firma a cofirmar
	 * @param document fichero del documento objeto de la firma
	 * @param manager Manager del dispositivo que contiene el certificado
	 * @param alias alias con que se identifica en el manager el certificado de firma
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma 
	 * @return la firma
	 */
	public String coSign(final File signature, final File document, final DeviceManager manager, 
			final String alias, final String reference, final String signatureType) 
				throws SignatureException, SignatureNotFoundException, SignatureTypeUnknownException {
		logger.info("[ArangiClient.coSign]::Entrada::" +
				Arrays.asList(signature, document, manager, alias, reference, signatureType));
		
		ArangiClientSignatureFactory clientSignature = getClientSignatureFactory(signatureType);
		logger.debug("[ArangiClient.coSign]::Se ha obtenido el objeto que realizará la firma: " + clientSignature);
		
		logger.debug("[ArangiClient.coSign]::Cofirmando");
		clientSignature.setSignatureOptions(options);
		clientSignature.setUrlTSA(urlTSA);
		return clientSignature.coSign(signature, document, manager, alias, reference);
	}
	
	/**
	 * Cofirma.
	 * @param signatureContent firma con el contenido de la firma a cofirmar
	 * @param documentContent contenido del documento objeto de la firma
	 * @param filter filtro aplicado a la búsqueda de certificados con que cofirmar.
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma. 
	 * @return la firma
	 */
	public String coSign(final byte[] signatureContent, final byte[] documentContent, 
			final ArangiClientFilter filter, final String reference, final String signatureType) 
					throws SignatureTypeUnknownException, SignatureException, OpeningDeviceException,
						SignatureCancelledByUserException, NoCertificateToSignException {
		
		logger.info("[ArangiClient.coSign]::Entrada::" 
				+ Arrays.asList(signatureContent, documentContent, filter, signatureType, reference));
		
		CertificateSelector selector = new CertificateSelector(i18n, filter, mostrarSeleccionSiSoloUno);
		final DeviceAndAlias element = selector.getDeviceAndAlias();
		
		logger.info("[ArangiClient.coSign]::Firmar con certificado: " 
				+ element.getCertificate().getCommonName());
		
		return coSign(signatureContent, documentContent, element, reference, signatureType);
	}
	
	/**
	 * Cofirma.
	 * @param signatureContent firma con el contenido de la firma a cofirmar
	 * @param documentContent contenido del documento objeto de la firma
	 * @param signCertificate información del certificado de firma
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma. 
	 * @return la firma
	 */
	public String coSign(final byte[] signatureContent, final byte[] documentContent,
			final DeviceAndAlias signCertificate, 
			final String reference, final String signatureType) 
					throws SignatureTypeUnknownException, SignatureException, OpeningDeviceException {
		logger.info("[ArangiClient.coSign]::Entrada::" +
				Arrays.asList(signatureContent, documentContent, signCertificate.getCertificate().getCommonName(), 
						signatureType, reference));
		
		DeviceManager manager = null;
		try {
			manager = getManager(signCertificate);
			logger.debug("[ArangiClient.coSign]::Obtenido el manager");
			return coSign(signatureContent, documentContent, manager, signCertificate.getAlias(), reference, signatureType);
		} finally {
			if (manager != null) {
				manager.close();
			}
		}
	}
	
	/**
	 * Cofirma.
	 * @param signatureContent firma con el contenido de la firma a cofirmar
	 * @param documentContent contenido del documento objeto de la firma
	 * @param manager Manager del dispositivo que contiene el certificado
	 * @param alias alias con que se identifica en el manager el certificado de firma
	 * @param reference valor propio del tipo de firma que se pasa al objeto 
	 * que la realiza.
	 * @param signatureType tipo de firma 
	 * @return la firma
	 */
	public String coSign(final byte[] signatureContent, final byte[] documentContent,
			final DeviceManager manager, final String alias, final String reference, final String signatureType) 
				throws SignatureTypeUnknownException, SignatureException {
		
		logger.info("[ArangiClient.coSign]::Entrada::" +
				Arrays.asList(signatureContent, documentContent, manager, alias, signatureType));
		ArangiClientSignatureFactory signatureFactory = getClientSignatureFactory(signatureType);
		logger.debug("[ArangiClient.coSign]::Se ha obtenido el objeto que realizará la cofirma: " + signatureFactory);
		
		logger.debug("[ArangiClient.coSign]::Cofirmando");
		signatureFactory.setSignatureOptions(options);
		signatureFactory.setUrlTSA(urlTSA);
		return signatureFactory.coSign(signatureContent, documentContent, manager, alias, reference);
	}
	
	/**
	 * Contrafirma una firma.
	 * @param signature la firma a contrafirmar
	 * @param filter filtro aplicado a la búsqueda de certificados con que firmar.
	 * @param signatureType tipo de firma
	 * @return la contrafirma
	 */
	public String counterSign(final byte[] signature, final ArangiClientFilter filter, 
			final String signatureType) 
				throws SignatureTypeUnknownException, SignatureException, 
						SignatureCancelledByUserException, NoCertificateToSignException,
						OpeningDeviceException, SignatureFormatException {
		
		logger.info("[ArangiClient.counterSign]::Entrada::" + Arrays.asList(signature, signatureType));
		
		// The factory is looked up first, so an unknown type fails before the signature is read or
		// any dialog appears.
		ArangiClientSignatureFactory signatureFactory = getClientSignatureFactory(signatureType);
		logger.debug("[ArangiClient.counterSign]::Se ha obtenido el objeto que "
				+ "realizará la contrafirma: " + signatureFactory);
		
		// The signature is parsed, and the user picks which signature to countersign, before any
		// certificate dialog or device is opened. A malformed signature therefore fails without
		// asking for a certificate or a PIN. Any exception from parsing, including runtime ones,
		// becomes SignatureFormatException.
		SignatureSelector signatureSelector;
		try {
			signatureSelector = new SignatureSelector(i18n, signatureFactory.getSignatureObject(signature));
		} catch (Exception e) {
			logger.error("[ArangiClient.counterSign]::No se ha podido obtener el "
					+ "objeto firma del tipo '" + signatureType + "'", e);
			throw new SignatureFormatException(i18n.getString("error.cargando.firma", 
					signatureType), e);
		}
		// The certificate of the chosen signature is passed to the factory to say which signature
		// the new one countersigns.
		Certificate signatureToCounterSignCertificate = signatureSelector.getCertificateSignature();
				
		CertificateSelector certificateSelector = new CertificateSelector(i18n, filter, mostrarSeleccionSiSoloUno);
		final DeviceAndAlias signatureCertificate = certificateSelector.getDeviceAndAlias();
		
		// The device is opened only after both choices are made, and it is closed in finally.
		DeviceManager manager = null;
		try {
			manager = getManager(signatureCertificate);
			logger.debug("[ArangiClient.counterSign]::Obtenido el manager");
			// Options and TSA URL are set on the factory just before it signs, as in every signing
			// path.
			signatureFactory.setSignatureOptions(options);
			signatureFactory.setUrlTSA(urlTSA);
			return signatureFactory.counterSign(signature, manager, 
					signatureCertificate.getAlias(), signatureToCounterSignCertificate);
		} finally {
			if (manager != null) {
				manager.close();
			}
		}
	}
	
	/**
	 * Contrafirma una firma.
	 * @param signatureFile fichero con la firma a contrafirmar
	 * @param filter filtro aplicado a la búsqueda de certificados con que firmar. 
	 * @param signatureType tipo de firma
	 * @return la contrafirma
	 */
	public String counterSign(final File signatureFile, final ArangiClientFilter filter, 
			final String signatureType) 
				throws SignatureTypeUnknownException, SignatureException, 
						SignatureCancelledByUserException, NoCertificateToSignException,
						OpeningDeviceException, SignatureFormatException {
		
		logger.info("[ArangiClient.counterSign]::Entrada::" 
				+ Arrays.asList(signatureFile, filter, signatureType));
		
		ArangiClientSignatureFactory signatureFactory = getClientSignatureFactory(signatureType);
		logger.debug("[ArangiClient.counterSign]::Se ha obtenido el objeto que "
				+ "realizará la contrafirma: " + signatureFactory);
		
		// Same order as the byte[] overload: parse and choose the signature to countersign, then
		// the certificate, then open the device.
		SignatureSelector signatureSelector;
		try {
			signatureSelector = new SignatureSelector(i18n, signatureFactory.getSignatureObject(signatureFile));
		} catch (Exception e) {
			logger.error("[ArangiClient.counterSign]::No se ha podido obtener el "
					+ "objeto firma del tipo '" + signatureType + "'", e);
			throw new SignatureFormatException(i18n.getString("error.cargando.firma", 
					signatureType), e);
		}
		Certificate signatureToCounterSignCertificate = signatureSelector.getCertificateSignature();
		
		CertificateSelector certificateSelector = new CertificateSelector(i18n, filter, mostrarSeleccionSiSoloUno);
		final DeviceAndAlias signatureCertificate = certificateSelector.getDeviceAndAlias();
		
		DeviceManager manager = null;
		try {
			manager = getManager(signatureCertificate);
			logger.debug("[ArangiClient.counterSign]::Obtenido el manager");
			signatureFactory.setSignatureOptions(options);
			signatureFactory.setUrlTSA(urlTSA);
			return signatureFactory.counterSign(signatureFile, manager, 
					signatureCertificate.getAlias(), signatureToCounterSignCertificate);
		} finally {
			if (manager != null) {
				manager.close();
			}
		}
	}
	
	/**
	 * Valida una firma.
	 * @param signature fichero con la firma.
	 * @param signatureType tipo de la firma
	 * @return objeto ValidationObject con el resultado de la validación
	 */
	public ValidationObject validateSignature(
			final File signature, final String signatureType) 
					throws SignatureNotFoundException, SignatureTypeUnknownException, 
					SignatureFormatException, NoDetachedDocumentToValidateException {
		
		logger.info("[ArangiClient.validateSignature]::Entrada::" + 
						Arrays.asList(signature, signatureType));
		
		// The signature file is checked for existence before the factory is loaded. A missing file
		// is reported as SignatureNotFoundException and not as a format error.
		if (signature == null || !signature.exists()) {
			logger.error("[ArangiClient.validateSignature]::No existe el fichero de firma: " 
					+ signature);
			throw new SignatureNotFoundException(i18n.getString("error.no.firma.validar"));
		}
		
		// Every exception raised while validating, including runtime ones, is rethrown as
		// SignatureFormatException with the cause kept.
		ArangiClientValidationFactory clientValidation = getClientValidationFactory(signatureType);
		try {
			logger.debug("[ArangiClient.validateSignature]::Se va a realizar la validación "
					+ "la validación: " + signatureType);
			return clientValidation.validate(signature);
		} catch (Exception e) {
			logger.error("[ArangiClient.validateSignature]::Error durante la validación " +
					"de la firma", e);
			throw new SignatureFormatException(i18n.getString("error.validando.firma"), e);
		}
	}
	
	/**
	 * Valida una firma.
	 * @param signature la firma.
	 * @param signatureType tipo de la firma
	 * @return objeto ValidationObject con el resultado de la validación
	 */
	public ValidationObject validateSignature(
			final byte[] signature, final String signatureType) 
					throws SignatureTypeUnknownException, SignatureFormatException {
		
		logger.info("[ArangiClient.validateSignature]::Entrada::" + 
						Arrays.asList(signature, signatureType));
			
		// No existence check here; an empty or null array is passed to the factory, and any
		// failure there becomes SignatureFormatException.
		ArangiClientValidationFactory clientValidation = getClientValidationFactory(signatureType);
		try {
			logger.debug("[ArangiClient.validateSignature]::Se va a realizar "
					+ "la validación la validación: " + signatureType);
			return clientValidation.validate(signature);
		} catch (Exception e) {
			logger.error("[ArangiClient.validateSignature]::Error durante la "
					+ "validación de la firma", e);
			throw new SignatureFormatException(i18n.getString("error.validando.firma"), e);
		}
	}
	
	/**
	 * Valida una firma.
	 * @param isSignature stream contenedor de la firma.
	 * @param signatureType tipo de la firma
	 * @return objeto ValidationObject con el resultado de la validación
	 */
	public ValidationObject validateSignature(final InputStream isSignature, 
			final String signatureType) 
				throws SignatureTypeUnknownException, SignatureFormatException {
		
		logger.info("[ArangiClient.validateSignature]::Entrada::" 
				+ Arrays.asList(isSignature, signatureType));
			
		ArangiClientValidationFactory clientValidation = getClientValidationFactory(signatureType);
		try {
			logger.debug("[ArangiClient.validateSignature]::Se va a realizar "
					+ "la validación la validación: " + signatureType);
			return clientValidation.validate(isSignature);
		} catch (Exception e) {
			logger.error("[ArangiClient.validateSignature]::Error durante "
					+ "la validación de la firma", e);
			throw new SignatureFormatException(i18n.getString("error.validando.firma"), e);
		}
	}
	
	/**
	 * Valida una firma detached
	 * @param signature firma.
	 * @param detachedFile fichero objeto firmado. Puede ser null si no es 
	 * una firma detached.
	 * @param signatureType tipo de firma.
	 * @return objeto ValidationObject con el resultado de la validación
	 */
	public ValidationObject validateSignature(
			final File signature, final File detachedFile, final String signatureType) 
					throws SignatureNotFoundException, SignatureTypeUnknownException, 
						SignatureFormatException, NoDetachedDocumentToValidateException {
		
		// With no detached file, the signature is validated as self-contained.
		if (detachedFile == null) {
			return validateSignature(signature, signatureType);
		}
		// If the detached file cannot be read, the error is only logged. Validation then falls
		// back to treating the signature as self-contained, instead of failing.
		try {
			return validateSignature(signature, Util.loadFile(detachedFile), signatureType);
		} catch (IOException e) {
			logger.error("[ArangiClient.validateSignature]::El fichero detached no puede ser leído",e);
		}
		return validateSignature(signature, signatureType);
	}

	/**
	 * Valida una firma detached
	 * @param signature firma.
	 * @param detachedContent contenido del documento firmado. Puede ser null si no 
	 * es una firma detached.
	 * @param signatureType tipo de firma.
	 * @return objeto ValidationObject con el resultado de la validación
	 */
	public ValidationObject validateSignature(
			final File signature, final byte[] detachedContent, final String signatureType) 
					throws SignatureNotFoundException, SignatureTypeUnknownException, SignatureFormatException {

		logger.info("[ArangiClient.validateSignature]::Entrada::" 
				+ Arrays.asList(signature, detachedContent, signatureType));
		
		if (signature == null || !signature.exists()) {
			logger.error("[ArangiClient.validateSignature]::No existe el "
					+ "fichero de firma: " + signature);
			throw new SignatureNotFoundException(i18n.getString("error.no.firma.validar"));
		}
		// The detached content may be null; it is wrapped as a document either way and the factory
		// decides what a null document means.
		ByteArrayDocument document = new ByteArrayDocument(detachedContent);
		ArangiClientValidationFactory clientValidation = getClientValidationFactory(signatureType);
		try {
			logger.debug("[ArangiClient.validateSignature]::Se va a realizar "
					+ "la validación la validación: " + signatureType);
			return clientValidation.validate(signature, document);
		} catch (Exception e) {
			logger.error("[ArangiClient.validateSignature]::Error durante la "
					+ "validación de la firma", e);
			throw new SignatureFormatException(i18n.getString("error.validando.firma"), e);
		}
	}

	/**
	 * Valida una firma detached
	 * @param signature firma.
	 * @param detachedFile fichero objeto firmado. Puede ser null si no es
	 * una firma detached.
	 * @param signatureType tipo de firma.
	 * @return objeto ValidationObject con el resultado de la validación
	 */
	public ValidationObject validateSignature(
			final byte[] signature, final File detachedFile, final String signatureType)
					throws SignatureNotFoundException, SignatureTypeUnknownException,
						SignatureFormatException, NoDetachedDocumentToValidateException {

		// Same rules as the File overload: a null detached file, or one that cannot be read, leads
		// to validation without a detached document.
		if (detachedFile == null) {
			return validateSignature(signature, signatureType);
		}
		try {
			return validateSignature(signature, Util.loadFile(detachedFile), signatureType);
		} catch (IOException e) {
			logger.error("[ArangiClient.validateSignature]::El fichero detached no puede ser leído",e);
		}
		return validateSignature(signature, signatureType);
	}
	
	/**
	 * Valida una firma detached
	 * @param signature firma.
	 * @param detachedContent contenido del documento firmado. Puede ser null si no 
	 * es una firma detached.
	 * @param signatureType tipo de firma.
	 * @return objeto ValidationObject con el resultado de la validación
	 */
	public ValidationObject validateSignature(
			final byte[] signature, final byte[] detachedContent, 
			final String signatureType) 
				throws SignatureTypeUnknownException, SignatureFormatException {
		
		logger.info("[ArangiClient.validateSignature]::Entrada::" 
				+ Arrays.asList(signature, detachedContent, signatureType));
		ByteArrayDocument document = new ByteArrayDocument(detachedContent);
		ArangiClientValidationFactory clientValidation = getClientValidationFactory(signatureType);
		try {
			logger.debug("[ArangiClient.validateSignature]::Se va a realizar "
					+ "la validación la validación: " + signatureType);
			return clientValidation.validate(signature, document);
		} catch (Exception e) {
			logger.error("[ArangiClient.validateSignature]::Error durante la "
					+ "validación de la firma", e);
			throw new SignatureFormatException(i18n.getString("error.validando.firma"), e);
		}
	}
	
	/**
	 * Valida una firma detached
	 * @param isSignature input stream contenedor de la firma.
	 * @param detachedContent input stream con el contenido del documento firmado.
	 * @param signatureType tipo de firma.
	 * @return objeto ValidationObject con el resultado de la validación
	 */
	public ValidationObject validateSignature(
			final InputStream isSignature, final InputStream detachedContent, 
			final String signatureType) 
					throws SignatureTypeUnknownException, SignatureFormatException {
		
		logger.info("[ArangiClient.validateSignature]::Entrada::" 
				+ Arrays.asList(isSignature, detachedContent, signatureType));
		
		// Both streams are handed on unread; they are not closed here, so the caller keeps
		// ownership of them.
		InputStreamDocument document = new InputStreamDocument(detachedContent);
		ArangiClientValidationFactory clientValidation = getClientValidationFactory(signatureType);
		try {
			logger.debug("[ArangiClient.validateSignature]::Se va a realizar "
					+ "la validación la validación: " + signatureType);
			return clientValidation.validate(isSignature, document);
		} catch (Exception e) {
			logger.error("[ArangiClient.validateSignature]::Error durante la "
					+ "validación de la firma", e);
			throw new SignatureFormatException(i18n.getString("error.validando.firma"), e);
		}
	}
	
	/**
	 * Valida un certificado de los tratados por ARANGÍ.
	 * @param isCertificate inputStream con los datos del certificado 
	 * @return XML con el resultado de la validación
	 */
	public String validateCertificate(InputStream isCertificate) 
			throws MalformedCertificateException, NoArangiCertificateException, UnsupportedEncodingException {

		logger.info("[ArangiClient.validateCertificate]::Entrada::" 
				+ Arrays.asList(isCertificate));
		
		X509Certificate userCertificate;
		// The certificate is first normalized from the stream. A null result means the bytes were
		// read but were not a certificate, and it is reported separately below.
		try {
			userCertificate = Util.getCertificate(isCertificate);
		} catch (NormalizeCertificateException e) {
			logger.warn("[ArangiClient.validateCertificate]::El certificado no puede " +
					"ser normalizado con las librerías BouncyCastle", e);
			throw new MalformedCertificateException(
					i18n.getString("error.normalizando.certificado"), e);
		}
		
		if (userCertificate == null ) {
			logger.warn("[ArangiClient.validateCertificate]::El contenido pasado no es un certificado digital");
			throw new MalformedCertificateException(
					i18n.getString("error.no.es.certificado"));
		}
		
		// The factory returns null for certificates whose issuer is not one it handles. That case
		// becomes NoArangiCertificateException, naming the issuer.
		ValidateCertificate validateCertificate = null;
		try {
			validateCertificate = CertificateFactory.getInstance(new Certificate(userCertificate));
		} catch (NormalizeCertificateException e) {
			logger.warn("[ArangiClient.validateCertificate]::El certificado no puede " +
					"ser normalizado con las librerías BouncyCastle", e);
			throw new MalformedCertificateException(
					i18n.getString("error.normalizando.certificado"), e);
		}
		
		if (validateCertificate == null) {
			logger.warn("[ArangiClient.validateCertificate]::El certificado no es de los tratados por Arangí::"
					+ userCertificate);
			throw new NoArangiCertificateException(
					i18n.getString("error.certificado.no.arangi", 
					userCertificate.getIssuerDN()));
		}
		
		StringBuffer sb = new StringBuffer("");
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<certificate_result>");
		
		// The validation result code goes into <result> as a number. The localized message for it
		// is escaped into <result_message>.
		ValidatingTrace trace = new ValidatingTrace();
		int result = validateCertificate.validate(trace);
		sb.append("<valid>" + (result == CertificateValidator.RESULT_VALID) + "</valid>");
		sb.append("<result>" + result + "</result>");
		sb.append("<result_message>" + escapeXml(CertificateValidator.getString(result)) + "</result_message>");
		sb.append("<date>" + DATE_FORMAT.format(new Date()) + "</date>");
		
		sb.append("<certificate>");
		sb.append(getCertificateInformation(validateCertificate));
		sb.append("</certificate>");
		
		sb.append("<subject_information>");
		// Subject data is taken from the same ValidateCertificate, so the certificate block and
		// the subject block always describe one certificate.
		SignerInformation information = new SignerInformation(validateCertificate);
		sb.append(getSubjectCertificateInformation(information));
		sb.append("</subject_information>");
		
		sb.append("</certificate_result>");

		logger.debug("[ArangiClient.validateCertificate]::Respuesta::" + sb.toString());
		
		// Re-encodes through UTF-8 to match the encoding declared in the XML header.
		try {
			// Same text is returned; the call fails only if the string cannot be encoded as UTF-8.
			return new String(sb.toString().getBytes("UTF-8"), "UTF-8");
		} catch (IOException e) {
			logger.warn("[ArangiClient.validateCertificate]::Error codificando a UTF-8",e);
			throw new UnsupportedEncodingException(i18n.getString("error.codificacion.texto", "UTF-8"));
		}
	}
	
	/**
	 * Obtiene el XML con el resultado de la validación.
	 * @param validationObject resultado de la validación de la firma
	 * @return el XML
	 */
	public String getSignatureValidationResultXML(ValidationObject validationObject) 
			throws UnsupportedEncodingException {
		
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<validation_result>");
		sb.append("<signature_type>" + escapeXml(validationObject.getSignatureType()) + "</signature_type>");
		sb.append("<date>" + DATE_FORMAT.format(new Date()) + "</date>");
		sb.append("<signatures>");
		// One <signature> element per result, in the order the ValidationObject gives them.
		// validationObject and its result array must not be null.
		for (int i = 0; i < validationObject.getSignatureValidationResults().length; i++) {
			sb.append("<signature>");
			sb.append(getTextValidationForSignature(
					validationObject.getSignatureValidationResults()[i]));
			sb.append("</signature>");
		}
		sb.append("</signatures></validation_result>");
		
		try {
			return new String(sb.toString().getBytes("UTF-8"), "UTF-8");
		} catch (IOException e) {
			logger.warn("[ArangiClient.validateCertificate]::Error codificando a UTF-8",e);
			throw new UnsupportedEncodingException(i18n.getString("error.codificacion.texto", "UTF-8"));
		}
	}
	
	/**
	 * Obtiene el objeto que genera la firma.
	 * @param signatureType tipo de firma
	 * @return el objeto que genera la firma
	 */
	public ArangiClientSignatureFactory getClientSignatureFactory(final String signatureType) 
			throws SignatureTypeUnknownException {
		
		logger.debug("[ArangiClient.getClientSignatureFactory]::Entrada::" + signatureType);
		
		// Builds the factory class name from the signature type. The type is split on '-' and the
		// first letter of each part is upper-cased; the rest of the part is left as it is. For
		// example, "cades-attached" gives "CadesAttached", so the class loaded is
		// es.dalnevo.arangi.client.signature.CadesAttachedSignatureFactory. StringTokenizer never
		// returns empty tokens, so repeated or edge dashes are dropped and substring(0,1) cannot
		// fail. A null type throws NullPointerException here, outside the try, so it is not
		// wrapped in SignatureTypeUnknownException.
		String className = "";
		StringTokenizer st = new StringTokenizer(signatureType, "-");
		
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			className += token.substring(0,1).toUpperCase() + token.substring(1);
		}
		className = SIGNATURE_PACKAGE + "." + className + "SignatureFactory";
		
		logger.debug("[ArangiClient.getClientSignatureFactory]::Obteniendo objeto: " + className);
		try {
			// The factory class must have a public (Boolean, I18n) constructor and must extend
			// ArangiClientSignatureFactory. The Boolean is true whenever the type contains
			// "attached" anywhere, so "cades-attached" passes true and "cades-detached" passes
			// false. A missing class, a missing constructor, a failing constructor or a wrong type
			// are all reported as SignatureTypeUnknownException.
			return (ArangiClientSignatureFactory) Class.forName(className).getConstructor(
					Boolean.class, I18n.class).newInstance(
					Boolean.valueOf(signatureType.indexOf("attached") > -1), i18n);
		} catch (Exception e) {
			logger.error("[ArangiClient.getClientSignatureFactory]::Error obteniendo el objeto que firmará: " 
					+ className, e);
			throw new SignatureTypeUnknownException("Error obteniendo el objeto que firmará: " 
					+ className, e);
		}
	}
	
	/**
	 * Obtiene el objeto que genera la validación.
	 * @param signatureType tipo de firma
	 * @return el objeto que genera la validación
	 */
	public ArangiClientValidationFactory getClientValidationFactory(final String signatureType) 
			throws SignatureTypeUnknownException {
		
		logger.debug("[ArangiClient.getClientValidationFactory]::Entrada::" + signatureType);
		
		// Same naming rule as the signature factory, with the "ValidationFactory" suffix and the
		// validation package. For example, "xades-detached" gives
		// es.dalnevo.arangi.client.validation.XadesDetachedValidationFactory. A null type throws
		// NullPointerException before the try.
		String className = "";
		StringTokenizer st = new StringTokenizer(signatureType, "-");
		
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			className += token.substring(0,1).toUpperCase() + token.substring(1);
		}
		className = VALIDATION_PACKAGE + "." + className + "ValidationFactory";
		
		logger.debug("[ArangiClient.getClientValidationFactory]::Obteniendo objeto: " + className);
		try {
			// Validation factories need a public constructor taking only I18n. Unlike signing, the
			// attached flag is not passed, so the factory class alone decides how the signature is
			// read.
			return (ArangiClientValidationFactory) Class.forName(className).getConstructor(
					I18n.class).newInstance(i18n);
		} catch (Exception e) {
			logger.error("[ArangiClient.getClientValidationFactory]::Error obteniendo el objeto que validará: " 
					+ className, e);
			throw new SignatureTypeUnknownException("Error obteniendo el objeto que validará: " 
					+ className, e);
		}
	}
	
	/**
	 * Obtiene el manager del dispositivo con el certificado especificado.
	 * @param signCertificate información del certificado que firmará
	 * @return el manager del dispositivo
	 */
	private DeviceManager getManager(final DeviceAndAlias signCertificate) 
			throws OpeningDeviceException {
		
		logger.info("[ArangiClient.getManager]::Entrada");
		
		// Keystore types are matched exactly and case-sensitively against "mozilla", "IExplorer"
		// and "Apple". The type must not be null.
		if (signCertificate.getKeystoreType().equals(CertificateSelector.MOZILLA)) {
			logger.debug("[ArangiClient.getManager]::El keystore del certificado es MOZILLA");
			try {
				return new MozillaKeyStoreManager();
			} catch (MozillaNotFoundException e) {
				logger.info("[ArangiClient.getManager]::Mozilla no está instalado en el equipo");
				throw new OpeningDeviceException(
						"Mozilla no está instalado en el equipo");
			} catch (MozillaKeyStoreException e) {
				logger.error("[ArangiClient.getManager]::Error abriendo el almacén de claves de Mozilla", e);
				throw new OpeningDeviceException("Error abriendo el almacén de claves de Mozilla", e);
			}
		}

		// The IExplorer store is the personal Windows store. Both its failures are rethrown as
		// OpeningDeviceException with the cause kept.
		if (signCertificate.getKeystoreType().equals(CertificateSelector.IEXPLORER)) {
			logger.debug("[ArangiClient.getManager]::El keystore del certificado es IEXPLORER");
			try {
				return new PersonalWindowsKeyStoreManager();
			} catch (OpeningDeviceException e) {
				logger.error("[ArangiClient.getManager]::Error abriendo el almacén de claves de IExplorer", e);
				throw new OpeningDeviceException("Error abriendo el almacén de claves de IExplorer", e);
			} catch (WindowsNotFoundException e) {
				logger.error("[ArangiClient.getManager]::La ejecución no se encuentra en un sistema operativo Windows", e);
				throw new OpeningDeviceException("La ejecución no se encuentra en un sistema operativo Windows", e);
			}
		}
		
		if (signCertificate.getKeystoreType().equals(CertificateSelector.APPLE)) {
			logger.debug("[ArangiClient.getManager]::El keystore del certificado es APPLE");
			try {
				return new AppleSafariManager();
			} catch (AppleSafariKeyStoreException e) {
				logger.error("[ArangiClient.getManager]::Error abriendo el almacén de claves de Apple Safari", e);
				throw new OpeningDeviceException("Error abriendo el almacén de claves de Apple Safari", e);
			} catch (AppleSafariNotFoundException e) {
				logger.error("[ArangiClient.getManager]::La ejecución no se encuentra en un sistema operativo Mac OS X", e);
				throw new OpeningDeviceException("La ejecución no se encuentra en un sistema operativo Mac OS X", e);
			}
		}

		// Any keystore type other than the three above is treated as a PKCS#11 device. For that
		// case getPkcs11Device() must be set on the DeviceAndAlias.
		logger.debug("[ArangiClient.getManager]::El keystore del certificado es PKCS#11");
		String pin = null;
		// Keeps asking for the PIN until a device opens or the loop is left. A wrong PIN, a device
		// error or a removed card shows a message and asks again. An unknown module, a locked
		// card, a missing IAIK DLL or a provider that cannot start ends the loop at once. Every
		// way out of the loop except a successful open reaches the OpeningDeviceException below.
		while (true) {
			pin = JOptionPane.showInputDialog(null, 
					i18n.getString("titulo.escribir.pin.pkcs11")
					+ ": " 
					+ signCertificate.getPkcs11Device().getManufacturerId(), "PIN");
			// A cancelled or empty PIN asks whether to give up. Yes stops asking and makes the
			// method fail; any other answer shows the PIN dialog again.
			if (pin == null || pin.length() == 0) {
				int response = JOptionPane.showConfirmDialog(null, 
						i18n.getString("pregunta.no.escribir.pin.pkcs11"), "PIN", 
						JOptionPane.YES_NO_OPTION);
				if (response == JOptionPane.YES_OPTION) {
					break;
				}
			} else {
				try {
					// Success returns at once; the manager is then owned by the caller, which
					// closes it.
					return new Pkcs11Manager(signCertificate.getPkcs11Device(), pin);
				} catch (ModuleNotFoundException e) {
					logger.error("[CertificateSelector.getDeviceAndAlias]::No se detecta el módulo " +
							"que debe abrir la tarjeta: " + signCertificate.getPkcs11Device().getManufacturerId(), e);
					JOptionPane.showMessageDialog(null, i18n.getString("error.modulo.desconocido"));
					break;
				} catch (IncorrectPINException e) {
					logger.error("[CertificateSelector.getDeviceAndAlias]::El PIN es incorrecto");
					JOptionPane.showMessageDialog(null, i18n.getString("error.pin.incorrecto"));
				} catch (LockedPINException e) {
					logger.error("[CertificateSelector.getDeviceAndAlias]::La tarjeta está bloqueada");
					JOptionPane.showMessageDialog(null, i18n.getString("error.tarjeta.bloqueada"));
					break;
				} catch (OpeningDeviceException e) {
					logger.error("[CertificateSelector.getDeviceAndAlias]::Error abriendo la tarjeta", e);
					JOptionPane.showMessageDialog(null, i18n.getString("error.abriendo.tarjeta"));
				} catch (DeviceNotFoundException e) {
					logger.error("[CertificateSelector.getDeviceAndAlias]::Error abriendo el almacén de claves de IExplorer", e);
					JOptionPane.showMessageDialog(null, i18n.getString("error.tarjeta.extraida"));
				} catch (IAIKDLLNotFoundException e) {
					logger.error("[CertificateSelector.getDeviceAndAlias]::No se encuentra la DLL de IAIK", e);
					JOptionPane.showMessageDialog(null, i18n.getString("error.abriendo.tarjeta"));
					break;
				} catch (InitializeProviderException e) {
					logger.error("[CertificateSelector.getDeviceAndAlias]::No se puede inicializar el proveedor criptográfico", e);
					JOptionPane.showMessageDialog(null, i18n.getString("error.abriendo.tarjeta"));
					break;
				}
			}
		}
		// Reached when the user gives up on the PIN or a non-retryable error ended the loop.
		logger.error("[CertificateSelector.getDeviceAndAlias]::No se ha podido abrir la tarjeta");
		throw new OpeningDeviceException("No se ha podido abrir la tarjeta");
	}
	
	/**
	 * Obtiene el texto con la validación de una firma.
	 * @param signatureValidationResult resultado de la validación de una firma
	 * @return el texto con la validación
	 */
	private StringBuffer getTextValidationForSignature(
			ValidationObject.SignatureValidationResult signatureValidationResult) {

		// Writes one signature's result. It is called again for each countersignature, so nested
		// countersignatures give nested <countersignature> elements to any depth.
		StringBuffer sb = new StringBuffer("");
		sb.append("<valid>" + signatureValidationResult.isValid() + "</valid>");
		sb.append("<result>" + signatureValidationResult.getResult() + "</result>");
		// The message is written only for invalid signatures; a valid one gets an empty
		// <result_message>.
		sb.append("<result_message>" 
				+ (signatureValidationResult.isValid() ? "" : escapeXml(signatureValidationResult.getInvalidMessage())) 
				+ "</result_message>");
		
		if (signatureValidationResult.getDate() != null) {
			sb.append("<date>" + DATE_FORMAT.format(signatureValidationResult.getDate()) + "</date>");
		}
		
		ValidateCertificate certificate = signatureValidationResult.getCertificate();
		if (certificate != null) {
			sb.append("<certificate>");
			sb.append(getCertificateInformation(certificate));
			sb.append("</certificate>");
		}
		
		SignerInformation information = signatureValidationResult.getSignerInformation();
		if(information != null) {
			sb.append("<signer_information>");
			sb.append(getSubjectCertificateInformation(information) );
			sb.append("</signer_information>");
		}
		
		if (signatureValidationResult.getTimeStamp() != null) {
			sb.append("<timestamp>");
			
			// If the timestamp's certificate cannot be read, this is only logged. The <timestamp>
			// element is still written with its date but without <timestamp_certificate>.
			Certificate tsCertificate = null;
			try {
				tsCertificate = signatureValidationResult.getTimeStamp().getSignatureCertificate();
			} catch (MalformedTimeStampException e) {
				logger.info("[ArangiClientValidationApplet.getTextValidation]::El sello de tiempos está mal formado", e);
			}
			if (tsCertificate != null) {
				sb.append("<timestamp_certificate>");
				sb.append(getCertificateInformation(tsCertificate));
				sb.append("</timestamp_certificate>");
			}
			
			sb.append("<date>" + DATE_FORMAT.format(
					signatureValidationResult.getTimeStamp().getTime()) + "</date>");
			sb.append("</timestamp>");
		}
		
		// An <ocsps> element is written only when at least one OCSP response exists. A response
		// without a signing certificate yields an empty <ocsp>.
		if (signatureValidationResult.getOcspResponses() != null 
				&& signatureValidationResult.getOcspResponses().length > 0) {
			sb.append("<ocsps>");
			OCSPResponse[] ocspResponses = signatureValidationResult.getOcspResponses();
			for (int j = 0; j < ocspResponses.length; j++) {
				sb.append("<ocsp>");
				
				Certificate ocspCertificate = ocspResponses[j].getSignatureCertificate();
				if (ocspCertificate != null) {
					sb.append("<ocsp_certificate>");
					sb.append(getCertificateInformation(ocspCertificate));
					sb.append("</ocsp_certificate>");
				}
				
				sb.append("</ocsp>");
			}
			sb.append("</ocsps>");
		}
		
		// Contrafirmas
		if (signatureValidationResult.getCounterSignatures().length > 0) {
			sb.append("<countersignatures>");
			for (int j = 0; j < signatureValidationResult.getCounterSignatures().length; j++) {
				sb.append("<countersignature>");
				sb.append(getTextValidationForSignature(signatureValidationResult.getCounterSignatures()[j]));
				sb.append("</countersignature>");
			}
			sb.append("</countersignatures>");
		}
		return sb;
	}
	
	/**
	 * Obtiene la información de un certificado.
	 * @param certificate certificado.
	 * @return la información del certificado.
	 */
	private static String getCertificateInformation(Certificate certificate) {
		StringBuffer sb = new StringBuffer("");
		sb.append("<common_name>");
		sb.append(escapeXml(certificate.getCommonName()));
		sb.append("</common_name>");
		sb.append("<validity>");
		sb.append("<not_before>");
		sb.append(DATE_FORMAT.format(certificate.getValidityPeriodBeginning()));
		sb.append("</not_before>");
		sb.append("<not_after>");
		sb.append(DATE_FORMAT.format(certificate.getValidityPeriodEnd()));
		sb.append("</not_after>");
		sb.append("</validity>");
		sb.append("<issuer>");
		sb.append(escapeXml(certificate.getIssuerCommonName()));
		sb.append("</issuer>");
		return sb.toString();
	}
	
	/**
	 * Codifica un valor como texto de un elemento XML.
	 * @param value valor
	 * @return el texto codificado
	 */
	private static String escapeXml(Object value) {
		// String.valueOf turns null into the text "null", so a missing value appears as that word
		// and does not throw. Only the five XML special characters are replaced; for example a&b<c
		// becomes a&amp;b&lt;c.
		String text = String.valueOf(value);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Obtiene el texto con la información del titular del certificado de una firma.
	 * @param information información
	 * @return el texto con la información del titular del certificado
	 */
	private String getSubjectCertificateInformation(SignerInformation information) {
		
		StringBuffer sb = new StringBuffer("");
		
		// Each field is written only when present. The certificate type is a key that is
		// translated through i18n before escaping.
		if (information.getTipoCertificado() != null) {
			sb.append("<type>" + escapeXml(i18n.getString(information.getTipoCertificado())) + "</type>");
		}
		if (information.getNif() != null) {
			sb.append("<nif>" + escapeXml(information.getNif()) + "</nif>");
		}
		if (information.getCif() != null) {
			sb.append("<cif>" + escapeXml(information.getCif()) + "</cif>");
		}
		if (information.getName() != null) {
			sb.append("<name>" + escapeXml(information.getName()) + "</name>");
		}
		if (information.getEmail() != null) {
			sb.append("<email>" + escapeXml(information.getEmail()) + "</email>");
		}
		if (information.getPosition() != null) {
			sb.append("<position>" + escapeXml(information.getPosition()) + "</position>");
		}
		if (information.getEntity() != null) {
			sb.append("<entity>" + escapeXml(information.getEntity()) + "</entity>");
		}
		if (information.getOrganizationalUnit() != null) {
			sb.append("<organizational_unit>" + escapeXml(information.getOrganizationalUnit()) + "</organizational_unit>");
		}
		if (information.getNrpnip() != null) {
			sb.append("<nrpnip>" + escapeXml(information.getNrpnip()) + "</nrpnip>");
		}
		if (information.getAgentNIF() != null) {
			sb.append("<agent_nif>" + escapeXml(information.getAgentNIF()) + "</agent_nif>");
		}
		if (information.getAgentName() != null) {
			sb.append("<agent_name>" + escapeXml(information.getAgentName()) + "</agent_name>");
		}

		return sb.toString();
	}
}
