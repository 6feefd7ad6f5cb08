package com.brivotia.n;

import cn.com.infosec.n.netsigninterface.util.ConsoleLogger;
import cn.com.infosec.util.Base64;

import com.brivotia.n.downloadcrl.FileCRLDownLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs and verifies PKCS#7 SignedData messages: a String message is Base64 text, a byte[] one DER
 * or BER. Each NS call sets the number that getLastErrnum returns: 0 on success, -1 the message,
 * key store or certificate can't be read, -2 the signature doesn't match the content, -3 the
 * signer's certificate was not issued by the trusted CA, -4 it is outside its validity period,
 * -5 a CRL lists it as revoked, -6 no key for that DN.
 */
public class NetSignServer {
	private byte[] _pfx;
	private String _pfxpass;
	private byte[] _ca;
	private CRLDownLoader _crlDownLoader;
	private int _errnum;
	private byte[] _plain;
	private X509Certificate _cert;
	private List<byte[]> _formItems;
	private List<byte[][]> _files;

	/**
	 * Reads the bundle netsign from the class path.
	 */
	public NetSignServer() throws IOException {
		this((PropertyResourceBundle)ResourceBundle.getBundle("netsign"));
	}

	/**
	 * Reads pfxfile and pfxpass, the key store the server signs with, cafile, the trusted CA, and
	 * the optional crldir, the folder of CRLs that every verify checks the signer against.
	 */
	public NetSignServer(PropertyResourceBundle res) throws IOException {
		this(read(res.getString("pfxfile")), res.getString("pfxpass"), read(res.getString("cafile")));
		if (res.containsKey("crldir")) {
			_crlDownLoader = new FileCRLDownLoader(res.getString("crldir"), 0);
		}
	}

	private NetSignServer(byte[] pfx, String pfxpass, byte[] ca) {
		_pfx = pfx;
		_pfxpass = pfxpass;
		_ca = ca;
	}

	/**
	 * A server without config, for the calls that take the key store and CA bytes as arguments.
	 */
	public static NetSignServer getInstanceWithoutInit() {
		// Its key store, password and CA are null, so NSRAWSign and the verify calls without a CA
		// argument cannot succeed.
		return new NetSignServer(null, null, null);
	}

	private static byte[] read(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	public int getLastErrnum() {
		return _errnum;
	}

	public String NSAttachedSign(byte[] plain, byte[] pfx, String pass) {
		return sign(plain, pfx, pass, true);
	}

	public String NSDetachedSign(byte[] plain, byte[] pfx, String pass) {
		return sign(plain, pfx, pass, false);
	}

	// SHA1withRSA with the signer's certificate put into the message.
	private String sign(byte[] plain, byte[] pfx, String pass, boolean attached) {
		try {
			KeyStore.PrivateKeyEntry key = keyEntry(pfx, pass, null);
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA1withRSA").build(key.getPrivateKey()), (X509Certificate)key.getCertificate()));
			gen.addCertificates(new JcaCertStore(Collections.singletonList(key.getCertificate())));
			// Base64 of the DER encoding; an attached message carries the plain text, a detached
			// one leaves it out.
			return succeed(Base64.encode(gen.generate(new CMSProcessableByteArray(plain), attached).getEncoded("DER")));
		}catch(Exception e){
			return fail(e);
		}
	}

	// The key entry whose certificate's subject is the DN, or the first key entry when the DN is null.
	private static KeyStore.PrivateKeyEntry keyEntry(byte[] pfx, String pass, String subjectDN) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// A wrong or null password fails here with -1.
		ks.load(new ByteArrayInputStream(pfx), pass.toCharArray());
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias) && (subjectDN == null
					|| new X500Name(subjectDN).equals(name(((X509Certificate)ks.getCertificate(alias)).getSubjectX500Principal())))) {
				return (KeyStore.PrivateKeyEntry)ks.getEntry(alias, new KeyStore.PasswordProtection(pass.toCharArray()));
			}
		}
		// Also -6 when the store holds no key entry at all.
		throw new NSException(-6, "no key for " + subjectDN);
	}

	public void NSAttachedVerify(String signed, byte[] caCert) {
		verify(signed, null, caCert, false);
	}

	public void NSDetachedVerify(byte[] plain, String signed, byte[] caCert) {
		verify(signed, plain, caCert, false);
	}

	public void NSAttachedVerify(byte[] signed) {
		verify(signed, null, _ca, false);
	}

	public void NSVerifyILBERAttachedSignature(byte[] signed) {
		NSAttachedVerify(signed);
	}

	public void NSDetachedVerify(byte[] signed, byte[] plain) {
		verify(signed, plain, _ca, false);
	}

	// An attached message checked after the fact: a signer certificate that has expired since is accepted.
	public void NSAttachedAfterwardVerify(String signed) {
		verify(signed, null, _ca, true);
	}

	// signed is Base64 text or DER/BER bytes; plain is null for an attached message.
	private void verify(Object signed, byte[] plain, byte[] ca, boolean afterward) {
		try {
			byte[] der = signed instanceof String ? Base64.decode((String)signed) : (byte[])signed;
			CMSSignedData p7 = plain == null ? new CMSSignedData(der) : new CMSSignedData(new CMSProcessableByteArray(plain), der);
			// Only the first signer is checked; a message without signers, or without that
			// signer's certificate, fails with -1.
			SignerInformation signer = p7.getSignerInfos().getSigners().iterator().next();
			X509Certificate cert = new JcaX509CertificateConverter()
					.getCertificate((X509CertificateHolder)p7.getCertificates().getMatches(signer.getSID()).iterator().next());
			// The checks run in this order, so the first to fail sets the number: -2, -3, -5, then
			// -4. An expired and revoked signer gives -5.
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.getPublicKey()))) {
				throw new NSException(-2, "signature does not match the content");
			}
			try {
				// Only checks that the CA's key signed the certificate, so the CA must be its
				// direct issuer.
				cert.verify(((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(ca))).getPublicKey());
			}catch(GeneralSecurityException e){
				throw new NSException(-3, "not issued by the trusted CA: " + e);
			}
			if (_crlDownLoader != null) {
				// The CRLs are read again on every verify; a failure to load them gives -1.
				for (X509CRL crl : _crlDownLoader.loadCRLs()) {
					if (crl.isRevoked(cert)) {
						throw new NSException(-5, "revoked by " + crl.getIssuerX500Principal());
					}
				}
			}
			try {
				// Checked against the current time; afterward excuses only expiry, so a
				// not-yet-valid certificate still gives -4.
				cert.checkValidity();
			}catch(CertificateException e){
				if (!afterward || !(e instanceof CertificateExpiredException)) {
					throw new NSException(-4, e.toString());
				}
			}
			// Set only on success: after a failed verify, NSGetPlainText and the signer getters
			// still show the previous one.
			_plain = plain == null ? (byte[])p7.getSignedContent().getContent() : plain;
			_cert = cert;
			succeed(null);
		}catch(Exception e){
			fail(e);
		}
	}

	public byte[] NSGetPlainText() {
		return _plain;
	}

	public byte[] GetCommonPlainText() {
		return NSGetPlainText();
	}

	/**
	 * 1 subject DN, 2 issuer DN, 3 not before, 4 not after, 5 serial number in hex.
	 */
	public String NSGetSignerCertInfo(int type) {
		// Throws NullPointerException before any successful verify. Dates use the default time
		// zone, and other types give null.
		switch (type) {
		case 1:
			return name(_cert.getSubjectX500Principal()).toString();
		case 2:
			return name(_cert.getIssuerX500Principal()).toString();
		case 3:
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(_cert.getNotBefore());
		case 4:
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(_cert.getNotAfter());
		case 5:
			return _cert.getSerialNumber().toString(16);
		}
		return null;
	}

	// The CN of the signer's subject.
	public String GetUsrID() {
		// The first CN; a subject without one throws ArrayIndexOutOfBoundsException.
		return IETFUtils.valueToString(name(_cert.getSubjectX500Principal()).getRDNs(BCStyle.CN)[0].getFirst().getValue());
	}

	// In encoded order, with E= for the e-mail.
	private static X500Name name(X500Principal principal) {
		return X500Name.getInstance(principal.getEncoded());
	}

	/**
	 * Parses the last verified content as a form package: an 8-digit decimal length, the form
	 * items (each an 8-digit length and the item), an 8-digit length of the file section, then
	 * the file entries (8-digit length, 8-digit name length, name and content). Returns the number
	 * of form items and files.
	 */
	public int getTotle() {
		// Refills both queues, dropping any items not yet taken.
		_formItems = new ArrayList<byte[]>();
		_files = new ArrayList<byte[][]>();
		// Example: "00000012" then "00000004name" gives formEnd 20 and one item, "name", at bytes
		// 12 to 16.
		int formEnd = 8 + length(0);
		for (int pos = 8; pos < formEnd; pos += 8 + length(pos)) {
			_formItems.add(Arrays.copyOfRange(_plain, pos + 8, pos + 8 + length(pos)));
		}
		// The file section's own length field is skipped, and entries run to the end of the
		// content. Entry "00000015" "00000003" "a.t" "abcd" gives name a.t and content abcd.
		for (int pos = formEnd + 8; pos < _plain.length; pos += 8 + length(pos)) {
			int nameEnd = pos + 16 + length(pos + 8);
			_files.add(new byte[][] {Arrays.copyOfRange(_plain, pos + 16, nameEnd), Arrays.copyOfRange(_plain, nameEnd, pos + 8 + length(pos))});
		}
		return _formItems.size() + _files.size();
	}

	private int length(int pos) {
		// Lengths are decimal digits; a field that is not a number throws NumberFormatException to
		// the caller and leaves the error number as it was.
		return Integer.parseInt(new String(_plain, pos, 8), 10);
	}

	// The next form item, a zero-length array once none are left.
	public byte[] GetFormItem() {
		// Throws NullPointerException before getTotle has run.
		return _formItems.isEmpty() ? new byte[0] : _formItems.remove(0);
	}

	// The next file as {name, content}, a zero-length array once none are left.
	public byte[][] GetFileInfo() {
		return _files.isEmpty() ? new byte[0][] : _files.remove(0);
	}

	// The raw SHA1withRSA signature by the configured key whose certificate's subject is the DN.
	public byte[] NSRAWSign(byte[] plain, String subjectDN) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(keyEntry(_pfx, _pfxpass, subjectDN).getPrivateKey());
			s.update(plain);
			return succeed(s.sign());
		}catch(Exception e){
			return fail(e);
		}
	}

	public void NSVerifyPlainSignedMsg(byte[] plain, String signed, X509Certificate cert) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			// Checks only the signature, not the CA, the validity period or the CRLs.
			s.initVerify(cert);
			s.update(plain);
			// Malformed Base64 gives -1, a mismatch -2.
			if (!s.verify(Base64.decode(signed))) {
				throw new NSException(-2, "signature does not match the content");
			}
			succeed(null);
		}catch(Exception e){
			fail(e);
		}
	}

	private <T> T succeed(T result) {
		// Every NS call ends in succeed or fail, so the number belongs to the last one; the
		// getters leave it alone.
		_errnum = 0;
		return result;
	}

	private <T> T fail(Exception e) {
		// In a detached verify, a changed plain text surfaces as CMSSignerDigestMismatchException,
		// so it also maps to -2.
		_errnum = e instanceof NSException ? ((NSException)e)._errnum : e instanceof CMSSignerDigestMismatchException ? -2 : -1;
		if (ConsoleLogger.isDebug) {
			ConsoleLogger.logString("NetSignServer error " + _errnum + ": " + e);
		}
		// So sign and NSRAWSign return null on any failure.
		return null;
	}

	private static class NSException extends Exception {
		private int _errnum;

		NSException(int errnum, String message) {
			super(message);
			_errnum = errnum;
		}
	}
}
