/*
 * Holds one server-side record as public fields copied directly from the constructor; only the
 * index is screened, by Util.checkArguments.
 */
package com.jalsavik.aiocore.taskmanager.datastructure;

import com.jalsavik.aiocore.taskmanager.utils.Util;

public class ServerEvent {

	public String gop_id;
	public String gop_gateway;
	public String gop_tver;
	public String gop_tgroup; 
	public int gop_ttriker;
    public int gop_taction;    
    public int gop_index;   
    public String gop_name;
    public int gop_enable;
    public String gop_type;
    public String gop_vals;
    public String gop_vall;
    public String gop_run;        
	
	public ServerEvent(String gop_id, String gop_gateway, String gop_tver, String gop_tgroup, int gop_ttriker,
			int gop_taction, int gop_index, String gop_name, int gop_enable, String gop_type, String gop_vals,
			String gop_vall, String gop_run){
		
		// gop_index is an int and is passed boxed; every other argument, including the strings, is
		// stored without checks and may be null.
		if(!Util.checkArguments(gop_index)){
			throw new IllegalArgumentException("arguments can not be null or empty");
		}
		
		this.gop_id = gop_id;
		this.gop_gateway = gop_gateway;
		this.gop_tver = gop_tver;
		this.gop_tgroup = gop_tgroup;
		this.gop_ttriker = gop_ttriker;
		this.gop_taction = gop_taction;
		this.gop_index = gop_index;
		this.gop_name = gop_name;
		this.gop_enable = gop_enable;
		this.gop_type = gop_type;
		this.gop_vals = gop_vals;
		this.gop_vall = gop_vall;
		this.gop_run = gop_run;
	}
}
