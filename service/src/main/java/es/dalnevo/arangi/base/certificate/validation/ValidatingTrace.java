package es.dalnevo.arangi.base.certificate.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Traza de la validación de un certificado: cada paso realizado y su resultado.
 */
public class ValidatingTrace {

	List<String> steps = new ArrayList<String>();

	/**
	 * Añade un paso a la traza.
	 * 
	 * @param step descripción del paso y su resultado
	 */
	public void addStep(String step) {
		steps.add(step);
	}

	/**
	 * @return los pasos de la traza, en orden
	 */
	public List<String> getSteps() {
		return steps;
	}

	@Override
	public String toString() {
		return String.join("\n", steps);
	}
}
