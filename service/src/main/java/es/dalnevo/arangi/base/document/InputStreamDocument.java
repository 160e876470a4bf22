package es.dalnevo.arangi.base.document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Documento cuyo contenido se lee de un stream. El stream se lee una sola vez,
 * la primera vez que se pide el contenido, y no se cierra.
 */
public class InputStreamDocument implements IDocument {

	InputStream inputStream;

	byte[] content;

	/**
	 * Constructor.
	 * 
	 * @param inputStream stream con el contenido
	 */
	public InputStreamDocument(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public synchronized InputStream getInputStream() throws IOException {
		if (content == null) {
			if (inputStream == null) {
				throw new IOException("El documento no tiene contenido");
			}
			content = inputStream.readAllBytes();
		}
		return new ByteArrayInputStream(content);
	}
}
