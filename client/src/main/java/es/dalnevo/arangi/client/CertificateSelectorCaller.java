/*
 * Empty interface: it declares no methods or constants, so implementing it adds no obligations.
 */
package es.dalnevo.arangi.client;

public interface CertificateSelectorCaller {
}
