package es.dalnevo.arangi.client;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.client.exception.SignatureCancelledByUserException;
import es.dalnevo.arangi.client.util.I18n;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Clase que gestiona la muestra de una lista de firmas para que el usuario 
 * pueda seleccionar el deseado.
 *
 */
public class SignatureSelector {

	Logger logger = Logger.getLogger(SignatureSelector.class);
	I18n i18n;
	ISignature signatureObject;
		  
	/**
	 * Constructor.
	 * @param i18nObject Textos de la aplicación
	 * @param param_signatureObject Objeto firma del que se obtienen los firmantes
	 */
	public SignatureSelector(I18n i18nObject, ISignature param_signatureObject) {
		super();
		this.i18n = i18nObject;
		this.signatureObject = param_signatureObject;
	}

	/**
	 * Obtiene el certificado de la firma desde la que se desea contrafirmar.
	 * Si sólo hay una firma se devuelve directamente; si no, el usuario la elige.
	 * 
	 * @return Certificado de la firma elegida, o null si no se encuentra
	 * @throws SignatureCancelledByUserException Si el usuario cancela la selección
	 */
	public Certificate getCertificateSignature() throws SignatureCancelledByUserException 
	{
		logger.info("[SignatureSelector.getCertificateSignature]::Entrada");
		
		// Obtener todos los certificados de las firmas
		Certificate[] arrayCertificates = signatureObject.getCertificates();
		logger.info("[SignatureSelector.getCertificateSignature]::El objeto contiene "+arrayCertificates.length+ " firmas");
		
		// Exactly one signature skips the dialog. With no signatures, the list is shown empty.
		if (arrayCertificates.length==1)
			return arrayCertificates[0];
		
		String[] arrayEtiquetasCertificados = new String[arrayCertificates.length];
		
		for (int i=0; i<arrayCertificates.length; i++)
		{
			//Obtenemos el commonName del certificado
			arrayEtiquetasCertificados[i] = arrayCertificates[i].getCommonName();
		}

		String etiquetaCertificadoElegido = null;
		
		// Loops until a name is chosen or cancelling is confirmed. NO, or closing the confirmation
		// dialog, shows the list again.
		while(true)
		{
			//Mostramos la lista dinámica
			etiquetaCertificadoElegido = (String)JOptionPane.showInputDialog(null,
																				   i18n.getString("texto.seleccione.lista.contrafirmar"), 
																				   i18n.getString("titulo.elegir.certificado.contrafirmar"),
																				   JOptionPane.PLAIN_MESSAGE,
																				   null,
																				   arrayEtiquetasCertificados,
																				   null);

			logger.debug("[SignatureSelector.getCertificateSignature]::El certificado elegido ha sido: " + etiquetaCertificadoElegido);
			
			//Si se acepta recuperamos el certificado seleccionado
			if(etiquetaCertificadoElegido!=null)
			{
				break;
			}
			else
			{
				//Verificamos si realmente desea cancelar la firma
				int opcion = JOptionPane.showConfirmDialog(null,i18n.getString("pregunta.no.elegido.certificado"),
																		 i18n.getString("pregunta.no.elegido.certificado"),
																		 JOptionPane.YES_NO_OPTION);
				
				if(opcion==JOptionPane.YES_OPTION) //El usuario no desea elegir un certificado y se cancela la firma
				{
					logger.debug("[SignatureSelector.getCertificateSignature]::El usuario no desea elegir un certificado y continuar con la firma");
					throw new SignatureCancelledByUserException(i18n.getString("error.usuario.cancela.firma"));
				}					
			}
		}
		
		//Enviamos el certificado asociado al commonName elegido por el usuario
		for (int i=0; i<arrayCertificates.length; i++)
		{
			if (arrayEtiquetasCertificados[i].equals(etiquetaCertificadoElegido))
				return arrayCertificates[i];
		}
		
		// Reached only if the chosen text matches no label. The caller receives null.
		logger.debug("[SignatureSelector.getCertificateSignature]::La etiqueta del usuario no coindice con ninguna de la lista");
		return null;
	}

	

	
}
