/*
 * Checks time-limited tokens: a Base64 ciphertext is RSA-decrypted with the public key of the
 * embedded X.509 certificate, and the plaintext is split on '|' into a token value and a
 * millisecond timestamp. The token is returned only while the current time has not passed its
 * expiry. DecryptToken adds Offset to the timestamp as the token's lifetime, while
 * DecryptCentralToken uses the timestamp itself as the expiry. An empty string means the token was
 * rejected.
 */
package Token;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;

import javax.crypto.Cipher;

public class DecToken {
	/**
	 * Measured in milliseconds so it can be added directly to the token timestamp.
	 */
	public static long Offset = 100000;// 100 segundos
	// Certificado con la llave pública con la que se desencriptan los tokens
	private String StrCertificate = "MIIE5DCCA8ygAwIBAgIFMTAxMDMwDQYJKoZIhvcNAQELBQAwggEXMSEwHwYDVQQDDBhHZW5lcmFkb3IgVG9rZW4gVmlnZW5jaWExIzAhBgkqhkiG9w0BCQEWFGlxc2VjMDFAaXFzZWMuY29tLm14MRswGQYDVQQKDBJJUVNFQyBTLkEuIGRlIEMuVi4xEDAOBgNVBAsMB0ZpZWxuZXQxEzARBgNVBBQTCjU1NjIzNTk2ODAxFTATBgNVBC0TDElRUzA3MDgyMzNDOTEvMC0GA1UECQwmUGF0cmlvdGlzbW8gMzk5IFNhbiBQZWRybyBkZSBsb3MgUGlub3MxDjAMBgNVBBETBTAzODAwMRcwFQYDVQQHDA5CZW5pdG8gSnXDoXJlejELMAkGA1UECAwCREYxCzAJBgNVBAYTAk1YMB4XDTE1MDMwNDE3NDAzOVoXDTI1MDMwNDE3NDAzOVowggEXMSEwHwYDVQQDDBhHZW5lcmFkb3IgVG9rZW4gVmlnZW5jaWExIzAhBgkqhkiG9w0BCQEWFGlxc2VjMDFAaXFzZWMuY29tLm14MRswGQYDVQQKDBJJUVNFQyBTLkEuIGRlIEMuVi4xEDAOBgNVBAsMB0ZpZWxuZXQxEzARBgNVBBQTCjU1NjIzNTk2ODAxFTATBgNVBC0TDElRUzA3MDgyMzNDOTEvMC0GA1UECQwmUGF0cmlvdGlzbW8gMzk5IFNhbiBQZWRybyBkZSBsb3MgUGlub3MxDjAMBgNVBBETBTAzODAwMRcwFQYDVQQHDA5CZW5pdG8gSnXDoXJlejELMAkGA1UECAwCREYxCzAJBgNVBAYTAk1YMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzOK0V5N/lLb4emTEPTqkFHpXElTMpFVJEHTqm3kvFSk57eHMILalhimalbqI/G20OCGrCR6ceKQlcrmUPqZEfZ3VhYQaxF5L11Au4ZKNgCRQxxBCk0xUp3GI4JqnzcuaUZ7A3xOe2xbYoy6eG7ace1C85Uk6J/wv7buJZSdx3Ya4g4PqFWsNgsakYa3p8Sk9lNARXGaUJg+/evBVNOH6TU8ThAQqnzq2D5BEeku9zAsrF9Jpu9Ydis+2vmINBVGGn9p8MydAMlUNmi8bAx8ZVTX+vXGo96NEkDdo6A8D5fPJ0Xk4xvCgODRo6G4wd1OtkkmNFHR3PkSK45rIyks+AQIDAQABozMwMTALBgNVHQ8EBAMCAQYwEQYJYIZIAYb4QgEBBAQDAgAHMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBAC1IjJHiiXknCnjyQNv+Cndo1NLNdadgnDzZNQdU0kuMnzulaJUIWmgmAbCbT7VEpCqwKCGJptPbuD/IAkglwbsl4X5cU/V9ZcD0+f6WxHMRSza+SdL712g/NKGiC/aojRxvuAoTpdlVUAI1W+WaXRdbO3eIpsFBVxz3OnpgkU7Njj9leY72ZQq/89Gnknqt0LryPLJx6YFIBm+66gQWQ2G7AEkzXD84xQlCyhJ4PgEyiSbY74Ewc7aEsurKO3TJ3Rw92Rqg1wyR52Yva5DbeNxBQpricGetK+zwE0G9cAsa0XxCmK3BCoLsVdIkFG3kSGlTlYbJ99IQqbEW++DWwH0=";

	public String DecryptToken(String tokenEncrypted) {

		tokenEncrypted = this.DecryptWithPublicKey(this.StrCertificate, tokenEncrypted);
		// Token que no se pudo desencriptar
		if (tokenEncrypted.isEmpty())
			return "";

		// split takes a regex, and "[|]" matches a literal pipe; a bare "|" would split between
		// every character. Only the first two fields are read.
		String[] items = tokenEncrypted.split("[|]");
		String token = items[0];
		// Expected as epoch milliseconds, the same unit getTimeInMillis returns.
		long realTime = Long.parseLong(items[1]);
		// Le agregamos 100 segundos que son el tiempo de vida del token
		realTime = realTime + this.Offset;

		// Hora actual
		Calendar calendar = Calendar.getInstance();
		long nowTime = calendar.getTimeInMillis();

		// The comparison is strict: a timestamp of 1,000,000 gives an expiry of 1,100,000, so the
		// token is accepted at 1,100,000 and rejected at 1,100,001.
		if (nowTime > realTime)
			return "";

		return token;
	}

	public String DecryptCentralToken(String tokenEncrypted) {

		tokenEncrypted = this.DecryptWithPublicKey(this.StrCertificate, tokenEncrypted);
		// Token que no se pudo desencriptar
		if (tokenEncrypted.isEmpty())
			return "";

		String[] items = tokenEncrypted.split("[|]");
		String token = items[0];
		long realTime = Long.parseLong(items[1]);
		// El token expira en la hora indicada, sin agregar offset

		// Hora actual
		Calendar calendar = Calendar.getInstance();
		long nowTime = calendar.getTimeInMillis();

		// Same strict check, but against the unshifted timestamp.
		if (nowTime > realTime)
			return "";

		return token;
	}

	/**
	 * Any exception in either step is swallowed. This returns null if the certificate cannot be
	 * parsed, and an empty string if decryption fails.
	 */
	private String DecryptWithPublicKey(String strCertificate, String strDataEncrypted) {

		byte[] certificate = this.B64ToBin(strCertificate);
		byte[] dataEncrypted = this.B64ToBin(strDataEncrypted);

		X509Certificate rsa = null;

		try {

			InputStream inputStream = new ByteArrayInputStream(certificate);
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			rsa = (X509Certificate) certificateFactory.generateCertificate(inputStream);

		} catch (Exception ee) {
		}

		if (rsa == null)
			return null;

		String strData = "";

		try {

			Cipher cipher = Cipher.getInstance("RSA");
			// Initialising with a certificate uses its public key, so this reverses data encrypted
			// with the matching private key.
			cipher.init(Cipher.DECRYPT_MODE, rsa);
			byte[] data = cipher.doFinal(dataEncrypted);
			// Decodes the bytes with the platform default charset.
			strData = new String(data);

		} catch (Exception ee) {
		}

		return strData;
	}

	private byte[] B64ToBin(String data) {
		byte[] binary = null;

		try {
			// The MIME decoder ignores line breaks and non-alphabet characters. A decode error
			// leaves the result null.
			binary = Base64.getMimeDecoder().decode(data);
		} catch (Exception ee) {
		}

		return binary;
	}

}
