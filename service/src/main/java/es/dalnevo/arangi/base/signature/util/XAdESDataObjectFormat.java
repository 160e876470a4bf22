package es.dalnevo.arangi.base.signature.util;

/**
 * Formato del objeto firmado en una firma XAdES (DataObjectFormat): descripción,
 * tipo MIME y codificación del documento.
 */
public class XAdESDataObjectFormat {

	String description;
	String mimeType;
	String encoding;

	/**
	 * Constructor. Cualquiera de los valores puede ser null.
	 * 
	 * @param description descripción del documento
	 * @param mimeType tipo MIME del documento
	 * @param encoding codificación del documento
	 */
	public XAdESDataObjectFormat(String description, String mimeType, String encoding) {
		this.description = description;
		this.mimeType = mimeType;
		this.encoding = encoding;
	}

	/**
	 * @return descripción del documento
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return tipo MIME del documento
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @return codificación del documento
	 */
	public String getEncoding() {
		return encoding;
	}
}
