/*
 * Serves the server's license data through the kernel API as an ILicenseInfo. Each getter looks up
 * the IServer on ApiStack, asks it for its current license info, and returns the matching value.
 * Nothing is cached here, so any change on the server side shows on the next call.
 * getImplementedInterface names ILicenseInfo as the interface this object provides.
 */
package com.beldevex.server.plugins.kernel.ext.api;

import com.beldevex.server.plugins.kernel.ep.api.IPKEPAPI;
import com.beldevex.server.srvapi.IServer;
import com.beldevex.server.srvapi.license.ILicenseInfo;
import com.beldevex.utils.ApiStack;

public class LicenseInfo implements ILicenseInfo, IPKEPAPI {

    public Class getImplementedInterface() {
	return ILicenseInfo.class;
    }
    
    /**
     * Used by every getter; it resolves the server through ApiStack on each call instead of
     * keeping a reference.
     */
    ILicenseInfo getLicenseInfo()
    {
	IServer srv = (IServer) ApiStack.getInterface(IServer.class);
	return srv.getLicenseInfo();
    }

    @Override
    public String getCompany() {
	return getLicenseInfo().getCompany();
    }

    @Override
    public String getContactPerson() {
	return getLicenseInfo().getContactPerson();
    }

    @Override
    public String getDepartment() {
	return getLicenseInfo().getDepartment();
    }

    @Override
    public String getEmail() {
	return getLicenseInfo().getEmail();
    }

    @Override
    public long getExpired() {
	return getLicenseInfo().getExpired();
    }

    @Override
    public long getIssued() {
	return getLicenseInfo().getIssued();
    }

    @Override
    public String getLocation() {
	return getLicenseInfo().getLocation();
    }

    @Override
    public String getPhone() {
	return getLicenseInfo().getPhone();
    }

    @Override
    public int getUsers() {
	return getLicenseInfo().getUsers();
    }

    @Override
    public boolean isLimited() {
	return getLicenseInfo().isLimited();
    }
    
    @Override
	public boolean isCommercial() {
		return getLicenseInfo().isCommercial();
	}
    
    @Override
    public String getUrl() {
    
    	return getLicenseInfo().getUrl();
    }
    
    @Override
    public int getWFNumber() {
    	return getLicenseInfo().getWFNumber();
    }

}
