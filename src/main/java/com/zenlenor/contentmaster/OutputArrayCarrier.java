/*
 * Holds an output count and a two-dimensional byte array, filled either by deep-copying a whole
 * array or by allocating rows and storing each row's array as given.
 */
package com.zenlenor.contentmaster;

class OutputArrayCarrier {

	OutputArrayCarrier(int num_of_outputs){
		m_numOfOutputs = num_of_outputs;
		m_array = null;
	}
	
	void setArray(byte[][] array) {
		if (null == array) {
			m_array = null;
			return;
		}
		int outer = array.length;
		m_array = new byte[outer][];
		for (int i = 0; i < outer; i++) {
			// Null rows stay null instead of being copied.
			if (null == array[i]) {
				m_array[i] = null;
			} else {
				int inner = array[i].length;
				m_array[i] = new byte[inner];
				for (int j = 0; j < inner; j++)
					m_array[i][j] = array[i][j];
			}
		}
	}
		
	int getNumOfOutputs() {
		return m_numOfOutputs;
	}
	
	byte[][] getArray(){
		return m_array;
	}
	
	void setArrays(int i) {
		m_array = new byte[i][];
	}
	
	/**
	 * setArrays must run first, or m_array is null here.
	 */
	void setArray(int i, byte[] bytes) {
		m_array[i] = bytes;
	}
	
	private byte[][] m_array = null;
	private int m_numOfOutputs;
}
