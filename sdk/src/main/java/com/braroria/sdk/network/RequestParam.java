/*
 * A tagged value for one request parameter. Each constructor sets the name, a type tag and the one
 * value field that matches it. The is-methods test the tag, and val turns the value into text,
 * URL-encoded as UTF-8 when asked. bufferGETMethod builds one name=value query pair, while
 * NetworkManager's POST path sends val(false) for every non-file param.
 */
package com.braroria.sdk.network;

import java.net.URLEncoder;

public class RequestParam {
	
	private static final int PROT_PARAM_INT = 0;
	private static final int PROT_PARAM_LONG = 1;
	private static final int PROT_PARAM_FLOAT = 2;
	private static final int PROT_PARAM_STRING = 3;
	private static final int PROT_PARAM_BOOLEAN = 4;
	private static final int PROT_PARAM_FILE = 5;
	private static final int PROT_PARAM_BYTES = 6;

	/**
	 * Only the value field that matches mType is meaningful; the others keep their Java defaults.
	 */
	int mType =PROT_PARAM_INT;
	String mName;
	int mIntValue;
	long mLongValue;
	double mFloatValue;
	String mStringValue;
	boolean mBooleanValue;
	byte[] mByteValue;
	boolean mIsImage = false;
	
	public RequestParam(String name, int value)
	{
		this.mName= name;
		this.mType = PROT_PARAM_INT;
		mIntValue = value;
	}
	public RequestParam(String name ,long value)
	{
		this.mName= name;
		this.mType = PROT_PARAM_LONG;
		mLongValue = value;
	}
	public RequestParam(String name,double value)
	{
		this.mName= name;
		this.mType =PROT_PARAM_FLOAT;
		mFloatValue = value;
	}
	public RequestParam(String name, String value)
	{
		this.mName = name;
		this.mType = PROT_PARAM_STRING;
		// A null string is stored as the literal "NULL", so val never has to encode null. The file
		// constructor below keeps null as given.
		if(value == null)
			mStringValue = "NULL";
		else
			mStringValue = value;
	}
	public RequestParam(String name, boolean value)
	{
		this.mName= name;
		this.mType = PROT_PARAM_BOOLEAN;
		mBooleanValue = value;
	}
	/**
	 * The extra boolean tells this overload apart from the plain string one; it tags the param as
	 * a file and keeps its value in mStringValue.
	 */
	public RequestParam(String name, String value,boolean isImage)
	{
		this.mName= name;
		this.mType = PROT_PARAM_FILE;
		this.mIsImage = isImage;
		mStringValue = value;
	}
	public RequestParam(String name, byte[] value){
		this.mName = name;
		this.mType = PROT_PARAM_BYTES;
		mByteValue = value;
	}
	
	
	public boolean isInt()
	{
		if(mType == PROT_PARAM_INT)
			return true;
		else
			return false;
	}
	
	public boolean isLong()
	{
		if(mType == PROT_PARAM_LONG)
			return true;
		else
			return false;
	}
	public boolean isFloat()
	{
		if(mType == PROT_PARAM_FLOAT)
			return true;
		else
			return false;
	}
	
	public boolean isString()
	{
		if(mType == PROT_PARAM_STRING)
			return true;
		else
			return false;
	}
	public boolean isBoolean()
	{
		if(mType == PROT_PARAM_BOOLEAN)
			return true;
		else
			return false;
	}
	public boolean isFile()
	{
		if(mType == PROT_PARAM_FILE)
			return true;
		else
			return false;
	}
	
	public boolean isImageFile(){
		return mIsImage;
	}
	
	public boolean isBytes(){
		if(mType == PROT_PARAM_BYTES)
			return true;
		else
			return false;
	}
	
	
	/**
	 * There is no getter for mLongValue; long params are read through val.
	 */
	public int intValue()
	{
		return mIntValue;
	}
	public double floatValue()
	{
		return mFloatValue;
	}
	public String stringValue()
	{
		return mStringValue;
	}
	public boolean booleanValue()
	{
		return mBooleanValue;
	}
	public byte[] byteValue(){
		return mByteValue;
	}
	/**
	 * The tag picks the branch. Example: a string "a b" gives "a+b" when encoded and "a b"
	 * otherwise, and a float 1.5 gives "1.5". File params ignore encoding, byte params give "",
	 * and an encoding failure also gives "".
	 */
	public String val(boolean encoding) 
	{
		try 
		{
			if(isString())
			{
				if(encoding)
					return URLEncoder.encode(mStringValue, "utf-8");
				else
					return mStringValue;
			}
			else if(isFloat())
			{
				if(encoding)
					return URLEncoder.encode(Double.toString(mFloatValue), "utf-8");
				else
					return Double.toString(mFloatValue);
			}
			else if(isInt())
			{
				if(encoding)
					return URLEncoder.encode(Integer.toString(mIntValue), "utf-8");
				else
					return Integer.toString(mIntValue);
			}
			else if(isLong())
			{
				if(encoding)
					return URLEncoder.encode(Long.toString(mLongValue), "utf-8");
				else
					return Long.toString(mLongValue);
			}
			else if(isBoolean())
			{
				if(encoding)
					return URLEncoder.encode(Boolean.toString(mBooleanValue), "utf-8");
				else
					return Boolean.toString(mBooleanValue);
			}
			else if(isFile())
			{
				return mStringValue;
			}
			else
			{
				return "";
			}
		} catch (Exception e) 
		{
			return "";
		}
	}
	
	public String name()
	{
		return mName;
	}
	
	/**
	 * Only the value is encoded, not the name. Example: name "q" with string "a b" gives "q=a+b".
	 */
	public StringBuffer bufferGETMethod() 
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(mName).append("=").append(val(true));
		return buffer;
	}
}
