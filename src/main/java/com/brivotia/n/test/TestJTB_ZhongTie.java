/*
 * Signs and verifies with NetSignServer in attached and then detached mode, using a PFX key store
 * and a CA certificate that the static block reads into byte arrays, with no properties file. A
 * single server instance is reused, and getLastErrnum is checked after each call, with 0 meaning
 * success. The detached verify gets the same "1111" bytes that were signed, because a detached
 * signature carries no content.
 */
package com.brivotia.n.test;

import cn.com.infosec.n.netsigninterface.util.ConsoleLogger;

import com.brivotia.n.NetSignServer;

import java.io.FileInputStream;

public class TestJTB_ZhongTie {
	static String pfxfile = "D:\\WORK\\myjava\\infosec\\certs\\store\\signstore\\5year.pfx";
	static String pfxpass = "<PFX_PASSWORD>";
	static String cafile = "D:\\WORK\\myjava\\infosec\\certs\\cert\\rootcert\\root080924.cer";
	static byte[] pfxbs;
	static byte[] cabs;
	
	
	static{
		// Both files are read in one try block, so if reading the PFX fails, cabs also stays null
		// and only the stack trace shows why.
		try{
			FileInputStream in =new FileInputStream(pfxfile);
			pfxbs=new byte[in.available()];
			in.read(pfxbs);
			in.close();
			in =new FileInputStream(cafile);
			cabs=new byte[in.available()];
			in.read(cabs);
			in.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static void testZhongTie(){
		ConsoleLogger.isDebug=true;
		// This instance takes no configuration, so the key store, its password and the CA bytes
		// are passed with each call.
		NetSignServer nss = NetSignServer.getInstanceWithoutInit();
		String signed=nss.NSAttachedSign("1111".getBytes(), pfxbs, pfxpass);
		if(nss.getLastErrnum()==0){
			System.out.println("AttachedSign ok");
			System.out.println("Result:"+signed);
		}else{
			System.out.println("AttachedSign failed : "+nss.getLastErrnum());
		}
		
		// The Base64 string returned by the sign call is verified together with the CA certificate
		// bytes.
		nss.NSAttachedVerify(signed, cabs);
		if(nss.getLastErrnum()==0){
			System.out.println("AttachedVerify ok");
			System.out.println("PlainText:"+new String(nss.NSGetPlainText()));
			// Indexes 1 to 5 of NSGetSignerCertInfo are labelled by the print statements: signer
			// subject, issuer, not before, not after and serial number.
			System.out.println("Issuer Subject:"+nss.NSGetSignerCertInfo(2));
			System.out.println("Serial Number:"+nss.NSGetSignerCertInfo(5));
			System.out.println("Singer Subject:"+nss.NSGetSignerCertInfo(1));
			System.out.println("Not Before:"+nss.NSGetSignerCertInfo(3));
			System.out.println("Not After:"+nss.NSGetSignerCertInfo(4));
		}else{
			System.out.println("AttachedVerify failed : "+nss.getLastErrnum());
		}
		
		signed=nss.NSDetachedSign("1111".getBytes(), pfxbs, pfxpass);
		if(nss.getLastErrnum()==0){
			System.out.println("DetachedSign ok");
			System.out.println("Result:"+signed);
		}else{
			System.out.println("DetachedSig failed : "+nss.getLastErrnum());
		}
		
		// Unlike the attached case, the original bytes must be passed again here.
		nss.NSDetachedVerify("1111".getBytes(), signed, cabs);
		if(nss.getLastErrnum()==0){
			System.out.println("DetachedVerify ok");
			System.out.println("PlainText:"+new String(nss.NSGetPlainText()));
			System.out.println("Issuer Subject:"+nss.NSGetSignerCertInfo(2));
			System.out.println("Serial Number:"+nss.NSGetSignerCertInfo(5));
			System.out.println("Singer Subject:"+nss.NSGetSignerCertInfo(1));
			System.out.println("Not Before:"+nss.NSGetSignerCertInfo(3));
			System.out.println("Not After:"+nss.NSGetSignerCertInfo(4));
		}else{
			System.out.println("DetachedVerify failed : "+nss.getLastErrnum());
		}
		
		
	}

	public static void main(String[] args) {
		testZhongTie();
	}

}
