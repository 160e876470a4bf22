package es.dalnevo.arangi.base.document;

import es.dalnevo.arangi.base.exception.document.InitDocumentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Documento guardado en un fichero.
 */
public class FileDocument implements IDocument {

	File file;

	/**
	 * Constructor.
	 * 
	 * @param file fichero
	 * @throws InitDocumentException el fichero es nulo, no existe o no se puede leer
	 */
	public FileDocument(File file) throws InitDocumentException {
		if (file == null || !file.isFile() || !file.canRead()) {
			throw new InitDocumentException("No es posible leer el fichero " + file);
		}
		this.file = file;
	}

	/**
	 * Obtiene el fichero del documento.
	 * 
	 * @return el fichero
	 */
	public File getFile() {
		return file;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
