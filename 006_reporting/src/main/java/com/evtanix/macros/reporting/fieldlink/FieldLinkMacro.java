/*
 * Builds the definition of the field-link macro: its UI metadata, three string parameters, a
 * required script and the dataset fields it uses. Each call to getDefinition creates and fills a
 * new SimpleMacroDef and returns it. User-facing text is given as localization keys, not literal
 * strings, and the icon and script are addressed as files of ReportingWebContent, named by its
 * class.
 */
package com.evtanix.macros.reporting.fieldlink;

import com.evtanix.macros.IPKMacro;
import com.evtanix.macros.reporting.ReportingWebContent;
import com.beldevex.document.elements.macros.def.category.Reporting;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroDef;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroParamDef;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroUI;
import com.beldevex.document.elements.macros.def.user.intf.SimpleMacroDef;

import java.util.ArrayList;

public class FieldLinkMacro implements IPKMacro {
  
  /**
   * The definition's macro name is set from this constant.
   */
  public static final String MACRO_NAME = "field-link";
  
  @Override
  public PKMacroDef getDefinition() {
    
    PKMacroUI ui = new PKMacroUI();
    // The category is given as the Reporting class's fully qualified name.
    ui.setCategoryKey(Reporting.class.getName());
    ui.setDescriptionKey("fieldlink.description");
    ui.setNameKey("fieldlink.name");
    // The icon path is given together with the web content class name that owns the file.
    ui.setIcon(new WebContentFile(ReportingWebContent.class.getName(), "img/fieldlink.jpg"));

    PKMacroParamDef id_field = new PKMacroParamDef();
    id_field.setName("id_field");
    id_field.setDescriptionKey("fieldlink.id_field.descr");
    // id_field is the only mandatory parameter; text_field and text may be omitted.
    id_field.setMandatory(true);
    id_field.setParamType(MacroParamType.STRING);
    
    PKMacroParamDef text_field = new PKMacroParamDef();
    text_field.setName("text_field");
    text_field.setDescriptionKey("fieldlink.text_field.descr");
    text_field.setMandatory(false);
    text_field.setParamType(MacroParamType.STRING);
    
    PKMacroParamDef text = new PKMacroParamDef();
    text.setName("text");
    text.setDescriptionKey("fieldlink.text.descr");
    text.setMandatory(false);
    text.setParamType(MacroParamType.STRING);
    
    
    SimpleMacroDef def = new SimpleMacroDef();
    def.setMacroName(MACRO_NAME);
    // The extension class name points back to this class.
    def.setExtentionClassName(FieldLinkMacro.class.getName());
    def.getRequireJsFiles().add(new WebContentFile(ReportingWebContent.class.getName(), "js/gm.js"));

    def.setMacroUISettings(ui);
    def.getMacroParamDefs().add(id_field);
    def.getMacroParamDefs().add(text_field);    
    // Parameters are added in the order id_field, text_field, text.
    def.getMacroParamDefs().add(text);
    
    ArrayList<String> datasetFields = new ArrayList<String>();
    // Only id_field and text_field appear here, each with a leading colon; the text parameter is
    // not listed.
    datasetFields .add(":id_field");
    datasetFields .add(":text_field");
    def.setDatasetFields(datasetFields);

    return def;
  }
}
