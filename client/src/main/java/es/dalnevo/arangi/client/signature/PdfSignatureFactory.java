/*
 * Signs PDF documents with PDFSignature and returns the whole signed PDF as base64 text. Both sign
 * methods follow the same sequence. They wrap the input as a document, then read the inherited
 * options map to choose a timestamp URL, an optional image file, and a signature rectangle and
 * page. They then call one of two PDFSignature.sign overloads, depending on whether all five
 * placement values parsed. Library failures are logged and rethrown as SignatureException with an
 * i18n message; the coSign and counterSign methods always throw, and getSignatureObject parses an
 * existing signed PDF.
 */
package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.exception.certificate.CertificateCANotFoundException;
import es.dalnevo.arangi.base.exception.device.AliasNotFoundException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.document.InitDocumentException;
import es.dalnevo.arangi.base.exception.signature.InvalidCertificateException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.PDFDocumentException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.base.signature.PDFSignature;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.ArangiClient;
import es.dalnevo.arangi.client.util.I18n;
import es.dalnevo.arangi.base.timestamp.TimeStamp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Factoría de firmas de documentos PDF.
 */
public class PdfSignatureFactory extends BaseSignatureFactory {

	/**
	 * Entry is logged at info with all arguments, progress at debug, and each mapped failure at
	 * error together with its cause.
	 */
	Logger logger = Logger.getLogger(PdfSignatureFactory.class);

	/**
	 * Source of every user-facing text in this class: all thrown error messages and the default
	 * signing reason. It is set only in the constructor and read on every sign call.
	 */
	I18n i18n = null;

	/**
	 * Keeps only the I18n instance; the signing options are not taken here but read from the
	 * inherited options map at each sign call.
	 */
	public PdfSignatureFactory(Boolean attached, I18n i18n) {
		this.i18n = i18n;
	}

	/**
	 * Signs a PDF on disk with the key under alias in manager and returns the full signed PDF, not
	 * a detached signature. NoDocumentToSignException comes only from wrapping the file; every
	 * later failure reaches the caller as SignatureException.
	 */
	@Override
	public String sign(
			File fileToBeSigned, DeviceManager manager, String alias, String reason)
			throws NoDocumentToSignException, SignatureException {
		logger.info("[PdfSignatureFactory.sign]::Entrada::" + Arrays.asList(fileToBeSigned, manager, alias, reason));
		// Documento a firmar
		FileDocument fileDocument = null;
		// A failure to initialise the document ends the call here, before any option is read or
		// the device is touched.
		try {
			fileDocument = new FileDocument(fileToBeSigned);
		} catch (InitDocumentException e) {
			logger.error("[PdfSignatureFactory.sign]::No ha sido posible leer el fichero " + fileToBeSigned, e);
			throw new NoDocumentToSignException(i18n.getString("error.no.documento.leer", fileToBeSigned), e);
		}
		
		// ¿Se debe firmar sin adjuntar el sello de tiempo?
		boolean firmarSinSello = 
				options.get(ArangiClient.OPCION_FIRMAR_SIN_SELLO) != null && 
				options.get(ArangiClient.OPCION_FIRMAR_SIN_SELLO) instanceof Boolean && 
				(Boolean)options.get(ArangiClient.OPCION_FIRMAR_SIN_SELLO);
		// ¿Hay que obtener el sello de tiempo?
		URL timestampURL = TimeStamp.getURLACCVTSA();
		// The flag counts only when the option holds a Boolean true; a String "true" or any other
		// type keeps the timestamp. When set, null is passed in place of the URL from
		// TimeStamp.getURLACCVTSA().
		if (firmarSinSello) {
			timestampURL = null;
		}
		
		// Intentar leer la imagen para mostrar en la firma
		String pathImagen = ((String)options.get(ArangiClient.OPCION_IMAGE_PATH));
		byte[] contenidoImagen = null;
		// With no image option, contenidoImagen stays null. An unreadable file is only logged at
		// debug and signing goes on without an image. The image bytes reach PDFSignature only in
		// the visible branch.
		if (pathImagen != null) {
			try {
				contenidoImagen = Util.loadFile(new File(pathImagen));
			} catch (IOException e) {
				logger.debug("[PdfSignatureFactory.sign]::No se puede cargar la imagen en '" + pathImagen + "'");
			}
		}
		
		// Coordenadas
		// Inferior izquierda
		Float xInferiorIzquierda = null;
		// Each value is parsed in its own try so one bad option does not affect the others. An
		// absent option, a non-numeric string or a non-String value throws inside the try, is
		// swallowed, and leaves the value null.
		try {
			xInferiorIzquierda = Float.parseFloat((String)options.get(ArangiClient.OPCION_X_BOTTOM_LEFT));
		} catch (Exception e) {}
		Float yInferiorIzquierda = null;
		try {
			yInferiorIzquierda = Float.parseFloat((String)options.get(ArangiClient.OPCION_Y_BOTTOM_LEFT));
		} catch (Exception e) {}
		// Superior derecha
		Float xSuperiorDerecha = null;
		try {
			xSuperiorDerecha = Float.parseFloat((String)options.get(ArangiClient.OPCION_X_TOP_RIGHT));
		} catch (Exception e) {}
		Float ySuperiorDerecha = null;
		try {
			ySuperiorDerecha = Float.parseFloat((String)options.get(ArangiClient.OPCION_Y_TOP_RIGHT));
		} catch (Exception e) {}
		// Página
		Integer pagina = null;
		// Integer.parseInt rejects "2.0", so such a page value leaves pagina null and by itself
		// makes the signature invisible.
		try {
			pagina = Integer.parseInt((String)options.get(ArangiClient.OPCION_PAGE));
		} catch (Exception e) {}

		// Determinar si la firma es visible o no en función de los parámetros 
		// suministrados
		boolean firmaVisible = false;
		// All-or-nothing: the signature is visible only when all five values parsed. Example: x1
		// "100", y1 "50", x2 "300", y2 "120", page "1" gives a visible box; with page "uno"
		// instead, the signature is invisible and the four coordinates are not passed. Order and
		// range of the values are not checked here.
		if (xInferiorIzquierda != null && yInferiorIzquierda != null && 
				xSuperiorDerecha != null && ySuperiorDerecha != null && 
				pagina != null) {
			firmaVisible = true;
		}
		
		logger.debug("[PdfSignatureFactory.sign]::Firmando...");
		PDFSignature pdfSignature = null;
		// Both overloads get one-element device and alias arrays, so a single signer is applied; a
		// null reason is replaced by the localized pdf.signature.reason text.
		try {
			if (firmaVisible) {
				pdfSignature = PDFSignature.sign(
						new DeviceManager[]{manager}, new String[]{alias}, fileDocument,
						timestampURL, null, null, null,  
						// Firma con imagen y reason
						reason != null ? reason : i18n.getString("pdf.signature.reason"),
						true /* firmaVisible */, contenidoImagen,
						xInferiorIzquierda, yInferiorIzquierda,
						xSuperiorDerecha, ySuperiorDerecha, 
						pagina);
			} else {
				pdfSignature = PDFSignature.sign(
						new DeviceManager[]{manager}, new String[]{alias}, fileDocument,
						timestampURL, null,  
						// Firma sin imagen y reason
						reason != null ? reason : i18n.getString("pdf.signature.reason"));
			}
		} catch (AliasNotFoundException e) {
			logger.error("[PdfSignatureFactory.sign]::No se encuentra el alias '" + alias + "' en el dispositivo", e);
			throw new SignatureException(i18n.getString("error.no.alias.dispositivo", alias), e);
		} catch (HashingException e) {
			logger.error("[PdfSignatureFactory.sign]::Error obteniendo el hash del documento", e);
			throw new SignatureException(i18n.getString("error.hash.documento"), e);
		} catch (LoadingObjectException e) {
			logger.error("[PdfSignatureFactory.sign]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			// The library's own SignatureException is rewrapped too, so callers always see the
			// localized error.firmando text with the original kept as cause.
			logger.error("[PdfSignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (PDFDocumentException e) {
			logger.error("[PdfSignatureFactory.sign]::El documento no es un PDF o es un PDF mal formado", e);
			throw new SignatureException(i18n.getString("error.pdf.mal.formado"), e);
		} catch (CertificateCANotFoundException e) {
			logger.error("[PdfSignatureFactory.sign]::El certificado no pertenece a una de las autoridades de certificación de confianza", e);
			throw new SignatureException(i18n.getString("error.no.ca.confianza"), e);
		} catch (InvalidCertificateException e) {
			logger.error("[PdfSignatureFactory.sign]::El certificado con el que se pretende firmar está revocado", e);
			throw new SignatureException(i18n.getString("error.firmando.certificado.revocado"), e);
		}
		logger.debug("[PdfSignatureFactory.sign]::Se ha obtenido la firma");
		
		// toByteArray yields the complete signed PDF, which base64 turns into text for the caller.
		// An IOException here means the signing step finished but its result could not be read.
		try {
			return Util.encodeBase64(pdfSignature.toByteArray());
		} catch (IOException e) {
			logger.error("[PdfSignatureFactory.sign]::No se ha podido leer el fichero PDF firmado", e);
			throw new SignatureException(i18n.getString("error.lectura.pdf.firmado"), e);
		}
	}

	/**
	 * In-memory variant of the File overload. ByteArrayDocument is built outside any try, so
	 * content that is not a valid PDF surfaces only during signing, as PDFDocumentException mapped
	 * to error.pdf.mal.formado.
	 */
	@Override
	public String sign(
			byte[] contentToSign, DeviceManager manager, String alias, String reason)
			throws SignatureException {
		logger.info("[PdfSignatureFactory.sign]::Entrada::" + Arrays.asList(contentToSign, manager, alias, reason));
		// Documento a firmar
		ByteArrayDocument byteArrayDocument = new ByteArrayDocument(contentToSign);
		
		// ¿Se debe firmar sin adjuntar el sello de tiempo?
		boolean firmarSinSello = 
				options.get(ArangiClient.OPCION_FIRMAR_SIN_SELLO) != null && 
				options.get(ArangiClient.OPCION_FIRMAR_SIN_SELLO) instanceof Boolean && 
				(Boolean)options.get(ArangiClient.OPCION_FIRMAR_SIN_SELLO);
		// ¿Hay que obtener el sello de tiempo?
		URL timestampURL = TimeStamp.getURLACCVTSA();
		if (firmarSinSello) {
			timestampURL = null;
		}
		
		// Intentar leer la imagen para mostrar en la firma
		String pathImagen = ((String)options.get(ArangiClient.OPCION_IMAGE_PATH));
		byte[] contenidoImagen = null;
		if (pathImagen != null) {
			try {
				contenidoImagen = Util.loadFile(new File(pathImagen));
			} catch (IOException e) {
				logger.debug("[PdfSignatureFactory.sign]::No se puede cargar la imagen en '" + pathImagen + "'");
			}
		}
		
		// Coordenadas
		// Inferior izquierda
		Float xInferiorIzquierda = null;
		try {
			xInferiorIzquierda = Float.parseFloat((String)options.get(ArangiClient.OPCION_X_BOTTOM_LEFT));
		} catch (Exception e) {}
		Float yInferiorIzquierda = null;
		try {
			yInferiorIzquierda = Float.parseFloat((String)options.get(ArangiClient.OPCION_Y_BOTTOM_LEFT));
		} catch (Exception e) {}
		// Superior derecha
		Float xSuperiorDerecha = null;
		try {
			xSuperiorDerecha = Float.parseFloat((String)options.get(ArangiClient.OPCION_X_TOP_RIGHT));
		} catch (Exception e) {}
		Float ySuperiorDerecha = null;
		try {
			ySuperiorDerecha = Float.parseFloat((String)options.get(ArangiClient.OPCION_Y_TOP_RIGHT));
		} catch (Exception e) {}
		// Página
		Integer pagina = null;
		try {
			pagina = Integer.parseInt((String)options.get(ArangiClient.OPCION_PAGE));
		} catch (Exception e) {}

		// Determinar si la firma es visible o no en función de los parámetros 
		// suministrados
		boolean firmaVisible = false;
		// Same rule as the File overload: any of the five values missing or unparsable falls back
		// to an invisible signature.
		if (xInferiorIzquierda != null && yInferiorIzquierda != null && 
				xSuperiorDerecha != null && ySuperiorDerecha != null && 
				pagina != null) {
			firmaVisible = true;
		}
		
		logger.debug("[PdfSignatureFactory.sign]::Firmando...");
		PDFSignature pdfSignature = null;
		try {
			if (firmaVisible) {
				pdfSignature = PDFSignature.sign(
						new DeviceManager[]{manager}, new String[]{alias}, byteArrayDocument,
						timestampURL, null, null, null,  
						// Firma con imagen y reason
						reason != null ? reason : i18n.getString("pdf.signature.reason"),
						true /* firmaVisible */, contenidoImagen,
						xInferiorIzquierda, yInferiorIzquierda,
						xSuperiorDerecha, ySuperiorDerecha, 
						pagina);
			} else {
				pdfSignature = PDFSignature.sign(
						new DeviceManager[]{manager}, new String[]{alias}, byteArrayDocument,
						timestampURL, null,  
						// Firma sin imagen y reason
						reason != null ? reason : i18n.getString("pdf.signature.reason"));
			}
		} catch (AliasNotFoundException e) {
			logger.error("[PdfSignatureFactory.sign]::No se encuentra el alias '" + alias + "' en el dispositivo", e);
			throw new SignatureException(i18n.getString("error.no.alias.dispositivo", alias), e);
		} catch (HashingException e) {
			logger.error("[PdfSignatureFactory.sign]::Error obteniendo el hash del documento", e);
			throw new SignatureException(i18n.getString("error.hash.documento"), e);
		} catch (LoadingObjectException e) {
			logger.error("[PdfSignatureFactory.sign]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			logger.error("[PdfSignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (PDFDocumentException e) {
			logger.error("[PdfSignatureFactory.sign]::El documento no es un PDF o es un PDF mal formado", e);
			throw new SignatureException(i18n.getString("error.pdf.mal.formado"), e);
		} catch (CertificateCANotFoundException e) {
			logger.error("[PdfSignatureFactory.sign]::El certificado no pertenece a una de las autoridades de certificación de confianza", e);
			throw new SignatureException(i18n.getString("error.no.ca.confianza"), e);
		} catch (InvalidCertificateException e) {
			logger.error("[PdfSignatureFactory.sign]::El certificado con el que se pretende firmar está revocado", e);
			throw new SignatureException(i18n.getString("error.firmando.certificado.revocado"), e);
		}
		logger.debug("[PdfSignatureFactory.sign]::Se ha obtenido la firma");
		
		try {
			return Util.encodeBase64(pdfSignature.toByteArray());
		} catch (IOException e) {
			logger.error("[PdfSignatureFactory.sign]::No se ha podido leer el fichero PDF firmado", e);
			throw new SignatureException(i18n.getString("error.lectura.pdf.firmado"), e);
		}
	}

	/**
	 * Both coSign overloads log and always throw SignatureException with
	 * error.metodo.no.implementado without examining their arguments, so callers meet it as an
	 * ordinary signing failure.
	 */
	@Override
	public String coSign(File fSignature, File fDocument,
			DeviceManager manager, String alias, String reason)
			throws SignatureException, SignatureNotFoundException {
		logger.info("[Pkcs7SignatureFactory.coSign]::Método no implementado en la librería Arangí");
		throw new SignatureException(i18n.getString("error.metodo.no.implementado"));
	}

	@Override
	public String coSign(
			byte[] signatureContent, byte[] documentContent, DeviceManager manager, String alias, String reason)
			throws SignatureException {
		logger.info("[Pkcs7SignatureFactory.coSign]::Método no implementado en la librería Arangí");
		throw new SignatureException(i18n.getString("error.metodo.no.implementado"));
	}

	/**
	 * Both counterSign overloads behave the same way: they always throw, whatever the input.
	 */
	@Override
	public String counterSign(byte[] signature, DeviceManager deviceManager,
			String alias, Certificate signatureToCounterSignCertificate)
			throws SignatureException {
		logger.info("[PdfSignatureFactory.counterSign]::Método no implementado en la librería Arangí");
		throw new SignatureException(i18n.getString("error.metodo.no.implementado"));
	}

	@Override
	public String counterSign(File signatureFile, DeviceManager deviceManager,
			String alias, Certificate signatureToCounterSignCertificate)
			throws SignatureException {
		logger.info("[PdfSignatureFactory.counterSign]::Método no implementado en la librería Arangí");
		throw new SignatureException(i18n.getString("error.metodo.no.implementado"));
	}

	/**
	 * Parses an existing signed PDF so callers can inspect it. Exceptions from the PDFSignature
	 * constructor propagate unwrapped, hence the throws Exception.
	 */
	@Override
	public ISignature getSignatureObject(File signatureFile) throws Exception {
		return new PDFSignature(signatureFile);
	}

	/**
	 * Same parsing as the File variant, from bytes held in memory.
	 */
	@Override
	public ISignature getSignatureObject(byte[] content) throws Exception {
		return new PDFSignature(content);
	}

	/**
	 * Same parsing, from a stream supplied by the caller.
	 */
	@Override
	public ISignature getSignatureObject(InputStream isSignature) throws Exception {
		return new PDFSignature(isSignature);
	}

}
