/*
 * Base class for CRL sources. A subclass fetches the CRLs into a folder through getCRLs, and
 * loadCRLs then parses every file in that folder into an X509CRL.
 */
package com.brivotia.n;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;

public abstract class CRLDownLoader {
	protected String _crldirpath;
	protected int _interval;

	/**
	 * loadCRLs calls this first on every load, so the CRL files must be in getCRLPath before it
	 * returns.
	 */
	protected abstract void getCRLs() throws DownLoadCRLException;

	protected abstract String getCRLPath();

	/**
	 * Calls getCRLs, then reads every file in getCRLPath as an X.509 CRL.
	 */
	public List<X509CRL> loadCRLs() throws DownLoadCRLException {
		getCRLs();
		List<X509CRL> crls = new ArrayList<X509CRL>();
		for (File file : new File(getCRLPath()).listFiles()) {
			try (FileInputStream in = new FileInputStream(file)) {
				crls.add((X509CRL)CertificateFactory.getInstance("X.509").generateCRL(in));
			}catch(Exception e){
				// A single unreadable file fails the whole load instead of being skipped, and the
				// parse error is kept as the cause.
				throw new DownLoadCRLException("can't read the CRL " + file, e);
			}
		}
		return crls;
	}
}
