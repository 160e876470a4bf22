package es.dalnevo.arangi.base.document;

import es.dalnevo.arangi.base.exception.document.HashingException;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Documento que se firma o con el que se valida una firma.
 */
public interface IDocument {

	/**
	 * Algoritmo del hash de los documentos
	 */
	String HASH_ALGORITHM = "SHA-256";

	/**
	 * Obtiene un stream con el contenido del documento. Quien lo pide lo cierra.
	 * 
	 * @return el stream
	 * @throws IOException no se puede leer el documento
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * Obtiene el hash SHA-256 del contenido del documento.
	 * 
	 * @return el hash
	 * @throws HashingException no se puede leer el documento o calcular el hash
	 */
	default byte[] getHash() throws HashingException {
		try (InputStream is = getInputStream()) {
			MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) > -1) {
				digest.update(buffer, 0, read);
			}
			return digest.digest();
		} catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
			throw new HashingException("No es posible obtener el hash del documento", e);
		}
	}

	/**
	 * Obtiene el contenido completo del documento.
	 * 
	 * @return el contenido
	 * @throws IOException no se puede leer el documento
	 */
	default byte[] getContent() throws IOException {
		try (InputStream is = getInputStream()) {
			return is.readAllBytes();
		}
	}
}
