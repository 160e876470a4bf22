/*
 * Co-signs and counter-signs existing XAdES-T signatures. Each public entry point loads the
 * signature from a file or from bytes and turns load failures into exceptions with translated
 * messages. It then hands the loaded object to a private coSign or counterSign, which calls the
 * library with a URL built from urlTSA. On success, encode saves that same object to memory and
 * returns it in Base64. Every failure after loading is logged and rethrown through error, so
 * subclasses must have set i18n, and setUrlTSA must have been called before any co-signature or
 * counter-signature.
 */
package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.document.InitDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoCoincidentDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.exception.signature.XMLDocumentException;
import es.dalnevo.arangi.base.signature.XAdESTSignature;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.SignatureConstants;
import es.dalnevo.arangi.client.util.I18n;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Cofirma y contrafirma XAdES-T, con los mismos mensajes de error que las de XAdES-BES y
 * XAdES-XL. Cada nueva firma lleva el sello de tiempos de la TSA de urlTSA. Las firmas se
 * devuelven completas en Base64.
 */
public abstract class XadesTSignatureFactory extends BaseSignatureFactory {

	/**
	 * Instance logger named after this class, so messages from these methods carry this name even
	 * when a subclass runs them.
	 */
	Logger logger = Logger.getLogger(XadesTSignatureFactory.class);

	/**
	 * Textos de los mensajes de error; lo asignan los constructores de las subclases
	 */
	protected I18n i18n;

	@Override
	public String coSign(File fSignature, File fDocument, DeviceManager dm, String alias, String reference)
			throws SignatureException, SignatureNotFoundException {
		// Arrays.asList only puts every argument on one log line; the reference argument is logged
		// but takes no part in co-signing.
		logger.info("[XadesTSignatureFactory.coSign]::Entrada::" + Arrays.asList(fSignature, fDocument, dm, alias, reference));

		// Un documento que no se puede leer se pasa como null: la cofirma dirá si le hace falta
		FileDocument document = null;
		try {
			document = new FileDocument(fDocument);
		} catch (InitDocumentException e) {
			logger.debug("[XadesTSignatureFactory.coSign]::No se puede leer el documento " + fDocument);
		}
		XAdESTSignature signature;
		try {
			// A missing signature file is reported as SignatureNotFoundException, which the byte
			// overload has no reason to throw.
			signature = new XAdESTSignature(fSignature);
		} catch (XMLDocumentException e) {
			logger.error("[XadesTSignatureFactory.coSign]::El fichero no parece un XML válido", e);
			throw new SignatureException(i18n.getString("error.firma.no.xml"), e);
		} catch (FileNotFoundException e) {
			logger.error("[XadesTSignatureFactory.coSign]::No existe el fichero con la firma " + fSignature, e);
			throw new SignatureNotFoundException(i18n.getString("error.no.firma", fSignature), e);
		}
		// The document may be null here, either because it was not given or because it could not
		// be read.
		return coSign(signature, document, dm, alias);
	}

	@Override
	public String coSign(byte[] bSignature, byte[] bDocument, DeviceManager dm, String alias, String reference)
			throws SignatureException {
		// Byte arrays in this log line print as array identities, not their contents.
		logger.info("[XadesTSignatureFactory.coSign]::Entrada::" + Arrays.asList(bSignature, bDocument, dm, alias, reference));

		XAdESTSignature signature;
		try {
			// Bytes need no existence check, so only malformed XML is caught.
			signature = new XAdESTSignature(bSignature);
		} catch (XMLDocumentException e) {
			logger.error("[XadesTSignatureFactory.coSign]::El fichero no parece un XML válido", e);
			throw new SignatureException(i18n.getString("error.firma.no.xml"), e);
		}
		// A null byte document is passed on as null, matching the file overload, so the library
		// decides whether the document is needed.
		return coSign(signature, bDocument == null ? null : new ByteArrayDocument(bDocument), dm, alias);
	}

	@Override
	public String counterSign(File signatureFile, DeviceManager dm, String alias, Certificate certificate)
			throws SignatureException {
		logger.info("[XadesTSignatureFactory.counterSign]::Entrada::" + Arrays.asList(signatureFile, dm, alias, certificate));

		XAdESTSignature signature;
		try {
			signature = new XAdESTSignature(signatureFile);
		} catch (XMLDocumentException e) {
			logger.error("[XadesTSignatureFactory.counterSign]::No se ha podido obtener el objeto firma", e);
			// The load-error message takes the XAdES-T detached type name as its argument.
			throw new SignatureException(i18n.getString("error.cargando.firma", SignatureConstants.SIGNATURE_XADES_T_DETACHED), e);
		} catch (FileNotFoundException e) {
			logger.error("[XadesTSignatureFactory.counterSign]::No ha sido posible leer la firma en fichero " + signatureFile, e);
			// Unlike coSign, a missing file here becomes a plain SignatureException with the
			// error.no.documento.leer key.
			throw new SignatureException(i18n.getString("error.no.documento.leer", signatureFile), e);
		}
		return counterSign(signature, dm, alias, certificate);
	}

	@Override
	public String counterSign(byte[] bSignature, DeviceManager dm, String alias, Certificate certificate)
			throws SignatureException {
		logger.info("[XadesTSignatureFactory.counterSign]::Entrada::" + Arrays.asList(bSignature, dm, alias, certificate));

		XAdESTSignature signature;
		try {
			signature = new XAdESTSignature(bSignature);
		} catch (XMLDocumentException e) {
			logger.error("[XadesTSignatureFactory.counterSign]::No se ha podido obtener el objeto firma", e);
			throw new SignatureException(i18n.getString("error.cargando.firma", SignatureConstants.SIGNATURE_XADES_T_DETACHED), e);
		}
		return counterSign(signature, dm, alias, certificate);
	}

	/**
	 * Cofirma y devuelve la firma en Base64, con el mensaje de error de cada fallo.
	 */
	private String coSign(XAdESTSignature signature, IDocument document, DeviceManager dm, String alias) 
			throws SignatureException {
		try {
			// The URL is built inside the try so a bad urlTSA is reported through
			// error.url.tsa.mal.formada. After this call, encode saves this same object, so the
			// result carries whatever coSign added.
			signature.coSign(dm, alias, document, new URL(urlTSA));
		} catch (SignatureNotFoundException e) {
			throw error("coSign", "No existe ninguna firma en el fichero de firma", "error.no.firma.en.firma", e);
		} catch (NoDocumentToSignException e) {
			throw error("coSign", "No existe el documento a cofirmar", "error.no.documento.firmar", e);
		} catch (HashingException e) {
			throw error("coSign", "Error realizando el hash del documento", "error.hash", e);
		} catch (LoadingObjectException e) {
			throw error("coSign", "No es posible obtener la clave privada para firmar", "error.no.clave.privada", e);
		} catch (SignatureException e) {
			// A library SignatureException is rewrapped with the generic error.cofirmando message,
			// and the original is kept as the cause.
			throw error("coSign", "Error durante el proceso de cofirma", "error.cofirmando", e);
		} catch (NoCoincidentDocumentException e) {
			throw error("coSign", "El documento a cofirmar no se corresponde con el documento de la primera firma", 
					"error.documentos.no.coinciden", e);
		} catch (MalformedURLException e) {
			throw error("coSign", "La URL para obtener el sello de tiempos no es correcta: " + urlTSA, 
					"error.url.tsa.mal.formada", e);
		}
		logger.debug("[XadesTSignatureFactory.coSign]::Se ha realizado la cofirma");
		return encode(signature);
	}

	/**
	 * Contrafirma y devuelve la firma en Base64, con el mensaje de error de cada fallo.
	 */
	private String counterSign(XAdESTSignature signature, DeviceManager dm, String alias, Certificate certificate) 
			throws SignatureException {
		try {
			// The catch of Exception below also takes any MalformedURLException from new URL, so
			// here a bad urlTSA gets the generic error.contrafirmando message.
			signature.counterSign(dm, alias, certificate, new URL(urlTSA));
		} catch (LoadingObjectException e) {
			throw error("counterSign", "No es posible obtener la clave privada para contrafirmar", "error.no.clave.privada", e);
		} catch (Exception e) {
			throw error("counterSign", "No se ha podido realizar la contrafirma", "error.contrafirmando", e);
		}
		logger.debug("[XadesTSignatureFactory.counterSign]::Se ha realizado la contrafirma");
		return encode(signature);
	}

	/**
	 * @return la firma guardada, en Base64
	 */
	private String encode(XAdESTSignature signature) throws SignatureException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole signature, including the new signature, is written to memory before Base64
			// encoding; an IOException from save maps to error.lectura.firma.
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException e) {
			throw error("encode", "No se ha podido leer la firma", "error.lectura.firma", e);
		}
	}

	/**
	 * Registra un error y lo devuelve con su mensaje traducido y la causa.
	 */
	private SignatureException error(String method, String logMessage, String key, Exception cause) {
		// The exception is returned rather than thrown so that callers write throw error(...),
		// which lets the compiler see that each catch branch ends there.
		logger.error("[XadesTSignatureFactory." + method + "]::" + logMessage, cause);
		return new SignatureException(i18n.getString(key), cause);
	}
}
