package es.dalnevo.arangi.base.certificate.validation.service;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.exception.certificate.validation.ServiceException;
import es.dalnevo.arangi.base.exception.certificate.validation.ServiceNotFoundException;

import java.util.Map;

/**
 * Interfaz para los diferentes servicios de validación
 */

public interface CertificateValidationService {

	/**
	 * @param certificate Certificado a validar.
	 * @param params Parámetros de configuración
	 * @return CertificateValidationServiceResult El resultado de la validación.
	 *
	 * @throws ServiceNotFoundException Cuando no existe el certificado en el servicio.
	 * @throws ServiceException Errores producidos por el servicio de validación.
	 *
	 * @see CertificateValidationServiceResult
	 * @see ServiceException
	 * @see ServiceNotFoundException
	 */
	
	CertificateValidationServiceResult validate(Certificate certificate, Map<String,Object>params)
			throws ServiceException, ServiceNotFoundException;

}
