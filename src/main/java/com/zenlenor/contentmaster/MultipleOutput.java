package com.zenlenor.contentmaster;

/**
 * The MultipleOutput class provides the storage container for defining destination output objects of a conversion process.
 *
 * @see Output
 */
public class MultipleOutput extends Output {
	
	
	/**
	 * Instantiates a multiple output object with a regular Output object parameter and a list
	 * of predefined optional outputs represented by an array of AdditionalOutput objects.
	 *
	 * @param primary regular output object parameter.
	 * @param secondary array of optional output objects.
	 *
	 * @see AdditionalOutput
	 */
	public MultipleOutput(Output primary, AdditionalOutput [] secondary) {
		m_mainOutput = primary;
		m_additionalOutputs = secondary;
    }
	
    /**
     * The main output is at index 0, followed by the additional outputs in order. Example: two
     * additional outputs give an array of 3.
     */
    OutputBase[] getOutputs() {
    	int size = m_additionalOutputs == null ? 0 : m_additionalOutputs.length;
    	OutputBase[] result = new OutputBase[size + 1];
    	result[0] = m_mainOutput;
    	for (int i=0; i < size; i++)
    		result[i+1] = m_additionalOutputs[i];
    	return result; 
    }
    
    Output getDefaultPort() { return m_mainOutput; }
    AdditionalOutput[] getAdditionalPorts() { return m_additionalOutputs; }

    /**
     * Returns the port of the first output whose name matches. Returns null when nothing matches
     * or there are no additional outputs.
     */
    Output getAdditionalOutputPort(String name) {
        if (m_additionalOutputs == null)
            return null;
    	int size = m_additionalOutputs.length;
    	for(int i=0; i<size; ++i) {
    		if(m_additionalOutputs[i].getName().equals(name))
    			return m_additionalOutputs[i].getOutputPort();
    	}
    	return null; 
    }
    
    /**
     * Example: main M with additional A and B gives IFMultipleOutput(M, [A, B]).
     */
    String getRequestString() { 
    	StringBuffer buff = new StringBuffer();
    	buff.append("IFMultipleOutput(" + m_mainOutput.getRequestString() + ", [");
    	boolean first = true; 
    	for (int i=0; m_additionalOutputs != null && i < m_additionalOutputs.length; i++) {
    		if (!first) 
    			buff.append(", ");
    		else first = false;
    		buff.append(m_additionalOutputs[i].getRequestString());
    	}
    	buff.append("])");
    	return buff.toString();
    }

	Output m_mainOutput;
	AdditionalOutput [] m_additionalOutputs;
}
