/*
 * Serves mobile client requests as a custom dataset. The first request argument names a function
 * with a version, such as login:1; it is looked up in a shared static table of handlers, run, and
 * returned as one JSON value. The static initializer fills the table once, either from an optional
 * properties file in the configs folder or, when that file is missing or cannot be read, with
 * version 1 of login, create, sync and modification. When a request carries the intf header, the
 * client is validated first and the reply header lists every registered function key.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientFunc;
import com.beldevex.server.plugins.webclient.mobileclnt.func.Create1;
import com.beldevex.server.plugins.webclient.mobileclnt.func.Login1;
import com.beldevex.server.plugins.webclient.mobileclnt.func.Modification1;
import com.beldevex.server.plugins.webclient.mobileclnt.func.Sync1;
import com.beldevex.server.plugins.webclient.mobileclnt.intf.EFunctionNotSupported;
import com.beldevex.server.plugins.webclient.mobileclnt.intf.MobileClientIntf;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CDMobileClient extends DBOCustomDataset {

	public static final String HEADER_FUNCS = "intf";

	private static Map<String, MobileClientFunc> f_serverFuncs = new HashMap<String, MobileClientFunc>();

	public static final FTF_NVARCHAR f_result = new FTF_NVARCHAR("result", 255);
	static{
		// Clients may read the result column but not write it.
		f_result.setIsWriteDenied(true);
		
		// The default handlers are added only when the properties file was not applied.
		if(!readTestVersions()){
			f_serverFuncs.put("login:1", new Login1());
			f_serverFuncs.put("create:1", new Create1());
			f_serverFuncs.put("sync:1", new Sync1());
			f_serverFuncs.put("modification:1", new Modification1());
		}
	}
	
	// Registers function versions from an optional properties file in the configs folder
	static boolean readTestVersions() {
		try{
			IServerParameters sp = ApiStack.getInterface(IServerParameters.class);
			File fVer = new File(sp.getConfigsFolder(), CDMobileClient.class.getSimpleName() + ".properties");
			if(!fVer.exists())
				return false;

			Properties props = new Properties();
			FileInputStream f = new FileInputStream(fVer);
			try{
				props.load(f);

				// A missing key falls back to version 1, and each comma-separated entry is
				// trimmed, so login=1, 2 registers login:1 and login:2, both backed by the same
				// handler class.
				for(String ver : props.getProperty("login", "1").split(",")){
					f_serverFuncs.put("login:" + ver.trim(), new Login1());
				}
	
				for(String ver : props.getProperty("create", "1").split(",")){
					f_serverFuncs.put("create:" + ver.trim(), new Create1());
				}
	
				for(String ver : props.getProperty("sync", "1").split(",")){
					f_serverFuncs.put("sync:" + ver.trim(), new Sync1());
				}

				for(String ver : props.getProperty("modification", "1").split(",")){
					f_serverFuncs.put("modification:" + ver.trim(), new Modification1());
				}

				// The minimum Android version is set only when the file is read.
				String android = props.getProperty("android", "1");
					MobileClientIntf.setMinAndroidVersion(Integer.parseInt(android.trim()));
				
				return true;
			}finally{
				f.close();
			}
		}catch (IOException e) {
			return false;
		}
	}

	private String getServerFuncs() {
		StringBuilder sb = new StringBuilder();
		// Keys come out in HashMap order, which is unspecified, for example login:1,sync:1.
		for(String key : f_serverFuncs.keySet()){
			if(sb.length() > 0)
				sb.append(",");
			sb.append(key);
		}
		return sb.toString();
	}

	@Override
	public void populateRawResponse(Api ctx, final CollectionViewRequest req, CustomDataset.RawResponse res) {
		if(req.getArgs().size()<1){
			throw new RuntimeException("Missing function argument");
		}
		
		// The intf header both switches on client validation here and makes the reply echo the
		// server function list.
		boolean validate = req.getHeaders().containsKey(HEADER_FUNCS);
		
		if(validate){
			MobileClientIntf.validateClient(req.getHeaders().get(HEADER_FUNCS).toString());
		}
		
		String func = req.getArgs().get(0).toString();
		
		MobileClientFunc srvFunc = f_serverFuncs.get(func);
		
		// An unregistered name or version, such as login:9 when only login:1 exists, is rejected.
		if (srvFunc == null) {
			throw new EFunctionNotSupported();
		}
		
		Object result = srvFunc.run(req);
		
		if(validate)
			res.res.getHeaders().put(HEADER_FUNCS, getServerFuncs());
		String json = StringSerializer.Object2JSON(result);
		res.res.values().add(json);
	}

	public CDMobileClient() {
		addColumn(f_result).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
	}
}
