/*
 * Lists the kinds of argument a dataset field can take. Each kind is paired with a display string,
 * and toString and fromString both use it, so a name read from text maps back to its constant.
 */
package com.beldevex.document.datasets;

public enum ArgumentType {
    TIME("Time"),
    DATE("Date"),
    NUMBER("Number"),
    STRING("String"),
    MONTH("Month"),
    FILETYPE("FileType"),
    STATE("FileState"),
    STAGE("FileStage"),
    PRIORITY("FilePriority"),
    TEAM_MEMBER("TeamMember");

    private final String m_asString;
    
    public String getAsString() {
        return m_asString;
    }

    ArgumentType(String asString) {
        m_asString = asString;
    }
    
    /**
     * Matches exactly and is case-sensitive: "FileState" gives STATE, but "STATE" or null throws.
     */
    public static ArgumentType fromString(String asString) {
        for (ArgumentType type: values()) {
            if(type.getAsString().equals(asString))
                return type;
        }
        throw new RuntimeException("Unknown argument string ["+asString+"]");
    }

    @Override
    public String toString(){
        return m_asString;
    }
}
