package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.algorithm.DigitalSignatureAlgorithm;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.device.AliasNotFoundException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.device.SearchingException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.document.InitDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.signature.CMSSignature;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.util.I18n;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Factoría de firmas CMS con Arangí: firmas PKCS#7 con el documento incluido en la firma.
 * La cofirma y la contrafirma son las de {@link Pkcs7SignatureFactory} (no implementadas).
 */
public class CmsSignatureFactory extends Pkcs7SignatureFactory {

	Logger logger = Logger.getLogger(CmsSignatureFactory.class);

	/**
	 * Constructor.
	 * 
	 * @param attached no se usa: la firma CMS siempre incluye el documento
	 * @param i18n textos de los mensajes de error
	 */
	public CmsSignatureFactory(Boolean attached, I18n i18n) {
		super(attached, i18n);
	}

	/**
	 * Firma el fichero pasado por parámetro y devuelve la firma CMS en base64.
	 * 
	 * @return Firma CMS en formato base64.
	 */
	@Override
	public String sign(File fileToBeSigned, DeviceManager manager, String alias, String reason)
			throws NoDocumentToSignException, SignatureException {
		logger.info("[CmsSignatureFactory.sign]::Entrada::" + Arrays.asList(fileToBeSigned, manager, alias, reason));
		FileDocument fileDocument;
		try {
			fileDocument = new FileDocument(fileToBeSigned);
		} catch (InitDocumentException e) {
			logger.error("[CmsSignatureFactory.sign]::No ha sido posible leer el fichero " + fileToBeSigned, e);
			throw new NoDocumentToSignException(i18n.getString("error.no.documento.leer", fileToBeSigned), e);
		}
		return sign(fileDocument, manager, alias);
	}

	/**
	 * Firma el contenido pasado por parámetro y devuelve la firma CMS en base64.
	 * 
	 * @return Firma CMS en formato base64.
	 */
	@Override
	public String sign(byte[] contentToSign, DeviceManager manager, String alias, String reason)
			throws SignatureException {
		logger.info("[CmsSignatureFactory.sign]::Entrada::" + Arrays.asList(contentToSign, manager, alias, reason));
		return sign(new ByteArrayDocument(contentToSign), manager, alias);
	}

	/**
	 * Firma un documento con el documento incluido en la firma.
	 * 
	 * @param document documento a firmar
	 * @param manager dispositivo del firmante
	 * @param alias alias del firmante
	 * @return Firma CMS en formato base64.
	 * @throws SignatureException no se puede firmar, con el mensaje de la causa
	 */
	private String sign(IDocument document, DeviceManager manager, String alias) throws SignatureException {
		logger.debug("[CmsSignatureFactory.sign]::Firmando...");
		CMSSignature cmsSignature;
		try {
			cmsSignature = CMSSignature.sign(
					new DeviceManager[]{manager}, new String[]{alias}, document,
					new String[]{DigitalSignatureAlgorithm.getDefault()}, true);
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
		return Util.encodeBase64(cmsSignature.toByteArray());
	}

	/**
	 * Lee una firma CMS existente. Cualquier error se propaga tal cual.
	 */
	@Override
	public ISignature getSignatureObject(File signatureFile) throws Exception {
		return new CMSSignature(signatureFile);
	}

	@Override
	public ISignature getSignatureObject(byte[] content) throws Exception {
		return new CMSSignature(content);
	}

	@Override
	public ISignature getSignatureObject(InputStream isSignature) throws Exception {
		return new CMSSignature(isSignature);
	}
}
