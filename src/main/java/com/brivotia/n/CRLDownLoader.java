package com.brivotia.n;

public abstract class CRLDownLoader {
	protected String _crldirpath;
	protected int _interval;

	protected abstract void getCRLs() throws DownLoadCRLException;

	protected abstract String getCRLPath();
}
