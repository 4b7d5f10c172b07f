package com.zenlenor.contentmaster;

/**
 * The AdditionalInput class introduces additional data input into this interface.
 * These inputs are multiple additional inputs that can be provided to perform 
 * conversion of mulitple source (such as email with all attachments, etc.) to a single
 * target representation.
 *
 */
public class AdditionalInput extends InputBase {
    
    /**
     * This constructor requires:
     * @name name of this auxiliary input. This name can be used for mapping within the ROS
     * activity which will be performed on this request
     * @input input stream. This is the instance of any type of the basic Input object.
     */
    public AdditionalInput(String name, Input input) {
        // Both references are stored as given; name and input are not checked for null here.
        m_name = name;
        m_input = input;
    }

    /**
     * Delegates to the wrapped input, so this is null whenever that input holds no in-memory data.
     */
    byte[] getBuffer() { return m_input.getBuffer(); }
    
    /**
     * Example: name "att1" around an InputBuffer of 3 bytes gives
     * AdditionalInput("att1",InputFromBuffer{size=3;}).
     */
    String getRequestString() {
    	return "AdditionalInput(\"" + m_name + "\"," + m_input.getRequestString()+")";
    }
    
    private String m_name; 
    private Input m_input;
}
