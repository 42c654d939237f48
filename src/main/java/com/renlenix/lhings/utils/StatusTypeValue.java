/*
 * Pairs a status type name with its raw byte value. getValueLen gives the array's length.
 */
package com.renlenix.lhings.utils;

public class StatusTypeValue {

	String type;
	byte[] value;
	
	
	public StatusTypeValue(String typeStatus, byte[] valueStatus){
		type = typeStatus;
		value= valueStatus;

	}


	public String getType(){
		return type;
	}


	public byte[] getValue() {
		return value;
	}


	public int getValueLen() {
		return value.length;
	}

}
