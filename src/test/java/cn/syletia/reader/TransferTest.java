/*
 * Tests Transfer without a network. A connection factory returns canned HTTPS answers, so each
 * status and content type can be mapped to the message the user sees. copy's length checks are
 * driven with in-memory streams.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * Runs in Robolectric's sandbox although it needs no Android: a connection made outside it fixes
 * the JVM-wide default TLS socket factory to one that fails inside the sandbox, where SiteTest
 * talks to the site's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
  /**
   * Every fetch below is for a file under this origin, except the one checking that another host
   * is refused.
   */
  private static final Origin SITE = Origin.parse("https://site.example");
  private static final URI FILE = URI.create("https://site.example/api/file/a.pdf");

  /** A connection that answers with the given status, type and body. */
  private static final class Answer extends HttpsURLConnection {
    private final String type;
    private final byte[] body;

    /**
     * Sets the inherited responseCode directly, and getResponseCode returns it, so no request is
     * ever made.
     */
    Answer(URL url, int code, String type, byte[] body) {
      super(url);
      responseCode = code;
      this.type = type;
      this.body = body;
    }

    @Override public int getResponseCode() { return responseCode; }
    @Override public String getContentType() { return type; }
    @Override public long getContentLengthLong() { return body.length; }
    /**
     * Every header lookup answers null, leaving status, type and body length as the only signals.
     */
    @Override public String getHeaderField(String name) { return null; }
    @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
    @Override public void connect() {}
    @Override public void disconnect() {}
    @Override public boolean usingProxy() { return false; }
    @Override public String getCipherSuite() { return null; }
    @Override public Certificate[] getLocalCertificates() { return null; }
    @Override public Certificate[] getServerCertificates() { return null; }
  }

  /**
   * The output file exists before the fetch, and the assertion requires it to be gone once the
   * fetch fails.
   */
  private static String fault(int code, String type) throws Exception {
    File out = File.createTempFile("shuli-file-", ".tmp");
    Transfer transfer = new Transfer(url -> new Answer(url, code, type, "not a PDF".getBytes()));
    String message = assertThrows(Transfer.Fault.class, () -> transfer.fetch(SITE, FILE, null, out, null)).getMessage();
    assertFalse(out.exists());
    return message;
  }

  @Test
  public void statusesAndTypesBecomeTheirFaults() throws Exception {
    // Each key splits at its first space into status and full type, so "200 text/html;
    // charset=utf-8" gives 200 and the type with its parameter. 401 and 403 share a message, as do
    // 302 and 500, and so do both non-PDF types. A PDF type whose body is not a PDF fails on its
    // content.
    Map<String, String> expected = Map.of(
        "401 application/pdf", "当前登录或设备权限不足。请回到书房检查账号与审批。",
        "403 application/pdf", "当前登录或设备权限不足。请回到书房检查账号与审批。",
        "404 application/pdf", "当前资料已移除或尚未上传。",
        "302 application/pdf", "未收到完整原件。请回到书房后重试。",
        "500 application/pdf", "未收到完整原件。请回到书房后重试。",
        "200 text/html; charset=utf-8", "站点返回的不是资料文件，请检查登录状态。",
        "200 application/problem+json", "站点返回的不是资料文件，请检查登录状态。",
        "200 application/pdf", "资料内容与 PDF 标识不符，已终止预览。");
    for (Map.Entry<String, String> answer : expected.entrySet()) {
      String[] parts = answer.getKey().split(" ", 2);
      assertEquals(answer.getKey(), answer.getValue(), fault(Integer.parseInt(parts[0]), parts[1]));
    }
    // A file on another host is refused with a message of its own.
    assertEquals("只能从当前书房读取资料。", assertThrows(Transfer.Fault.class, () -> new Transfer().fetch(
        SITE, URI.create("https://other.example/api/file/a.pdf"), null, new File("unused"), null)).getMessage());
  }

  @Test
  public void copyHoldsToTheExpectedLengthAndRefusesAnEmptyBody() throws Exception {
    Transfer transfer = new Transfer();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An expected length of -1 means unknown, and copy returns the byte count, 5. out keeps
    // growing across these calls, but only the results and faults are checked.
    assertEquals(5, transfer.copy(new ByteArrayInputStream(new byte[5]), out, -1, null, null));
    // More bytes than expected stop with the length fault and fewer with the incomplete one. An
    // empty body fails even when the length is unknown.
    assertEquals("文件长度不符，已停止读取。", assertThrows(Transfer.Fault.class,
        () -> transfer.copy(new ByteArrayInputStream(new byte[5]), out, 3, null, null)).getMessage());
    assertEquals("文件不完整，请重新获取。", assertThrows(Transfer.Fault.class,
        () -> transfer.copy(new ByteArrayInputStream(new byte[3]), out, 5, null, null)).getMessage());
    assertEquals("文件不完整，请重新获取。", assertThrows(Transfer.Fault.class,
        () -> transfer.copy(new ByteArrayInputStream(new byte[0]), out, -1, null, null)).getMessage());
  }

  @Test
  public void mimeKeepsOnlyTheTypeAndSubtype() {
    // Lower-cases the value and drops its parameters; a value without a slash, or null, falls back
    // to application/octet-stream.
    assertEquals("application/pdf", Transfer.mime("Application/PDF; charset=x"));
    assertEquals("application/octet-stream", Transfer.mime("pdf"));
    assertEquals("application/octet-stream", Transfer.mime(null));
  }
}
