package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.signature.ISignature;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * Factoría de firmas de un tipo concreto. ArangiClient la obtiene a partir del
 * tipo de firma y le pasa las opciones y la URL de la TSA antes de firmar.
 * Todas las firmas se devuelven en Base64.
 */
public abstract class ArangiClientSignatureFactory {

	/**
	 * Firma un fichero.
	 * @param fileToSign fichero a firmar
	 * @param manager manager del dispositivo que contiene el certificado
	 * @param alias alias del certificado de firma
	 * @param reference valor propio del tipo de firma
	 * @return la firma en Base64
	 */
	public abstract String sign(File fileToSign, DeviceManager manager, String alias, String reference)
			throws NoDocumentToSignException, SignatureException;

	/**
	 * Firma un contenido.
	 * @param contentToSign contenido a firmar
	 * @param manager manager del dispositivo que contiene el certificado
	 * @param alias alias del certificado de firma
	 * @param reference valor propio del tipo de firma
	 * @return la firma en Base64
	 */
	public abstract String sign(byte[] contentToSign, DeviceManager manager, String alias, String reference)
			throws NoDocumentToSignException, SignatureException;

	/**
	 * Cofirma una firma en fichero.
	 * @param signature fichero con la firma
	 * @param document fichero con el documento firmado (puede ser null)
	 * @param manager manager del dispositivo que contiene el certificado
	 * @param alias alias del certificado de firma
	 * @param reference valor propio del tipo de firma
	 * @return la firma cofirmada en Base64
	 */
	public abstract String coSign(File signature, File document, DeviceManager manager, String alias, String reference)
			throws SignatureException, SignatureNotFoundException;

	/**
	 * Cofirma el contenido de una firma.
	 * @param signature contenido de la firma
	 * @param document contenido del documento firmado (puede ser null)
	 * @param manager manager del dispositivo que contiene el certificado
	 * @param alias alias del certificado de firma
	 * @param reference valor propio del tipo de firma
	 * @return la firma cofirmada en Base64
	 */
	public abstract String coSign(byte[] signature, byte[] document, DeviceManager manager, String alias, String reference)
			throws SignatureException;

	/**
	 * Contrafirma el contenido de una firma.
	 * @param signature contenido de la firma
	 * @param manager manager del dispositivo que contiene el certificado
	 * @param alias alias del certificado de firma
	 * @param signatureToCounterSignCertificate certificado de la firma a contrafirmar
	 * @return la firma contrafirmada en Base64
	 */
	public abstract String counterSign(byte[] signature, DeviceManager manager, String alias,
			Certificate signatureToCounterSignCertificate) throws SignatureException;

	/**
	 * Contrafirma una firma en fichero.
	 * @param signatureFile fichero con la firma
	 * @param manager manager del dispositivo que contiene el certificado
	 * @param alias alias del certificado de firma
	 * @param signatureToCounterSignCertificate certificado de la firma a contrafirmar
	 * @return la firma contrafirmada en Base64
	 */
	public abstract String counterSign(File signatureFile, DeviceManager manager, String alias,
			Certificate signatureToCounterSignCertificate) throws SignatureException;

	/**
	 * Obtiene el objeto firma de un fichero.
	 * @param signatureFile fichero con la firma
	 * @return el objeto firma
	 */
	public abstract ISignature getSignatureObject(File signatureFile) throws Exception;

	/**
	 * Obtiene el objeto firma de un contenido.
	 * @param content contenido de la firma
	 * @return el objeto firma
	 */
	public abstract ISignature getSignatureObject(byte[] content) throws Exception;

	/**
	 * Obtiene el objeto firma de un stream.
	 * @param isSignature stream con la firma
	 * @return el objeto firma
	 */
	public abstract ISignature getSignatureObject(InputStream isSignature) throws Exception;

	/**
	 * Establece las opciones de la firma.
	 * @param options las opciones
	 */
	public abstract void setSignatureOptions(Map<String, Object> options);

	/**
	 * Establece la URL de la TSA.
	 * @param urlTSA la URL
	 */
	public abstract void setUrlTSA(String urlTSA);
}
