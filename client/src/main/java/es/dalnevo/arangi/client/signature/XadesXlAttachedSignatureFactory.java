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
import es.dalnevo.arangi.base.signature.XAdESXLSignature;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.util.I18n;
import es.dalnevo.arangi.util.ArangiUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Factoría de firmas XAdES-XL en forma implícita o attached. Contiene también la parte de
 * la firma común con XadesXlDetachedSignatureFactory.
 */
public class XadesXlAttachedSignatureFactory extends XadesXlSignatureFactory {

	Logger logger = Logger.getLogger(XadesXlAttachedSignatureFactory.class);

	/**
	 * Firma XAdES-XL con la URL de la TSA y la lista de CAs de confianza.
	 */
	interface XLSigner {
		/**
		 * @param urlTSA URL de la TSA
		 * @param caList CAs de confianza
		 * @return la firma
		 */
		XAdESXLSignature sign(URL urlTSA, List<X509Certificate> caList) throws LoadingObjectException, 
				SignatureException, XMLDocumentException, NoDocumentToSignException;
	}

	/**
	 * Constructor de la factoría de firmas.
	 * 
	 * @param attached no se utiliza
	 * @param i18nParam textos de los mensajes de error
	 */
	public XadesXlAttachedSignatureFactory(final Boolean attached, final I18n i18nParam) {
		i18n = i18nParam;
	}

	@Override
	public String sign(File toSign, DeviceManager dm, String alias, String reference)
			throws NoDocumentToSignException, SignatureException {
		logger.info("[XadesXlAttachedSignatureFactory.sign]::Entrada::" + Arrays.asList(toSign, dm, alias, reference));
		FileDocument document = getFileDocument(this, toSign);
		return signXL(this, (urlTSA, caList) -> XAdESXLSignature.signAttached(dm, alias, document, urlTSA, caList, getDofFromOptions()));
	}

	@Override
	public String sign(byte[] toSign, DeviceManager dm, String alias, String reference)
			throws NoDocumentToSignException, SignatureException {
		logger.info("[XadesXlAttachedSignatureFactory.sign]::Entrada::" + Arrays.asList(toSign, dm, alias, reference));
		ByteArrayDocument document = new ByteArrayDocument(toSign);
		return signXL(this, (urlTSA, caList) -> XAdESXLSignature.signAttached(dm, alias, document, urlTSA, caList, getDofFromOptions()));
	}

	@Override
	public ISignature getSignatureObject(File signature) throws Exception {
		return new XAdESXLSignature(signature);
	}

	@Override
	public ISignature getSignatureObject(byte[] signature) throws Exception {
		return new XAdESXLSignature(signature);
	}

	@Override
	public ISignature getSignatureObject(InputStream signature) throws Exception {
		return new XAdESXLSignature(signature);
	}

	/**
	 * Lee el fichero a firmar.
	 * 
	 * @param factory factoría que firma (da los textos de error)
	 * @param file fichero
	 * @return el documento
	 * @throws NoDocumentToSignException el fichero no existe o no se puede leer
	 */
	static FileDocument getFileDocument(XadesXlSignatureFactory factory, File file) throws NoDocumentToSignException {
		try {
			return new FileDocument(file);
		} catch (InitDocumentException e) {
			Logger.getLogger(XadesXlAttachedSignatureFactory.class).error(
					"[XadesXlAttachedSignatureFactory.getFileDocument]::No ha sido posible leer el fichero " + file, e);
			throw new NoDocumentToSignException(factory.i18n.getString("error.no.documento.leer", file), e);
		}
	}

	/**
	 * Firma con la URL de la TSA de la factoría y la lista de CAs de Arangí, y devuelve la
	 * firma en Base64 con los mensajes de error de las firmas XAdES-T.
	 * 
	 * @param factory factoría que firma (da la URL de la TSA y los textos de error)
	 * @param signer firma
	 * @return la firma en Base64
	 * @throws NoDocumentToSignException el documento no existe o no se puede leer
	 * @throws SignatureException no se puede firmar
	 */
	static String signXL(XadesXlSignatureFactory factory, XLSigner signer) throws NoDocumentToSignException, SignatureException {
		Logger logger = Logger.getLogger(XadesXlAttachedSignatureFactory.class);
		I18n i18n = factory.i18n;
		XAdESXLSignature signature;
		try {
			signature = signer.sign(new URL(factory.urlTSA), ArangiUtil.getACCVCaList());
		} catch (LoadingObjectException e) {
			logger.error("[XadesXlAttachedSignatureFactory.signXL]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			logger.error("[XadesXlAttachedSignatureFactory.signXL]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (XMLDocumentException e) {
			logger.error("[XadesXlAttachedSignatureFactory.signXL]::Error montando el fichero XML", e);
			throw new SignatureException(i18n.getString("error.montando.xml"), e);
		} catch (MalformedURLException e) {
			logger.error("[XadesXlAttachedSignatureFactory.signXL]::La URL del servidor de sello de tiempos (" 
					+ factory.urlTSA + ") es incorrecta", e);
			throw new SignatureException(i18n.getString("error.url.tsa.mal.formada"), e);
		}
		logger.debug("[XadesXlAttachedSignatureFactory.signXL]::Se ha obtenido la firma");
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException e) {
			logger.error("[XadesXlAttachedSignatureFactory.signXL]::No se ha podido leer la firma", e);
			throw new SignatureException(i18n.getString("error.lectura.firma"), e);
		}
	}
}
