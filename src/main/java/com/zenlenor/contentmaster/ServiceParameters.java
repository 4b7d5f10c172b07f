package com.zenlenor.contentmaster;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
  * 
  * ServiceParameters represents a set of parameters to be passed to a service function 
  * during invocation. Each parameter is a name/value pair, where the name denotes the 
  * parameter name and the value - the parameter value. Each parameter value can be
  * accompanied by a codepage
*/
public class ServiceParameters {

/**
 * One ValuePair per parameter name, so setting a name again replaces its earlier value. Hashtable
 * rejects null keys and values, so a null paramName throws NullPointerException.
 */
private Hashtable table = new Hashtable();
     

/**
 * ServiceParameters constructor. Creates an empty collection of name/value pairs
 */
public ServiceParameters() 
{   

}


/**
 * This function is used to set or change the value of a parameter.
 * @param paramName - name of the parameter.
 * @param value - value of the parameter.
 * @param valueCodepage - codepage of the parameter (parameter's language encoding).
 */
public void setParameter(String paramName, byte[] value, String valueCodepage) {
    // The byte array is stored as given, not copied, so later changes by the caller show up in
    // tgpString().
    ValuePair vpair = new ValuePair(value, valueCodepage);

    // Remove an existing entry with the same name before storing the new one.
    if ( table.containsKey(paramName) ) table.remove(paramName);

    table.put(paramName, vpair);
}


/**
 * This function is used to set or change the value of a parameter.
 * @param paramName - name of the parameter.
 * @param value - value of the parameter.
 */
public void setParameter(String paramName, byte[] value) {
    ValuePair vpair = new ValuePair(value, null);

    // Remove an existing entry with the same name before storing the new one.
    if ( table.containsKey(paramName) ) table.remove(paramName);

    table.put(paramName, vpair);
}


/**
 * This function is used to set or change the value of a parameter.
 * The value is stored encoded as UTF-16LE.
 * @param paramName - name of the parameter.
 * @param val - value of the parameter.
 */
public void setParameter(String paramName, String val) {
       byte[] newBuff = null;
       try {
           // UTF-16LE writes no byte order mark and uses two bytes per BMP character, e.g. "A"
           // gives 0x41 0x00.
           newBuff = val.getBytes("UTF-16LE");
       }  catch (UnsupportedEncodingException ex) { }
       setParameter(paramName, newBuff, "UTF-16LE");
}


/**
 * Builds ServiceParameter("name","\b\b...","codepage"), entries, each followed by a comma, the
 * last one included. Entries come in Hashtable enumeration order, not insertion order. An empty
 * set gives "ServiceParameters{params=[];}".
 */
String tgpString() {
    String ret ="ServiceParameters{params=[";
    ValuePair vpair;
    byte[] value;
    String valueCodepage;

    for( Enumeration e = table.keys(); e.hasMoreElements(); ) {
         String key = (String) (e.nextElement());
         vpair = (ValuePair) table.get(key);
         value = vpair.value;
         valueCodepage = vpair.valueCodepage;

         ret += "ServiceParameter(";
         ret += '"';
         ret += key;
         ret += '"';
         ret += ',';
         ret += '"';
         ret += encodeToTgp(value);
         ret += '"';

         // The codepage is left out when it is null or empty, as with the two-argument
         // setParameter.
         if (valueCodepage != null && !valueCodepage.equals("")) {
            ret += ',';
            ret += '"';
            ret += valueCodepage;
            ret += '"';
         }

         ret += "),";
    }

    ret += "];}";

    return ret;
}


/**
 * Each byte is written as a backslash and its signed decimal value, so 0xFF becomes \-1 and "A" in
 * UTF-16LE becomes \65\0. An empty array gives "".
 */
private String encodeToTgp(byte bval[])
{
    String sret = "";

    for (int i=0; i < bval.length; i++){
        byte b = bval[i];
        sret += '\\';
        sret += String.valueOf(b);
    }
    return sret;
}


private class ValuePair {
    public ValuePair(byte[] value, String valueCodepage) {
        this.value = value;
        this.valueCodepage = valueCodepage;
    }

    public byte[] value = null;
    public String valueCodepage = null; 
}

}
