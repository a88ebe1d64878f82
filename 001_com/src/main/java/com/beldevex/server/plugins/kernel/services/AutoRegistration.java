/*
 * Periodically turns pending registration requests into confirmation mails. Each cycle queries the
 * registration requests under the root whose userCreated column is still null. It marks each one
 * by setting that column to 0 and queues a mail to the requester's address. The body is rendered
 * once in the requester's stored locale and once with the empty locale, and both are sent unless
 * they match. A transaction context is pushed in initCycle, committed in commitCycle and popped in
 * finitCycle.
 */
package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.plugins.kernel.files.FTProjectRoot;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.Locale;

public class AutoRegistration extends SysService {
	
	public static final String BODY_SEPARATOR = "\n\n---------------------------------------------\n\n";
	
	@Override
	public int getCyclePauseMs() {
		// Returns 60000 ms, which is one minute.
		return 60000;
	}
	
	@Override
	public void init() {
		super.init();
		ApiAlgs.getLog(this).trace("Hi, users");
	}

	@Override
	public void finitCycle() {
		ISrvSmartTranFactory.Helper.pop();
	}
	
	@Override
	public void initCycle() {
		ISrvSmartTranFactory.Helper.push();
	}

	/**
	 * Views the FTRegistrationRequest children of the reserved root, selecting id, email, name,
	 * salt, language and country. The null where-value limits the result to requests whose
	 * userCreated is unset.
	 */
	public static LongListResponse queryNewUsers()
	{
		IFileApi.IGeneral fapi = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
		CollectionViewRequest req = new CollectionViewRequest();
		req.setTarget(FTProjectRoot.FTRegistrationRequest.class.getName());
		req.setParentId(SrvApiConsts.ReservedKeys.ROOT.getKey());
		req.getColumns().add(TFile.id.getName());
		req.getColumns().add(FTProjectRoot.FTRegistrationRequest.rremail.getName());
		req.getColumns().add(FTProjectRoot.FTRegistrationRequest.rrname.getName());
		req.getColumns().add(FTProjectRoot.FTRegistrationRequest.rrsalt.getName());
		req.getColumns().add(FTProjectRoot.FTRegistrationRequest.locLanguage.getName());
		req.getColumns().add(FTProjectRoot.FTRegistrationRequest.locCountry.getName());
		req.getWhere().put(FTProjectRoot.FTRegistrationRequest.userCreated.getName(), null);		
		return fapi.view(req);
	}
	
        String nullToEmptyString(String src) {
            return null == src ? "" : src;
        }
        
	@Override
	public void doCycle() {
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);

		LongListResponse res = queryNewUsers();
		// With nothing pending, the cycle returns before committing or queuing any mail.
		if(0 == res.getValues().size())
			return;
		
		ISrvSmartTranFactory.Helper.commitAndStartTran();
		
		// The response holds its cells row after row, so the row count is the number of values
		// divided by the number of columns. For example, 12 values over 6 columns give 2 rows.
		int nrows = res.getValues().size()/res.colNames().size();
		for(int i = 0; i < nrows; ++i)
		{
			long id = (Long)res.getCell(i, TFile.id);
			// Setting userCreated to 0 takes the request out of later queryNewUsers results once
			// committed, so the same request is not mailed again.
			gen.updateFile(id, FTProjectRoot.FTRegistrationRequest.userCreated, 0);
			
			Mailer.UTF8SimpleMessage msg = new Mailer.UTF8SimpleMessage();
			msg.to  = new String[]{(String) res.getCell(i, FTProjectRoot.FTRegistrationRequest.rremail)};
			msg.from = Mailer.getServerEmailAddress();
			
                        msg.subject = AutoRegistrationMessages.getConfirmationSubjectForEmptyLocale();
                      
                        String body_msg_default = null;
                        String body_msg = null;
                        {
                            String userName = (String) res.getCell(i, FTProjectRoot.FTRegistrationRequest.rrname);
                            String salt = (String) res.getCell(i, FTProjectRoot.FTRegistrationRequest.rrsalt);
                            
                            // The default body is rendered under the empty locale. The finally
                            // block pops the locale even if rendering throws, which keeps the
                            // locale stack balanced.
                            IServerBundleCache.Helper.pushEmptyLocale();
                            try{
                              body_msg_default = AutoRegistrationMessages.getConfirmationBody(userName, id, salt, msg.to[0]);
                            } finally{
                              IServerBundleCache.Helper.popLocale();
                            }
                            
                            
                            // A missing language or country becomes an empty string because
                            // Locale's constructor rejects null. For example, language "de" with
                            // no country gives Locale("de", "").
                            String lang = nullToEmptyString(
                                    (String) res.getCell(i, FTProjectRoot.FTRegistrationRequest.locLanguage)
                                    );
                            
                            String cntry = nullToEmptyString(
                                    (String) res.getCell(i, FTProjectRoot.FTRegistrationRequest.locCountry)
                                    );
                            
                            Locale loc = new Locale(lang, cntry);
                            IServerBundleCache.Helper.pushLocale(loc);
                            try{
                              body_msg = AutoRegistrationMessages.getConfirmationBody(userName, id, salt, msg.to[0]);
                            } finally{
                              IServerBundleCache.Helper.popLocale();
                            }
                        }
                        // If the localized text equals the default, one copy is sent. Otherwise
                        // the localized body comes first, then a dashed separator, then the
                        // default body.
                        if(body_msg.equals(body_msg_default))
                            msg.text = body_msg;
                        else
                            msg.text = body_msg + "\n\n" + "---------------------------------------------" +"\n\n" + body_msg_default;
			
			IDbQueueFactory.Helper.getQueue(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey()).put(msg);
			
		}
		
	}

	@Override
	public void commitCycle() {
		ISrvSmartTranFactory.Helper.commit();
		super.commitCycle();
	}

	@Override
	public void finit() {
		ApiAlgs.getLog(this).trace("Bye, users");
		super.finit();
	}

    
	
	
}
