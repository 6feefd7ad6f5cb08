// Stand-in for the outside library's PKCS#7 reader, which cannot be had: hands on to BouncyCastle's CMSSignedData.
package cn.com.infosec.jce;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

public class PKCS7SignedData {
	private CMSSignedData _signed;

	public PKCS7SignedData(byte[] encoded) throws CMSException {
		_signed = new CMSSignedData(encoded);
	}

	public byte[] getContentData() {
		return (byte[])_signed.getSignedContent().getContent();
	}
}
