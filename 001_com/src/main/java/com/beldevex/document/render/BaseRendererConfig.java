/*
 * Turns data fields into display strings and orders pairs of them, getting all words, patterns and
 * formats through getString lookups and the getFormatted helpers. renderField first dispatches on
 * the field's own class, then, if metadata is given, on its declared data type, and otherwise
 * returns the field's plain string. compareFields orders two fields by the first field's metadata
 * type. Days of the week are ranked by a day order read once from the DAY_ORDER string and cached.
 */
package com.beldevex.document.render;

import com.beldevex.commands.CustomDateTimeField;
import com.beldevex.commands.DataField;
import com.beldevex.commands.LocalizedStringField;
import com.beldevex.commands.WebClientStringField;
import com.beldevex.document.datasets.FieldMetadata;
import com.beldevex.misc.IGetString;

public abstract class BaseRendererConfig implements IGetString, IViewRendererConfig {
  
  /**
   * Substitutes param1 for the {0} placeholder of the string with given key.
   */
  @Override
  public String getStringFmt(String key, String param1){
    // Every {0} is replaced, literally, so a $ or \ in param1 stays plain text.
    return getString(key).replace("{0}", param1);
  }

  @Override
  public String renderField(DataField field, String format, FieldMetadata fmeta) {
    
    if (null == field)
      return "";
    // These class checks run before the metadata check, so these three field kinds render the same
    // whether or not fmeta is null.
    if (field instanceof WebClientStringField) {
      if(field.isNull())
        return "";
      // The field's stored string is used as a lookup key, not shown as it is.
      return getString(((WebClientStringField) field).getAsString());
    }
    if (field instanceof LocalizedStringField) {
      LocalizedStringField lf = (LocalizedStringField) field;
      if (field.isNull())
        return "";
      // Looked up within the field's own package name rather than by key alone.
      return getString(lf.getPackageName(), lf.getAsString());
    }
    if (field instanceof CustomDateTimeField) {
      if (field.isNull() || field.isUnknown())
        return "";
      CustomDateTimeField cdtf = (CustomDateTimeField) field;
      if (cdtf.isDateStored() && cdtf.isTimeStored()) {
        return getFormattedDateTime(field.getAsLong(), format);
      } else if (cdtf.isDateStored()) {
        return getFormattedDate(field.getAsLong(), format);
      } else if(cdtf.isTimeStored()){
        return getFormattedDate(field.getAsLong(), getString("shortTimeFormat"));
        
      }else {
        return "";
      }
    }
    if (null == fmeta) {
        return field.getAsString();
    }
    switch (fmeta.getDataType()) {
      case DATE:
        if (field.isNull())
          return "";
        String dt = getFormattedDate(field.getAsLong(), format);
        return dt;
      case DATETIME:
        if (field.isNull())
          return "";
        return getFormattedDateTime(field.getAsLong(), format);
      case DAY_OF_WEEK: {
        // The weekdays string is split on comma-space and the value is a zero-based index into it,
        // so 0 picks the first name; an out-of-range or unreadable value gives error.
        String[] weekdays = getString("weekdays").split(", ");
        try {
          return weekdays[field.getAsInt()];
        } catch (Throwable e) {
          return "error";
        }
      }
      case MONTH: {
        String[] months = getString("months").split(", ");
        try {
          // Months are one-based: value 1 picks the first name, while 0, or 13 with twelve names,
          // throws and gives error.
          return months[field.getAsInt() - 1];
        } catch (Throwable e) {
          return "error";
        }
      }
      // Unreadable numbers fall back per type: empty for INTEGER, 0 for LONG and 0.0 for DOUBLE.
      case INTEGER:
        try {
        return String.valueOf(field.getAsInt());
      } catch (Throwable e) {
        return "";
      }
      case LONG:
        try {
        return String.valueOf(field.getAsLong());
      } catch (Throwable e) {
        return "0";
      }
      case DOUBLE:
        try {
        return String.valueOf(field.getAsDouble());
      } catch (Throwable e) {
        return "0.0";
      }
      case TIME:
      if (field.isNull() || field.isUnknown())
        return "";
      return getFormattedDate(field.getAsLong(), getString("shortTimeFormat"));
    case TIME_AMOUNT:
      if(field.isNull() || field.isUnknown())
        return "";
      // value is an amount of minutes
      int i = field.getAsInt();
      // Example: 135 minutes gives h=2 and m=15, so the hours pattern with 2, a space, then the
      // minutes pattern with 15; 120 gives only the hours part and 45 only the minutes part.
      int h = i / 60;
      int m = i % 60;
      // Zero is tested first so that it renders as zero hours rather than zero minutes.
      if(i == 0)
        return getStringFmt("HrsPattern", String.valueOf(0));
      if(h == 0)
        return getStringFmt("MinPattern", String.valueOf(m));
      if(m == 0)
        return getStringFmt("HrsPattern", String.valueOf(h));
      return getStringFmt("HrsPattern", String.valueOf(h)) + " " + getStringFmt("MinPattern", String.valueOf(m));
    }
    return field.getAsString();
  }
  /**
   * Cache for getDayOrder, null until the first call and reused after.
   */
  int[] m_dayOrder;

  private int[] getDayOrder() {
    if(null != m_dayOrder)
      return m_dayOrder;
    
    // One digit per position gives the order of weekdays; with a null string the order 0 to 6 is
    // used. Digits past the seventh are ignored, and a shorter string leaves the remaining slots
    // at 0.
    String days = getString("DAY_ORDER");
    if(null == days){
      days  = "0123456";
    }
    m_dayOrder = new int[7];
  
    for(int i = 0; i < days.length() && i < m_dayOrder.length; ++i ){
      m_dayOrder[i] = Integer.parseInt(days.charAt(i) + ""); 
    }
    return m_dayOrder;
  }

  /**
   * Returns the day's position in the configured order, or -1 if it is absent, which sorts unknown
   * days first. With the order 1234560, day 0 is at position 6 and sorts last.
   */
  private int indexOfDay(int day) {
    for(int i = 0; i < getDayOrder().length; ++i){
      if(day == getDayOrder()[i])
        return i;
    }
    return -1;
  }

  @Override
  public int compareFields(DataField d1, FieldMetadata fm1, DataField d2, FieldMetadata fm2) {
    // Only fm1's type picks the comparison; fm2 is not read. DATE, DATETIME and INTEGER values are
    // all compared as longs.
    switch (fm1.getDataType()) {
      case DATE:
      case DATETIME:
      case INTEGER:
      case LONG:
        return new Long(d1.getAsLong()).compareTo(Long.valueOf(d2.getAsLong()));
      case DAY_OF_WEEK: 
        return new Integer(indexOfDay(d1.getAsInt())).compareTo(Integer.valueOf(indexOfDay(d2.getAsInt())));
      case MONTH: 
        return new Integer(d1.getAsInt()).compareTo(Integer.valueOf(d2.getAsInt()));
      case DOUBLE:
        return new Double(d1.getAsDouble()).compareTo(Double.valueOf(d2.getAsDouble()));
      default:
        return d1.getAsString().compareTo(d2.getAsString());
    }
  }

}
