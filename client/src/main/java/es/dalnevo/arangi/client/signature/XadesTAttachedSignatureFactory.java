/*
 * Creates XAdES-T signatures in attached form from a file or a byte array, and parses existing
 * XAdES-T signatures into ISignature objects. Signing takes the data object format from
 * getDofFromOptions and the time-stamp server address from urlTSA, calls
 * XAdESTSignature.signAttached, then saves the result to memory and returns it Base64-encoded.
 * Library failures are logged and rethrown as SignatureException with a message from i18n. The
 * constructor sets i18n, so it must run before any error can be reported.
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
 * Factoría de firmas XAdES-T en forma implícita o attached.
 * 
 *
 */
public class XadesTAttachedSignatureFactory extends XadesTSignatureFactory {

	Logger logger = Logger.getLogger(XadesTAttachedSignatureFactory.class);
	
	/**
	 * Constructor de la factoría de firmas.
	 * 
	 * @param attached indica si la firma es implícita o explícita
	 */
	public XadesTAttachedSignatureFactory(final Boolean attached, final I18n i18nParam) {
		// Stores the inherited message bundle from which every error message of this factory is
		// read.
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
				"[XadesTAttachedSignatureFactory.sign]::Entrada::"+Arrays.asList(toSign, dm, alias, reference));
		
		FileDocument fdoc = null;
		// The file is loaded first, so an unreadable file fails early as
		// NoDocumentToSignException, before any key or time-stamp server is used.
		try {
			fdoc = new FileDocument(toSign);
		} catch (InitDocumentException ex) {
			logger.error("[XadesTAttachedSignatureFactory.sign]::No ha sido posible leer el fichero "+toSign, ex);
			throw new NoDocumentToSignException(i18n.getString("error.no.documento.leer",toSign), ex);
		}
		
		// The format is fetched on every call rather than cached, so each signature uses whatever
		// getDofFromOptions returns at that moment.
		final XAdESDataObjectFormat dof = getDofFromOptions();
		XAdESTSignature signature;
		logger.debug("[XadesTAttachedSignatureFactory.sign]::Firmando...");
		// The URL is built inside the try, so a malformed urlTSA is reported as
		// error.url.tsa.mal.formada and does not escape as MalformedURLException. signAttached
		// uses that server to time-stamp the new signature.
		try {
			signature = XAdESTSignature.signAttached(dm, alias, fdoc, new URL(urlTSA), dof);
		} catch (LoadingObjectException ex) {
			logger.error("[XadesTAttachedSignatureFactory.sign]::No es posible obtener la clave privada para firmar", ex);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), ex);
		} catch (SignatureException ex) {
			// A library SignatureException is wrapped again under error.firmando, with the
			// original kept as cause.
			logger.error("[XadesTAttachedSignatureFactory.sign]::Error durante el proceso de firma", ex);
			throw new SignatureException(i18n.getString("error.firmando"), ex);
		} catch (XMLDocumentException ex) {
			logger.error("[XadesTAttachedSignatureFactory.sign]::Error montando el fichero XML", ex);
			throw new SignatureException(i18n.getString("error.montando.xml"), ex);
		} catch (MalformedURLException ex) {
			logger.error("[XadesTAttachedSignatureFactory.sign]::La URL del servidor de sello de tiempos ("+urlTSA+") es incorrecta", ex);
			throw new SignatureException(i18n.getString("error.url.tsa.mal.formada"), ex);
		}
		logger.debug("[XadesTAttachedSignatureFactory.sign]::Se ha obtenido la firma");
		// The signature is serialized into memory and returned as Base64 text. An IOException from
		// save is reported as error.lectura.firma.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);

			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException ex) {
			logger.error("[XadesTAttachedSignatureFactory.sign]::No se ha podido leer la firma", ex);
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
				"[XadesTAttachedSignatureFactory.sign]::Entrada::"+Arrays.asList(bToSign, dm, alias, reference));
		
		// Unlike the File overload, there is no read step that can fail here. The bytes are
		// wrapped as given, and any problem with them surfaces from signAttached.
		ByteArrayDocument fdoc = new ByteArrayDocument(bToSign);
		
		final XAdESDataObjectFormat dof = getDofFromOptions();
		XAdESTSignature signature;
		logger.debug("[XadesTAttachedSignatureFactory.sign]::Firmando...");
		try {
			signature = XAdESTSignature.signAttached(dm, alias, fdoc, new URL(urlTSA), dof);
		} catch (LoadingObjectException ex) {
			logger.error("[XadesTAttachedSignatureFactory.sign]::No es posible obtener la clave privada para firmar", ex);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), ex);
		} catch (SignatureException ex) {
			logger.error("[XadesTAttachedSignatureFactory.sign]::Error durante el proceso de firma", ex);
			throw new SignatureException(i18n.getString("error.firmando"), ex);
		} catch (XMLDocumentException ex) {
			logger.error("[XadesTAttachedSignatureFactory.sign]::Error montando el fichero XML", ex);
			throw new SignatureException(i18n.getString("error.montando.xml"), ex);
		} catch (MalformedURLException ex) {
			logger.error("[XadesTAttachedSignatureFactory.sign]::La URL del servidor de sello de tiempos ("+urlTSA+") es incorrecta", ex);
			throw new SignatureException(i18n.getString("error.url.tsa.mal.formada"), ex);
		}
		logger.debug("[XadesTAttachedSignatureFactory.sign]::Se ha obtenido la firma");
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);

			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException ex) {
			logger.error("[XadesTAttachedSignatureFactory.sign]::No se ha podido leer la firma", ex);
			throw new SignatureException(i18n.getString("error.lectura.firma"), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see es.dalnevo.arangi.client.signature.BaseSignatureFactory#getSignatureObject(java.io.File)
	 */
	@Override
	public ISignature getSignatureObject(File signature) throws Exception {
		// Parses a stored XAdES-T signature from a file. Any exception from the constructor
		// propagates unwrapped, as the throws Exception clause allows.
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
