/*
 * Co-signs and counter-signs existing XAdES-BES signatures for subclasses, taking the signature
 * from either a file or a byte array. Every public method follows the same path: it parses the
 * signature into an XAdESBESSignature and adds the new signature with the key that the
 * DeviceManager and alias select. It then writes the whole updated XML into memory and returns it
 * Base64-encoded. Checked library failures are logged and rethrown as SignatureException, or as
 * SignatureNotFoundException for a missing signature file, with a message taken from the shared
 * i18n field and the original exception kept as cause. Each error path reads i18n, so a subclass
 * must assign it before these methods run.
 */
package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.document.InitDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoCoincidentDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.exception.signature.XMLDocumentException;
import es.dalnevo.arangi.base.signature.XAdESBESSignature;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.SignatureConstants;
import es.dalnevo.arangi.client.util.I18n;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Clase abstracta que proporciona la implementación para firma de tipo XAdES BES.
 *
 */
public abstract class XadesBesSignatureFactory extends BaseSignatureFactory {

	/**
	 * Per-instance logger bound to this class. A subclass that declares its own logger field hides
	 * this one, so the methods defined here still log under this class's name.
	 */
	Logger logger = Logger.getLogger(XadesBesSignatureFactory.class); 
	
	/**
	 * Message bundle for every exception text thrown here. Nothing in this class sets it, so a
	 * subclass constructor has to fill it.
	 */
	protected I18n i18n;
	
	/*
	 * (non-Javadoc)
	 * @see es.dalnevo.arangi.client.signature.ArangiClientSignatureFactory#coSign(java.io.File, java.io.File, es.dalnevo.arangi.base.device.DeviceManager, java.lang.String, java.lang.String)
	 */
	@Override
	public String coSign(final File fSignature,
						 final File fDocument,
						 final DeviceManager dm,
						 final String alias,
						 final String reference) throws SignatureException, SignatureNotFoundException {
		
		// Arrays.asList accepts null elements, so null arguments are logged here and only fail at
		// the later steps.
		logger.info(
				"[XadesBesSignatureFactory.coSign]::Entrada::"+Arrays.asList(fSignature, fDocument, dm, alias, reference));
		
		FileDocument docToCoSign;
		// A document that cannot be loaded is not an error at this point. docToCoSign becomes null
		// and is still passed to signature.coSign, which decides what to do with it; a
		// NoDocumentToSignException from that call is reported with the error.no.documento.firmar
		// message.
		try {
			docToCoSign = new FileDocument(fDocument);
		} catch (InitDocumentException e) {
			docToCoSign = null;
		}
		XAdESBESSignature signature;
		logger.debug("[XadesBesSignatureFactory.coSign]::Obteniendo la firma");
		// A missing signature file is the only failure here reported as
		// SignatureNotFoundException, which this method declares. A file that does not parse as
		// XML becomes a plain SignatureException.
		try {
			signature = new XAdESBESSignature(fSignature);
		} catch (XMLDocumentException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::El fichero no parece un XML válido");
			throw new SignatureException(i18n.getString("error.firma.no.xml"), ex);
		} catch (FileNotFoundException ex) {
			logger.error(
					"[XadesBesSignatureFactory.coSign]::No existe el fichero con la firma "+fSignature, ex);
			throw new SignatureNotFoundException(i18n.getString("error.no.firma",fSignature), ex);
		}
		logger.debug("[XadesBesSignatureFactory.coSign]::Cofirmando...");
		// Each checked failure of the co-signature maps to its own message key. A
		// SignatureException raised by the library is not passed through but wrapped again under
		// error.cofirmando, so the caller gets the localized text with the library exception as
		// cause.
		try {
			signature.coSign(dm, alias, docToCoSign);
		} catch (SignatureNotFoundException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::No existe ninguna firma en el fichero de firma "+fSignature, ex);
			throw new SignatureException(i18n.getString("error.no.firma.en.firma"), ex);
		} catch (NoDocumentToSignException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::No existe el documento a cofirmar "+fDocument, ex);
			throw new SignatureException(i18n.getString("error.no.documento.firmar"), ex);
		} catch (HashingException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::Error realizando el hash del documento "+fDocument, ex);
			throw new SignatureException(i18n.getString("error.hash"), ex);
		} catch (LoadingObjectException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::No es posible obtener la clave privada para firmar", ex);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), ex);
		} catch (SignatureException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::Error durante el proceso de cofirma", ex);
			throw new SignatureException(i18n.getString("error.cofirmando"), ex);
		} catch (NoCoincidentDocumentException ex) {
			// This case covers a supplied document that does not match the document the first
			// signature was made over.
			logger.error("[XadesBesSignatureFactory.coSign]::El documento a cofirmar no se corresponde con el documento de la primera firma",ex);
			throw new SignatureException(i18n.getString("error.documentos.no.coinciden"), ex);
		}

		logger.debug("[XadesBesSignatureFactory.coSign]::Se ha realizado la cofirma");
		// The updated signature, which now holds both the old and the new signatures, is
		// serialized into an in-memory stream and Base64-encoded. An IOException from save is
		// reported with the error.lectura.firma message.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::No se ha podido leer la firma", ex);
			throw new SignatureException(i18n.getString("error.lectura.firma"), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see es.dalnevo.arangi.client.signature.ArangiClientSignatureFactory#coSign(byte[], byte[], es.dalnevo.arangi.base.device.DeviceManager, java.lang.String, java.lang.String)
	 */
	@Override
	public String coSign(final byte[] bSignature,
						 final byte[] bDocument,
						 final DeviceManager dm,
						 final String alias,
						 final String reference) throws SignatureException {

		// Same flow as the File overload, but the signature is parsed straight from bytes. There
		// is therefore no missing-file case, and only SignatureException leaves this method.
		logger.info(
				"[XadesBesSignatureFactory.coSign]::Entrada::"+Arrays.asList(bSignature, bDocument, dm, alias, reference));
		
		// A null document array leaves docToCoSign null instead of wrapping it, which matches the
		// File overload's fallback. A non-null array, even an empty one, is wrapped as given.
		ByteArrayDocument docToCoSign = null;
		if (bDocument != null)
			docToCoSign = new ByteArrayDocument(bDocument);
		XAdESBESSignature signature;
		logger.debug("[XadesBesSignatureFactory.coSign]::Obteniendo la firma");
		try {
			// The only load failure possible here is content that does not parse as an XAdES-BES
			// XML signature.
			signature = new XAdESBESSignature(bSignature);
		} catch (XMLDocumentException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::El fichero no parece un XML válido");
			throw new SignatureException(i18n.getString("error.firma.no.xml"), ex);
		}
		logger.debug("[XadesBesSignatureFactory.coSign]::Cofirmando...");
		try {
			signature.coSign(dm, alias, docToCoSign);
		} catch (SignatureNotFoundException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::No existe ninguna firma en el fichero de firma ", ex);
			throw new SignatureException(i18n.getString("error.no.firma.en.firma"), ex);
		} catch (NoDocumentToSignException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::No existe el documento a cofirmar", ex);
			throw new SignatureException(i18n.getString("error.no.documento.firmar"), ex);
		} catch (HashingException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::Error realizando el hash del documento", ex);
			throw new SignatureException(i18n.getString("error.hash"), ex);
		} catch (LoadingObjectException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::No es posible obtener la clave privada para firmar", ex);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), ex);
		} catch (SignatureException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::Error durante el proceso de cofirma", ex);
			throw new SignatureException(i18n.getString("error.cofirmando"), ex);
		} catch (NoCoincidentDocumentException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::El documento a cofirmar no se corresponde con el documento de la primera firma",ex);
			throw new SignatureException(i18n.getString("error.documentos.no.coinciden"), ex);
		}

		logger.debug("[XadesBesSignatureFactory.coSign]::Se ha realizado la cofirma");
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException ex) {
			logger.error("[XadesBesSignatureFactory.coSign]::No se ha podido leer la firma", ex);
			throw new SignatureException(i18n.getString("error.lectura.firma"), ex);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see es.dalnevo.arangi.client.signature.ArangiClientSignatureFactory#counterSign(java.io.File, es.dalnevo.arangi.base.device.DeviceManager, java.lang.String, es.dalnevo.arangi.base.certificate.Certificate)
	 */
	@Override
	public String counterSign(final File signatureToCounterSign,
							  final DeviceManager dm,
							  final String alias,
							  final Certificate certSigningSignature) throws SignatureException {
		// Adds a counter-signature to the signature held in the file. certSigningSignature is
		// handed unchanged to XAdESBESSignature.counterSign, and the whole updated XML comes back
		// Base64-encoded.
		logger.info(
				"[XadesSignatureFactory.counterSignBes]::Entrada::"+Arrays.asList(signatureToCounterSign, dm, alias, certSigningSignature));

		XAdESBESSignature signature;
		try {
			signature = new XAdESBESSignature(signatureToCounterSign);
			logger.debug("[XadesSignatureFactory.counterSignBes]::Se ha cargado el objeto firma");
		} catch (XMLDocumentException ex) {
			logger.error("[XadesSignatureFactory.counterSignBes]::No se ha podido obtener el objeto firma", ex);
			// The format constant only fills in the message text; it has no effect on how the file
			// was parsed.
			throw new SignatureException(i18n.getString("error.cargando.firma", SignatureConstants.SIGNATURE_XADES_BES_DETACHED), ex);
		} catch (FileNotFoundException ex) {
			logger.error(
					"[XadesSignatureFactory.counterSignBes]::No ha sido posible leer la firma en fichero "+signatureToCounterSign, ex);
			// Unlike coSign, a missing file here becomes a plain SignatureException that uses the
			// document-read message, not SignatureNotFoundException.
			throw new SignatureException(
					i18n.getString("error.no.documento.leer",signatureToCounterSign), ex);
		}
		try {
			signature.counterSign(dm, alias, certSigningSignature);
			logger.debug("[XadesSignatureFactory.counterSignBes]::Se ha realizado la contrafirma");
		} catch (LoadingObjectException ex) {
			logger.error("[XadesSignatureFactory.counterSignBes]::No es posible obtener la clave privada para contrafirmar", ex);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), ex);
		} catch (Exception ex) {
			// Every other exception from counterSign, unchecked ones included, ends up here as
			// error.contrafirmando. LoadingObjectException is caught first so that it keeps its
			// own private-key message.
			logger.error("[XadesSignatureFactory.counterSignBes]::No se ha podido realizar la contrafirma", ex);
			throw new SignatureException(i18n.getString("error.contrafirmando"), ex);
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException ex) {
			logger.error("[XadesSignatureFactory.counterSignBes]::No se ha podido leer la firma", ex);
			throw new SignatureException(i18n.getString("error.lectura.firma"), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see es.dalnevo.arangi.client.signature.ArangiClientSignatureFactory#counterSign(byte[], es.dalnevo.arangi.base.device.DeviceManager, java.lang.String, es.dalnevo.arangi.base.certificate.Certificate)
	 */
	@Override
	public String counterSign(final byte[] bSignature,
							  final DeviceManager dm,
							  final String alias,
							  final Certificate certSigningSignature) throws SignatureException {
		// Byte-array twin of the File counter-signature. Since there is no file to open, the only
		// load error is content that does not parse as XML.
		logger.info(
				"[XadesSignatureFactory.counterSignBes]::Entrada::"+Arrays.asList(bSignature, dm, alias, certSigningSignature));

		XAdESBESSignature signature;
		try {
			signature = new XAdESBESSignature(bSignature);
			logger.debug("[XadesSignatureFactory.counterSignBes]::Se ha cargado el objeto firma");
		} catch (XMLDocumentException ex) {
			logger.error("[XadesSignatureFactory.counterSignBes]::No se ha podido obtener el objeto firma", ex);
			throw new SignatureException(i18n.getString("error.cargando.firma", SignatureConstants.SIGNATURE_XADES_BES_DETACHED), ex);
		}
		try {
			signature.counterSign(dm, alias, certSigningSignature);
			logger.debug("[XadesSignatureFactory.counterSignBes]::Se ha realizado la contrafirma");
		} catch (LoadingObjectException ex) {
			logger.error("[XadesSignatureFactory.counterSignBes]::No es posible obtener la clave privada para contrafirmar", ex);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), ex);
		} catch (Exception ex) {
			logger.error("[XadesSignatureFactory.counterSignBes]::No se ha podido realizar la contrafirma", ex);
			throw new SignatureException(i18n.getString("error.contrafirmando"), ex);
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException ex) {
			logger.error("[XadesSignatureFactory.counterSignBes]::No se ha podido leer la firma", ex);
			throw new SignatureException(i18n.getString("error.lectura.firma"), ex);
		}
	}

}
