// Stands in for the issuer's OCSP responder: an HTTP server on a free localhost port that answers, signed
// by the root CA, "good" for the certificates the root issued, "revoked" for the serial numbers (decimal,
// one a line) listed in the file that the setting pteid.ocsp.revoked names (default stubs/ocsp-revoked.txt),
// and "unknown" for others. start() sets pteid.ocsp.url to its URL.
package pki;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class OcspResponder {
	private OcspResponder() {
	}

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ocsp", x -> {
			byte[] answer = answer(x.getRequestBody().readAllBytes());
			x.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			x.sendResponseHeaders(200, answer.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.setProperty("pteid.ocsp.url", "http://localhost:" + server.getAddress().getPort() + "/ocsp");
		return server;
	}

	private static byte[] answer(byte[] request) throws IOException {
		try {
			List<String> revoked = Files.readAllLines(Paths.get(System.getProperty("pteid.ocsp.revoked", "stubs/ocsp-revoked.txt")));
			X509CertificateHolder ca = new JcaX509CertificateHolder(Issuer.ROOT);
			BasicOCSPRespBuilder resp = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
			for (Req r : new OCSPReq(request).getRequestList()) {
				CertificateID id = r.getCertID();
				resp.addResponse(id, !id.matchesIssuer(ca, new JcaDigestCalculatorProviderBuilder().build()) ? new UnknownStatus()
						: revoked.contains(id.getSerialNumber().toString()) ? new RevokedStatus(new Date(), CRLReason.keyCompromise)
						: CertificateStatus.GOOD);
			}
			return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, resp.build(new JcaContentSignerBuilder("SHA256withRSA")
					.build(Issuer.ROOT_KEY.getPrivate()), new X509CertificateHolder[] {ca}, new Date())).getEncoded();
		} catch (Exception e) {
			try {
				return new OCSPRespBuilder().build(OCSPRespBuilder.INTERNAL_ERROR, null).getEncoded();
			} catch (Exception f) {
				throw new IOException(f);
			}
		}
	}
}
