package es.dalnevo.arangi.base.timestamp;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.timestamp.MalformedTimeStampException;
import es.dalnevo.arangi.base.util.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Sello de tiempos (RFC 3161).
 */
public class TimeStamp {

	static Logger logger = Logger.getLogger(TimeStamp.class);

	/**
	 * URL de la TSA de Arangí
	 */
	private static final String URL_ACCV_TSA = "http://tss.dalnevo.es:8318/tsa";

	TimeStampToken token;

	/**
	 * Constructor a partir del sello codificado (DER).
	 * 
	 * @param encoded sello de tiempos
	 * @throws MalformedTimeStampException no es un sello de tiempos
	 */
	public TimeStamp(byte[] encoded) throws MalformedTimeStampException {
		try {
			token = new TimeStampToken(new CMSSignedData(encoded));
		} catch (CMSException | TSPException | IOException | RuntimeException e) {
			throw new MalformedTimeStampException("El sello de tiempos está mal formado", e);
		}
	}

	/**
	 * Pide a una TSA un sello de tiempos sobre un hash SHA-256.
	 * 
	 * @param hash hash SHA-256 de lo que se sella
	 * @param urlTSA URL de la TSA
	 * @return el sello de tiempos
	 * @throws IOException no se puede conectar con la TSA o la TSA no concede el sello
	 * @throws MalformedTimeStampException la respuesta de la TSA no es correcta
	 */
	public static TimeStamp stampHash(byte[] hash, URL urlTSA) throws IOException, MalformedTimeStampException {
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(true);
		TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, hash, new BigInteger(64, new SecureRandom()));
		logger.debug("[TimeStamp.stampHash]::Pidiendo sello de tiempos a " + urlTSA);
		TimeStampResponse response;
		try {
			response = new TimeStampResponse(Util.sendPost(urlTSA, "application/timestamp-query", request.getEncoded()));
			response.validate(request);
		} catch (TSPException e) {
			throw new MalformedTimeStampException("La respuesta de la TSA no es correcta", e);
		}
		if (response.getTimeStampToken() == null) {
			throw new IOException("La TSA no concede el sello de tiempos: " + response.getStatusString());
		}
		return new TimeStamp(response.getTimeStampToken().getEncoded());
	}

	/**
	 * @return URL de la TSA de Arangí
	 */
	public static URL getURLACCVTSA() {
		try {
			return new URL(URL_ACCV_TSA);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return fecha del sello
	 */
	public Date getTime() {
		return token.getTimeStampInfo().getGenTime();
	}

	/**
	 * @return certificado de la TSA que firmó el sello
	 * @throws MalformedTimeStampException el sello no contiene el certificado de la TSA
	 */
	public Certificate getSignatureCertificate() throws MalformedTimeStampException {
		try {
			return new Certificate(getSignerCertificate());
		} catch (NormalizeCertificateException e) {
			throw new MalformedTimeStampException("El certificado de la TSA no puede ser normalizado", e);
		}
	}

	/**
	 * Comprueba que el sello es sobre un contenido y que su firma es correcta.
	 * 
	 * @param stampedData contenido sellado
	 * @return cierto si el sello es válido para el contenido
	 */
	public boolean isValid(byte[] stampedData) {
		try {
			String algorithm = new DefaultAlgorithmNameFinder().getAlgorithmName(
					token.getTimeStampInfo().getHashAlgorithm().getAlgorithm());
			byte[] hash = MessageDigest.getInstance(algorithm).digest(stampedData);
			if (!Arrays.equals(hash, token.getTimeStampInfo().getMessageImprintDigest())) {
				logger.debug("[TimeStamp.isValid]::El sello no es sobre el contenido");
				return false;
			}
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(getSignerCertificate()));
			return true;
		} catch (NoSuchAlgorithmException | MalformedTimeStampException | TSPException 
				| org.bouncycastle.operator.OperatorCreationException | RuntimeException e) {
			logger.info("[TimeStamp.isValid]::El sello de tiempos no es válido", e);
			return false;
		}
	}

	/**
	 * @return el sello codificado (DER)
	 * @throws IOException no se puede codificar
	 */
	public byte[] toByteArray() throws IOException {
		return token.getEncoded();
	}

	@SuppressWarnings("unchecked")
	private X509Certificate getSignerCertificate() throws MalformedTimeStampException {
		Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
		if (matches.isEmpty()) {
			throw new MalformedTimeStampException("El sello no contiene el certificado de la TSA");
		}
		try {
			return new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
		} catch (CertificateException e) {
			throw new MalformedTimeStampException("El certificado de la TSA no es correcto", e);
		}
	}
}
