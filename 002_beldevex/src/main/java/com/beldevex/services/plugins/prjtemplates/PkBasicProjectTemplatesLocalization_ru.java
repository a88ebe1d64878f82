package com.beldevex.services.plugins.prjtemplates;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

/**
 * Russian texts of the basic project template; keys as in PkBasicProjectTemplatesLocalization.
 */
public class PkBasicProjectTemplatesLocalization_ru extends PKLocalization {

	protected PkBasicProjectTemplatesLocalization_ru() {
		put("template.basic.name", "Базовый проект");
		put("template.basic.descr", "Проект с задачами, этапами, требованиями, документацией, форумом и папкой");
		put("node.issues", "Задачи");
		put("node.milestones", "Этапы");
		put("node.requirements", "Требования");
		put("node.documentation", "Документация");
		put("node.forum", "Форум");
		put("node.folder", "Файлы");
	}

}
