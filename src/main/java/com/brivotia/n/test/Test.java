/*
 * Manual checks of NetSignServer signing and verification, PKCS#7 unpacking and certificate
 * parsing, each reading its input from fixed local files. main registers the INFOSEC provider,
 * turns debug logging off and then runs only testAttachedVerify. The static nss is shared state:
 * testDetachedVerify, testVerifyCFCA, testAttachedVerify and testInit assign it, while
 * testRAWVerify and testRAWSign use it without assigning it, so one of those methods must run
 * first or they throw NullPointerException. Results are read from getLastErrnum after each call,
 * and a negative value is treated as failure.
 */
package com.brivotia.n.test;

import cn.com.infosec.jce.PKCS7SignedData;
import cn.com.infosec.jce.provider.InfosecProvider;
import cn.com.infosec.n.netsigninterface.util.ConsoleLogger;
import cn.com.infosec.util.Base64;

import com.brivotia.n.NetSignServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.PropertyResourceBundle;

import javax.crypto.Cipher;

public class Test {
	static NetSignServer nss = null;

	public static void main(String[] args) throws Exception{	
		// The provider has to be registered before the getInstance calls that name "INFOSEC" in
		// testParseCert and testRAWVerify3; without it those lookups throw
		// NoSuchProviderException.
		Security.addProvider(new InfosecProvider());
		ConsoleLogger.isDebug=false;
		testAttachedVerify();
	}

	public static void testVerifyCFCA()throws Exception{
		FileInputStream in = new FileInputStream("d:/TEMP/shjh/cmssigned.p7b");
		byte[] bs=new byte[in.available()];
		in.read(bs);
		in.close();
		
		in = new FileInputStream("D:/WORK/myjava/infosec/netsign/CustomerA_NetSign18/netsign.properties");
		PropertyResourceBundle res = new PropertyResourceBundle(in);
		in.close();
		nss = new NetSignServer(res);
		nss.NSVerifyILBERAttachedSignature(bs);
		System.out.println("verify result:"+nss.getLastErrnum());
		// Plain text, user ID and signer data are fetched only when the verify left a non-negative
		// error number.
		if(nss.getLastErrnum()<0) return;
		byte[] plain = nss.NSGetPlainText();
		ConsoleLogger.logString(new String(plain));
		ConsoleLogger.logBinary("plain",plain);
		ConsoleLogger.logString(nss.GetUsrID());
		// Index 1 is the field that TestJTB_ZhongTie prints as the signer subject.
		ConsoleLogger.logString(nss.NSGetSignerCertInfo(1));
	}
	public static void testParseCert()throws Exception{
		// The same kind of parse is done once with the INFOSEC provider and then, at the second
		// getInstance, with the default provider, so the names printed by getSubjectDN and
		// getSubjectX500Principal can be compared between the two.
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC");
		FileInputStream in = new FileInputStream("D:/TEMP/temCert2.cer");
		X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
		in.close();
		System.out.println(cert.getSubjectDN().getName());
		System.out.println(cert.getSubjectX500Principal().getName());
		
		cf = CertificateFactory.getInstance("X.509");
		in = new FileInputStream("D:/TEMP/temCert.cer");
		cert = (X509Certificate)cf.generateCertificate(in);
		in.close();
		System.out.println(cert.getSubjectDN().getName());
		System.out.println(cert.getSubjectX500Principal().getName());
		
	}
	
	// Skips the form block (8-digit length + 16), then reads entries of
	// 8-digit total length, 8-digit name length, name and file content.
	public static void getFormFiles(byte[] plainContent) throws Exception{
		
		// Example: if the first 8 bytes read "00000010", pos starts at 10 + 16 = 26.
		int pos=Integer.parseInt(new String(plainContent,0,8),10)+16;
		int fLen=0,fNameLen=0;
		byte[] fContent=null;
		// The loop stops only when pos reaches the end of the array; a short or non-numeric field
		// makes parseInt or arraycopy throw out of the method.
		while(pos<plainContent.length){
			// fLen counts the 8-digit name-length field, the name and the content, but not its own
			// 8 digits, which is why the content length is fLen-fNameLen-8.
			fLen = Integer.parseInt(new String(plainContent,pos,8),10);
			pos+=8;			
			fNameLen = Integer.parseInt(new String(plainContent,pos,8),10);
			pos+=8;
			byte[] fName=new byte[fNameLen];			
			System.arraycopy(plainContent,pos,fName,0,fNameLen);
			pos+=fNameLen;			
			// Example: fLen 13 and fNameLen 3 give a 3-byte name and 13-3-8 = 2 content bytes, and
			// pos moves 8+8+3+2 = 21 bytes to the next entry.
			fContent=new byte[fLen-fNameLen-8];
			System.arraycopy(plainContent,pos,fContent,0,fLen-fNameLen-8);
			pos+=fLen-fNameLen-8;
			ConsoleLogger.logBinary(new String(fName),fContent);
		}
	}
	
	private static void testUnpackage()throws Exception{
		FileInputStream in = new FileInputStream("d:/TEMP/jtyh/signed.p7b");
		byte[] bs=new byte[in.available()];
		in.read(bs);
		in.close();
		// The file holds Base64 text, so it is decoded before being parsed as PKCS#7 SignedData;
		// the attached content is then split into files by getFormFiles.
		bs=Base64.decode(bs);
		ConsoleLogger.logBinary("p7",bs);
		PKCS7SignedData p7=new PKCS7SignedData(bs);
		byte[] content=p7.getContentData();
		ConsoleLogger.logBinary("plain",content);
		getFormFiles(content);
	}
	
	private static void testDetachedVerify()throws Exception{
		nss = new NetSignServer();
		FileInputStream in = new FileInputStream("d:/TEMP/shjh/signed.txt");
		byte[] bs=new byte[in.available()];
		in.read(bs);
		in.close();
		// A detached signature carries no content, so these bytes must equal the signed original
		// exactly; getBytes uses the platform default charset.
		String plainText = "1.0.0.0|301310060129500|20101018519376|20101018|212500|0|+0000000000050.00|CNY||0025|0|1|http://payment.chinapay.com/pay/NewCommBack.jsp" +
				"|http://payment.chinapay.com/pay/NewCommBack.jsp|0|20101018||||0"; 
		
		
		nss.NSDetachedVerify(bs, plainText.getBytes());
		
		System.out.println(nss.getLastErrnum());
	}
	
	private static void testAttachedVerify()throws Exception{
		FileInputStream in = new FileInputStream("d:/TEMP/shjh/a.p7b");
		byte[] bs=new byte[in.available()];
		in.read(bs);
		in.close();
		
		in = new FileInputStream("D:/WORK/myjava/infosec/netsign/CustomerA_NetSign18/netsign.properties");
		PropertyResourceBundle res = new PropertyResourceBundle(in);
		in.close();
		nss = new NetSignServer(res);
		nss.NSAttachedVerify(bs);
		System.out.println("verify result:"+nss.getLastErrnum());
		if(nss.getLastErrnum()<0) return;
		// After a successful verify the attached plain text is taken from the server and split
		// into form files with getFormFiles.
		byte[] plain = nss.GetCommonPlainText();
		ConsoleLogger.logString(new String(plain));
		ConsoleLogger.logBinary("plain",plain);
		getFormFiles(plain);
	}
	
	private static void testRAWVerify3()throws Exception{
		String signedStr="OdoQpdJTpAC5aggvOUN0hamULPO2kNKE9c0gybvXfK/Q5B0bshlrx2EwA68Cluc9Zedv/lDFY9SfRASiS5KjE5ODaxA9DvT0aZFckK7jJjhpBfXj9EqOr1uyQdKN9C1qxUKDFmwjR0KXXHDMq9ogTd57XJQhMBJPgyuilJYwt1E=";
		byte[] signed=Base64.decode(signedStr);
		signed=reverse(signed);
		ConsoleLogger.logBinary("signed",signed);
		String plainText = "nullnull00010000000000000001null2.32000000";
		byte[] plain=plainText.getBytes();
		ConsoleLogger.logBinary("plaintext",plain);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		FileInputStream in = new FileInputStream("d:/TEMP/5year.cer");
		X509Certificate cert =(X509Certificate) cf.generateCertificate(in);
		in.close();
		// The certificate's public key is used in DECRYPT_MODE to apply the raw RSA public
		// operation to the reversed signature, and the result is logged next to the plain text
		// logged above for comparison by eye.
		Cipher c =Cipher.getInstance("RSA","INFOSEC");
		c.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
		byte[] de=c.doFinal(signed);
		ConsoleLogger.logBinary("decrypted",de);
	}
	
	// Returns a copy of the bytes in reverse order.
	private static byte[] reverse(byte[] signed){
		byte[] reversed=new byte[signed.length];
		for(int i=0;i<signed.length;i++){
			// Example: for a 4-byte array, reversed[0] gets signed[3] and reversed[3] gets
			// signed[0].
			reversed[i]=signed[signed.length-i-1];
		}
		return reversed;
	}
		
	private static void testRAWVerify2()throws Exception{
		String signedStr="OdoQpdJTpAC5aggvOUN0hamULPO2kNKE9c0gybvXfK/Q5B0bshlrx2EwA68Cluc9Zedv/lDFY9SfRASiS5KjE5ODaxA9DvT0aZFckK7jJjhpBfXj9EqOr1uyQdKN9C1qxUKDFmwjR0KXXHDMq9ogTd57XJQhMBJPgyuilJYwt1E=";
		byte[] signed=Base64.decode(signedStr);
		ConsoleLogger.logBinary("signed",signed);
		String plainText = "bnVsbG51bGwwMDAxMDAwMDAwMDAwMDAwMDAwMW51bGwyLjMyMDAwMDAw";
		byte[] plain=Base64.decode(plainText);
		ConsoleLogger.logBinary("plaintext",plain);
		
		
		
		String modulus="a1599d6b1a5ac5bd152df774804d4404aae4890b5e7b823814ff8351253b49a633456e277dad4a019db08db08a9ac7c052c47781f8e51592b3f5768a44b2d7cf7fda0485019eadc339921a6531fd5e8ccc9616caa4f4b72d9352a8adfa955c8c8aae019c9139b9b87d6ddaf6bccd03211bdb10b9f8273a8d6910c86c5c1ebfe7";
		BigInteger n = new BigInteger(modulus,16);
		String exponent="10001";
		BigInteger e=new BigInteger(exponent,16);
		// The byte array is read as a big-endian two's-complement number, so a first byte with its
		// high bit set gives a negative value.
		BigInteger c=new BigInteger(signed);
		// c^e mod n is the bare RSA public operation with no padding check; e is hex 10001, which
		// is 65537.
		BigInteger dc=c.modPow(e,n);
		// toByteArray drops leading zero bytes, so a block that begins 0x00 0x01 comes out one
		// byte shorter and starts with 0x01.
		byte[] de=dc.toByteArray();
		ConsoleLogger.logBinary("decrypted",de);
	}
	
	/**
	 * Uses the static nss without assigning it, so testInit has to run before this method.
	 */
	private static void testRAWVerify()throws Exception{
		String signedStr="ho0O0fBsYI3QBBxPyAnuUI1XelmQqOlS8pr93BetGQ/47RQQR4VfeOF7LpbqAIIAJR8vxdVm7sBOQd9UkN6HbjmJoJoa9DEkLVl6WCzsnQN+dzRcvx1Ki7mpEuzTuSLg/i5l3JSWWBYIES8E1y+B8pp1LIwnvYV5ozgRoKziOXA=";
		String plainText="Z0FLRWltRklHbWJVbndZYg==";
		FileInputStream in = new FileInputStream("D:\\TEMP\\customerb\\1.cer");
		byte[] bs = new byte[in.available()];
		in.read(bs);
		in.close();
		// The certificate file is Base64 text and is decoded before the X.509 parse.
		bs = Base64.decode(bs);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert =(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bs));

		// The plain text is passed as decoded bytes, while the signature stays a Base64 string.
		nss.NSVerifyPlainSignedMsg(Base64.decode(plainText),signedStr, cert);
		System.out.println("verify result:"+nss.getLastErrnum());
	}

	/**
	 * On any failure the stack trace is printed and nss keeps its previous value.
	 */
	private static void testInit(){
		try{

			FileInputStream in = new FileInputStream("D:/TEMP/customerb/netsign.properties");
			PropertyResourceBundle res = new PropertyResourceBundle(in);
			in.close();
			nss = new NetSignServer(res);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Relies on nss from testInit; the signer is named by the subject DN string passed with the
	 * data.
	 */
	private static void testRAWSign(){
		try{
			byte[] bs=nss.NSRAWSign("1111".getBytes(), "C=CN,ST=310,E=signer@mail.example,CN=Example Finance Dept,O=Example Finance Dept,OU=Example Finance Dept");
			System.out.println(Base64.encode(bs));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static void testAttachedAfterwardsVerify(){
		FileInputStream in =null;
		try{
			in = new FileInputStream("d:/temp/dyl/signed.p7b");
			byte[] bs=new byte[in.available()];			
			in.read(bs);
			in.close();
			String signedMsg = new String(bs);
			
			in = new FileInputStream("D:/WORK/myjava/infosec/netsign/CustomerA_NetSign18/netsign.properties");
			PropertyResourceBundle res = new PropertyResourceBundle(in);
			// This local nss hides the static field, so the shared instance is left unchanged.
			NetSignServer nss = new NetSignServer(res);
				nss.NSAttachedAfterwardVerify(signedMsg);
				int errorNum = nss.getLastErrnum();
				if(errorNum>-1){
					String plainText = new String(nss.GetCommonPlainText());
					System.out.println("原文:"+plainText);
					// getTotle is called before the two loops; GetFormItem and GetFileInfo each
					// return an empty array once their items are used up, which ends the loop.
					nss.getTotle();
					byte[] formItem = null;
					while((formItem = nss.GetFormItem()).length>0){
						System.out.println("表单:" + new String(formItem));
					}
					
					byte[][] fileItem = null;
					while((fileItem = nss.GetFileInfo()).length>0){
						// Each GetFileInfo result holds the file name at index 0 and the file
						// content at index 1.
						System.out.println("文件名:" + new String(fileItem[0]));
						ConsoleLogger.logBinary("文件内容",fileItem[1]);
					}
				}else{
					System.out.println("错误代码:"+errorNum);
				}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				// At this point in refers to the properties stream opened in the try, so the
				// finally block closes it even when verification throws.
				if(in!=null) in.close();
			}catch(Exception e){
			}
		}
	}
}
