/*
 * Builds a read-only settings dataset for one node, with one row per requested normal or custom
 * field that holds its domain, type, name, own value, inherited value, display values and a
 * may-change flag. populateRawResponse reads the request parameters and runs calculateFields as
 * the system user, then restores the caller. It can also turn CLOB values into wiki text.
 * calculateFields walks from the node up through its parents; the next parent comes from MyGetter,
 * which follows the default-ref values found at each step. The first node supplies the own values,
 * and later nodes fill inherited values, with the nearest found value kept. Legacy normal-field
 * values then fill custom fields that are still empty, and processResults writes the rows.
 */
package com.evtanix.custom_fields;

import com.evtanix.wfp.SettingDefaultDelegate;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.dom.DOM2WikiConverter;
import com.beldevex.server.WikiDOMDeserializer;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.cd.CDTaskDefaults;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD_ANY;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.VNone;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.UPMap;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IParentsIteratorParentGetter;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CDSettings extends DBOCustomDataset {
	public final static FTF_NVARCHAR f_domain = new FTF_NVARCHAR("domain");
	public final static FTF_NVARCHAR f_type = new FTF_NVARCHAR("type");
	public final static FTF_NVARCHAR f_name = new FTF_NVARCHAR("name");
	public final static FTF_FIELD_ANY f_value = new FTF_FIELD_ANY("value");
	public final static FTF_FIELD_ANY f_display_value = new FTF_FIELD_ANY("display_value");
	public final static FTF_FIELD_ANY f_inherited_value = new FTF_FIELD_ANY("inherited_value");
	public final static FTF_FIELD_ANY f_inherited_display_value = new FTF_FIELD_ANY("inherited_display_value");
	/**
	 * Set to 1 when the caller may update the field; normal-field rows always get 1 because they
	 * are written without an access map.
	 */
	public final static FTF_INT f_may_change = new FTF_INT("may_change");

	/**If set to 1, clobs are returned as wiki.
	 *If not, as clob*/
	public final static String CONVERT_CLOBS = "convertCLOBS";

	/**
	 * Names of request parameters that each hold a list of field names; a missing parameter means
	 * an empty list.
	 */
	public final static String NORMAL_FIELDS = "normalFields";
	public final static String CUSTOM_FIELDS = "customFields";


	public CDSettings() {

		// The reserved everyone group gets read access, and every column below is registered
		// through addColumnForEveryone.
		acl().addAccess("item0", (long)SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
			.end();

		addColumnForEveryone(f_domain);
		addColumnForEveryone(f_type);
		addColumnForEveryone(f_name);
		addColumnForEveryone(f_value);
		addColumnForEveryone(f_inherited_value);
		addColumnForEveryone(f_may_change);
		addColumnForEveryone(f_display_value);
		addColumnForEveryone(f_inherited_display_value);
	}

	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
		// The parameter defaults to 0, so conversion runs only when the caller passes exactly 1.
		boolean convertCLOBS = TFUtils.equals(1, req.getNamedParam(CONVERT_CLOBS, Integer.class, 0));

		List<String> normalFields_ = req.getNamedParam(NORMAL_FIELDS, List.class, Collections.emptyList());
		List<String> customFields_ = req.getNamedParam(CUSTOM_FIELDS, List.class, Collections.emptyList());

		// Copying into LinkedHashSet drops duplicate names but keeps request order, so each
		// distinct field gets one row in that order.
		Set<String> normalFields = new LinkedHashSet<String>(normalFields_);
		Set<String> customFields = new LinkedHashSet<String>(customFields_);

		// The SID is captured before the system push so that update access is later checked for
		// the real caller, not the system user.
		long userSID = ICurrentUser.Helper.getCurrentUserSID();

		// Lookups run as the system user, and the finally block pops it so the caller's identity
		// is restored even when calculation throws.
		ICurrentUser.Helper.pushSystem();

		try {
			calculateFields(req.getParentId(), normalFields, customFields, res.res, userSID);

			if (convertCLOBS) {
				doConvertCLOBS(res.res, f_value);
				doConvertCLOBS(res.res, f_inherited_value);
			}

		} finally {
			ICurrentUser.Helper.popUser();
		}
	}

	/**
	 * Replaces a CLOB cell with a text/tfwiki CLOB by deserializing the stored value into a ticket
	 * and converting it to wiki. It keeps the creation time, creator nick name and creator id.
	 * Cells that are not CLOBs are left as they are. A failed conversion is logged, and the
	 * original cell stays.
	 */
	static public void doConvertCLOB(LongListResponse res, int row, IName col) {
		Object v = res.getCell(row, col);
		if (v instanceof CLOBValue) {
			try {
				WikiDOMDeserializer d = new WikiDOMDeserializer();
				CLOBValue cv = (CLOBValue) v;
				DOM2WikiConverter c = new DOM2WikiConverter(1);
				TicketDef ticket = d.deserialize(cv.getValue());
				cv = new CLOBValue(
					"text/tfwiki",
					c.convert(ticket),
					new Timestamp(cv.getCreated().getTime()),
					cv.getCreatorNickName(),
					cv.getCreatorId());

				res.setCell(row, col, cv);
			} catch (Exception e) {
				ApiAlgs.getLog(CDTaskDefaults.class).error("Error during Wiki conversion, ignored", e);
			}
		}
	}

	static public void doConvertCLOBS(LongListResponse res, IName col) {
		for (int row = 0; row < res.getRowsNumber(); row++) {
			doConvertCLOB(res, row, col);
		}
	}

	/**
	 * Every deprecated setting name maps to null, and null means "not found yet" in the
	 * nearest-value-wins merge of calculateFields.
	 */
	private static Map<String, Object> createEmptyRes() {
		Map<String, Object> res = new HashMap<String, Object>();
		for (String nf : CustomFieldWriter.deprecatedSettingFieldNames)
			res.put(nf, null);
		return res;
	}

	/**
	 * resc holds the inherited values and resf the current node's values. A null types map leaves
	 * f_type unset, and a null updateAccess map gives may_change 1.
	 */
	private void processResults(
		LongListResponse res, Set<String> request,
		Map<String, Object> resc, Map<String, Object> resf,
		CFDatasetDomain domain, Map<String, String> types,
		Map<String, IFiletype.IDisplayValueGetter> displayValues,
		Map<String, Boolean> updateAccess) {

		for(String field:request) {
			res.addRow();

			res.setCell(f_domain, domain.name());
			if (null != types) {
				res.setCell(f_type, types.get(field));
			}
			res.setCell(f_name, field);

			Object inheritedValue = resc.get(field);
			// VNone in the inherited map means no parent supplied a value, so the row shows null;
			// the own value is written unchanged and may still be VNone.
			if(inheritedValue instanceof VNone)
				inheritedValue = null;
			res.setCell(f_inherited_value, inheritedValue);
			res.setCell(f_value, resf.get(field));

			if (null != displayValues) {
				IFiletype.IDisplayValueGetter dvg = displayValues.get(field);
				
				// Display values are filled only for fields that have a getter; other rows leave
				// both display columns unset.
				if (null != dvg) {
					res.setCell(f_display_value, dvg.getDisplayValue(resf.get(field)));
					res.setCell(f_inherited_display_value, dvg.getDisplayValue(inheritedValue));
				}
			}
			// A field that is missing from the access map counts as false, so its row gets 0.
			res.setCell(f_may_change, (null == updateAccess ? 1 : (Boolean.TRUE.equals(updateAccess.get(field)) ? 1 : 0)));

		}
	}

	/**
	 * Custom fields use VNone rather than null as the "not found yet" marker; the merge and the
	 * legacy fallback test for it with instanceof.
	 */
	private Map<String, Object> createEmptyCustomRes(Set<String> customFields) {
		Map<String, Object> res = new HashMap<String, Object>();
		VNone none = new VNone();
		for(String field: customFields)
			res.put(field, none);
		return res;
	}

	/**
	 * Chooses the parent that the iterator visits next, using only the fields set during the
	 * current loop step and ignoring the node argument. The custom default-ref setting wins over
	 * the legacy default_ref; with neither, it returns Parent(null).
	 */
	static class MyGetter implements IParentsIteratorParentGetter {
		public Long default_ref_setting;
		public Long default_ref;

		@Override
		public Parent getParent(long node) {
			if (null != default_ref_setting)
				return new Parent(default_ref_setting);
			if (null != default_ref)
				return new Parent(default_ref);
			return new Parent(null);
		}
	};

	private void calculateFields(long node, Set<String> normalFields, Set<String> customFields, LongListResponse res, long userSID) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		ICustomFields icf = (ICustomFields) ApiStack.getInterface(ICustomFields.class);

		Set<String> workingCustomFields = new LinkedHashSet<String>(customFields);
		// The delegate field is added so that its value, which steers the parent walk, loads at
		// every node even if the caller did not ask for it; rows are still written only for
		// customFields.
		workingCustomFields.add(SettingDefaultDelegate.class.getName());

		IFiletype ft = null;

		IFileApi.ParentsInfo pi = gen.queryParentsInfo(node);

		// Without parents info no rows are added, so the response stays empty.
		if(null == pi)
			return;


		ft = meta.getFiletype(pi.getCollectionType());

		// Keyed by field name; a field that is unknown for this node has no entry and is skipped
		// in each loop below.
		Map<String, CFInfo> customFieldInfos = icf.queryFieldsInfo(node, workingCustomFields);

		//Getters of representation values for normal fields.
		Map<String, IFiletype.IDisplayValueGetter> nfDisplayValues = new HashMap<String, IFiletype.IDisplayValueGetter>();
		for (String field : normalFields)
			nfDisplayValues.put(field, ft.getField(field).getDisplayValueFromResponseGetter());

		//Field types 
		Map<String, String> cfTypes = new HashMap<String, String>();
		Map<String, CFInfo> cfInfos = icf.queryFieldsInfo(node, workingCustomFields);
		for (String cf : workingCustomFields) {
			CFInfo info = cfInfos.get(cf);
			if (null == info)
				continue;
			// The type column holds the class name of the field definition.
			cfTypes.put(cf, info.def.getClass().getName());
		}

		//Getters of representation values for custom fields.
		Map<String, IFiletype.IDisplayValueGetter> cfDisplayValues = new HashMap<String, IFiletype.IDisplayValueGetter>();
		for (String field : customFields) {
			CFInfo info = customFieldInfos.get(field);
			if (null == info)
				continue;
			cfDisplayValues.put(field, info.def.getDisplayValueFromResponseGetter());
		}		

		for (String field : normalFields)
			nfDisplayValues.put(field, ft.getField(field).getDisplayValueFromResponseGetter());

		long ftIssueId = meta.getFiletypeId(FTIssue.class.getName());

		// Set once any issue along the walk has none of the deprecated setting fields filled.
		boolean isIssueWithEmptyDefaultsFound = false;

		//Normal field values inherited from parent folders.
		Map<String, Object> res_nfc = createEmptyRes();

		//Values from current folder
		Map<String, Object> res_nff = null;

		//Custom field values inherited from parent folders.
		Map<String, Object> res_cfc = createEmptyCustomRes(customFields);

		//Values from current folder
		Map<String, Object> res_cff = null;

		MyGetter mg = new MyGetter();

		// includeFirstNode makes the first step the node itself, whose values become the own
		// values.
		Iterable<IFileApi.FileInfo> parentsIterator = gen.parentsIteratorBuilder(node)
				.includeFirstNode()
				.setParentGetter(mg)
				.build();
		for (IFileApi.FileInfo fi : parentsIterator) {

			boolean isDefaultValueFound = false;

			// Both refs are cleared at each step so that a ref read at one node cannot steer the
			// walk past the next one.
			mg.default_ref = null;
			mg.default_ref_setting = null;

			LongListResponse llr = gen.queryFileFieldsAsLLR(
					fi.getId(), 
					CustomFieldWriter.deprecatedSettingFieldNames.toArray(new Object[0]));

			// A node with no field data ends the walk.
			if (null == llr)
				break;

			// Any non-null deprecated field counts as a default found at this node.
			for (Object v : llr.values())
				if (null != v) {
					isDefaultValueFound = true;
					break;
				}

			//Normal fields
			for (String n : res_nfc.keySet()) {
				Object v = llr.getCell(0, n);
				// Only keys that are still null are filled, so the nearest node wins. For example,
				// if the parent has f_default_wf_id 5 and the grandparent has 7, the inherited
				// value is 5.
				if (null != v && null == res_nfc.get(n))
					res_nfc.put(n, v);
			}

			if (null == res_nff) {
				res_nff = new HashMap<String, Object>(res_nfc);
				res_nfc = createEmptyRes();
			}

			mg.default_ref = llr.getIdCell(0, FTFile.f_default_ref);

			//Custom fields
			UPMap cfields = icf.queryFieldsData(fi.getId(), customFieldInfos, workingCustomFields);


			Object v =  cfields.get(SettingDefaultDelegate.class.getName());
			// A custom default-ref setting found here overrides the legacy default_ref when
			// MyGetter picks the next parent.
			if (null != v && !VNone.none.equals(v)) {
				mg.default_ref_setting = (Long) v;
			}
			
			for (String cfield : res_cfc.keySet()) {
				CFInfo info = customFieldInfos.get(cfield);
				if (null == info)
					continue;
				Object v1 = cfields.get(cfield);
				// Raw data is turned into its response form before the VNone test, and a found
				// value is kept only if no nearer node already supplied one.
				v1 = info.def.getResponseValue(v1);
				if (!(v1 instanceof VNone) && res_cfc.get(cfield) instanceof VNone)
					res_cfc.put(cfield, v1);
			}
			
			if (null == res_cff) {
				res_cff = new HashMap<String, Object>(res_cfc);
				res_cfc = createEmptyCustomRes(customFields);
			}

			if (fi.getType() == ftIssueId && !isDefaultValueFound)
				isIssueWithEmptyDefaultsFound = true;
		}

		// If no step completed, for example because the first query returned null, the own maps
		// become copies of the still-empty inherited maps.
		if (null == res_nff)
			res_nff = new HashMap<String, Object>(res_nfc);

		if (null == res_cff)
			res_cff = new HashMap<String, Object>(res_cfc);

		// The flag is stored among the inherited normal values and appears in a row only if the
		// caller requested that field name.
		res_nfc.put(CDTaskDefaults.f_default_issue_with_no_def_in_path.getName(), isIssueWithEmptyDefaultsFound ? 1 : 0);

		//Writing normal to custom fields.
		normalFieldsToCustomFields(customFieldInfos, res_nfc, res_cfc);	
		// Each call pairs matching levels, so a legacy value fills a custom field only at the
		// level, own or inherited, where it was found.
		normalFieldsToCustomFields(customFieldInfos, res_nff, res_cff);


		processResults(res, normalFields, res_nfc, res_nff, CFDatasetDomain.NORMAL, null, nfDisplayValues, null);
		// Update access is checked for the caller's SID saved before the system push.
		Map<String, Boolean> updateAccess = icf.queryAccess(userSID, node, Consts.AccessType.UPDATE, customFieldInfos);
		processResults(res, customFields, res_cfc, res_cff, CFDatasetDomain.CUSTOM, cfTypes, cfDisplayValues, updateAccess);

	}

	/**
	 * Fills each custom field that is still VNone from its legacy filetype field, converted
	 * through the field definition. A custom value that was already found is never replaced, and a
	 * null legacy value is skipped.
	 */
	private void normalFieldsToCustomFields(Map<String, CFInfo> customFieldInfos,
			Map<String, Object> resn, Map<String, Object> resc) {
		if (null == resn) return;
		if (null == resc) return;
		for (String field : resc.keySet()) {
			CFInfo info = customFieldInfos.get(field);
			if (null == info) continue;
			
			Object cValue = resc.get(field);
			if (!(cValue instanceof VNone)) continue;

			String legacyField = info.def.getLegacyFiletypeField();
			if (null == legacyField) continue;

			Object nValue = resn.get(legacyField);
			if (null == nValue) continue;

			resc.put(field, info.def.convertLegacyField(nValue));
		}
	}
}
