package es.dalnevo.arangi.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in (sustituto) de los servidores de la CA de Arangí: la autoridad de sellado de tiempo
 * (RFC 3161 sobre HTTP) en http://localhost:8318/tsa, que firma con stubs/pki/tsa.p12, y el
 * responder OCSP (RFC 6960 sobre HTTP) en http://localhost:8319/ocsp, que firma con la clave de
 * la CA raíz (stubs/pki/ca.p12) y responde revocado para los números de serie de
 * stubs/pki/revoked.txt. La carpeta de la PKI se cambia con la propiedad de sistema
 * arangi.stubs.pki.
 */
public class StubServers {

	static Logger logger = Logger.getLogger(StubServers.class);

	/** Puerto de la TSA */
	static final int TSA_PORT = 8318;

	/** Puerto del responder OCSP */
	static final int OCSP_PORT = 8319;

	/** Política con la que la TSA emite los sellos */
	static final String TSA_POLICY = "1.3.6.1.4.1.47802.2.1";

	private static HttpServer tsaServer;
	private static HttpServer ocspServer;

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Arranca los servidores en este proceso; si ya están arrancados no hace nada.
	 */
	public static synchronized void start() {
		if (tsaServer != null) {
			return;
		}
		File pkiFolder = new File(System.getProperty("arangi.stubs.pki", "stubs/pki"));
		try {
			TimeStampResponseGenerator tsaGenerator = getTsaGenerator(pkiFolder);
			OcspResponder ocspResponder = new OcspResponder(pkiFolder);
			tsaServer = createServer(TSA_PORT, "/tsa", "application/timestamp-reply", 
					request -> tsaGenerator.generate(new TimeStampRequest(request), 
							new BigInteger(64, random), new Date()).getEncoded());
			ocspServer = createServer(OCSP_PORT, "/ocsp", "application/ocsp-response", 
					request -> ocspResponder.respond(new OCSPReq(request)).getEncoded());
		} catch (BindException e) {
			// Otro proceso (p. ej. los servidores lanzados con main) ya atiende en esos puertos
			logger.warn("[StubServers.start]::Los puertos " + TSA_PORT + " y " + OCSP_PORT + " ya están en uso; se usan los servidores que los atienden", e);
			stop();
			return;
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("No se pueden arrancar los servidores sustitutos con la PKI de " + pkiFolder.getAbsolutePath(), e);
		}
		tsaServer.start();
		ocspServer.start();
		logger.info("[StubServers.start]::TSA en http://localhost:" + TSA_PORT + "/tsa y OCSP en http://localhost:" + OCSP_PORT + "/ocsp");
	}

	/**
	 * Para los servidores arrancados con start().
	 */
	public static synchronized void stop() {
		if (tsaServer != null) {
			tsaServer.stop(0);
			tsaServer = null;
		}
		if (ocspServer != null) {
			ocspServer.stop(0);
			ocspServer = null;
		}
	}

	/**
	 * Arranca los servidores y los deja en marcha hasta que se mata el proceso.
	 * 
	 * @param args no se usan
	 */
	public static void main(String[] args) {
		start();
		System.out.println("TSA en http://localhost:" + TSA_PORT + "/tsa y OCSP en http://localhost:" + OCSP_PORT + "/ocsp (Ctrl+C para parar)");
	}

	/**
	 * Respuesta de un servidor a la petición (DER) recibida por POST.
	 */
	private interface Responder {
		byte[] respond(byte[] request) throws Exception;
	}

	private static HttpServer createServer(int port, String path, String responseType, Responder responder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, exchange -> handle(exchange, responseType, responder));
		return server;
	}

	private static void handle(HttpExchange exchange, String responseType, Responder responder) throws IOException {
		try (exchange) {
			byte[] response;
			try (InputStream is = exchange.getRequestBody()) {
				response = responder.respond(is.readAllBytes());
			} catch (Exception e) {
				logger.info("[StubServers.handle]::Petición incorrecta en " + exchange.getRequestURI(), e);
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", responseType);
			exchange.sendResponseHeaders(200, response.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(response);
			}
		}
	}

	/**
	 * Generador de respuestas de la TSA: acepta huellas SHA-256 y SHA-1 y firma con la clave de
	 * la TSA, incluyendo su certificado en el sello cuando la petición lo pide.
	 */
	private static TimeStampResponseGenerator getTsaGenerator(File pkiFolder) throws Exception {
		KeyStore tsa = loadKeyStore(new File(pkiFolder, "tsa.p12"));
		X509Certificate certificate = (X509Certificate) tsa.getCertificate("tsa");
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build(PkiGenerator.SIGNATURE_ALGORITHM, 
						(PrivateKey) tsa.getKey("tsa", PkiGenerator.PASSWORD.toCharArray()), certificate),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier(TSA_POLICY));
		tokenGenerator.addCertificates(new JcaCertStore(List.of(certificate)));
		return new TimeStampResponseGenerator(tokenGenerator, Set.of(TSPAlgorithms.SHA256, TSPAlgorithms.SHA1));
	}

	private static KeyStore loadKeyStore(File file) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(file)) {
			keyStore.load(is, PkiGenerator.PASSWORD.toCharArray());
		}
		return keyStore;
	}

	/**
	 * Responder OCSP de la CA raíz.
	 */
	private static class OcspResponder {

		private final X509CertificateHolder caCertificate;
		private final PrivateKey caKey;
		private final Set<BigInteger> revoked = new HashSet<BigInteger>();
		private final DigestCalculatorProvider digestCalculatorProvider;

		OcspResponder(File pkiFolder) throws Exception {
			KeyStore ca = loadKeyStore(new File(pkiFolder, "ca.p12"));
			caCertificate = new JcaX509CertificateHolder((X509Certificate) ca.getCertificate("ca"));
			caKey = (PrivateKey) ca.getKey("ca", PkiGenerator.PASSWORD.toCharArray());
			for (String line : Files.readAllLines(new File(pkiFolder, "revoked.txt").toPath(), StandardCharsets.US_ASCII)) {
				if (!line.isBlank()) {
					revoked.add(new BigInteger(line.trim(), 16));
				}
			}
			digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
		}

		/**
		 * Responde a cada certificado pedido: desconocido si su emisor no es la CA raíz, revocado
		 * (desde el inicio de la CA) si está en revoked.txt y bueno en otro caso.
		 */
		OCSPResp respond(OCSPReq request) throws Exception {
			BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caCertificate.getSubject()));
			Date now = new Date();
			for (Req req : request.getRequestList()) {
				CertificateStatus status = CertificateStatus.GOOD;
				if (!req.getCertID().matchesIssuer(caCertificate, digestCalculatorProvider)) {
					status = new UnknownStatus();
				} else if (revoked.contains(req.getCertID().getSerialNumber())) {
					status = new RevokedStatus(caCertificate.getNotBefore(), CRLReason.keyCompromise);
				}
				logger.debug("[StubServers.OcspResponder.respond]::Certificado " + req.getCertID().getSerialNumber().toString(16) + ": " + status);
				builder.addResponse(req.getCertID(), status);
			}
			Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			if (nonce != null) {
				builder.setResponseExtensions(new Extensions(nonce));
			}
			return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
					new JcaContentSignerBuilder(PkiGenerator.SIGNATURE_ALGORITHM).build(caKey), 
					new X509CertificateHolder[] { caCertificate }, now));
		}
	}
}
