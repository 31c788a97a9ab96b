/*
 * Tests DecToken against a key pair generated at runtime instead of its embedded certificate.
 * Class setup runs the JDK keytool to write a PKCS12 keystore to a temporary file, then loads it
 * into Store, which Sign and Decoder share. Sign encrypts "token|time" with the private key, and
 * Decoder puts the matching certificate into a new DecToken through reflection. Each test expects
 * the plain token back when it is accepted, and an empty string when it is expired or encrypted
 * with a key the certificate doesn't match.
 */
package Token;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

public class DecTokenTest {
	private static final char[] Password = "secreto".toCharArray();
	private static KeyStore Store;

	// El generador de tokens no es parte del proyecto: keytool crea una llave y un certificado propios
	@BeforeClass
	public static void CreateKey() throws Exception {
		File file = File.createTempFile("token", ".p12");
		// The empty temp file is deleted so that keytool creates the keystore at that path rather
		// than finding an empty file there.
		file.delete();
		file.deleteOnExit();
		String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "token", "-dname", "CN=Token",
				"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secreto", "-keypass", "secreto").inheritIO().start();
		// A nonzero exit code means keytool failed, leaving no keystore to load.
		assertEquals(0, process.waitFor());
		Store = KeyStore.getInstance("PKCS12");
		try (FileInputStream inputStream = new FileInputStream(file)) {
			Store.load(inputStream, Password);
		}
	}

	// Encripta token|tiempo con la llave privada, como lo hace el generador
	private String Sign(String token, long time, Base64.Encoder encoder) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, Store.getKey("token", Password));
		return encoder.encodeToString(cipher.doFinal((token + "|" + time).getBytes()));
	}

	// DecToken con el certificado de la prueba en lugar del embebido
	private DecToken Decoder() throws Exception {
		DecToken decToken = new DecToken();
		Field field = DecToken.class.getDeclaredField("StrCertificate");
		field.setAccessible(true);
		// The certificate is stored as the Base64 text of its encoded bytes.
		field.set(decToken, Base64.getEncoder().encodeToString(Store.getCertificate("token").getEncoded()));
		return decToken;
	}

	@Test
	public void DecryptTokenExpiresAfterOffset() throws Exception {
		long now = System.currentTimeMillis();
		// Token en líneas de 76 caracteres
		assertEquals("abc123", this.Decoder().DecryptToken(this.Sign("abc123", now, Base64.getMimeEncoder())));
		// A time one second beyond the offset before now makes the token expired.
		assertEquals("", this.Decoder().DecryptToken(this.Sign("abc123", now - DecToken.Offset - 1000, Base64.getEncoder())));
	}

	@Test
	public void DecryptCentralTokenExpiresAtItsTime() throws Exception {
		long now = System.currentTimeMillis();
		// Adding 60000 ms puts the expiry one minute ahead, while subtracting 1000 ms puts it in
		// the past.
		assertEquals("central", this.Decoder().DecryptCentralToken(this.Sign("central", now + 60000, Base64.getEncoder())));
		assertEquals("", this.Decoder().DecryptCentralToken(this.Sign("central", now - 1000, Base64.getEncoder())));
	}

	@Test
	public void EmbeddedCertificateRejectsOtherKey() throws Exception {
		String tokenEncrypted = this.Sign("abc123", System.currentTimeMillis(), Base64.getEncoder());
		// A fresh DecToken keeps its embedded certificate, which doesn't match the generated key.
		assertEquals("", new DecToken().DecryptToken(tokenEncrypted));
		assertEquals("", new DecToken().DecryptCentralToken(tokenEncrypted));
	}
}
