package com.beldevex.server.plugins.kernel.cd;

import bsh.EvalError;
import bsh.Interpreter;

import com.evtanix.wfp.api.IWFPCache;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IProfiler;
import com.beldevex.utils.TFUtils;
import com.beldevex.utils.TFUtilsLogs;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SystemStringInfo extends DBOCustomDataset {
	public static final FTF_NVARCHAR f_info = new FTF_NVARCHAR("info", 256);
	public static final String BEANSHELL="beanshell";
	public static final String GET_PRF_INFO="getProfilerInfo";
	public static final String CLR_PRF_INFO="clearProfilerInfo";
	public static final String NUMBER_OF_USERS="numberOfUsers";
	public static final String NUMBER_OF_WF="numberOfWf";
	public static final String READ_ERRORS_LOG="readErrorsLog";
	public static final String READ_MESSAGES_LOG="readMessagesLog";
	public static final String ERROR_LOG_NAME= "errors.pk.log";
	public static final String MESSAGES_LOG_NAME= "messages.pk.log";
	
    public static class Table extends TableDef{};

	static {
		f_info.setIsWriteDenied(true);
	}
	
	final  static String[] FUNCTION_NAMES = new String[]{BEANSHELL, CLR_PRF_INFO, GET_PRF_INFO, NUMBER_OF_USERS,NUMBER_OF_WF, READ_ERRORS_LOG,READ_MESSAGES_LOG};
    
	public SystemStringInfo() {
		addColumn(Table.class, f_info);
	}
	
	private static String readLog(String logName, int nLines, int minutesToAdd) {
		IServerParameters isp = ApiStack.getInterface(IServerParameters.class);
		File lf = new File(isp.getLogsFolder(), logName);
		if(!lf.exists()){
			return "File "+lf.getAbsolutePath()+" does not exist";
		}
		List<String> lines = TFUtils.readLastLinesFromFile(lf, nLines, 80);
		StringBuffer res = new StringBuffer();
		for(String l: lines){
			res.append(TFUtilsLogs.addMinutesToPrintedDateTime(l,minutesToAdd)).append("\n");
		}
		return res.toString();
	}

	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req,
			CustomDataset.RawResponse res) {
		String funName = (String) req.getArgs().get(0);
		res.res.setColNames(Arrays.asList(f_info.getName()));
		if(funName.equals(BEANSHELL)){
			try {
				Interpreter interpreter = new Interpreter();
				Object resValue = interpreter.eval((String)req.getArgs().get(1));
				res.res.setValues(Arrays.asList(resValue));
			} catch (EvalError e) {
				ApiAlgs.rethrowException(e);
			}
			return;
		}
		else if(funName.equals(CLR_PRF_INFO)){
			IProfiler profiler = (IProfiler) ApiStack.getApi().queryIntfImplementor(IProfiler.class);
			if(null != profiler)
				profiler.clearResult();
			return;
		}
		else if(funName.equals(GET_PRF_INFO)){
			String prRes = "";
			IProfiler profiler = (IProfiler) ApiStack.getApi().queryIntfImplementor(IProfiler.class);
			if(null != profiler)
				prRes = profiler.toString();
			res.res.setValues(Arrays.<Object>asList(new Object[]{prRes}));
			return;
		}
		else if(funName.equals(NUMBER_OF_USERS)){
			SrvApiAlgs.getICurrentUser().getUserStack().pushSid(SrvApiConsts.ReservedKeys.SYSTEM.getKey());
			try{
				CollectionViewRequest innerReq = new CollectionViewRequest();
				innerReq.setParentId(null);
				innerReq.setTarget(FTUser.class.getName());
				innerReq.getColumns().add(TFile.id.getName());
				IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
				List<Object> ids = gen.view(innerReq).values();
				int number = 0;
				HashSet<Long> reserved = new HashSet<Long>(Arrays.asList(
						SrvApiConsts.ReservedKeys.SYSTEM.getKey(),
						SrvApiConsts.ReservedKeys.ADMIN.getKey(),
						SrvApiConsts.ReservedKeys.GUEST.getKey()
						));
				for(Object id:ids){
					if(reserved.contains(id)) continue;
					number ++;
				}
				res.res.setValues(Arrays.<Object>asList(new Object[]{number}));
			}
			finally{
				SrvApiAlgs.getICurrentUser().getUserStack().popUser();
			}
			return;
		}
		else if(funName.equals(NUMBER_OF_WF)){
			IWFPCache wCache = ApiStack.getInterface(IWFPCache.class);
			res.res.setValues(Arrays.<Object>asList(new Object[]{wCache.getActiveWFCount()}));
			return;
		}
		else if(funName.equals(READ_ERRORS_LOG)){
			int nLines = req.getArg(1, "nLines", Integer.class, 40);
			int minutesToAdd = req.getArg(2, "minutesToAdd", Integer.class, 40);
			res.res.setValues(Arrays.<Object>asList(new Object[]{readLog(ERROR_LOG_NAME, nLines, minutesToAdd)}));
			return;
		}
		else if(funName.equals(READ_MESSAGES_LOG)){
			int nLines = req.getArg(1, "nLines", Integer.class, 40);
			int minutesToAdd = req.getArg(2, "minutesToAdd", Integer.class, 40);
			res.res.setValues(Arrays.<Object>asList(new Object[]{readLog(MESSAGES_LOG_NAME, nLines, minutesToAdd)}));
			return;
		}
		throw new EFiles.EUnknownSysInfoFunctionName(funName);
	}
}
