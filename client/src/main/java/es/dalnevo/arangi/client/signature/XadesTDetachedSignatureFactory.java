/*
 * Creates XAdES-T signatures in detached form from a file or a byte array, and parses existing
 * XAdES-T signatures into ISignature objects. Signing gets the data object format from
 * getDofFromOptions and the time-stamp URL from urlTSA, calls XAdESTSignature.signDetached, then
 * saves the result in memory and returns it as Base64. The File path picks one of two signDetached
 * overloads depending on whether a reference is given. Errors are rethrown as SignatureException
 * with i18n messages, except a missing document, which stays a NoDocumentToSignException.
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
import es.dalnevo.arangi.base.signature.XAdESTSignature;
import es.dalnevo.arangi.base.signature.util.XAdESDataObjectFormat;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.util.I18n;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Factoría de firmas XAdES-T en forma explícita o detached.
 * 
 *
 */
public class XadesTDetachedSignatureFactory extends XadesTSignatureFactory {

	Logger logger = Logger.getLogger(XadesTDetachedSignatureFactory.class);
	
	/**
	 * Constructor de la factoría de firmas.
	 * 
	 * @param attached indica si la firma es implícita o explícita
	 */
	public XadesTDetachedSignatureFactory(final Boolean attached, final I18n i18nParam) {
		// Stores the inherited message bundle used by every error path of this factory.
		i18n=i18nParam;
	}

	/*
	 * (non-Javadoc)
	 * @see es.dalnevo.arangi.client.signature.ArangiClientSignatureFactory#sign(java.io.File, es.dalnevo.arangi.base.device.DeviceManager, java.lang.String, java.lang.String)
	 */
	@Override
	public String sign(final File toSign,
					   final DeviceManager dm,
					   final String alias,
					   final String reference) 
			throws 	NoDocumentToSignException,
					SignatureException {
		
		logger.info(
				"[XadesTDetachedSignatureFactory.sign]::Entrada::"+Arrays.asList(toSign, dm, alias, reference));
		
		// Fetched on each call, so every signature uses whatever getDofFromOptions returns at that
		// moment.
		final XAdESDataObjectFormat dof = getDofFromOptions();
		XAdESTSignature signature;
		logger.debug("[XadesTDetachedSignatureFactory.sign]::Firmando...");
		try {

			// With no reference, the File itself goes to signDetached. With a reference, the file
			// is first loaded as a FileDocument and signed together with that reference string, so
			// only this branch reads the file in this method.
			if (reference==null) {
				signature = XAdESTSignature.signDetached(dm, alias, toSign, new URL(urlTSA), dof);
			} else {
				
				FileDocument fdoc;
				// A NoDocumentToSignException thrown here is still inside the outer try, so the
				// outer handler logs it a second time and rethrows the same object.
				try {
					fdoc = new FileDocument(toSign);
				} catch (InitDocumentException ex) {
					logger.error("[XadesTDetachedSignatureFactory.sign]::No ha sido posible leer el fichero "+toSign, ex);
					throw new NoDocumentToSignException(i18n.getString("error.no.documento.leer",toSign), ex);
				}
				signature = XAdESTSignature.signDetached(dm, alias, fdoc, reference, new URL(urlTSA), dof);
			}
				
		} catch (LoadingObjectException ex) {
			logger.error("[XadesTDetachedSignatureFactory.sign]::No es posible obtener la clave privada para firmar", ex);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), ex);
		} catch (SignatureException ex) {
			logger.error("[XadesTDetachedSignatureFactory.sign]::Error durante el proceso de firma", ex);
			throw new SignatureException(i18n.getString("error.firmando"), ex);
		} catch (NoDocumentToSignException ex) {
			// Reached both from the FileDocument load above and from signDetached. Unlike the
			// other cases, the exception is passed on unchanged, with its original message,
			// instead of being wrapped.
			logger.error("[XadesTDetachedSignatureFactory.sign]::El fichero a firmar es nulo o no existe", ex);
			throw ex;
		} catch (MalformedURLException ex) {
			// A malformed urlTSA surfaces here because the URL is built inside the try.
			logger.error("[XadesTDetachedSignatureFactory.sign]::La URL del servidor de sello de tiempos ("+urlTSA+") es incorrecta", ex);
			throw new SignatureException(i18n.getString("error.url.tsa.mal.formada"), ex);
		}
		logger.debug("[XadesTDetachedSignatureFactory.sign]::Se ha obtenido la firma");
		try {
			// The detached signature is serialized into memory and Base64-encoded. An IOException
			// from save is reported as error.lectura.firma.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException ex) {
			logger.error("[XadesTDetachedSignatureFactory.sign]::No se ha podido leer la firma", ex);
			throw new SignatureException(i18n.getString("error.lectura.firma"), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see es.dalnevo.arangi.client.signature.ArangiClientSignatureFactory#sign(byte[], es.dalnevo.arangi.base.device.DeviceManager, java.lang.String, java.lang.String)
	 */
	@Override
	public String sign(final byte[] bToSign,
					   final DeviceManager dm,
					   final String alias,
					   final String reference) 
			throws SignatureException {
		logger.info(
				"[XadesTDetachedSignatureFactory.sign]::Entrada::"+Arrays.asList(bToSign, dm, alias, reference));

		// The bytes are wrapped without a null check and without any read step that could fail.
		ByteArrayDocument doc = new ByteArrayDocument(bToSign);

		final XAdESDataObjectFormat dof = getDofFromOptions();
		XAdESTSignature signature;
		logger.debug("[XadesTDetachedSignatureFactory.sign]::Firmando...");
		try {
			// The byte path always uses the overload that takes a document and a reference, and
			// passes reference on even when it is null.
			signature = XAdESTSignature.signDetached(dm, alias, doc, reference, new URL(urlTSA), dof);
		} catch (LoadingObjectException ex) {
			logger.error("[XadesTDetachedSignatureFactory.sign]::No es posible obtener la clave privada para firmar", ex);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), ex);
		} catch (SignatureException ex) {
			logger.error("[XadesTDetachedSignatureFactory.sign]::Error durante el proceso de firma", ex);
			throw new SignatureException(i18n.getString("error.firmando"), ex);
		} catch (MalformedURLException ex) {
			logger.error("[XadesTDetachedSignatureFactory.sign]::La URL del servidor de sello de tiempos ("+urlTSA+") es incorrecta", ex);
			throw new SignatureException(i18n.getString("error.url.tsa.mal.formada"), ex);
		}
		logger.debug("[XadesTDetachedSignatureFactory.sign]::Se ha obtenido la firma");
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);

			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException ex) {
			logger.error("[XadesTDetachedSignatureFactory.sign]::No se ha podido leer la firma", ex);
			throw new SignatureException(i18n.getString("error.lectura.firma"), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see es.dalnevo.arangi.client.signature.BaseSignatureFactory#getSignatureObject(java.io.File)
	 */
	@Override
	public ISignature getSignatureObject(File signature) throws Exception {
		// Parses a stored XAdES-T signature from a file. Constructor exceptions propagate
		// unwrapped.
		return new XAdESTSignature(signature);
	}

	/*
	 * (non-Javadoc)
	 * @see es.dalnevo.arangi.client.signature.BaseSignatureFactory#getSignatureObject(byte[])
	 */
	@Override
	public ISignature getSignatureObject(byte[] signature) throws Exception {
		// Same parsing, from an in-memory signature.
		return new XAdESTSignature(signature);
	}

	/*
	 * (non-Javadoc)
	 * @see es.dalnevo.arangi.client.signature.BaseSignatureFactory#getSignatureObject(java.io.InputStream)
	 */
	@Override
	public ISignature getSignatureObject(InputStream signature) throws Exception {
		// Same parsing, reading the signature from the given stream.
		return new XAdESTSignature(signature);
	}

}
