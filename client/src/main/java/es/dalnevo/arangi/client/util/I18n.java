package es.dalnevo.arangi.client.util;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Clase de utilidades para l18n del cliente de firma Arangí.
 * <p/>
 * Requiere de un fichero arangi_client.properties en el classpath del cliente de firma
 * Arangí que contendrá los mensajes y templates i18n
 */
public class I18n {

    private PropertyResourceBundle bundle;

    /**
     * Constructor. Obtiene el bundle para el locale indicado
     *
     * @param locale
     */
    public I18n(Locale locale) {

        // getBundle throws MissingResourceException when no arangi_client bundle exists for the
        // locale or its fallbacks. The cast fails if the bundle found is class-based rather than a
        // properties file.
        bundle = (PropertyResourceBundle) ResourceBundle.getBundle("arangi_client", locale);
    }

    /**
     * Devuelve el mensaje asociado al identificador proporcionado
     *
     * @param key
     * @return
     */
    public String getString(String key) {
        return bundle.getString(key);
    }

    /**
     * Devuelve el mensaje asociado al identificador proporcionado con el valor
     * de la variable indicado en el mensaje
     *
     * @param key
     * @return
     */
    public String getString(String key, Object param) {

        String mensaje = bundle.getString(key);
        String sParam = param == null ? "" : param.toString();

        // Every "{0}" is replaced, and a null param becomes empty text. For example, "Error in
        // {0}" with "pdf" gives "Error in pdf". A missing key throws MissingResourceException from
        // getString.
        return mensaje.replace("{0}", sParam);
    }
}
