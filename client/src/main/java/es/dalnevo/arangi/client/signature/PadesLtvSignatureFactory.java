/*
 * Signs PDF documents for the client as PAdES long-term-validation signatures and returns each
 * signed PDF as Base64 text. Both sign methods follow the same path: wrap the input in a document
 * object, read an optional image path, four coordinates and a page from the inherited options map,
 * then call PAdESLTVSignature.sign with the timestamp URL and a CA list. The library's checked
 * exceptions are turned into SignatureException with a localized message. Co-signing and
 * counter-signing always throw, and the getSignatureObject overloads only parse existing
 * signatures.
 */
package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.exception.certificate.CertificateCANotFoundException;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.device.AliasNotFoundException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.document.InitDocumentException;
import es.dalnevo.arangi.base.exception.signature.InvalidCertificateException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.PDFDocumentException;
import es.dalnevo.arangi.base.exception.signature.RetrieveOCSPException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.base.signature.PAdESLTVSignature;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.ArangiClient;
import es.dalnevo.arangi.client.util.I18n;
import es.dalnevo.arangi.util.ArangiUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class PadesLtvSignatureFactory extends BaseSignatureFactory {

	Logger logger = Logger.getLogger(PadesLtvSignatureFactory.class);
	
	/**
	 * Message source for every user-facing error text and for the default signature reason, so the
	 * sign methods fail on any error path if it is null.
	 */
	I18n i18n;
	
	/**
	 * Only the message source is kept; the attached argument is not stored or read.
	 */
	public PadesLtvSignatureFactory(Boolean attached, I18n i18n) {
		this.i18n = i18n;
	}

	/**
	 * Reads the file into a FileDocument, collects the visible-signature options and signs with
	 * the single device and alias given. The result is the whole signed PDF, not a detached
	 * signature.
	 */
	@Override
	public String sign(File contentToSign, DeviceManager deviceManager, String alias, String signatureDescription)
			throws NoDocumentToSignException, SignatureException {

		logger.info("[PadesLtvSignatureFactory.sign]::Entrada::"+Arrays.asList(contentToSign, deviceManager, alias, signatureDescription));

		FileDocument fileToSign = null;

		try {
			// A file that cannot be read stops the call before any option is read, with
			// NoDocumentToSignException instead of SignatureException.
			fileToSign = new FileDocument(contentToSign);
		} catch (InitDocumentException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::No ha sido posible leer el fichero "+contentToSign, e);
			throw new NoDocumentToSignException(i18n.getString("error.no.documento.leer", contentToSign), e);
		}
		
		// Obtenemos la imagen de la firma visible a partir del path en las opciones
		String pathImagen = (String)options.get(ArangiClient.OPCION_IMAGE_PATH);
		byte[] contenidoImagen = null;
		
		// The image is optional: a missing path leaves it null, and a failed read is only logged
		// at debug level, so signing still goes ahead with a null image.
		if (pathImagen != null){
			try {
				contenidoImagen = Util.loadFile(new File(pathImagen));
			} catch (IOException e) {
				logger.debug("[PdfSignatureFactory.sign]::No se puede cargar la imagen en '"+pathImagen+"'");
			}
		}
			
		// Obtenemos las coordenadas y la página para generar la firma visible
		Float xInferiorIzquierda = null;
		// Each parse falls back to null on any exception. An absent option gives parseFloat(null),
		// which throws, and a non-String value fails the cast; both are swallowed. For example
		// "12.5" gives 12.5f and "abc" gives null.
		try {
			xInferiorIzquierda = Float.parseFloat((String)options.get(ArangiClient.OPCION_X_BOTTOM_LEFT));
		}catch(Exception e){	}
		Float yInferiorIzquierda = null;
		try {
			yInferiorIzquierda = Float.parseFloat((String)options.get(ArangiClient.OPCION_Y_BOTTOM_LEFT));
		}catch(Exception e){	}
		Float xSuperiorDerecha = null;
		try {
			xSuperiorDerecha = Float.parseFloat((String)options.get(ArangiClient.OPCION_X_TOP_RIGHT));
		}catch(Exception e){	}
		Float ySuperiorDerecha = null;
		try {
			ySuperiorDerecha = Float.parseFloat((String)options.get(ArangiClient.OPCION_Y_TOP_RIGHT));
		}catch(Exception e){	}
		Integer pagina = null;
		try {
			// The page must parse as an int, so "1" gives 1 but "1.0" or "" leave it null, which
			// alone makes the signature invisible.
			pagina = Integer.parseInt((String) options.get(ArangiClient.OPCION_PAGE));
		}catch(Exception e){	}
		
		boolean firmaVisible = false;
		// A visible signature needs all five values. For example, four coordinates set but no page
		// selects the invisible call below, without any message.
		if(xInferiorIzquierda != null && yInferiorIzquierda != null && xSuperiorDerecha != null && ySuperiorDerecha != null && pagina != null)
			firmaVisible = true;
			
			
		PAdESLTVSignature signature = null;

		logger.debug("[PadesLtvSignatureFactory.sign]::Firmando...");
		
		try {
			// The visible branch passes two explicit nulls, the flag true and the image, which may
			// still be null if no image could be loaded. new URL(urlTSA) is evaluated inside the
			// try block in both branches, so a bad URL fails before signing starts.
			if(firmaVisible)
				signature = PAdESLTVSignature.sign(new DeviceManager[]{deviceManager}, new String[]{alias},
						fileToSign, new URL(urlTSA), 
						null, null, 
						ArangiUtil.getACCVCaList(),
						(signatureDescription != null) ? signatureDescription : i18n.getString("pdf.signature.reason"),
						true, contenidoImagen, xInferiorIzquierda, yInferiorIzquierda, xSuperiorDerecha, ySuperiorDerecha, pagina);				
			else				
				signature = PAdESLTVSignature.sign(new DeviceManager[]{deviceManager}, new String[]{alias},
						fileToSign, new URL(urlTSA), 
						ArangiUtil.getACCVCaList(),
						(signatureDescription != null) ? signatureDescription : i18n.getString("pdf.signature.reason"));
		} catch (AliasNotFoundException e) {
			// Every library failure becomes a SignatureException with its own message key and the
			// original exception as cause, so callers catch one type but can still see the root
			// cause.
			logger.error("[PadesLtvSignatureFactory.sign]::No se encuentra el alias '"+alias+"' en el dispositivo", e);
			throw new SignatureException(i18n.getString("error.no.alias.dispositivo", alias), e);
		} catch (HashingException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::Error obteniendo el hash del documento", e);
			throw new SignatureException(i18n.getString("error.hash.documento"), e);
		} catch (LoadingObjectException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			// A SignatureException from the library is not passed through as is. It is wrapped
			// again with the generic "error.firmando" message, with the library's exception as
			// cause.
			logger.error("[PadesLtvSignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (PDFDocumentException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::El documento no es un PDF o es un PDF mal formado", e);
			throw new SignatureException(i18n.getString("error.pdf.mal.formado"), e);
		} catch (RetrieveOCSPException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::No se ha podido obtener una respuesta OCSP", e);
			throw new SignatureException(i18n.getString("error.no.respuesta.ocsp"), e);
		} catch (CertificateCANotFoundException e) {
			logger.error("[PdfSignatureFactory.sign]::El certificado no pertenece a una de las autoridades de certificación de confianza", e);
			throw new SignatureException(i18n.getString("error.no.ca.confianza"), e);
		} catch (InvalidCertificateException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::El certificado con el que se pretende firmar está revocado", e);
			throw new SignatureException(i18n.getString("error.firmando.certificado.revocado"), e);
		}catch (NormalizeCertificateException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::No es posible normalizar el certificado de firma o alguno de los " +
					"certificados de la cadena de certificación", e);
			throw new SignatureException(i18n.getString("error.normalizando.certificado.firma"), e);
		} catch (MalformedURLException e) {
			// Reached when urlTSA cannot be parsed as a URL. The raw value is logged to help find
			// the bad setting.
			logger.error("[PadesLtvSignatureFactory.sign]::La URL del servidor de sello de tiempos (" + urlTSA + ") es incorrecta", e);
			throw new SignatureException(i18n.getString("error.url.tsa.mal.formada"), e);
		}

		logger.debug("[PadesLtvSignatureFactory.sign]::Se ha obtenido la firma");
		
		try {
			// Serializes the signed PDF and Base64-encodes it. A failure reading the signed bytes
			// is the only error after signing succeeds.
			return Util.encodeBase64(signature.toByteArray());
		} catch (IOException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::No se ha podido leer el fichero PDF firmado", e);
			throw new SignatureException(i18n.getString("error.lectura.pdf.firmado"), e);
		}
	}

	/**
	 * Same flow as the File variant, but the input is already in memory. Wrapping it cannot fail
	 * here, so this overload declares only SignatureException.
	 */
	@Override
	public String sign(byte[] contentToSign, DeviceManager deviceManager, String alias, String signatureDescription)
			throws SignatureException {

		logger.info("[PadesLtvSignatureFactory.sign]::Entrada::"+Arrays.asList(contentToSign, deviceManager, alias, signatureDescription));

		// Unlike the FileDocument path, building the document has no checked failure, so a
		// malformed PDF only surfaces later as PDFDocumentException from the signing call.
		ByteArrayDocument byteArrayToSign = new ByteArrayDocument(contentToSign);

		// Obtenemos la imagen de la firma visible a partir del path en las opciones
		String pathImagen = (String)options.get(ArangiClient.OPCION_IMAGE_PATH);
		byte[] contenidoImagen = null;
		
		// Same rule as the File variant: an unreadable image is logged at debug level and signing
		// goes on without it.
		if (pathImagen != null){
			try {
				contenidoImagen = Util.loadFile(new File(pathImagen));
			} catch (IOException e) {
				logger.debug("[PdfSignatureFactory.sign]::No se puede cargar la imagen en '"+pathImagen+"'");
			}
		}
			
		// Obtenemos las coordenadas y la página para generar la firma visible
		Float xInferiorIzquierda = null;
		// Coordinates and page are parsed by the same rules as the File variant: any missing,
		// non-String or unparsable option becomes null.
		try {
			xInferiorIzquierda = Float.parseFloat((String)options.get(ArangiClient.OPCION_X_BOTTOM_LEFT));
		}catch(Exception e){	}
		Float yInferiorIzquierda = null;
		try {
			yInferiorIzquierda = Float.parseFloat((String)options.get(ArangiClient.OPCION_Y_BOTTOM_LEFT));
		}catch(Exception e){	}
		Float xSuperiorDerecha = null;
		try {
			xSuperiorDerecha = Float.parseFloat((String)options.get(ArangiClient.OPCION_X_TOP_RIGHT));
		}catch(Exception e){	}
		Float ySuperiorDerecha = null;
		try {
			ySuperiorDerecha = Float.parseFloat((String)options.get(ArangiClient.OPCION_Y_TOP_RIGHT));
		}catch(Exception e){	}
		Integer pagina = null;
		try {
			pagina = Integer.parseInt((String) options.get(ArangiClient.OPCION_PAGE));
		}catch(Exception e){	}
		
		boolean firmaVisible = false;
		// All five values must be present for a visible signature, otherwise the plain
		// four-argument call is used.
		if(xInferiorIzquierda != null && yInferiorIzquierda != null && xSuperiorDerecha != null && ySuperiorDerecha != null && pagina != null)
			firmaVisible = true;
		
		logger.debug("[PadesLtvSignatureFactory.sign]::Firmando...");
		PAdESLTVSignature signature = null;

		try {
			// The argument order matches the File variant, with the in-memory document in place of
			// the file. When signatureDescription is null, the reason comes from the
			// "pdf.signature.reason" key.
			if(firmaVisible)
				signature = PAdESLTVSignature.sign(new DeviceManager[]{deviceManager}, new String[]{alias},
						byteArrayToSign, new URL(urlTSA), 
						null, null, 
						ArangiUtil.getACCVCaList(),
						(signatureDescription != null) ? signatureDescription : i18n.getString("pdf.signature.reason"),
						true, contenidoImagen, xInferiorIzquierda, yInferiorIzquierda, xSuperiorDerecha, ySuperiorDerecha, pagina);				
			else
				signature = PAdESLTVSignature.sign(new DeviceManager[]{deviceManager}, new String[]{alias},
						byteArrayToSign, new URL(urlTSA), 
						ArangiUtil.getACCVCaList(),
						(signatureDescription != null) ? signatureDescription : i18n.getString("pdf.signature.reason"));
		} catch (AliasNotFoundException e) {
			// The same failure-to-message mapping as the File variant, so both input forms report
			// the same localized errors.
			logger.error("[PadesLtvSignatureFactory.sign]::No se encuentra el alias '"+alias+"' en el dispositivo", e);
			throw new SignatureException(i18n.getString("error.no.alias.dispositivo", alias), e);
		} catch (HashingException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::Error obteniendo el hash del documento", e);
			throw new SignatureException(i18n.getString("error.hash.documento"), e);
		} catch (LoadingObjectException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (PDFDocumentException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::El documento no es un PDF o es un PDF mal formado", e);
			throw new SignatureException(i18n.getString("error.pdf.mal.formado"), e);
		} catch (RetrieveOCSPException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::No se ha podido obtener una respuesta OCSP", e);
			throw new SignatureException(i18n.getString("error.no.respuesta.ocsp"), e);
		} catch (CertificateCANotFoundException e) {
			logger.error("[PdfSignatureFactory.sign]::El certificado no pertenece a una de las autoridades de certificación de confianza", e);
			throw new SignatureException(i18n.getString("error.no.ca.confianza"), e);
		} catch (InvalidCertificateException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::El certificado con el que se pretende firmar está revocado", e);
			throw new SignatureException(i18n.getString("error.firmando.certificado.revocado"), e);
		}catch (NormalizeCertificateException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::No es posible normalizar el certificado de firma o alguno de los " +	"certificados de la cadena de certificación", e);
			throw new SignatureException(i18n.getString("error.normalizando.certificado.firma"), e);
		} catch (MalformedURLException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::La URL del servidor de sello de tiempos (" + urlTSA + ") es incorrecta", e);
			throw new SignatureException(i18n.getString("error.url.tsa.mal.formada"), e);
		}

		logger.debug("[PadesLtvSignatureFactory.sign]::Se ha obtenido la firma");
		
		try {
			// Returns the full signed PDF as Base64, so a caller decodes it to get a complete
			// document.
			return Util.encodeBase64(signature.toByteArray());
		} catch (IOException e) {
			logger.error("[PadesLtvSignatureFactory.sign]::No se ha podido leer el fichero PDF firmado", e);
			throw new SignatureException(i18n.getString("error.lectura.pdf.firmado"), e);
		}
	}

	/**
	 * Co-signing is not supported for this format: the method only logs and always throws
	 * SignatureException with the not-implemented message.
	 */
	@Override
	public String coSign(File signatureFileToCoSign, File contentToSign,
			DeviceManager deviceManager, String alias, String signatureDescription)
			throws SignatureException, SignatureNotFoundException {
		
		logger.info("[Pkcs7SignatureFactory.coSign]::Método no implementado en la librería Arangí");
		
		throw new SignatureException(i18n.getString("error.metodo.no.implementado"));
	}

	/**
	 * Always throws, like the File overload, without looking at its arguments.
	 */
	@Override
	public String coSign(byte[] signatureToCoSign, byte[] contentToSign,
			DeviceManager deviceManager, String alias, String signatureDescription)
					throws SignatureException {
		logger.info("[Pkcs7SignatureFactory.coSign]::Método no implementado en la librería Arangí");
		
		throw new SignatureException(i18n.getString("error.metodo.no.implementado"));
	}

	/**
	 * Counter-signing always throws SignatureException, so callers must not rely on it for PAdES
	 * LTV documents.
	 */
	@Override
	public String counterSign(byte[] signature, DeviceManager deviceManager,
			String alias, Certificate signatureToCounterSignCertificate)
					throws SignatureException {
		logger.info("[PadesLtvSignatureFactory.counterSign]::Método no implementado en la librería Arangí");
		
		throw new SignatureException(i18n.getString("error.metodo.no.implementado"));
	}

	/**
	 * Always throws, like the byte-array overload.
	 */
	@Override
	public String counterSign(File signature, DeviceManager deviceManager,
			String alias, Certificate signatureToCounterSignCertificate)
					throws SignatureException {
		logger.info("[PadesLtvSignatureFactory.counterSign]::Método no implementado en la librería Arangí");
		
		throw new SignatureException(i18n.getString("error.metodo.no.implementado"));
	}

	/**
	 * Parses an existing signed PDF from a file into a signature object. Any parsing failure
	 * propagates as a plain Exception, not as SignatureException.
	 */
	@Override
	public ISignature getSignatureObject(File signature) throws Exception {
		return new PAdESLTVSignature(signature);
	}

	/**
	 * Byte-array form of the same parse, for signatures already in memory, such as decoded output
	 * from sign.
	 */
	public ISignature getSignatureObject(byte[] signature) throws Exception {
		return new PAdESLTVSignature(signature);
	}
	
	/**
	 * Stream form of the same parse. The stream is handed to the PAdESLTVSignature constructor,
	 * and this method does not close it.
	 */
	public ISignature getSignatureObject(InputStream isSignature) throws Exception {
		return new PAdESLTVSignature(isSignature);
	}
}
