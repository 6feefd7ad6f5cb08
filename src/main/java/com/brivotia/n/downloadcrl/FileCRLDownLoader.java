/*
 * Gives the CRLDownLoader base class a directory path and an interval; getCRLs does nothing, and
 * getCRLPath returns the directory passed to the constructor.
 */
package com.brivotia.n.downloadcrl;

import com.brivotia.n.CRLDownLoader;
import com.brivotia.n.DownLoadCRLException;

public class FileCRLDownLoader extends CRLDownLoader {

	public FileCRLDownLoader(String crldirpath, int interval) {
		_crldirpath = crldirpath;
		_interval = interval;
	}
	
	protected void getCRLs() throws DownLoadCRLException {}
	
	protected String getCRLPath(){
		return _crldirpath;
	} 
	
}
