package com.beldevex.document.elements.macros.def.intf;

/**
 * Each definition reports one of these through getMacroType.
 */
public enum MacroType {
    /*
     * Simple macro, no body, operates via its params
     */
    SIMPLE_MACRO,
    
    /*
     * Container macro, macro body is also processed by wiki
     */
    
    CONTAINER_MACRO,
    
    /*
     * Advanced handling and processing
     */
    CUSTOM_MACRO
}
