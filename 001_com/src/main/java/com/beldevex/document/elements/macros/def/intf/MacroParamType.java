/*
 * Value kinds for macro parameters; BOOLEAN makes TicketMacroParamDef.isDefault compare values as
 * booleans.
 */
package com.beldevex.document.elements.macros.def.intf;

public enum MacroParamType {
        STRING,
        BOOLEAN,
        FROM_LIST
}
