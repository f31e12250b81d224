package org.apache.hadoop.hdfs;

import org.apache.hadoop.conf.Configuration;

public class RdmaUtil {
	
	private static Configuration conf = new Configuration();
	
	private static boolean ibEnabled = false;
	private static boolean roceEnabled = false;
	
	static {
		// hadoop.ib.enabled defaults to false, so ib is off unless one of these keys is set true.
		ibEnabled = conf.getBoolean("dfs.ib.enabled", false) || 
				conf.getBoolean("hadoop.ib.enabled", false);
		
		roceEnabled = conf.getBoolean("hadoop.roce.enabled", false);
	}
	
	
	public static boolean isRdmaEnabled() {		
		// RDMA counts as enabled only when exactly one of ib and RoCE is on; turning both on
		// disables it.
		return (ibEnabled || roceEnabled) && !(ibEnabled && roceEnabled);  	
	}
	
	public static boolean isRoceEnabled() {
		return roceEnabled;
	}

}
