package com.beldevex.services.plugins.prjtemplates;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

/**
 * English texts of the basic project template.
 */
public class PkBasicProjectTemplatesLocalization extends PKLocalization {

	protected PkBasicProjectTemplatesLocalization() {
		put("template.basic.name", "Basic project");
		put("template.basic.descr", "A project with issues, milestones, requirements, documentation, a forum and a folder");
		put("node.issues", "Issues");
		put("node.milestones", "Milestones");
		put("node.requirements", "Requirements");
		put("node.documentation", "Documentation");
		put("node.forum", "Forum");
		put("node.folder", "Files");
	}

}
