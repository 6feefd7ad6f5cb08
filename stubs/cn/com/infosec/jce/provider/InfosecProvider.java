// Stand-in for the outside library's JCA provider, which cannot be had: serves its two algorithms from BouncyCastle.
package cn.com.infosec.jce.provider;

import java.security.Provider;

public class InfosecProvider extends Provider {

	public InfosecProvider() {
		super("INFOSEC", "1.0", "stand-in provider");
		put("CertificateFactory.X.509", "org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory");
		put("Cipher.RSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi$NoPadding");
	}
}
