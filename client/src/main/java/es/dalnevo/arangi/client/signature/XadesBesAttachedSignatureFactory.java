/*
 * Signs a file or a byte array with a key chosen by alias from a DeviceManager, using
 * XAdESBESSignature.signAttached, and returns the saved signature XML as a Base64 string. Both
 * sign overloads follow the same path: wrap the input as a document, take the data object format
 * from getDofFromOptions in the parent factory, sign, then serialize to memory and encode. Library
 * failures are logged and rethrown as SignatureException with a localized message from the
 * inherited i18n field, so callers see one exception type for key, signing and XML errors. The
 * getSignatureObject overloads rebuild a XAdESBESSignature from an existing signature held in a
 * file, a byte array or a stream.
 */
package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.InitDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.XMLDocumentException;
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
 * Fábrica para la obtención de firmas XAdES-BES attached
 * 
 */
public class XadesBesAttachedSignatureFactory extends XadesBesSignatureFactory {

	/**
	 * Instance logger bound to this class; each sign call logs its entry at info level and its
	 * progress at debug level.
	 */
	Logger logger = Logger.getLogger(XadesBesAttachedSignatureFactory.class);

	/**
	 * Constructor de la fábrica de firmas XAdES-BES-Attached
	 * 
	 * @param attached
	 *            no se utiliza
	 */
	public XadesBesAttachedSignatureFactory(Boolean attached, I18n i18n) {
		// Sets the inherited i18n that builds every user-facing error message here; it must be set
		// before sign runs, since each error path calls i18n.getString.
		this.i18n = i18n;
	}

	@Override
	public String sign(File file, DeviceManager manager, String alias, String reference) throws NoDocumentToSignException, SignatureException {

		logger.info("[XadesBesAttachedSignatureFactory.sign]::Entrada::" + Arrays.asList(file, manager, alias, reference));

		FileDocument document;
		try {
			document = new FileDocument(file);
		} catch (InitDocumentException e) {
			logger.error("[XadesBesAttachedSignatureFactory.sign]::No ha sido posible leer el fichero " + file, e);
			// A file that FileDocument cannot open is reported as NoDocumentToSignException rather
			// than SignatureException, with the file passed as a message argument.
			throw new NoDocumentToSignException(i18n.getString("error.no.documento.leer", file), e);
		}

		XAdESDataObjectFormat dof = getDofFromOptions();

		XAdESBESSignature signature;

		logger.debug("[XadesBesAttachedSignatureFactory.sign]::Firmando...");
		
		try {
			// Each catch swaps the library exception for a SignatureException with its own message
			// key and keeps the original as cause; a SignatureException from the library is
			// wrapped too, not rethrown as it is.
			signature = XAdESBESSignature.signAttached(manager, alias, document, dof);

		} catch (LoadingObjectException e) {
			logger.error("[XadesBesAttachedSignatureFactory.sign]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			logger.error("[XadesBesAttachedSignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (XMLDocumentException e) {
			logger.error("[XadesBesAttachedSignatureFactory.sign]::Error montando el fichero XML", e);
			throw new SignatureException(i18n.getString("error.montando.xml"), e);
		}

		logger.debug("[XadesBesAttachedSignatureFactory.sign]::Se ha obtenido la firma");

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The signature is written to memory rather than to a file, and its XML bytes are
			// Base64-encoded so the result can travel as text; an IOException from save becomes
			// error.lectura.firma.
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException e) {
			logger.error("[XadesBesAttachedSignatureFactory.sign]::No se ha podido leer la firma", e);
			throw new SignatureException(i18n.getString("error.lectura.firma"), e);
		}
	}


	@Override
	public String sign(byte[] contentToSign, DeviceManager manager, String alias, String reference) throws SignatureException {
		
		// Arrays.asList takes the byte array as a single element, so the log shows its type and
		// identity hash, not its contents.
		logger.info("[XadesBesAttachedSignatureFactory.sign]::Entrada::" + Arrays.asList(contentToSign, manager, alias, reference));

		// No read step can fail here, unlike the File overload, so this overload declares only
		// SignatureException.
		ByteArrayDocument document = new ByteArrayDocument(contentToSign);
		
		XAdESDataObjectFormat dof = getDofFromOptions();

		XAdESBESSignature signature;

		logger.debug("[XadesBesAttachedSignatureFactory.sign]::Firmando...");
		
		try {
			signature = XAdESBESSignature.signAttached(manager, alias, document, dof);

		} catch (LoadingObjectException e) {
			logger.error("[XadesBesAttachedSignatureFactory.sign]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			logger.error("[XadesBesAttachedSignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (XMLDocumentException e) {
			logger.error("[XadesBesAttachedSignatureFactory.sign]::Error montando el fichero XML", e);
			throw new SignatureException(i18n.getString("error.montando.xml"), e);
		}

		logger.debug("[XadesBesAttachedSignatureFactory.sign]::Se ha obtenido la firma");

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException e) {
			logger.error("[XadesBesAttachedSignatureFactory.sign]::No se ha podido leer la firma", e);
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
