package com.sydalia.shared.ddml;

import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Reads the use-regular-expression registry flag once. The singleton keeps that value for the life
 * of the JVM.
 */
public class ParametersLoader {

	private static final String FILE_URL = "registry/products/pw/ddml/parameters/" + "use-regular-expression";
	private static final String USE_REGULAR_EXPRESSION = "use-regular-expression";
	private static ParametersLoader prm = null;

	private boolean useRE = true;

	private ParametersLoader() {

		try {
			RegistryRequestBuilder rrb = new RegistryRequestBuilder("products/dbms/files/tmp/ddml_parameters_loader.backup");
			// The request id 2 must match the one passed to getResponse.
			rrb.addGet(2, FILE_URL);

			RegistryResponseHandler rh = rrb.sendRequestToFocal();
			Element response = rh.getResponse(2);

			response = response.getChild(USE_REGULAR_EXPRESSION);

			// Only the text "false", in any case, disables regular expressions. A missing element
			// or a failed request leaves useRE true.
			if (EnhancedString.lower(response.getText()).equals("false")) {
				useRE = false;
			} else {
				useRE = true;
			}

		} catch (Exception e) {
			//if for some reason there was an error, do NOT stop regular expressions
			//the purpose of this boolean is only to STOP the efforts not to give it a try
		}
	}

    public static synchronized ParametersLoader getInstance() {
    	if (null == prm) {
    		prm = new ParametersLoader();
    	}

        return prm;
    }

    public boolean shouldUseRE() {
    	return this.useRE;
    }
}
