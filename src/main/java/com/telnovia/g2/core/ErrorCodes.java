package com.telnovia.g2.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The trouble codes of a trip or a point and the engine light state. Gson writes it with the trip,
 * so it keeps no Context.
 */
public class ErrorCodes {

	private List<String> errorCodeElement = new ArrayList<String>();
	private boolean engineLight = false;

	public ErrorCodes() {
	}

	/**
	 * codes may be null; codes with other characters than letters and digits are left out.
	 */
	public ErrorCodes(String[] codes, Context ctx, boolean engineLight) {
		this.engineLight = engineLight;
		if (codes != null) {
			for (String code : codes) {
				if (isLetterOrDigit(code)) {
					errorCodeElement.add(code);
				}
			}
		}
	}

	public List<String> getErrorCodeElement() {
		return errorCodeElement;
	}

	public boolean isEngineLight() {
		return engineLight;
	}

	public void setEngineLight(boolean engineLight) {
		this.engineLight = engineLight;
	}

	/**
	 * True only for a non-empty code made of letters and digits.
	 */
	public static boolean isLetterOrDigit(String code) {
		if (code == null || code.isEmpty()) {
			return false;
		}
		for (int i = 0; i < code.length(); i++) {
			if (!Character.isLetterOrDigit(code.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
