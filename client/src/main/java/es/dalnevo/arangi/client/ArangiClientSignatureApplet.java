package es.dalnevo.arangi.client;

import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.filter.ArangiClientFilter;
import es.dalnevo.arangi.client.util.I18n;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFileChooser;

/*
* ARANGI CLIENT SIGNATURE APPLET
*/
public class ArangiClientSignatureApplet extends ArangiClientApplet {

	private static final long serialVersionUID = 1L;

	private ArangiClient client;

	/** Tipo de firma a generar */
	private String signatureType;
	/** Filtro a aplicar al elegir certificados a firmar */
	private ArangiClientFilter filter;

	/** Fichero a firmar */
	private File fileToSign;
	/** Contenido a firmar */
	private byte[] contentToSign;
	/** Fichero con la firma a cofirmar */
	private File signatureFile;
	/** Contenido de la firma a cofirmar */
	private byte[] signatureContent;

	/** Url del TSA para el sellado de tiempos. */
	private String urlTSA = "http://tss.dalnevo.es:8318/tsa";

	/** Mapa de opciones adicionales para la firma */
	private Map<String, Object> options = new HashMap<String, Object>();

	/** Referencia asociada a la firma **/
	private String reference;

	/** Resultado en Base64 a enviar por partes al navegador */
	private SignatureBase64Stream resultB64;

	/**
	 * Constructor. Inicializa:
	 * <ul>
	 * <li>
	 * Tipo de firma a generar con los valores por defecto</li>
	 * <li>
	 * Filtro para los certificados a firmar.</li>
	 * </ul>
	 */
	public ArangiClientSignatureApplet() {
		this.signatureType = SignatureConstants.SIGNATURE_XADES_BES_ATTACHED;
		this.filter = new ArangiClientFilter();
	}

	/**
	 * Init de la applet que se inicia automaticamente
	 */
	@Override
	public void init() {
		super.init();

		// Language & Country
		String language = getParameter("language");
		String country = getParameter("country");

		if (language == null) {
			language = "es";
		}

		if (country == null) {
			country = "ES";
		}

		// Internacionalizacion
		this.client = new ArangiClient(language, country);
		this.i18n = new I18n(new Locale(language, country));

		// Colocar contenedor en pantalla
		centerComponent(this);
	}

	/**
	 * @param signatureType
	 *            Tipo de firma electrónica que debe realizar (por defecto
	 *            "xades-bes-attached").
	 */
	public void setSignatureType(String signatureType) {
		this.signatureType = signatureType;
	}

	/**
	 * @param filePath
	 *            Ruta al fichero a firmar
	 * @param reference
	 *            Referencia del documento a firmar.
	 */
	public void setFileToSign(String filePath, String reference) {
		this.fileToSign = new File(filePath);
		this.contentToSign = null;
		this.reference = reference;
	}

	/**
	 * @param content
	 *            String con el contenido a firmar
	 * @param reference
	 *            Referencia del documento a firmar.
	 */
	public void setContentToSign(String content, String reference) {
		this.contentToSign = content.getBytes();
		this.fileToSign = null;
		this.reference = reference;
	}

	/**
	 * @param contentB64
	 *            String con el contenido a firmar, en Base64
	 * @param reference
	 *            Referencia del documento a firmar.
	 */
	public void setContentToSignBase64(String contentB64, String reference) {
		this.contentToSign = Util.decodeBase64(contentB64);
		this.fileToSign = null;
		this.reference = reference;
	}

	/**
	 * @param filePath
	 *            Ruta al fichero con la firma electrónica a cofirmar.
	 */
	public void setSignatureFile(String filePath) {
		this.signatureFile = new File(filePath);
		this.signatureContent = null;
	}

	/**
	 * @param content
	 *            String con el contenido de la firma a cofirmar
	 */
	public void setSignatureContent(String content) {
		this.signatureContent = content.getBytes();
		this.signatureFile = null;
	}

	/**
	 * @param contentB64
	 *            String con el contenido de la firma a cofirmar, en Base64
	 */
	public void setSignatureContentBase64(String contentB64) {
		this.signatureContent = Util.decodeBase64(contentB64);
		this.signatureFile = null;
	}

	/**
	 * Añade una regla por subject DN al filtro que se aplicará a los
	 * certificados que se le muestran al usuario para seleccionar el
	 * certificado con el que desea firmar.
	 * 
	 * @param rule
	 *            Regla sobre el subject DN del certificado.
	 */
	public void addSubjectDNFilterRule(String rule) {
		this.filter.addSubjectDNFilterRule(rule);
	}

	/**
	 * Añade una regla por issuer DN al filtro que se aplicará a los
	 * certificados que se le muestran al usuario para seleccionar el
	 * certificado con el que desea firmar.
	 * 
	 * @param rule
	 *            Regla sobre el issuer DN del certificado.
	 */
	public void addIssuerDNFilterRule(String rule) {
		this.filter.addIssuerDNFilterRule(rule);
	}

	/**
	 * Añade una regla por número de serie al filtro que se aplicará a los
	 * certificados que se le muestran al usuario para seleccionar el
	 * certificado con el que desea firmar.
	 * 
	 * @param serialNumber
	 *            El número de serie del certificado
	 */
	public void addSerialNumberFilterRule(String serialNumber) {
		this.filter.addSerialNumberFilterRule(serialNumber);
	}

	/**
	 * Establece en el filtro si se aceptan todos los usos de clave.
	 * 
	 * @param allKeyUsages
	 */
	public void allKeyUsagesFilter(boolean allKeyUsages) {
		this.filter.setAllKeyUsages(allKeyUsages);
	}

	/**
	 * Especifica que no se desean mostrar los certificados almacenados en la
	 * base de datos de Mozilla.
	 */
	public void disableMozillaKeystore() {
		this.filter.setMozillaKeystore(false);
	}

	/**
	 * Especifica que no se desean mostrar los certificados almacenados en la
	 * base de datos de Internet Explorer.
	 */
	public void disableIExplorerKeystore() {
		this.filter.setIExplorerKeystore(false);
	}

	/**
	 * Especifica que no se desean mostrar los certificados almacenados en
	 * token.
	 */
	public void disablePkcs11Keystores() {
		this.filter.setPkcs11Keystore(false);
	}

	/**
	 * Especifica que SOLO se desean mostrar los certificados almacenados en la
	 * base de datos de Mozilla.
	 */
	public void useOnlyMozillaKeystore() {
		this.filter.setIExplorerKeystore(false);
		this.filter.setPkcs11Keystore(false);
	}

	/**
	 * Especifica que SOLO se desean mostrar los certificados almacenados en la
	 * base de datos de Internet Explorer.
	 */
	public void useOnlyIExplorerKeystore() {
		this.filter.setMozillaKeystore(false);
		this.filter.setPkcs11Keystore(false);
	}

	/**
	 * Eliminar filtro de certificados.
	 */
	public void resetFilter() {
		this.filter = new ArangiClientFilter();
	}

	/**
	 * Especifica si se debe mostrar o no un cuadro de dialogo con los certificados disponibles en caso de que solo sea uno.
	 * @param mostrarSeleccionSiSoloUno
	 */
	public void setMostrarSeleccionSiSoloUno(boolean mostrarSeleccionSiSoloUno) {
		this.client.setMostrarSeleccionSiSoloUno(mostrarSeleccionSiSoloUno);
	}

	/**
	 * Permite indicar si quiere generar una firma PDF sin sello de tiempos.
	 * @param firmaPDFSinSelloTiempos
	 */
	public void setFirmaPDFSinSelloTiempos(boolean firmaPDFSinSelloTiempos) {
		addParametroExtraFirma(ArangiClient.OPCION_FIRMAR_SIN_SELLO, Boolean.valueOf(firmaPDFSinSelloTiempos));
	}

	/**
	 * Añade parametros adicionales.
	 * @param key		Texto con el nombre del parámetro
	 * @param value		Objeto con el valor delparámetro
	 */
	public void addParametroExtraFirma(String key, Object value) {
		options.put(key, value);
	}

	/**
	 * Cambia el valor de la URL del servicio TSA de sellado de tiempos. Si no
	 * se invoca a este método, se utiliza la URL por defecto.
	 * 
	 * @param urlTSA
	 *            URL valida de un servicio TSA.
	 */
	public void setUrlTSA(String urlTSA) {
		this.urlTSA = urlTSA;
	}

	/**
	 * @return Error, en caso de que haya ocurrido actualmente. Devuelve null caso contrario.
	 */
	public String getError() {
		if (this.error == null) {
			return null;
		} else {
			return this.error.getMessage();
		}
	}
	
	/**
	 * @return Pila con los errores y causas del error actual. Devuelve null caso contrario.
	 */
	public String getPilaError() {
		if (this.error == null) {
			return null;
		} else {
			//Generar pila de errores
			return Util.encodeBase64(getFullStackTrace(error).toString().getBytes());
		}
	}

	/**
	 * Firma el documento indicado y devuelve el resultado. Tendrá en cuenta para ello los valores
	 * declarados mediante los métodos anteriores.
	 * @return Firma en Base64
	 */
	public String sign() {
		logger.info("[ArangiClientSignatureApplet.sign]::Entrada");

		// Reset status
		error = null;

		// Opciones de la firma
		client.setOpciones(options);
		client.setUrlTSA(urlTSA);

		// Firmar
		try {

			// Firmar un fichero:
			if (fileToSign != null) {
				logger.info("[ArangiClientSignatureApplet.sign]::Firmando un fichero::" + Arrays.asList(fileToSign, filter, reference, signatureType));
				return this.client.signFile(fileToSign, filter, reference,
						signatureType);

				// Firmar un contenido:
			} else if (contentToSign != null) {
				logger.info("[ArangiClientSignatureApplet.sign]::Firmando contenido::" + Arrays.asList(contentToSign, filter, reference, signatureType));
				return this.client.signContent(contentToSign, filter, reference,
						signatureType);

				// No hay nada que firmar:
			} else {
				logger.error("[ArangiClientSignatureApplet.sign]::No se ha definido nada que firmar");
				throw new NoDocumentToSignException(
						this.i18n.getString("error.no.documento.firmar"));
			}

		} catch (Throwable e) {
			logger.error("[ArangiClientSignatureApplet.sign]::ERROR firmando", e);
			this.error = e;
			return null;
		}

	}

	/**
	 * Firma un documento y devuelve la firma partida en trozos Base64.
	 * En la instancia del applet quedan almacenados todos los trozos de la firma.
	 * El navegador debe desplazarse por ellos para montar la firma de forma íntegra.
	 * 
	 */
	public void signReturnStream() {
		logger.info("[ArangiClientSignatureApplet.signReturnStream]::Entrada");

		// Reset status
		error = null;

		// Opciones de la firma
		client.setOpciones(options);
		client.setUrlTSA(urlTSA);

		// Firmar
		try {

			// Firmar un fichero:
			if (fileToSign != null) {
				logger.info("[ArangiClientSignatureApplet.signReturnStream]::Firmando un fichero::" + Arrays.asList(fileToSign, filter, reference, signatureType));
				this.resultB64 = new SignatureBase64Stream(this.client.signFile(fileToSign, filter, reference,
						signatureType));
				
			// Firmar un contenido:
			} else if (contentToSign != null) {
				logger.info("[ArangiClientSignatureApplet.signReturnStream]::Firmando contenido::" + Arrays.asList(contentToSign, filter, reference, signatureType));
				this.resultB64 = new SignatureBase64Stream(this.client.signContent(contentToSign, filter, reference,
						signatureType));

				// No hay nada que firmar:
			} else {
				logger.error("[ArangiClientSignatureApplet.signReturnStream]::No se ha definido nada que firmar");
				throw new NoDocumentToSignException(
						this.i18n.getString("error.no.documento.firmar"));
			}

		} catch (Throwable e) {
			logger.error("[ArangiClientSignatureApplet.signReturnStream]::ERROR firmando", e);
			this.error = e;
			return;
		}		
	}

	/**
	 * Cofirma el documento proporcionado en la firma electrónica proporcionada. Tendrá en cuenta para ello los valores
	 * declarados mediante los métodos anteriores.
	 * @return Firma en Base64 devuelta
	 */
	public String coSign() {
		logger.info("[ArangiClientSignatureApplet.coSign]::Entrada");

		// Reset status
		error = null;

		// Opciones de la firma
		client.setOpciones(options);
		client.setUrlTSA(urlTSA);

		// Firmar
		try {

			// Cofirmar una firma en fichero:
			if (signatureFile != null) {
				logger.info("[ArangiClientSignatureApplet.coSign]::Cofirmando firma en fichero::" + Arrays.asList(signatureFile, filter, signatureType));
				if (fileToSign != null) {
					logger.info("[ArangiClientSignatureApplet.coSign]::Cofirmando documento en fichero::" + Arrays.asList(signatureFile, filter, signatureType));
					return this.client.coSign(signatureFile, fileToSign,
							filter, reference, signatureType);
				} else {
					logger.info("[ArangiClientSignatureApplet.coSign]::Cofirmando contenido de documento::" + Arrays.asList(signatureFile, filter, signatureType));
					return this.client.coSign(signatureFile, contentToSign,
							filter, reference, signatureType);
				}

				// Cofirmar el contenido de una firma:
			} else if (signatureContent != null) {
				logger.info("[ArangiClientSignatureApplet.coSign]::Cofirmando contenido de una firma::" + Arrays.asList(signatureContent, filter, signatureType));
				if (fileToSign != null) {
					logger.info("[ArangiClientSignatureApplet.coSign]::Cofirmando documento en fichero::" + Arrays.asList(signatureFile, filter, signatureType));
					return this.client.coSign(signatureContent, fileToSign,
							filter, reference, signatureType);
				} else {
					logger.info("[ArangiClientSignatureApplet.coSign]::Cofirmando contenido de documento::" + Arrays.asList(signatureFile, filter, signatureType));
					return this.client.coSign(signatureContent, contentToSign,
							filter, reference, signatureType);
				}

				// No hay nada que firmar:
			} else {
				logger.error("[ArangiClientSignatureApplet.coSign]::No se ha definido nada que cofirmar");
				throw new NoDocumentToSignException(
						this.i18n.getString("error.no.firma.cofirmar"));
			}

		} catch (Throwable e) {
			logger.error("[ArangiClientSignatureApplet.coSign]::ERROR firmando", e);
			this.error = e;
			return null;
		}

	}

	/**
	 * Cofirma el documento proporcionado en la firma electrónica proporcionada.
	 * En la instancia del applet quedan almacenados todos los trozos de la firma.
	 * El navegador debe desplazarse por ellos para montar la firma de forma íntegra.
	 * 
	 */
	public void coSignReturnStream() {
		logger.info("[ArangiClientSignatureApplet.coSignReturnStream]::Entrada");

		// Reset status
		error = null;

		// Opciones de la firma
		client.setOpciones(options);
		client.setUrlTSA(urlTSA);

		// Firmar
		try {

			// Cofirmar una firma en fichero:
			if (signatureFile != null) {
				logger.info("[ArangiClientSignatureApplet.coSignReturnStream]::Cofirmando firma en fichero::" + Arrays.asList(signatureFile, filter, signatureType));
				if (fileToSign != null) {
					logger.info("[ArangiClientSignatureApplet.coSignReturnStream]::Cofirmando documento en fichero::" + Arrays.asList(signatureFile, filter, signatureType));
					this.resultB64 = new SignatureBase64Stream(this.client.coSign(signatureFile, fileToSign,
							filter, reference, signatureType));
				} else {
					logger.info("[ArangiClientSignatureApplet.coSignReturnStream]::Cofirmando contenido de documento::" + Arrays.asList(signatureFile, filter, signatureType));
					this.resultB64 = new SignatureBase64Stream(this.client.coSign(signatureFile, contentToSign,
							filter, reference, signatureType));
				}

				// Cofirmar el contenido de una firma:
			} else if (signatureContent != null) {
				logger.info("[ArangiClientSignatureApplet.coSignReturnStream]::Cofirmando contenido de una firma::" + Arrays.asList(signatureContent, filter, signatureType));
				if (fileToSign != null) {
					logger.info("[ArangiClientSignatureApplet.coSignReturnStream]::Cofirmando documento en fichero::" + Arrays.asList(signatureFile, filter, signatureType));
					this.resultB64 = new SignatureBase64Stream(this.client.coSign(signatureContent, fileToSign,
							filter, reference, signatureType));
				} else {
					logger.info("[ArangiClientSignatureApplet.coSignReturnStream]::Cofirmando contenido de documento::" + Arrays.asList(signatureFile, filter, signatureType));
					this.resultB64 = new SignatureBase64Stream(this.client.coSign(signatureContent, contentToSign,
							filter, reference, signatureType));
				}

				// No hay nada que firmar:
			} else {
				logger.error("[ArangiClientSignatureApplet.coSignReturnStream]::No se ha definido nada que cofirmar");
				throw new NoDocumentToSignException(
						this.i18n.getString("error.no.firma.cofirmar"));
			}
		} catch (Throwable e) {
			logger.error("[ArangiClientSignatureApplet.coSignReturnStream]::ERROR firmando", e);
			this.error = e;
			return;
		}
		
	}

	/**
	 * Contrafirma una firma electrónica proporcionada. Tendrá en cuenta para ello los valores
	 * declarados mediante los métodos anteriores.
	 * @return Firma en Base64 devuelta
	 */
	public String counterSign() {
		logger.info("[ArangiClientSignatureApplet.counterSign]::Entrada");

		// Reset status
		error = null;

		// Opciones de la firma
		client.setOpciones(options);
		client.setUrlTSA(urlTSA);

		// Firmar
		try {

			// Contrafirmar una firma en fichero:
			if (signatureFile != null) {
				logger.info("[ArangiClientSignatureApplet.counterSign]::Contrafirmando firma en fichero::" + Arrays.asList(signatureFile, filter, signatureType));
				return this.client.counterSign(signatureFile, filter,
						signatureType);

				// Contrafirmar el contenido de una firma:
			} else if (signatureContent != null) {
				logger.info("[ArangiClientSignatureApplet.counterSign]::Contrafirmando contenido de una firma::" + Arrays.asList(signatureContent, filter, signatureType));
				return this.client.counterSign(signatureContent, filter,
						signatureType);

				// No hay nada que firmar:
			} else {
				logger.error("[ArangiClientSignatureApplet.counterSign]::No se ha definido nada que contrafirmar");
				throw new NoDocumentToSignException(
						this.i18n.getString("error.no.firma.contrafirmar"));
			}

		} catch (Throwable e) {
			logger.error("[ArangiClientSignatureApplet.counterSign]::ERROR firmando", e);
			this.error = e;
			return null;
		}
		
	}
	
	/**
	 * Contrafirma una firma electrónica proporcionada.
	 * En la instancia del applet quedan almacenados todos los trozos de la firma.
	 * El navegador debe desplazarse por ellos para montar la firma de forma íntegra.
	 * 
	 */
	public void counterSignReturnStream() {
		logger.info("[ArangiClientSignatureApplet.counterSignReturnStream]::Entrada");

		// Reset status
		error = null;

		// Opciones de la firma
		client.setOpciones(options);
		client.setUrlTSA(urlTSA);

		// Firmar
		try {

			// Contrafirmar una firma en fichero:
			if (signatureFile != null) {
				logger.info("[ArangiClientSignatureApplet.counterSignReturnStream]::Contrafirmando firma en fichero::" + Arrays.asList(signatureFile, filter, signatureType));
				this.resultB64 = new SignatureBase64Stream(this.client.counterSign(signatureFile, filter,
						signatureType));

				// Contrafirmar el contenido de una firma:
			} else if (signatureContent != null) {
				logger.info("[ArangiClientSignatureApplet.counterSignReturnStream]::Contrafirmando contenido de una firma::" + Arrays.asList(signatureContent, filter, signatureType));
				this.resultB64 = new SignatureBase64Stream(this.client.counterSign(signatureContent, filter,
						signatureType));

				// No hay nada que firmar:
			} else {
				logger.error("[ArangiClientSignatureApplet.counterSignReturnStream]::No se ha definido nada que contrafirmar");
				throw new NoDocumentToSignException(
						this.i18n.getString("error.no.firma.contrafirmar"));
			}

		} catch (Throwable e) {
			logger.error("[ArangiClientSignatureApplet.counterSignReturnStream]::ERROR firmando", e);
			this.error = e;
			return;
		}	
		
	}

	/**
	 * Extrae una pieza del Stream Base64 con la firma electrónica generada. La
	 * parte se extrae como String en Base64.
	 * 
	 * @return Parte de la firma en Base64
	 */
	public String getResultPiece() {
		logger.info("[ArangiClientSignatureApplet.getResultPiece]::Entrada");
		return this.resultB64.getPiece();
	}

	/**
	 * Selecciona un path usando un cuadro de diálogo de selección de fichero.
	 * 
	 * @return Un path seleccionado por el usuario en el cuadro de selección de fichero.
	 */
	public String getPath() {
		logger.info("[ArangiClientSignatureApplet.getPath]::Entrada");
		// Reset status
		error = null;

		// Seleccion de fichero
		JFileChooser jfc = new JFileChooser(currentGetPathDirectory);
		jfc.setDialogTitle(i18n.getString("titulo.elegir.path"));
		int ret = jfc.showOpenDialog(null);
		if (ret == JFileChooser.APPROVE_OPTION) {
			String path = jfc.getSelectedFile().getAbsolutePath();
			currentGetPathDirectory = new File(path).getParentFile();
			
			// Cambiar los \ por /
			path = path.replace('\\', '/');
			logger.debug("[ArangiClientSignatureApplet.getPath]::Se devuelve: " + path);
			return path;
		} else {
			logger.debug("[ArangiClientSignatureApplet.getPath]::No se devuelve ningún path");
			return null;
		}

	}

	/**
	 * Centra el Componente swing pasado como parámetro.
	 * 
	 * @param component
	 *            Componente Swing a centrar.
	 */
	private void centerComponent(Component component) {

		// Calculo de posición
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize(); // Tamaño de la pantalla
		int ancho = component.getSize().width; // ancho del componente a centrar
		int alto = component.getSize().height; // alto del componente a centrar

		// Calcular la posicion de la coordenada x
		int x = (dim.width - ancho) / 2;

		// Calcular la posicion de la coordenada y
		int y = (dim.height - alto) / 2;

		// Mover el componente a la posicion centrada.
		component.setLocation(x, y);
	}

	/**
	 * Formatear la pila de un error, incluyendo sus causas.
	 */
	private static StringBuffer getFullStackTrace(Throwable exception) {

		StringBuffer traza = new StringBuffer();
		traza.append("\n\t" + exception.getClass().getName() + ": "
				+ exception.getLocalizedMessage() + "\n");
		StackTraceElement st[] = exception.getStackTrace();
		for (int i = 0; i < st.length; i++)
			traza.append('\t').append(st[i].toString()).append('\n');

		while ((exception = exception.getCause()) != null) {
			traza.append("Caused by: " + exception + ": "
					+ exception.getLocalizedMessage() + "\n");
			st = exception.getStackTrace();
			for (int i = 0; i < st.length; i++)
				traza.append('\t').append(st[i].toString()).append('\n');
		}
		return traza;
	}

}
