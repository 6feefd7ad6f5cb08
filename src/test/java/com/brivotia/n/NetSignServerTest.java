/*
 * Tests NetSignServer end to end against fixture files. It covers sign and verify round trips, the
 * numbers getLastErrnum returns, form package parsing, indefinite-length BER, expired signers, raw
 * signing by DN and CRL revocation. Each NS call resets the error number, so each assertion checks
 * only the call just before it.
 */
package com.brivotia.n;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.PropertyResourceBundle;

import org.junit.Test;

// Runs in target/test-classes, where the fixtures and netsign.properties lie.
public class NetSignServerTest {
	static final String PASS = "<PFX_PASSWORD>";
	/**
	 * This is the subject of the signer.pfx certificate, in the encoded order and E= form that
	 * NSGetSignerCertInfo(1) returns. rawSignByDN also uses it to select the signing key.
	 */
	static final String DN = "C=CN,ST=310,E=signer@mail.example,CN=Example Finance Dept,O=Example Finance Dept,OU=Example Finance Dept";

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	@Test
	public void zhongTieRoundTrip() throws Exception {
		NetSignServer nss = NetSignServer.getInstanceWithoutInit();
		byte[] pfx = read("signer.pfx"), ca = read("ca.cer");
		String signed = nss.NSAttachedSign("1111".getBytes(), pfx, PASS);
		nss.NSAttachedVerify(signed, ca);
		assertEquals(0, nss.getLastErrnum());
		assertEquals("1111", new String(nss.NSGetPlainText()));
		assertEquals(DN, nss.NSGetSignerCertInfo(1));
		assertEquals("C=CN,O=Example Test CA,CN=Example Test Root CA", nss.NSGetSignerCertInfo(2));
		assertEquals("1000", nss.NSGetSignerCertInfo(5));
		assertEquals("Example Finance Dept", nss.GetUsrID());
		// The same message checked against another CA still passes the signature step, so it fails
		// at the issuer check with -3.
		nss.NSAttachedVerify(signed, read("otherca.cer"));
		assertEquals(-3, nss.getLastErrnum());

		signed = nss.NSDetachedSign("1111".getBytes(), pfx, PASS);
		nss.NSDetachedVerify("1111".getBytes(), signed, ca);
		assertEquals(0, nss.getLastErrnum());
		// Changed detached content fails the digest check, which is reported as -2.
		nss.NSDetachedVerify("1112".getBytes(), signed, ca);
		assertEquals(-2, nss.getLastErrnum());
		NetSignServer configured = new NetSignServer();
		// The configured server takes the DER bytes and uses the CA from cafile instead of an
		// argument.
		configured.NSDetachedVerify(Base64.getDecoder().decode(signed), "1111".getBytes());
		assertEquals(0, configured.getLastErrnum());

		// With a wrong password the PKCS12 store can't be loaded, so sign returns null and sets
		// -1.
		assertNull(nss.NSAttachedSign("1111".getBytes(), pfx, "wrong"));
		assertEquals(-1, nss.getLastErrnum());
	}

	@Test
	public void configuredVerifyReadsFormPackage() throws Exception {
		NetSignServer nss = new NetSignServer();
		nss.NSAttachedVerify(read("a.p7b"));
		assertEquals(0, nss.getLastErrnum());
		// a.p7b holds two form items and two files.
		assertEquals(4, nss.getTotle());
		assertEquals("name=Zhang San", new String(nss.GetFormItem()));
		assertEquals("amount=100.00", new String(nss.GetFormItem()));
		// Once the list is empty, a further call returns a zero-length array, not null.
		assertEquals(0, nss.GetFormItem().length);
		assertArrayEquals(new byte[][] {"readme.txt".getBytes(), "hello form package\n".getBytes()}, nss.GetFileInfo());
		assertEquals("data.csv", new String(nss.GetFileInfo()[0]));
		assertEquals(0, nss.GetFileInfo().length);
	}

	@Test
	public void indefiniteLengthBER() throws Exception {
		NetSignServer nss = new NetSignServer();
		nss.NSVerifyILBERAttachedSignature(read("ilber.p7b"));
		assertEquals(0, nss.getLastErrnum());
		// It gives the same count as a.p7b.
		assertEquals(4, nss.getTotle());
	}

	@Test
	public void expiredSignerAcceptedOnlyAfterward() throws Exception {
		NetSignServer nss = new NetSignServer();
		String signed = nss.NSAttachedSign("1111".getBytes(), read("expired.pfx"), PASS);
		// checkValidity throws for the expired signer, which gives -4.
		nss.NSAttachedVerify(signed, read("ca.cer"));
		assertEquals(-4, nss.getLastErrnum());
		// Afterward mode accepts only a CertificateExpiredException, so the same message now
		// passes with the CA from cafile.
		nss.NSAttachedAfterwardVerify(signed);
		assertEquals(0, nss.getLastErrnum());
	}

	@Test
	public void rawSignByDN() throws Exception {
		NetSignServer nss = new NetSignServer();
		// The signature is Base64-encoded here because NSVerifyPlainSignedMsg takes text.
		String signed = Base64.getEncoder().encodeToString(nss.NSRAWSign("1111".getBytes(), DN));
		X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream("signer.cer"));
		nss.NSVerifyPlainSignedMsg("1111".getBytes(), signed, cert);
		assertEquals(0, nss.getLastErrnum());
		nss.NSVerifyPlainSignedMsg("1112".getBytes(), signed, cert);
		assertEquals(-2, nss.getLastErrnum());
		// No key entry has this subject, so keyEntry throws -6 and NSRAWSign returns null.
		assertNull(nss.NSRAWSign("1111".getBytes(), "C=CN,CN=Nobody"));
		assertEquals(-6, nss.getLastErrnum());
	}

	@Test
	public void revokedSignerRefusedWithCRL() throws Exception {
		// Setting crldir makes the constructor add a FileCRLDownLoader, so every verify also
		// checks the CRLs in that folder.
		String config = "pfxfile=signer.pfx\npfxpass=\ncafile=ca.cer\ncrldir=crl";
		NetSignServer nss = new NetSignServer(new PropertyResourceBundle(new StringReader(config)));
		nss.NSAttachedVerify(read("a.p7b"));
		// a.p7b verifies with 0 in the other tests, so -5 here means a CRL in crl lists its
		// signer.
		assertEquals(-5, nss.getLastErrnum());
		String signed = nss.NSAttachedSign("1111".getBytes(), read("signer2.pfx"), PASS);
		// A message from signer2.pfx passes the same CRL check.
		nss.NSAttachedVerify(Base64.getDecoder().decode(signed));
		assertEquals(0, nss.getLastErrnum());

		// The Test program reports the refusal and stops before reading the plain text.
		Path props = Paths.get("D:/WORK/myjava/infosec/netsign/CustomerA_NetSign18/netsign.properties");
		// This writes the same configuration and copies the a.p7b fixture to the fixed paths
		// before Test.main runs.
		Files.createDirectories(props.getParent());
		Files.write(props, config.getBytes());
		Files.createDirectories(Paths.get("d:/TEMP/shjh"));
		Files.copy(Paths.get("a.p7b"), Paths.get("d:/TEMP/shjh/a.p7b"), StandardCopyOption.REPLACE_EXISTING);
		com.brivotia.n.test.Test.main(new String[0]);
	}
}
