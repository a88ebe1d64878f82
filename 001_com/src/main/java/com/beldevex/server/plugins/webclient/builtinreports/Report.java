/*
 * Describes the seven built-in reports using four parallel arrays, where index i in each array
 * belongs to the same report. getPackageReports exposes them as a list view. Each get(i) builds a
 * new Report from entry i of every array. It also reads that report's wiki text from a resource
 * file loaded through Report.class. Nothing is cached, so repeated gets reread the file, and the
 * arrays must keep the same length and order.
 */
package com.beldevex.server.plugins.webclient.builtinreports;

import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.utils.ApiAlgs;

import java.util.AbstractList;
import java.util.List;

public class Report {
	/**
	 * The four arrays are parallel: adding, removing or reordering an entry means changing all
	 * four in step. For example, index 3 pairs "OverdueIssues" with "Overdue Issues",
	 * overdue-issues.wiki and REP_OVERDUE_ISSUE.
	 */
	final static String[] REPORT_KEYS = new String[] {
		"CompletedLast24Hours",
		"CompletedLast7Days",
		"CompletedLast30Days",
		"OverdueIssues",
		"ShouldBeFinishedNext7days",
		"WhoIsWorkingOnWhat",
		"WillBeStartedNext7Days",		
	};
	
	final static String[] REPORT_NAMES = new String[] {
		"Completed / Last 24 Hours",
		"Completed / Last 7 Days",
		"Completed / Last 30 Days",
		"Overdue Issues",
		"Should Be Finished During Next 7 Days",
		"Who Is Working On What",
		"Will Be Started During Next 7 Days",		
	};

	/**
	 * File names that loadDescr passes to ApiAlgs.readResource, with Report.class as the anchor
	 * class.
	 */
	final static String[] REPORT_FILES = new String[] {
		"completed-last-24hrs.wiki",
		"completed-last-7days.wiki",
		"completed-last-30days.wiki",
		"overdue-issues.wiki",
		"should-be-finished-next-7-days.wiki",
		"who-is-working-on-what.wiki",
		"will-be-started-next-7-days.wiki",
	};
	
	final static SrvApiConsts.ReservedKeys[] REPORT_IDS = new SrvApiConsts.ReservedKeys[] {
		SrvApiConsts.ReservedKeys.REP_COMPLETED_LAST24_HOUR,
		SrvApiConsts.ReservedKeys.REP_COMPLETED_LAST7_DAYS,
		SrvApiConsts.ReservedKeys.REP_COMPLETED_LAST30_DAYS,
		SrvApiConsts.ReservedKeys.REP_OVERDUE_ISSUE,
		SrvApiConsts.ReservedKeys.REP_SHOULDBE_FINISHED_NEXT7_DAYS,
		SrvApiConsts.ReservedKeys.REP_WHO_IS_WORKING_ON_WHAT,
		SrvApiConsts.ReservedKeys.REP_WILL_BE_STARTED_NEXT_7DAYS,
	};
		
    SrvApiConsts.ReservedKeys m_id; 
    String m_name;
    String m_key;
    CLOBValue m_wiki;

    
    
	public Report(SrvApiConsts.ReservedKeys id, String name, String key, CLOBValue wiki) {
		super();
		m_id = id;
		m_name = name;
		m_key = key;
		m_wiki = wiki;
	}


	public static List<Report> getPackageReports() {
		// The anonymous AbstractList overrides only get and size, so the list is read-only: add
		// and set throw UnsupportedOperationException.
		return new AbstractList<Report>(){

			@Override
			public Report get(int index) {
				Report report = new Report(REPORT_IDS[index], REPORT_NAMES[index],
						REPORT_KEYS[index], loadDescr(index));
				return report;
			}

			private CLOBValue loadDescr(int index) {
				String content = ApiAlgs.readResource(Report.class, REPORT_FILES[index]);
				// The loaded text is wrapped with the content type "text/tfwiki".
				return new CLOBValue("text/tfwiki", content);
			}

			@Override
			public int size() {
				// Size comes from REPORT_KEYS alone, so a shorter companion array would make get
				// throw ArrayIndexOutOfBoundsException for the trailing indexes.
				return REPORT_KEYS.length;
			}
		
		};
	}
    
	public SrvApiConsts.ReservedKeys getId() {
		return m_id;
	}
	public String getName() {
		return m_name;
	}
	public String getKey() {
		return m_key;
	}
	public CLOBValue getWiki() {
		return m_wiki;
	}
}
