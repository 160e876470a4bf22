/*
 * Signs a file or a byte array with a key chosen by alias from a DeviceManager through
 * XAdESBESSignature.signDetached, and returns the saved signature XML as a Base64 string. The data
 * object format comes from getDofFromOptions in the parent factory, and library errors are
 * rethrown as SignatureException with localized messages from the inherited i18n field. The File
 * overload chooses between two signDetached forms depending on whether a reference was given,
 * while the byte-array overload always uses the document-and-reference form. The
 * getSignatureObject overloads rebuild a XAdESBESSignature from a stored signature.
 */
package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.InitDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.base.signature.XAdESBESSignature;
import es.dalnevo.arangi.base.signature.util.XAdESDataObjectFormat;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.util.I18n;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Fábrica para la obtención de firmas XAdES-BES detached
 * 
 */
public class XadesBesDetachedSignatureFactory extends XadesBesSignatureFactory {

	Logger logger = Logger.getLogger(XadesBesDetachedSignatureFactory.class);

	/**
	 * Constructor de la fábrica de firmas XAdES-BES-detached
	 * 
	 * @param attached
	 *            no se utiliza
	 */
	public XadesBesDetachedSignatureFactory(Boolean attached, I18n i18n) {
		// Sets the inherited i18n used for every localized error message in sign.
		this.i18n = i18n;
	}

	@Override
	public String sign(File file, DeviceManager manager, String alias, String reference) throws NoDocumentToSignException, SignatureException {

		logger.info("[XadesBesDetachedSignatureFactory.sign]::Entrada::" + Arrays.asList(file, manager, alias, reference));

		XAdESDataObjectFormat dof = getDofFromOptions();

		XAdESBESSignature signature;

		logger.debug("[XadesBesDetachedSignatureFactory.sign]::Firmando...");
		
		try {
			// With no reference, the File itself goes to signDetached; with one, the file is first
			// read as a FileDocument and the reference is passed along, so null and non-null
			// references reach different library overloads.
			if (reference == null) {
				signature = XAdESBESSignature.signDetached(manager, alias, file, dof);

			} else {
				FileDocument document;
				try {
					document = new FileDocument(file);
				} catch (InitDocumentException e) {
					logger.error("[XadesBesDetachedSignatureFactory.sign]::No ha sido posible leer el fichero " + file, e);
					// This NoDocumentToSignException is thrown inside the outer try, so the catch
					// below also receives it, logs it a second time and rethrows it unchanged.
					throw new NoDocumentToSignException(i18n.getString("error.no.documento.leer", file), e);
				}
				signature = XAdESBESSignature.signDetached(manager, alias, document, reference, dof);
			}
		} catch (LoadingObjectException e) {
			logger.error("[XadesBesDetachedSignatureFactory.sign]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			logger.error("[XadesBesDetachedSignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (NoDocumentToSignException e) {
			// Unlike the other catches, this one rethrows the same exception, so callers get
			// NoDocumentToSignException rather than SignatureException.
			logger.error("[XadesBesDetachedSignatureFactory.sign]::El fichero a firmar es nulo o no existe", e);
			throw e;
		}

		logger.debug("[XadesBesDetachedSignatureFactory.sign]::Se ha obtenido la firma");

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException e) {
			logger.error("[XadesBesDetachedSignatureFactory.sign]::No se ha podido leer la firma", e);
			throw new SignatureException(i18n.getString("error.lectura.firma"), e);
		}
	}


	@Override
	public String sign(byte[] contentToSign, DeviceManager manager, String alias, String reference) throws SignatureException {

		// Arrays.asList logs the byte array by its type and identity hash, not by its contents.
		logger.info("[XadesBesDetachedSignatureFactory.sign]::Entrada::" + Arrays.asList(contentToSign, manager, alias, reference));

		ByteArrayDocument document = new ByteArrayDocument(contentToSign);

		XAdESDataObjectFormat dof = getDofFromOptions();

		XAdESBESSignature signature;

		logger.debug("[XadesBesDetachedSignatureFactory.sign]::Firmando...");
		
		try {
			// reference is passed through as given, even when null, unlike in the File overload;
			// only key-loading and signing errors are caught here, and the key message in the log
			// also covers a missing certificate.
			signature = XAdESBESSignature.signDetached(manager, alias, document, reference, dof);
		} catch (LoadingObjectException e) {
			logger.error("[XadesBesDetachedSignatureFactory.sign]::No es posible obtener la clave privada o el certificado para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			logger.error("[XadesBesDetachedSignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		}

		logger.debug("[XadesBesDetachedSignatureFactory.sign]::Se ha obtenido la firma");

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The signature XML is serialized to memory and Base64-encoded; an IOException from
			// save becomes error.lectura.firma.
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException e) {
			logger.error("[XadesBesDetachedSignatureFactory.sign]::No se ha podido leer la firma", e);
			throw new SignatureException(i18n.getString("error.lectura.firma"), e);
		}
	}


	@Override
	public ISignature getSignatureObject(File signature) throws Exception {
		return new XAdESBESSignature(signature);
	}


	@Override
	public ISignature getSignatureObject(byte[] signature) throws Exception {
		return new XAdESBESSignature(signature);
	}


	@Override
	public ISignature getSignatureObject(InputStream isSignature) throws Exception {
		return new XAdESBESSignature(isSignature);
	}
}
