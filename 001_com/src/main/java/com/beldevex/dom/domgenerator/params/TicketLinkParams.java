/*
 * Turns a link tag into a TicketLink: the start tag opens the element, and the content is split
 * into an optional caption and a target whose form picks the link type and stored value.
 */
package com.beldevex.dom.domgenerator.params;

import com.beldevex.document.elements.TicketLink;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

public class TicketLinkParams extends DOMGeneratorParams {
    private final static String REGEX_URL = "www.";
    private final static String REGEX_PR = "http://|ftp://|https://";
    private final static String REGEX_EMAIL = "@";
    
    @Override
    public void doStartTag(IDOMGeneratorContext context) {
        context.openElement(new TicketLink());
    }
    
    /**
     * True when the text has a '^' and the part before the first '^' is empty or parses as a long,
     * e.g. "12^a.txt" or "^a.txt"; "x^a" gives false.
     */
    private static boolean isAttachmentLink(String link) {
        if (link.contains("^")) {
            String idStr = link.substring(0, link.indexOf('^'));
            if ("".equals(idStr))
                return true;
            try {
                Long.parseLong(idStr);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void doContent(IDOMGeneratorContext context) {
        TicketLink link = (TicketLink)context.getElement();
        String url = context.getContent().trim();
        // Splits at the last '|', so "A|B|c" gives caption "A|B" and target "c"; trimming came
        // before, so neither part is trimmed itself.
        if (url.indexOf('|') > -1) {
            int i = url.lastIndexOf('|');
            link.setCaption(url.substring(0,i));
            url = url.substring(i+1);
        }
        int l = url.length();
        if (isAttachmentLink(url)) {
            link.setType(3);
            link.setLink(url.substring(url.indexOf('^')+1));
            link.setAttFileId(url.substring(0, url.indexOf('^')));
        } else if (l > 0 && url.charAt(0) == '$') {
            link.setType(2);
            link.setLink(url.substring(1));
        } else {
            //определяем тип ссылки
            if ((url.replaceFirst(REGEX_EMAIL,"").length() >= l) && 
                (url.replaceFirst(REGEX_URL,"").length() >= l) && 
                (url.replaceFirst(REGEX_PR,"").length() >= l)) {
                // Reached when none of the three patterns matched, since replaceFirst shortens the
                // text only on a match and an unchanged length means no match.
                link.setType(0);
                link.setLink(url);
            }
            else {
                link.setType(1);
                if ((url.replaceFirst(REGEX_PR,"").length() == l) && 
                        (url.replaceFirst(REGEX_EMAIL,"").length() == l))
                    url = "http://".concat(url);
                link.setLink(url);
            }
        }
    }

}
