package es.dalnevo.arangi.base.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.device.AliasNotFoundException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.device.SearchingException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.base.util.validation.ValidationResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Firma CMS (SignedData, RFC 5652) con el documento firmado incluido en la firma. Cada
 * firmante lleva el atributo firmado signing-time, que es la fecha de la firma en la
 * validación, y su certificado va en la firma.<br><br>
 * 
 * Toda la lógica es común con {@link PKCS7Signature}, que es la misma estructura sin el
 * documento (detached).
 */
public class CMSSignature implements ISignature {

	/**
	 * Logger de la clase
	 */
	static Logger logger = Logger.getLogger(CMSSignature.class);

	/**
	 * Firma en DER, tal como se leyó o se generó
	 */
	byte[] encoded;

	/**
	 * Estructura SignedData de la firma
	 */
	CMSSignedData signedData;

	/**
	 * Constructor a partir de un fichero con la firma en DER.
	 * 
	 * @param file fichero con la firma
	 * @throws IOException no se puede leer el fichero
	 * @throws SignatureException el contenido no es una firma CMS
	 */
	public CMSSignature(File file) throws IOException, SignatureException {
		this(Util.loadFile(file));
	}

	/**
	 * Constructor a partir de la firma en DER.
	 * 
	 * @param content firma
	 * @throws SignatureException el contenido no es una firma CMS
	 */
	public CMSSignature(byte[] content) throws SignatureException {
		try {
			this.signedData = new CMSSignedData(content);
		} catch (CMSException | RuntimeException e) {
			logger.info("[CMSSignature]::El contenido no es una firma CMS", e);
			throw new SignatureException("El contenido no es una firma CMS", e);
		}
		this.encoded = content;
	}

	/**
	 * Constructor a partir de un stream con la firma en DER.
	 * 
	 * @param is stream con la firma (no se cierra)
	 * @throws IOException no se puede leer el stream
	 * @throws SignatureException el contenido no es una firma CMS
	 */
	public CMSSignature(InputStream is) throws IOException, SignatureException {
		this(is.readAllBytes());
	}

	/**
	 * Firma un documento con el documento incluido en la firma o no.
	 * 
	 * @param managers dispositivos de los firmantes
	 * @param aliases alias de los firmantes, uno por dispositivo
	 * @param document documento a firmar
	 * @param algorithms algoritmos de firma (nombres JCA), uno por dispositivo
	 * @param attached cierto para incluir el documento en la firma
	 * @return la firma
	 * @throws AliasNotFoundException un dispositivo no contiene su alias
	 * @throws HashingException no se puede leer el documento
	 * @throws LoadingObjectException no se puede obtener la clave privada de un alias
	 * @throws SignatureException error generando la firma
	 * @throws SearchingException no se puede leer el certificado de un alias
	 */
	public static CMSSignature sign(DeviceManager[] managers, String[] aliases, IDocument document,
			String[] algorithms, boolean attached) throws AliasNotFoundException, HashingException,
			LoadingObjectException, SignatureException, SearchingException {
		return new CMSSignature(signToDER(managers, aliases, document, algorithms, attached));
	}

	/**
	 * Genera la SignedData de un documento (ver {@link #sign}).
	 * 
	 * @return la firma en DER
	 */
	protected static byte[] signToDER(DeviceManager[] managers, String[] aliases, IDocument document,
			String[] algorithms, boolean attached) throws AliasNotFoundException, HashingException,
			LoadingObjectException, SignatureException, SearchingException {
		logger.debug("[CMSSignature.signToDER]::Entrada::" + aliases.length + " firmantes, attached=" + attached);

		byte[] content;
		try {
			content = document.getContent();
		} catch (IOException e) {
			logger.info("[CMSSignature.signToDER]::No se puede leer el documento a firmar", e);
			throw new HashingException("No se puede leer el documento a firmar", e);
		}

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		List<X509Certificate> certificates = new ArrayList<>();
		try {
			for (int i = 0; i < managers.length; i++) {
				X509Certificate certificate = managers[i].getCertificate(aliases[i]);
				if (certificate == null) {
					logger.info("[CMSSignature.signToDER]::El dispositivo no contiene el alias " + aliases[i]);
					throw new AliasNotFoundException("El dispositivo no contiene el alias " + aliases[i]);
				}
				PrivateKey key = managers[i].getPrivateKey(aliases[i]);
				if (key == null) {
					logger.info("[CMSSignature.signToDER]::El alias " + aliases[i] + " no tiene clave privada");
					throw new LoadingObjectException("El alias " + aliases[i] + " no tiene clave privada");
				}
				// El generador por defecto de atributos firmados añade content-type, message-digest
				// y signing-time
				generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
						new JcaDigestCalculatorProviderBuilder().build()).build(
						new JcaContentSignerBuilder(algorithms[i]).build(key), certificate));
				certificates.add(certificate);
			}
			generator.addCertificates(new JcaCertStore(certificates));
			return generator.generate(new CMSProcessableByteArray(content), attached).getEncoded(ASN1Encoding.DER);
		} catch (OperatorCreationException | CertificateException | CMSException | IOException | RuntimeException e) {
			logger.info("[CMSSignature.signToDER]::Error generando la firma", e);
			throw new SignatureException("Error generando la firma", e);
		}
	}

	/**
	 * @return la firma en DER
	 */
	public byte[] toByteArray() {
		return encoded;
	}

	@Override
	public Certificate[] getCertificates() {
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
		List<Certificate> certificates = new ArrayList<>();
		for (SignerInformation signer : signers) {
			try {
				certificates.add(new Certificate(getSignerCertificate(signer)));
			} catch (SignatureException | NormalizeCertificateException e) {
				logger.info("[CMSSignature.getCertificates]::No se puede obtener el certificado de un firmante", e);
			}
		}
		return certificates.toArray(new Certificate[0]);
	}

	@Override
	public ValidationResult[] isValid(List<X509Certificate> caList) throws HashingException, SignatureException,
			NormalizeCertificateException, NoDocumentToSignException {
		if (signedData.getSignedContent() == null) {
			logger.info("[CMSSignature.isValid]::La firma no contiene el documento firmado");
			throw new NoDocumentToSignException("La firma no contiene el documento firmado");
		}
		return validate(signedData, caList);
	}

	@Override
	public ValidationResult[] isValid(IDocument document, List<X509Certificate> caList) throws HashingException,
			SignatureException, NormalizeCertificateException {
		CMSSignedData withDocument;
		try {
			withDocument = new CMSSignedData(new CMSProcessableByteArray(document.getContent()),
					signedData.toASN1Structure());
		} catch (IOException e) {
			logger.info("[CMSSignature.isValid]::No se puede leer el documento firmado", e);
			throw new HashingException("No se puede leer el documento firmado", e);
		} catch (CMSException e) {
			logger.info("[CMSSignature.isValid]::No se puede tratar la firma", e);
			throw new SignatureException("No se puede tratar la firma", e);
		}
		return validate(withDocument, caList);
	}

	@Override
	public String getSignatureType() {
		return "cms";
	}

	/**
	 * Valida cada firmante: el valor de la firma sobre el documento y, si es correcto, su
	 * certificado en la fecha del atributo signing-time.
	 * 
	 * @param data SignedData con el documento firmado
	 * @param caList certificados de las CAs de confianza
	 * @return un resultado por firmante
	 */
	private ValidationResult[] validate(CMSSignedData data, List<X509Certificate> caList)
			throws SignatureException, NormalizeCertificateException {
		List<ValidationResult> results = new ArrayList<>();
		for (SignerInformation signer : data.getSignerInfos().getSigners()) {
			X509Certificate certificate = getSignerCertificate(signer);
			Date date = getSigningTime(signer);
			int result;
			try {
				// Se verifica con la clave pública sola para que BouncyCastle no compruebe aquí la
				// vigencia del certificado: se hace después, con el resto de su validación
				boolean verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate.getPublicKey()));
				result = verified ? ValidationResult.validateSignerCertificate(certificate, date, caList)
						: ValidationResult.RESULT_SIGNATURE_NOT_MATCH_DATA;
			} catch (CMSSignerDigestMismatchException e) {
				logger.info("[CMSSignature.validate]::El documento no se corresponde con la firma", e);
				result = ValidationResult.RESULT_SIGNATURE_NOT_MATCH_DATA;
			} catch (CMSException | OperatorCreationException e) {
				logger.info("[CMSSignature.validate]::No se puede verificar la firma", e);
				throw new SignatureException("No se puede verificar la firma", e);
			}
			logger.debug("[CMSSignature.validate]::Resultado del firmante " + certificate.getSubjectX500Principal() + ": " + result);
			results.add(new ValidationResult(result, new Certificate(certificate), date, null, null));
		}
		return results.toArray(new ValidationResult[0]);
	}

	/**
	 * Obtiene el certificado de un firmante de los que contiene la firma.
	 * 
	 * @param signer firmante
	 * @return su certificado
	 * @throws SignatureException la firma no contiene el certificado del firmante
	 */
	private X509Certificate getSignerCertificate(SignerInformation signer) throws SignatureException {
		Collection<X509CertificateHolder> matches = signedData.getCertificates().getMatches(signer.getSID());
		if (matches.isEmpty()) {
			logger.info("[CMSSignature.getSignerCertificate]::La firma no contiene el certificado del firmante " + signer.getSID().getIssuer());
			throw new SignatureException("La firma no contiene el certificado del firmante");
		}
		try {
			return new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
		} catch (CertificateException e) {
			logger.info("[CMSSignature.getSignerCertificate]::El certificado del firmante no se puede leer", e);
			throw new SignatureException("El certificado del firmante no se puede leer", e);
		}
	}

	/**
	 * Obtiene la fecha del atributo firmado signing-time de un firmante.
	 * 
	 * @param signer firmante
	 * @return la fecha, o null si el firmante no tiene el atributo
	 */
	private static Date getSigningTime(SignerInformation signer) {
		if (signer.getSignedAttributes() == null) {
			return null;
		}
		Attribute attribute = signer.getSignedAttributes().get(CMSAttributes.signingTime);
		if (attribute == null) {
			return null;
		}
		return Time.getInstance(attribute.getAttrValues().getObjectAt(0)).getDate();
	}
}
