/*
 * One localization of a workflow: a language, a country and text that WFPLocalizationHelper parses
 * as localization file content. All three start as empty strings, and the validator rules require
 * each to have a value.
 */
package com.evtanix.wfp.intf;

import com.evtanix.wfp.validation.OVRuleMHV;
import com.evtanix.wfp.validation.OVValidator;

public class WFPLocalization {
    
    /**
     * Empty defaults matter: WFPLocalizationHelper adds a language or country annotation only when
     * it is non-empty.
     */
    private String m_language="";
    private String m_country="";
    private String m_text="";
    
    public static void addRules(OVValidator v) {
    	Class cls = WFPLocalization.class; 
    	v.addRule(cls, "language", new OVRuleMHV());
    	v.addRule(cls, "country", new OVRuleMHV());
    	v.addRule(cls, "text", new OVRuleMHV());
    }
    
    public void setLanguage(String language) {
        m_language = language;
    }
    public String getLanguage() {
        return m_language;
    }
    
    public void setCountry(String country) {
        m_country = country;
    }
    public String getCountry() {
        return m_country;
    }
    
    public void setText(String text) {
        m_text = text;
    }
    public String getText() {
        return m_text;
    }
}
