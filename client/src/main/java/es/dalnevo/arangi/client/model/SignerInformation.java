/*
 * Flattens a certificate object into plain string fields by testing its runtime type against
 * several certificate classes and copying the values each class offers. Person certificates supply
 * name, NIF and email, and the two employee-style subtypes add position, entity and identifier
 * data. Entity, application and seal certificates fill their own subsets. tipoCertificado records
 * a dotted key naming the detected kind, falling back to an unknown key when no branch sets it.
 * Fields a branch does not touch stay null, and any field can later be replaced through its
 * setter.
 */
package es.dalnevo.arangi.client.model;

import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.certificate.CertificadoAplicacion;
import es.dalnevo.arangi.certificate.CertificadoCiudadano;
import es.dalnevo.arangi.certificate.CertificadoDNIe;
import es.dalnevo.arangi.certificate.CertificadoEmpleadoPublico;
import es.dalnevo.arangi.certificate.CertificadoEntidad;
import es.dalnevo.arangi.certificate.CertificadoPersona;
import es.dalnevo.arangi.certificate.CertificadoPertenenciaEmpresa;
import es.dalnevo.arangi.certificate.CertificadoSello;

public class SignerInformation {
	
	/**
	 * Dotted key naming the certificate kind; it is not null once the constructor finishes,
	 * because a fallback key is assigned at the end.
	 */
	String tipoCertificado;

	String nif;
	
	String name;
	
	String email;
	
	String position;
	
	String cif;
	
	String entity;
	
	String organizationalUnit;
	
	/**
	 * Holds the NRP for CertificadoEmpleadoPublico or the ID number for
	 * CertificadoPertenenciaEmpresa.
	 */
	String nrpnip;
	
	/**
	 * For entity certificates this holds the agent's name; for application certificates it holds
	 * the responsible person's name.
	 */
	String agentName;
	
	String agentNIF;

	/**
	 * The type checks are separate if statements rather than an else-if chain. An object matching
	 * several classes therefore passes through every matching branch, and the last branch to
	 * assign tipoCertificado or a shared field decides its value.
	 */
	public SignerInformation (ValidateCertificate valCert) {
			
		// Datos certificado personal
		if (valCert instanceof CertificadoPersona) {
			CertificadoPersona certificate = (CertificadoPersona) valCert;
			// Name and surnames are joined with one space, e.g. 'User' and 'One Two' give 'User
			// One Two'.
			this.name = certificate.getName() + " " + certificate.getSurnames();
			this.nif = certificate.getNIF();
			this.email = certificate.getEmail();
			// Certificado Empleado Público
			if (certificate instanceof CertificadoEmpleadoPublico) {
				CertificadoEmpleadoPublico certificadoEP = (CertificadoEmpleadoPublico) certificate;
				this.tipoCertificado = "certificado.tipo.ep";
				this.position = certificadoEP.getPosition();
				this.cif = certificadoEP.getEntityCIF();
				this.entity = certificadoEP.getEntityName();
				// These two fields are copied only when present, so otherwise they remain null.
				if (certificadoEP.getOrganizationalUnit() != null) {
					this.organizationalUnit = certificadoEP.getOrganizationalUnit();
				}
				if (certificadoEP.getNRP() != null) {
					this.nrpnip = certificadoEP.getNRP();
				}
			}
			// Certificado Pertenencia Empresa
			if (certificate instanceof CertificadoPertenenciaEmpresa) {
				CertificadoPertenenciaEmpresa certificadoPE = (CertificadoPertenenciaEmpresa) certificate;
				this.tipoCertificado = "certificado.tipo.pe";
				this.position = certificadoPE.getPosition();
				this.cif = certificadoPE.getEntityCIF();
				this.entity = certificadoPE.getEntityName();
				if (certificadoPE.getOrganizationalUnit() != null) {
					this.organizationalUnit = certificadoPE.getOrganizationalUnit();
				}
				if (certificadoPE.getIDNumber() != null) {
					this.nrpnip = certificadoPE.getIDNumber();
				}
			}
			// Certificado Ciudadano
			if (certificate instanceof CertificadoCiudadano) {
				// The citizen and DNIe branches only set the kind; the personal data above is
				// already filled.
				this.tipoCertificado = "certificado.tipo.ciudadano";
			}
			// Certificado DNIe
			if (certificate instanceof CertificadoDNIe) {
				tipoCertificado = "certificado.tipo.dnie";
			}
		}
		
		// Datos certificado entidad
		if (valCert instanceof CertificadoEntidad) {
			CertificadoEntidad certificate = (CertificadoEntidad) valCert;
			this.tipoCertificado = "certificado.tipo.entidad";
			this.name = certificate.getName();
			this.cif = certificate.getCIF();
			this.email = certificate.getEmail();
			// The agent's given name and surnames are joined the same way as the person name
			// above.
			this.agentName = certificate.getAgentName() + " " + certificate.getAgentSurnames();
			this.agentNIF = certificate.getAgentNIF();
		}
		
		// Datos certificado aplicacion
		if (valCert instanceof CertificadoAplicacion) {
			CertificadoAplicacion certificate = (CertificadoAplicacion) valCert;
			this.tipoCertificado = "certificado.tipo.aplicacion";
			this.name = certificate.getName();
			this.agentName = certificate.getResponsibleName() + " " + certificate.getResponsibleSurnames();
			this.email = certificate.getEmail();
		}
		
		// Datos certificado sello
		if (valCert instanceof CertificadoSello) {
			CertificadoSello certificate = (CertificadoSello) valCert;
			this.tipoCertificado = "certificado.tipo.sello";
			this.name = certificate.getName();
			// For seals the entity NIF is stored in cif and the entity name in entity.
			this.cif = certificate.getEntityNIF();
			this.entity = certificate.getEntityName();
			this.email = certificate.getEmail();
		}
		
		// Fallback when no branch recognised the type, e.g. an object that matches none of the
		// classes above, so callers always get a kind key.
		if (tipoCertificado == null) {
			tipoCertificado = "certificado.tipo.desconocido";
		}
		
	}
	
	public String getNif() {
		return nif;
	}

	public void setNif(String nif) {
		this.nif = nif;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getCif() {
		return cif;
	}

	public void setCif(String cif) {
		this.cif = cif;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}

	public String getNrpnip() {
		return nrpnip;
	}

	public void setNrpnip(String nrpnip) {
		this.nrpnip = nrpnip;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getAgentNIF() {
		return agentNIF;
	}

	public void setAgentNIF(String agentNIF) {
		this.agentNIF = agentNIF;
	}

	public String getTipoCertificado() {
		return tipoCertificado;
	}

	public void setTipoCertificado(String tipoCertificado) {
		this.tipoCertificado = tipoCertificado;
	}

}
