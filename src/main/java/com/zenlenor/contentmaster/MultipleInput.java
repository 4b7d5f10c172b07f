package com.zenlenor.contentmaster;

/***
 * A single description of the input, containing the multiple input specification
 *
 * @see Input
 */
public class MultipleInput extends Input {
	
    /**
	 * Creates a multiple input object with a regular Input parameter.
	 *
	 * @param primary regular input object parameter
	 */
    public MultipleInput(Input primary, AdditionalInput[] secondary) {
		// A null secondary array is allowed; it is treated as no additional inputs.
		m_main = primary;
		m_additionalInputs = secondary;
    }

    String getRequestString() { 
    	StringBuffer buff = new StringBuffer();
    	// Example: primary P with additional A and B gives IFMultipleInput(P, [A, B]); with none
    	// it gives IFMultipleInput(P, []).
    	buff.append("IFMultipleInput(" + m_main.getRequestString() + ", [");
    	boolean first = true; 
    	if (m_additionalInputs != null) {
    		for (int i=0; i < m_additionalInputs.length; i++) {
    			if (!first)
    				buff.append(", ");
    			else first = false;
    			buff.append(m_additionalInputs[i].getRequestString());
    		}
        }
    	buff.append("])");
    	return buff.toString();
    }
    
    /**
     * The primary input is always at index 0, followed by the additional inputs in their given
     * order.
     */
    InputBase[] getInputs() { 
    	int count = 0;
    	if (m_additionalInputs != null) {
    		count = m_additionalInputs.length;
    	}
    	InputBase [] result = new InputBase[count + 1];
    	result[0] = m_main;
    	for (int i=0; i < count; i++) {
    		result[i + 1] = m_additionalInputs[i];
    	}
    	return result;
    }
        
    Input m_main;
    AdditionalInput [] m_additionalInputs; 
}
