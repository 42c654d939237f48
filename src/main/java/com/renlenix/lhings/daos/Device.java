/*
 * Holds one device descriptor whose fields mirror the DEVICEDESCRIPTOR table columns, filled
 * either by setters when DatabaseHandler reads rows or by the three-argument constructor for the
 * device the app runs on. That constructor takes identity from its arguments and fills the rest
 * from Build values and fixed defaults.
 */
package com.renlenix.lhings.daos;

import android.os.Build;

public class Device {
	
	//private variables
    private int _ID;
    private String USERNAME;
    private String NAME;
    private String UUID;
    private String ICON;
    private String MAC;
    private String MANUFACTURER;
    private String MODELNAME;
    private String SERIALNUMBER;
    private String TYPE;
    private int VERSION;
     
    public Device(){   }
    
    /**
     * Manufacturer, model name and serial come from Build.MANUFACTURER, Build.PRODUCT and
     * Build.SERIAL, so such a Device describes the phone running the code; icon and MAC get a
     * placeholder text and version is 1.
     */
    public Device(String username,String name, String UUID)
    {
    	this.USERNAME = username;
    	this.NAME = name;
    	this.UUID = UUID;
    	this.ICON = "not available";
    	this.MAC = "not available";
    	this.MANUFACTURER = Build.MANUFACTURER;
    	this.MODELNAME = Build.PRODUCT;
    	this.SERIALNUMBER = Build.SERIAL;
    	this.TYPE = "pluglhings";
    	this.VERSION = 1;
    	
    }
     
    
     
    /**
     * The id is kept as an int and widened to long on return.
     */
    public long get_id() {
		return this._ID;
	}



	public void set_id(int _id) {
		this._ID = _id;
	}



	public void setUsername(String username)
    {
    	this.USERNAME = username;
    }
    public String getUsername()
    {
    	return this.USERNAME;
    }
         
    public String getDevName() {
        return this.NAME;
    }
 
    public void setDevName(String devName) {
        this.NAME = devName;
    }
         
        
    public String getDevUUID() {
        return this.UUID;
    }
 
    /**
     * Unlike the other setters this takes bytes and decodes them with the platform default
     * charset, which is how getAllDevices hands the stored UUID text back.
     */
    public void setUUID(byte[] UUID_byte) {
        this.UUID = new String(UUID_byte);
    }
    
    public String getDevIcon() {
        return this.ICON;
    }
 
    public void setDevIcon(String devIcon) {
        this.ICON = devIcon;
    }
    
    public String getDevMac() {
        return this.MAC;
    }
 
    public void setDevMac(String devMac) {
        this.MAC = devMac;
    }
    
    public String getDevManufactorer() {
        return this.MANUFACTURER;
    }
 
    public void setDevManufactorer(String devManufactorer) {
        this.MANUFACTURER = devManufactorer;
    }
    
    public String getDevModelName() {
        return this.MODELNAME;
    }
 
    public void setDevModelName(String devModelname) {
        this.MODELNAME = devModelname;
    }
    
    public String getDevSerialNumber() {
        return this.SERIALNUMBER;
    }
 
    public void setDevSerialNumber(String devSerialNumber) {
        this.SERIALNUMBER = devSerialNumber;
    }
    
    public String getDevType() {
        return this.TYPE;
    }
 
    public void setDevType(String devType) {
        this.TYPE = devType;
    }
    
    public int getDevVersion() {
        return this.VERSION;
    }
 
    public void setDevVersion(int devVersion) {
        this.VERSION = devVersion;
    }
     
    
}
