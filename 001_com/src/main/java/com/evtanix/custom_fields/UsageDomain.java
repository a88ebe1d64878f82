package com.evtanix.custom_fields;

import com.beldevex.server.plugins.kernel.FTFieldFunction;
import com.beldevex.server.plugins.kernel.cd.ProgressiveList;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.IDataObject;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

/**
 * Field function that reports the usage domain of a custom field definition. initFt must run
 * first: it sets m_validRequest only for the f_id field of ProgressiveList or FTCustomField.
 * Otherwise getNotNullSoapValue returns VUnknown.unknown. For a valid request the database value
 * is taken as a node id, and that node's IDataObject is read from the flat cache. An FTF_FIELD
 * object then yields its domain as a string.
 */
public class UsageDomain extends FTFieldFunction {


    long ftCustomFormId;
    IFileApi.IGeneral m_gen;

    boolean m_validRequest = false;

    @Override
    public void initFt(FTFieldFunction.IFTFieldFunctionCtx ctx) throws RuntimeException {
        super.initFt(ctx);

        m_validRequest = ctx.getFiletype().getName().equals(ProgressiveList.class.getName()) &&
                ctx.getField().getName().equals(ProgressiveList.f_id.getName());

        if (!m_validRequest)
            m_validRequest = ctx.getFiletype().getName().equals(FTCustomField.class.getName()) &&
                ctx.getField().getName().equals(FTFile.f_id.getName());

        if (!m_validRequest)
            return;

        m_gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
    }

    @Override
    public Object getNotNullSoapValue(FTFieldFunction.IFTFieldFunctionCtx ctx, Object databaseValue) {
        if(!m_validRequest)
            return VUnknown.unknown;

        // The value must be a Long node id, or this cast throws.
        long id = (Long) databaseValue;
        ITreeCache.ITreeNodeItem item = SrvApiAlgs.getIFlatCache().getNode(id).getNodeItem(IDataObject.class);
        IDataObject ido = (IDataObject)item.getInterface();

        // A node without a data object, or one whose object is not an FTF_FIELD, gives null rather
        // than VUnknown.
        if(null==ido) return null;

        Object o = ido.getDataObject();

        if(!(o instanceof FTF_FIELD)) return null;

        return ((FTF_FIELD) o).getDomainAsString();
    }
}
