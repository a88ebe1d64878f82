/*
 * Contract for a project template extension: each implementation supplies its template definition.
 */
package com.evtanix.projecttemplates;

import com.beldevex.plugins.projecttemplates.PKProjectTemplateDef;

public interface IPKProjectTemplate {

	public PKProjectTemplateDef getTemplateDef();
}
