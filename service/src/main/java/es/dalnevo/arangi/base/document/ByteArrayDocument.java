package es.dalnevo.arangi.base.document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Documento cuyo contenido está en memoria.
 */
public class ByteArrayDocument implements IDocument {

	byte[] content;

	/**
	 * Constructor.
	 * 
	 * @param content contenido del documento (puede ser null: documento sin contenido)
	 */
	public ByteArrayDocument(byte[] content) {
		this.content = content;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (content == null) {
			throw new IOException("El documento no tiene contenido");
		}
		return new ByteArrayInputStream(content);
	}
}
