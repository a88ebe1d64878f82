package com.beldevex.services.plugins.prjtemplates;

import com.evtanix.projecttemplates.IPKProjectTemplate;
import com.beldevex.files.FileDescriptor;
import com.beldevex.plugins.projecttemplates.PKProjectTemplateDef;
import com.beldevex.plugins.projecttemplates.PKProjectTemplateNodeDef;

/**
 * The basic project: issues, milestones, requirements, documentation, a forum and a folder.
 * The names are keys of PkBasicProjectTemplatesLocalization, in this package.
 */
public class PkBasicProjectTemplate implements IPKProjectTemplate {

	@Override
	public PKProjectTemplateDef getTemplateDef() {
		PKProjectTemplateDef def = new PKProjectTemplateDef();
		def.setPackageName(getClass().getPackage().getName());
		def.setNameKey("template.basic.name");
		def.setDescrKey("template.basic.descr");
		def.getNodes().add(new PKProjectTemplateNodeDef("node.issues", FileDescriptor.TYPE_ISSUES, true));
		def.getNodes().add(new PKProjectTemplateNodeDef("node.milestones", FileDescriptor.TYPE_MILESTONES, true));
		def.getNodes().add(new PKProjectTemplateNodeDef("node.requirements", FileDescriptor.TYPE_REQUIREMENTS, false));
		def.getNodes().add(new PKProjectTemplateNodeDef("node.documentation", FileDescriptor.TYPE_DOCUMENTATION, true));
		def.getNodes().add(new PKProjectTemplateNodeDef("node.forum", FileDescriptor.TYPE_FORUM, false));
		def.getNodes().add(new PKProjectTemplateNodeDef("node.folder", FileDescriptor.TYPE_FOLDER, false));
		return def;
	}
}
