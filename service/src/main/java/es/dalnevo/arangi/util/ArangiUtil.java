package es.dalnevo.arangi.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utilidades de Arangí para los certificados de sus CAs.
 */
public class ArangiUtil {

	static Logger logger = Logger.getLogger(ArangiUtil.class);

	/**
	 * Recurso con los certificados de las CAs de confianza (PEM)
	 */
	private static final String CA_LIST_RESOURCE = "es/dalnevo/arangi/util/ca-list.pem";

	private static List<X509Certificate> caList;

	/**
	 * Obtiene los certificados de las CAs de confianza de Arangí. La lista se carga
	 * una vez y no puede modificarse.
	 * 
	 * @return los certificados de CA
	 */
	public static synchronized List<X509Certificate> getACCVCaList() {
		if (caList == null) {
			List<X509Certificate> list = new ArrayList<X509Certificate>();
			try (InputStream is = ArangiUtil.class.getClassLoader().getResourceAsStream(CA_LIST_RESOURCE)) {
				for (java.security.cert.Certificate certificate : 
						CertificateFactory.getInstance("X.509").generateCertificates(is)) {
					list.add((X509Certificate) certificate);
				}
			} catch (IOException | CertificateException | RuntimeException e) {
				logger.error("[ArangiUtil.getACCVCaList]::No se puede cargar la lista de CAs " + CA_LIST_RESOURCE, e);
			}
			caList = Collections.unmodifiableList(list);
		}
		return caList;
	}
}
