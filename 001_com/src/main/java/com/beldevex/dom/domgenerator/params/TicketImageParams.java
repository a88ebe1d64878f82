/*
 * Builds a TicketImage element: the start tag opens a new image in the generator context, and the
 * tag's content is then parsed by WikiParserUtils into that image's settings.
 */
package com.beldevex.dom.domgenerator.params;

import com.beldevex.document.elements.TicketImage;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;
import com.beldevex.wiki.WikiParserUtils;

public class TicketImageParams extends DOMGeneratorParams {
    @Override
    public void doStartTag(IDOMGeneratorContext context) {
        context.openElement(new TicketImage());
    }
    @Override
    public void doContent(IDOMGeneratorContext context) {
        TicketImage image = (TicketImage)context.getElement();
        WikiParserUtils.setTicketImageParams(image, context.getContent());
    }

}
