/*
 * Builds a TicketText element: the start tag opens a new text element in the context, and the
 * tag's content is stored on it unchanged as its text.
 */
package com.beldevex.dom.domgenerator.params;

import com.beldevex.document.elements.TicketText;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

public class TicketTextParams extends DOMGeneratorParams {
    @Override
    public void doStartTag(IDOMGeneratorContext context) {
        context.openElement(new TicketText());
    }
    @Override
    public void doContent(IDOMGeneratorContext context) {
        TicketText t = (TicketText)context.getElement();
        t.setText(context.getContent());
    }

}
