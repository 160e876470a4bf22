package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.signature.util.XAdESDataObjectFormat;
import es.dalnevo.arangi.client.ArangiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Base de las factorías de firma: guarda las opciones y la URL de la TSA.
 */
public abstract class BaseSignatureFactory extends ArangiClientSignatureFactory {

	/**
	 * Opciones de la firma (ver las constantes OPCION_* de ArangiClient)
	 */
	protected Map<String, Object> options = new HashMap<String, Object>();

	/**
	 * URL de la TSA
	 */
	protected String urlTSA;

	@Override
	public void setSignatureOptions(Map<String, Object> options) {
		this.options = options;
	}

	@Override
	public void setUrlTSA(String urlTSA) {
		this.urlTSA = urlTSA;
	}

	/**
	 * Obtiene el formato del objeto firmado XAdES de las opciones de descripción,
	 * tipo MIME y codificación.
	 * 
	 * @return el formato, o null si no se ha dado ninguna de las tres opciones
	 */
	protected XAdESDataObjectFormat getDofFromOptions() {
		String description = (String) options.get(ArangiClient.OPCION_DESCRIPTION);
		String mime = (String) options.get(ArangiClient.OPCION_MIME);
		String encoding = (String) options.get(ArangiClient.OPCION_ENCODING);
		if (description == null && mime == null && encoding == null) {
			return null;
		}
		return new XAdESDataObjectFormat(description, mime, encoding);
	}
}
