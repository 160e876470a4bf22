package es.dalnevo.arangi.base.signature;

import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.device.AliasNotFoundException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.device.SearchingException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Firma PKCS#7: la misma SignedData que {@link CMSSignature}, normalmente sin el documento
 * firmado (detached), por lo que para validarla hay que indicar el documento.
 */
public class PKCS7Signature extends CMSSignature {

	/**
	 * Constructor a partir de un fichero con la firma en DER.
	 * 
	 * @param file fichero con la firma
	 * @throws IOException no se puede leer el fichero
	 * @throws SignatureException el contenido no es una firma PKCS#7
	 */
	public PKCS7Signature(File file) throws IOException, SignatureException {
		super(file);
	}

	/**
	 * Constructor a partir de la firma en DER.
	 * 
	 * @param content firma
	 * @throws SignatureException el contenido no es una firma PKCS#7
	 */
	public PKCS7Signature(byte[] content) throws SignatureException {
		super(content);
	}

	/**
	 * Constructor a partir de un stream con la firma en DER.
	 * 
	 * @param is stream con la firma (no se cierra)
	 * @throws IOException no se puede leer el stream
	 * @throws SignatureException el contenido no es una firma PKCS#7
	 */
	public PKCS7Signature(InputStream is) throws IOException, SignatureException {
		super(is);
	}

	/**
	 * Firma un documento con el documento incluido en la firma o no (detached).
	 * 
	 * @param managers dispositivos de los firmantes
	 * @param aliases alias de los firmantes, uno por dispositivo
	 * @param document documento a firmar
	 * @param algorithms algoritmos de firma (nombres JCA), uno por dispositivo
	 * @param attached cierto para incluir el documento en la firma, falso para una firma detached
	 * @return la firma
	 * @throws AliasNotFoundException un dispositivo no contiene su alias
	 * @throws HashingException no se puede leer el documento
	 * @throws LoadingObjectException no se puede obtener la clave privada de un alias
	 * @throws SignatureException error generando la firma
	 * @throws SearchingException no se puede leer el certificado de un alias
	 */
	public static PKCS7Signature sign(DeviceManager[] managers, String[] aliases, IDocument document,
			String[] algorithms, boolean attached) throws AliasNotFoundException, HashingException,
			LoadingObjectException, SignatureException, SearchingException {
		return new PKCS7Signature(signToDER(managers, aliases, document, algorithms, attached));
	}

	@Override
	public String getSignatureType() {
		return "pkcs7";
	}
}
