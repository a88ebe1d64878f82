/*
 * Builds a TicketCode element: the macro start opens it with the lang parameter as its language,
 * or "common" when that parameter is absent, and the macro content becomes its text.
 */
package com.beldevex.dom.domgenerator.params.macro;

import com.beldevex.document.elements.TicketCode;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;
import com.beldevex.wiki.WikiMacroParams;

public class TicketCodeParams extends DOMGeneratorParams {

	@Override
	public void doStartMacro(IDOMGeneratorContext context) throws EWikiError {
        TicketCode code = new TicketCode();
        if (context.getParam(WikiMacroParams.LANG)!=null)
            code.setLang(context.getParam(WikiMacroParams.LANG));
        else
            code.setLang("common");
        context.openElement(code);

	}
	@Override
	public void doContent(IDOMGeneratorContext context) {
        // Relies on the element opened in doStartMacro still being the current one.
        TicketCode code = (TicketCode)context.getElement();
        code.setText(context.getContent());

	}


}
