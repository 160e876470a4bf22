package es.dalnevo.arangi.base.certificate.validation.service;

/**
 * Resultado de un servicio de validación de certificados.
 */
public class CertificateValidationServiceResult {
}
