package com.evtanix.projects;

/**
 * Recordset cookie definition
 * "My team and groups" projects list has custom configuration
 *
 */
public class CDMyTeamAndGroupProjects {
}
