package es.dalnevo.arangi.base.util;

import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Utilidades de Arangí: ficheros, Base64 y certificados.
 */
public class Util {

	static Logger logger = Logger.getLogger(Util.class);

	/**
	 * Tiempo máximo de espera en las conexiones HTTP (milisegundos)
	 */
	static final int CONNECTION_TIMEOUT = 15000;

	/**
	 * Carga el contenido de un fichero.
	 * 
	 * @param file fichero
	 * @return el contenido
	 * @throws IOException el fichero es nulo o no se puede leer
	 */
	public static byte[] loadFile(File file) throws IOException {
		if (file == null) {
			throw new IOException("No se ha indicado el fichero a cargar");
		}
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Guarda un contenido en un fichero, sobreescribiéndolo si existe.
	 * 
	 * @param file fichero
	 * @param content contenido
	 * @throws IOException no se puede escribir el fichero
	 */
	public static void saveFile(File file, byte[] content) throws IOException {
		Files.write(file.toPath(), content);
	}

	/**
	 * Codifica en Base64 (sin saltos de línea).
	 * 
	 * @param content contenido
	 * @return el texto en Base64
	 */
	public static String encodeBase64(byte[] content) {
		return Base64.getEncoder().encodeToString(content);
	}

	/**
	 * Decodifica un texto en Base64. Se admiten saltos de línea y espacios.
	 * 
	 * @param contentB64 texto en Base64
	 * @return el contenido
	 */
	public static byte[] decodeBase64(String contentB64) {
		return Base64.getMimeDecoder().decode(contentB64);
	}

	/**
	 * Envía un contenido por HTTP POST y devuelve la respuesta (lo usan los clientes
	 * de OCSP y de la TSA).
	 * 
	 * @param url URL del servidor
	 * @param contentType tipo MIME del contenido
	 * @param content contenido
	 * @return el cuerpo de la respuesta
	 * @throws IOException no se puede conectar o el servidor no responde con HTTP 200
	 */
	public static byte[] sendPost(URL url, String contentType, byte[] content) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.setReadTimeout(CONNECTION_TIMEOUT);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", contentType);
		try {
			try (OutputStream os = connection.getOutputStream()) {
				os.write(content);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("El servidor " + url + " responde: " + connection.getResponseCode() 
						+ " " + connection.getResponseMessage());
			}
			try (InputStream is = connection.getInputStream()) {
				return is.readAllBytes();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Obtiene un certificado X.509 (DER o PEM) de un stream, normalizado con
	 * el proveedor de BouncyCastle.
	 * 
	 * @param is stream con el certificado
	 * @return el certificado, o null si el contenido no es un certificado
	 * @throws NormalizeCertificateException no se puede leer el stream
	 */
	public static X509Certificate getCertificate(InputStream is) throws NormalizeCertificateException {
		byte[] content;
		try {
			content = is.readAllBytes();
		} catch (IOException e) {
			throw new NormalizeCertificateException("No es posible leer el certificado", e);
		}
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
					.generateCertificate(new ByteArrayInputStream(content));
		} catch (CertificateException | RuntimeException e) {
			logger.debug("[Util.getCertificate]::El contenido no es un certificado", e);
			return null;
		}
	}
}
