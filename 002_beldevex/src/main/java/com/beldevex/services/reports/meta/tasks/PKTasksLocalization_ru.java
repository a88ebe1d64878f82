/*
 * Empty PKLocalization subclass with the _ru suffix, also registered by PkTasksPlugin.
 */
package com.beldevex.services.reports.meta.tasks;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class PKTasksLocalization_ru  extends PKLocalization {
}
