package es.dalnevo.arangi.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Clase base de los objetos de Arangí. Ofrece el acceso a la carpeta temporal
 * de Arangí, donde se extraen los ficheros que deben existir en disco.
 */
public class ArangiObject {

	static Logger logger = Logger.getLogger(ArangiObject.class);

	/**
	 * Carpeta temporal de Arangí: 'arangi' dentro de la carpeta temporal del sistema.
	 */
	public static final File ARANGI_TEMPORAL_FOLDER = new File(System.getProperty("java.io.tmpdir"), "arangi");

	/**
	 * Guarda el contenido de un stream en un fichero de la carpeta temporal de Arangí,
	 * creando la carpeta si no existe. El fichero se sobreescribe si ya existía.
	 * 
	 * @param is stream con el contenido (se lee hasta el final y se cierra)
	 * @param fileName nombre del fichero dentro de la carpeta temporal
	 * @return el fichero guardado
	 * @throws IOException si no hay contenido o no se puede escribir el fichero
	 */
	public static File saveToArangiTemporalFolder(InputStream is, String fileName) throws IOException {
		if (is == null) {
			throw new IOException("No hay contenido que guardar en " + fileName);
		}
		if (!ARANGI_TEMPORAL_FOLDER.isDirectory() && !ARANGI_TEMPORAL_FOLDER.mkdirs()) {
			throw new IOException("No se puede crear la carpeta temporal " + ARANGI_TEMPORAL_FOLDER);
		}
		File file = new File(ARANGI_TEMPORAL_FOLDER, fileName);
		try (InputStream in = is; FileOutputStream fos = new FileOutputStream(file)) {
			in.transferTo(fos);
		}
		logger.debug("[ArangiObject.saveToArangiTemporalFolder]::Guardado " + file);
		return file;
	}
}
