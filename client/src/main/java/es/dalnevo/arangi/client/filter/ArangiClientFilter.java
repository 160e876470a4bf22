/*
 * Decides whether a certificate passes a key-usage check and three lists of text rules, for
 * subject DN, issuer DN and serial number. Rules are appended through the add methods before
 * matchFilter is called. matchFilter then runs the key-usage check and each list in turn, stopping
 * at the first failure. filterText tests each list: an empty list accepts everything, otherwise at
 * least one rule must match. The four keystore flags are only stored and returned here and play no
 * part in matching.
 */
package es.dalnevo.arangi.client.filter;

import es.dalnevo.arangi.base.certificate.Certificate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class permits to filter certificates to show.
 *
 */
public class ArangiClientFilter {
	
	Logger logger = Logger.getLogger(ArangiClientFilter.class);
	
	/**
	 * Keystore flags start true and are not consulted by matchFilter.
	 */
	boolean mozillaKeystore = true;
	
	boolean iExplorerKeystore = true;
	
	boolean appleKeystore = true;
	
	boolean pkcs11Keystore = true;
	
	/**
	 * Each entry is one rule: comma-separated substrings that must all occur in the text being
	 * checked.
	 */
	List<String> subjectDNFilter = new ArrayList<String>();
	
	List<String> issuerDNFilter = new ArrayList<String>();
	
	List<String> serialNumberFilter = new ArrayList<String>();
	
	/**
	 * False by default, so only certificates with the digital-signature or non-repudiation key
	 * usage pass unless this is set to true.
	 */
	boolean allKeyUsages = false;
	
	public boolean matchFilter (Certificate certificate) {
		
		// A null certificate never matches.
		if (certificate == null) {
			return false;
		}
		
		logger.info("[ArangiClientFilter.filter]::matchFilter::" + certificate.getCommonName());
		
		// First filter key usage if it needed
		if (!allKeyUsages) {
			logger.debug("[ArangiClientFilter.filter]::Filtrando sólo los certificados de firma");
			if (!certificate.isKeyUsageDigitalSignature() && !certificate.isKeyUsageNonRepudiation()) {
				logger.debug("[ArangiClientFilter.filter]::No es un certificado de firma");
				return false;
			}
		}
		
		// Filter by subject DN
		logger.debug("[ArangiClientFilter.filter]::Filtrando por Subject DN: " + subjectDNFilter);
		// Lists are combined with AND: failing any one list rejects the certificate, and later
		// lists are not checked.
		if (!filterText(subjectDNFilter, certificate.getSubjectDN())) {
			return false;
		}
		
		// Filter by issuer DN
		logger.debug("[ArangiClientFilter.filter]::Filtrando por Issuer DN: " + issuerDNFilter);
		if (!filterText(issuerDNFilter, certificate.getIssuerDN())) {
			return false;
		}
		
		// Filter by serial number
		logger.debug("[ArangiClientFilter.filter]::Filtrando por Número de Serie: " + serialNumberFilter);
		if (!filterText(serialNumberFilter, certificate.getSerialNumber())) {
			return false;
		}
		
		// Pass all filters
		logger.debug("[ArangiClientFilter.filter]::El certificado '" + certificate.getCommonName() + "' ha pasado todos los filtros");
		return true;
		
	}

	/**
	 * Returns true when the list is empty or when any rule matches; a rule matches when every
	 * comma-separated token is a case-sensitive substring of the text. Example: rule
	 * 'CN=User1,C=ES' against 'CN=User1 Test,O=Org1,C=ES' matches. 'CN=User1, C=ES' does not
	 * match, because the token ' C=ES' keeps its leading space.
	 */
	private boolean filterText (List<String> filtro, String textoAFiltrar) {
		
		if (!filtro.isEmpty()) {
			boolean filtroTotalPasado = false;
			Iterator<String> iterator = filtro.iterator();
			while (iterator.hasNext()) {
				String rule = iterator.next();
				logger.debug("[ArangiClientFilter.filterText]::Filtrando por: " + rule);
				boolean filtroPasado = true;
				// A rule with no tokens, such as an empty string or only commas, leaves
				// filtroPasado true and so matches any text.
				StringTokenizer st = new StringTokenizer(rule, ",");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (textoAFiltrar.indexOf(token) == -1) {
						filtroPasado = false;
						break;
					}
				}
				if (filtroPasado == true) {
					logger.debug("[ArangiClientFilter.filterText]::Hace match con la regla: " + rule);
					filtroTotalPasado = true;
					// The first matching rule is enough; the remaining rules are skipped.
					break;
				}
				else {
					logger.debug("[ArangiClientFilter.filterText]::No hace match con la regla: " + rule);
				}
			}
			
			if (!filtroTotalPasado) {
				return false;
			}
			else {
				return true;
			}
		}
		else {
			return true;
		}
		
	}
	
	public void addSubjectDNFilterRule (String rule) {
		subjectDNFilter.add(rule);
	}
	
	public void addIssuerDNFilterRule (String rule) {
		issuerDNFilter.add(rule);
	}
	
	public void addSerialNumberFilterRule (String rule) {
		serialNumberFilter.add(rule);
	}
	
	public void setAllKeyUsages (boolean allKeyUsages) {
		this.allKeyUsages = allKeyUsages;
	}

	public boolean isiExplorerKeystore() {
		return iExplorerKeystore;
	}

	public void setIExplorerKeystore(boolean explorerKeystore) {
		iExplorerKeystore = explorerKeystore;
	}

	public boolean isPkcs11Keystore() {
		return pkcs11Keystore;
	}

	public boolean isAppleKeystore() {
		return appleKeystore;
	}

	public void setAppleKeystore(boolean appleKeystore) {
		this.appleKeystore = appleKeystore;
	}

	public void setPkcs11Keystore(boolean pkcs11Keystore) {
		this.pkcs11Keystore = pkcs11Keystore;
	}

	public boolean isMozillaKeystore() {
		return mozillaKeystore;
	}

	public void setMozillaKeystore(boolean mozillaKeystore) {
		this.mozillaKeystore = mozillaKeystore;
	}
	
}
