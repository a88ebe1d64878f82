/*
 * Builds a TicketJson element: the macro start requires a name parameter and opens the element
 * only when it is present, throwing EWikiError otherwise, and the macro content is stored as the
 * element's code.
 */
package com.beldevex.dom.domgenerator.params.macro;

import com.beldevex.document.elements.TicketJson;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;
import com.beldevex.wiki.WikiMacroParams;

public class TicketJsonParams extends DOMGeneratorParams {

	@Override
	public void doStartMacro(IDOMGeneratorContext context) throws EWikiError {
        TicketJson json = new TicketJson();
        if (context.getParam(WikiMacroParams.NAME) != null) {
            json.setName(context.getParam(WikiMacroParams.NAME));
            context.openElement(json);
        } else {
            throw new EWikiError("JSON name not specified");
        }

	}
	@Override
	public void doContent(IDOMGeneratorContext context) {
        // Reads back the element opened in doStartMacro.
        TicketJson json = (TicketJson)context.getElement();
        json.setCode(context.getContent());
	}


}
