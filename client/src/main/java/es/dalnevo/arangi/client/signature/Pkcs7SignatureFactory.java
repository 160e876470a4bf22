/*
 * Signs content as PKCS#7 with PKCS7Signature and returns the bytes from toByteArray as base64
 * text. Both sign methods wrap the input as a document and sign it with one device, one alias and
 * the algorithm from DigitalSignatureAlgorithm.getDefault(). They pass the attached flag fixed at
 * construction. Each library failure is logged and rethrown as SignatureException with an i18n
 * message; the coSign and counterSign methods always throw, and getSignatureObject parses an
 * existing PKCS#7 signature.
 */
package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.algorithm.DigitalSignatureAlgorithm;
import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.exception.device.AliasNotFoundException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.device.SearchingException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.document.InitDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.base.signature.PKCS7Signature;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.util.I18n;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Factoría de firmas PKCS#7 con Arangí.
 */
public class Pkcs7SignatureFactory extends BaseSignatureFactory {

	Logger logger = Logger.getLogger(Pkcs7SignatureFactory.class);
	
	/**
	 * Message source for every exception this class throws.
	 */
	I18n i18n = null;
	
	/**
	 * Fixed per instance and passed unchanged to each PKCS7Signature.sign call, so both sign
	 * overloads of one factory produce the same kind of signature.
	 */
	boolean attached;

	/**
	 * attached says whether the signature includes the document. Every error message goes
	 * through i18n, so a null i18n turns any failure into a NullPointerException.
	 */
	public Pkcs7SignatureFactory(Boolean attached, I18n i18n) {
		this.attached = attached;
		this.i18n = i18n;
	}
	
	/**
	 * Firma el fichero pasado por parámetro y devuelve la firma PKCS#7 en base64.
	 * @return Firma PKCS#7 en formato base64.
	 */
	@Override
	public String sign(
			File fileToBeSigned, DeviceManager manager, String alias, String reason)
			throws NoDocumentToSignException, SignatureException {
		logger.info("[Pkcs7SignatureFactory.sign]::Entrada::" + Arrays.asList(fileToBeSigned, manager, alias, reason));
		// Documento a firmar
		FileDocument fileDocument = null;
		// InitDocumentException from FileDocument is the only path to NoDocumentToSignException,
		// and it is raised before the device is touched.
		try {
			fileDocument = new FileDocument(fileToBeSigned);
		} catch (InitDocumentException e) {
			logger.error("[Pkcs7SignatureFactory.sign]::No ha sido posible leer el fichero " + fileToBeSigned, e);
			throw new NoDocumentToSignException(i18n.getString("error.no.documento.leer", fileToBeSigned), e);
		}
		logger.debug("[Pkcs7SignatureFactory.sign]::Firmando...");
		PKCS7Signature pkcs7Signature = null;
		try {
			// One-element arrays give a single signer. The algorithm is always the library
			// default: no option or argument selects another.
			pkcs7Signature = PKCS7Signature.sign(
					new DeviceManager[]{manager}, new String[]{alias}, fileDocument, 
					new String[]{DigitalSignatureAlgorithm.getDefault()}, attached);
		} catch (AliasNotFoundException e) {
			logger.error("[Pkcs7SignatureFactory.sign]::No se encuentra el alias '" + alias + "' en el dispositivo", e);
			throw new SignatureException(i18n.getString("error.no.alias.dispositivo", alias), e);
		} catch (HashingException e) {
			logger.error("[Pkcs7SignatureFactory.sign]::Error obteniendo el hash del documento", e);
			throw new SignatureException(i18n.getString("error.hash.documento"), e);
		} catch (LoadingObjectException e) {
			logger.error("[Pkcs7SignatureFactory.sign]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			logger.error("[Pkcs7SignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (SearchingException e) {
			// Lookup failures get the error.obteniendo.alias message, kept apart from the
			// error.no.alias.dispositivo message used for AliasNotFoundException.
			logger.error("[Pkcs7SignatureFactory.sign]::No es posible obtener el alias '" + alias + "' en el dispositivo", e);
			throw new SignatureException(i18n.getString("error.obteniendo.alias", alias), e);
		}
		logger.debug("[Pkcs7SignatureFactory.sign]::Se ha obtenido la firma");
		// Unlike the PDF factory, no IOException handling is needed around toByteArray here.
		return Util.encodeBase64(pkcs7Signature.toByteArray());
	}

	/**
	 * In-memory variant with the same signing call and error mapping; with no file to read it
	 * never throws NoDocumentToSignException.
	 */
	@Override
	public String sign(
			byte[] contentToSign, DeviceManager manager, String alias, String reason)
			throws SignatureException {
		logger.info("[CmsSignatureFactory.sign]::Entrada::" + Arrays.asList(contentToSign, manager, alias, reason));
		// Documento a firmar
		ByteArrayDocument byteArrayDocument = new ByteArrayDocument(contentToSign);
		
		logger.debug("[CmsSignatureFactory.sign]::Firmando...");
		PKCS7Signature pkcs7Signature = null;
		try {
			pkcs7Signature = PKCS7Signature.sign(
					new DeviceManager[]{manager}, new String[]{alias}, byteArrayDocument, 
					new String[]{DigitalSignatureAlgorithm.getDefault()}, attached);
		} catch (AliasNotFoundException e) {
			logger.error("[CmsSignatureFactory.sign]::No se encuentra el alias '" + alias + "' en el dispositivo", e);
			throw new SignatureException(i18n.getString("error.no.alias.dispositivo", alias), e);
		} catch (HashingException e) {
			logger.error("[CmsSignatureFactory.sign]::Error obteniendo el hash del documento", e);
			throw new SignatureException(i18n.getString("error.hash.documento"), e);
		} catch (LoadingObjectException e) {
			logger.error("[CmsSignatureFactory.sign]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			logger.error("[CmsSignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (SearchingException e) {
			logger.error("[CmsSignatureFactory.sign]::No es posible obtener el alias '" + alias + "' en el dispositivo", e);
			throw new SignatureException(i18n.getString("error.obteniendo.alias", alias), e);
		}
		logger.debug("[CmsSignatureFactory.sign]::Se ha obtenido la firma");
		return Util.encodeBase64(pkcs7Signature.toByteArray());
	}

	/**
	 * Both coSign and both counterSign overloads always throw SignatureException with
	 * error.metodo.no.implementado before looking at their arguments.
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

	@Override
	public String counterSign(byte[] signature, DeviceManager deviceManager,
			String alias, Certificate signatureToCounterSignCertificate)
			throws SignatureException {
		logger.info("[Pkcs7SignatureFactory.counterSign]::Método no implementado en la librería Arangí");
		throw new SignatureException(i18n.getString("error.metodo.no.implementado"));
	}

	@Override
	public String counterSign(File signatureFile, DeviceManager deviceManager,
			String alias, Certificate signatureToCounterSignCertificate)
			throws SignatureException {
		logger.info("[Pkcs7SignatureFactory.counterSign]::Método no implementado en la librería Arangí");
		throw new SignatureException(i18n.getString("error.metodo.no.implementado"));
	}
	/**
	 * Parses an existing PKCS#7 signature from a file, bytes or stream; constructor exceptions
	 * propagate unwrapped.
	 */
	@Override
	public ISignature getSignatureObject(File signatureFile) throws Exception {
		return new PKCS7Signature(signatureFile);
	}

	@Override
	public ISignature getSignatureObject(byte[] content) throws Exception {
		return new PKCS7Signature(content);
	}

	@Override
	public ISignature getSignatureObject(InputStream isSignature) throws Exception {
		return new PKCS7Signature(isSignature);
	}

}
