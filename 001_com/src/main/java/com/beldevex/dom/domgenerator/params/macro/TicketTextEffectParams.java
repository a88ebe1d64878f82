/*
 * Opens a TicketTextEffect whose effect number comes from the tag name of the current markup.
 */
package com.beldevex.dom.domgenerator.params.macro;

import com.beldevex.document.elements.TicketTextEffect;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

public class TicketTextEffectParams extends DOMGeneratorParams {
    @Override
    public void doStartMacro(IDOMGeneratorContext context) {
        context.openElement(new TicketTextEffect(getTextEffect(context)));
    }

    /**
     * Maps "*" to 0, "_" to 1, "+" to 2, "~" to 3 and "^" to 4; any other tag, such as "-", gives
     * 5.
     */
    private int getTextEffect(IDOMGeneratorContext context) {
        String tag = context.seeTagName();
        if (tag.equals("*"))
            return 0;
        if (tag.equals("_"))
            return 1;
        if (tag.equals("+"))
            return 2;
        if (tag.equals("~"))
            return 3;
        if (tag.equals("^"))
            return 4;
        return 5;
    }
}
