/*
 * Empty PKLocalization subclass that PkTasksPlugin registers as a localization extension.
 */
package com.beldevex.services.reports.meta.tasks;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class PKTasksLocalization extends PKLocalization {
}
