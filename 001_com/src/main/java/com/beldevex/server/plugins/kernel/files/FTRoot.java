/*
 * Defines the root filetype, a NOT_EXTENDER type keyed by the reserved FILETYPE_ROOT key, together
 * with two inner types that extend it: an enterprise section and a public section. The public
 * section in turn carries an inner locale type with one required integer column, def_locale, which
 * defaults to 0 and which project readers may read. Each type passes an explicit flag mask to its
 * super call.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.IName;

public class FTRoot extends DBOFiletype {

	static public class FTEnterpriseSection extends DBOFiletype {
		public FTEnterpriseSection() {
			super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTEnterpriseSection.class, FTRoot.class,
					IFiletype.ExtensionMode.INNER_TYPE, 5120);
		}
	}

	static public class FTPublicSection extends DBOFiletype {
		
		static public class FTPublicLocale extends DBOFiletype{
			
			/**
			 * Required integer column; rows without a value get 0.
			 */
			public static final FTF_INT f_def_locale = new FTF_INT("def_locale", 0);
			static public IName defLocale = f_def_locale;

			static{
				f_def_locale.setDefaultValue(0);
				f_def_locale.setMustHaveValue(true);
				
			}
			
			/**
			 * Non-static inner class, used only as the table class passed to addColumn.
			 */
			public class TPublicLocale extends TBase{};
			
			public FTPublicLocale() {
				super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTPublicLocale.class, FTPublicSection.class, IFiletype.ExtensionMode.INNER_TYPE, 0);
				addColumn(TPublicLocale.class, f_def_locale);
				acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ).end();
			}
		}
		
		public FTPublicSection() {
			super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTPublicSection.class, FTRoot.class,
					IFiletype.ExtensionMode.INNER_TYPE, 5120/* 0x01400*/);
		}
	}

	public FTRoot() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTRoot.class, null, 
				IFiletype.ExtensionMode.NOT_EXTENDER, 7680, /*0x1E00*/
				SrvApiConsts.ReservedKeys.FILETYPE_ROOT.getKey());
	}
	
}
