/*
 * Turns a filetype name or a file id into request metadata. Custom-dataset filetypes get CustomMD
 * and all others get FilesysMD. queryTarget returns null for an unknown filetype name.
 * queryTargetById returns null when the id has no parents info, and otherwise uses the collection
 * type from that info.
 */
package com.beldevex.server.plugins.kernel.ep.provider;

import com.beldevex.dbo.datasets.DSMetadata;
import com.beldevex.dbo.datasets.IQueryTargetById;
import com.beldevex.dbo.datasets.PKEPDatasetProvider;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class FilesysProvider 
    extends PKEPDatasetProvider implements IQueryTargetById
{
    DSMetadata fromFiletype(IFiletype ft){
        DSMetadata res;
        // flag 256 marks filetypes served by a custom dataset
        if (ft.containsFlag(IFiletype.FF_CUSTOM_DATASET)) {
            res = new CustomMD(ft);
        }else{
            res = new FilesysMD(ft);
        }
        return res;
    }
    
    public DSMetadata queryTarget(String target) {
        IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
        IFiletype ft;
        try {
            // Only EFileTypeNotFound is turned into a null result; other exceptions propagate to
            // the caller.
            ft = meta.getFiletype(target);
        } catch (EFiles.EFileTypeNotFound e) {
            return null;
        }
        return fromFiletype(ft);
    }
    
    public DSMetadata queryTargetById(long id) {
        IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
        IFileApi.ParentsInfo pi = gen.queryParentsInfo(id);
        if (null == pi)
            return null;
        IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
        // The filetype is taken from the collection type in the parents info, not looked up from
        // the id directly.
        IFiletype ft = meta.getFiletype(pi.getCollectionType());
        return fromFiletype(ft);
    }

}
