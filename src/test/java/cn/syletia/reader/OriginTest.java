/*
 * Unit tests for Origin: which addresses count as an HTTPS site root, how URLs are rebuilt in
 * canonical form, which on-site paths count as files, PDFs or transferable, and how a page number
 * and a safe file name are read from a fragment and a Content-Disposition header.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

public class OriginTest {
  private static final Origin SITE = Origin.parse("https://site.example");

  @Test
  public void parseAcceptsOnlyHttpsRootsAndInstallationRefusesCloudStorage() {
    // Input is trimmed and lower-cased, a trailing slash and the default port 443 are dropped,
    // another port stays in host, an international name becomes its ASCII xn-- form, and IPv6
    // keeps its brackets.
    assertEquals("site.example", Origin.parse(" HTTPS://Site.Example/ ").host);
    assertEquals("site.example", Origin.parse("https://site.example:443").host);
    assertEquals("site.example:8443", Origin.parse("https://site.example:8443").host);
    assertEquals("127.0.0.1:9", Origin.parse("https://127.0.0.1:9").host);
    assertEquals("xn--fsqu00a.xn--fiqs8s", Origin.parse("https://例子.中国").host);
    assertEquals("[::1]", Origin.parse("https://[::1]").host);
    // Refused: plain http, a path, user info, a query, a fragment, an encoded slash, an empty,
    // zero or out-of-range port, a trailing dot, localhost, short, leading-zero or out-of-range
    // IPv4, a numeric-looking label, an underscore and an empty host.
    for (String refused : new String[] {"http://site.example", "https://site.example/books", "https://user@site.example",
        "https://site.example?x=1", "https://site.example#top", "https://site.example%2f", "https://site.example:",
        "https://site.example:0", "https://site.example:65536", "https://site.example.", "https://localhost",
        "https://1.2.3", "https://01.2.3.4", "https://256.1.1.1", "https://cdn.0x7f", "https://a_b.example", "https://"}) {
      assertNull(refused, Origin.parse(refused));
    }
    // parse accepts the cloud-storage host, but installation refuses it and a subdomain of the
    // second listed domain, while "notpan." shows matching is not a plain suffix test.
    assertEquals("pan.baidu.com", Origin.parse("https://pan.baidu.com").host);
    assertNull(Origin.installation("https://pan.baidu.com"));
    assertNull(Origin.installation("https://x.baidupcs.com:8443"));
    assertEquals("notpan.baidu.com", Origin.installation("https://notpan.baidu.com").host);
  }

  @Test
  public void httpsRebuildsOnTheCanonicalBaseAndExternalKeepsCloudStorageToItsHome() {
    // The rebuilt URL has lower-case host, no default port and a root path, and keeps escapes,
    // query and fragment as given.
    assertEquals("https://site.example/", Origin.https("HTTPS://SITE.example:443").toString());
    assertEquals("https://site.example/a%20b?q=1#f", Origin.https("https://Site.example/a%20b?q=1#f").toString());
    // Refused: http, the form without "//", an encoded newline and user info.
    assertNull(Origin.https("http://site.example/"));
    assertNull(Origin.https("https:site.example"));
    assertNull(Origin.https("https://site.example/a%0ab"));
    assertNull(Origin.https("https://u@site.example/"));
    // Any path on the cloud-storage host is sent to its home page, a "/s/" share path is refused,
    // and other hosts are only made canonical.
    assertEquals(URI.create(Origin.BAIDU_HOME), Origin.external(URI.create("https://PAN.baidu.com/disk/main")));
    assertNull(Origin.external(URI.create("https://pan.baidu.com/s/secret")));
    assertEquals("https://help.example/x", Origin.external(URI.create("https://Help.example:443/x")).toString());
  }

  @Test
  public void ownsFilesPdfsAndTransfersFollowTheExactHost() {
    // Ownership needs the same host, case aside, and the same port.
    assertTrue(SITE.owns("https://SITE.example/any"));
    assertFalse(SITE.owns("https://site.example:8443/any"));
    assertFalse(SITE.owns("https://evil.example/any"));
    // A file is a single segment under /api/file/ that does not start with a dot.
    assertTrue(SITE.isFile(URI.create("https://site.example/api/file/a_b-1.pdf")));
    assertFalse(SITE.isFile(URI.create("https://site.example/api/file/.env")));
    assertFalse(SITE.isFile(URI.create("https://site.example/api/file/a/b")));
    // The PDF extension is matched without case, while encoded dots or slashes and other hosts are
    // refused.
    assertTrue(SITE.isPdf(URI.create("https://site.example/docs/A.PDF")));
    assertFalse(SITE.isPdf(URI.create("https://site.example/docs/%2E%2E/a.pdf")));
    assertFalse(SITE.isPdf(URI.create("https://site.example/docs/a%2fb.pdf")));
    assertFalse(SITE.isPdf(URI.create("https://other.example/docs/a.pdf")));
    // A file URL is transferable with exactly preview=1 or download=1 as its query; a PDF URL only
    // without a query.
    assertTrue(SITE.transferable(URI.create("https://site.example/api/file/a?preview=1")));
    assertTrue(SITE.transferable(URI.create("https://site.example/api/file/a?download=1")));
    assertTrue(SITE.transferable(URI.create("https://site.example/docs/a.pdf")));
    assertFalse(SITE.transferable(URI.create("https://site.example/api/file/a?preview=1&x=2")));
    assertFalse(SITE.transferable(URI.create("https://site.example/docs/a.pdf?preview=1")));
  }

  @Test
  public void pageAndFilenameReadWhatTheyMay() {
    // page=12 gives 12; a leading zero, zero or a null URI all give page 1.
    assertEquals(12, Origin.page(URI.create("https://site.example/a.pdf#page=12")));
    assertEquals(1, Origin.page(URI.create("https://site.example/a.pdf#page=012")));
    assertEquals(1, Origin.page(URI.create("https://site.example/a.pdf#page=0")));
    assertEquals(1, Origin.page(null));
    // The UTF-8 filename* value wins over filename and its '+' stays literal; otherwise the quoted
    // name or the fallback is used.
    assertEquals("讲义 a+b.pdf", Origin.filename("attachment; filename=\"x.pdf\"; filename*=UTF-8''%E8%AE%B2%E4%B9%89%20a+b.pdf", null));
    assertEquals("x y.pdf", Origin.filename("attachment; filename=\"x y.pdf\"", "fallback.pdf"));
    assertEquals("fallback.pdf", Origin.filename("inline", "fallback.pdf"));
    // "../" becomes "__", an executable gets ".download" appended, a name of only a dot and spaces
    // gets the default name, and a 60-character base is cut to 48 while keeping ".pdf".
    assertEquals("__a.pdf", Origin.filename(null, "../a.pdf"));
    assertEquals("run.EXE.download", Origin.filename(null, "run.EXE"));
    assertEquals("书房资料", Origin.filename(null, " . "));
    assertEquals("a".repeat(48) + ".pdf", Origin.filename(null, "a".repeat(60) + ".pdf"));
  }
}
