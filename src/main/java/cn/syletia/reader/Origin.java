/*
 * Validates HTTPS origins and URLs, converts them to one canonical form, and answers questions
 * about them for the reader. parse turns a scheme-plus-authority string into an Origin whose host
 * is the lowercase host plus any port other than 443. https checks a full URL's authority with
 * parse and rebuilds the URL on that canonical base. owns, isFile, isPdf and transferable compare
 * later URIs against that exact host string. The static helpers read a page number from a
 * fragment, recognise a fixed JSON marker body and build a download file name from a
 * Content-Disposition header.
 */
package cn.syletia.reader;

import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Origin {
  static final String BAIDU_HOME = "https://pan.baidu.com/disk/main";
  /**
   * Matches ASCII control characters, DEL, backslash, Unicode format characters and
   * percent-encoded line feed, carriage return or NUL, in any letter case; a match anywhere
   * rejects the whole input in parse and https.
   */
  private static final Pattern UNSAFE =
      Pattern.compile("[\\x00-\\x1f\\x7f\\\\\\p{Cf}]|%0[ad]|%00", Pattern.CASE_INSENSITIVE);
  /**
   * N runs from 1 to 9999999 with no leading zero, so the parseInt in page cannot overflow.
   */
  private static final Pattern PAGE = Pattern.compile("^page=([1-9][0-9]{0,6})$");
  /**
   * One segment under /api/file/ of at most 220 characters, with no slash or percent sign and no
   * leading dot.
   */
  private static final Pattern FILE_PATH =
      Pattern.compile("^/api/file/[A-Za-z0-9_-][A-Za-z0-9._~-]{0,219}$");
  /**
   * Matches only a JSON object holding exactly the app and schema members with these values, in
   * either order, with optional whitespace.
   */
  private static final Pattern SCHEMA =
      Pattern.compile("\\A\\s*\\{\\s*(?:\"app\"\\s*:\\s*\"shuli\"\\s*,\\s*\"schema\"\\s*:\\s*1|\"schema\"\\s*:\\s*1\\s*,\\s*\"app\"\\s*:\\s*\"shuli\")\\s*\\}\\s*\\z");

  final String base;
  final String host;

  private Origin(String host) {
    this.host = host;
    this.base = "https://" + host;
  }

  static Origin parse(String input) {
    if (input == null) return null;
    String trimmed = input.trim();
    // The input must be longer than the eight-character prefix and at most 420 characters; the
    // scheme prefix is compared without regard to case.
    if (trimmed.length() <= 8 || trimmed.length() > 420 || !trimmed.regionMatches(true, 0, "https://", 0, 8)) return null;
    if (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
    String authority = trimmed.substring(8);
    // Refusing slash, at-sign, percent, question mark and hash limits the input to scheme plus
    // authority, with no path, user info, escapes, query or fragment.
    if (authority.isEmpty() || UNSAFE.matcher(trimmed).find() || authority.indexOf('/') >= 0 || authority.indexOf('@') >= 0 || authority.indexOf('%') >= 0 || authority.indexOf('?') >= 0 || authority.indexOf('#') >= 0) return null;
    try {
      if (!authority.startsWith("[")) {
        int port = authority.indexOf(':');
        // Hosts not in brackets go through IDN with STD3 rules. Unicode labels become their ASCII
        // form, and invalid labels throw IllegalArgumentException, which the catch turns into
        // null.
        String asciiHost = IDN.toASCII(port < 0 ? authority : authority.substring(0, port), IDN.USE_STD3_ASCII_RULES);
        if (asciiHost.isEmpty() || asciiHost.endsWith(".") || asciiHost.length() > 253) return null;
        authority = asciiHost + (port < 0 ? "" : authority.substring(port));
      }
      URI parsed = new URI("https://" + authority);
      URI canonical = parsed.parseServerAuthority();
      String normalizedHost = canonical.getHost();
      int port = canonical.getPort();
      // The round trip refuses any authority that URI reads differently from how it was written:
      // for example.com: the port is empty, getPort gives -1, example.com does not equal the
      // input, and null is returned.
      if (normalizedHost == null || canonical.getRawUserInfo() != null || port == 0 || port > 65535 || !authority.equalsIgnoreCase(normalizedHost + (port == -1 ? "" : ":" + port))) return null;
      // Refuse malformed numeric, hex-looking and dotless host names.
      if (normalizedHost.matches("[0-9.]+")) {
        String[] octets = normalizedHost.split("\\.", -1);
        if (octets.length != 4) return null;
        for (String octet : octets) if (!octet.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(octet) > 255) return null;
      } else if (!normalizedHost.startsWith("[") && (normalizedHost.matches("(?i)(?:.*\\.)?0x[0-9a-f]+") || !normalizedHost.contains("."))) return null;
      return new Origin(normalizedHost.toLowerCase(Locale.ROOT) + (port == -1 || port == 443 ? "" : ":" + port));
    } catch (IllegalArgumentException | URISyntaxException ignored) {
      return null;
    }
  }

  static URI https(String input) {
    if (input == null || input.length() > 16384 || UNSAFE.matcher(input).find()) return null;
    try {
      URI uri = new URI(input);
      // Opaque and authority-less URIs have no host to check, so they are refused.
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.isOpaque() || uri.getRawAuthority() == null) return null;
      Origin origin = parse("https://" + uri.getRawAuthority());
      if (origin == null) return null;
      // The rebuilt URI always carries the lowercase scheme and canonical host that owns compares
      // exactly.
      return new URI(origin.base + (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
          + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
          + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()));
    } catch (URISyntaxException | IllegalArgumentException ignored) {
      return null;
    }
  }

  /**
   * Compares only the host name, with any port removed, against four cloud-storage domains and all
   * of their subdomains.
   */
  private boolean cloudStorage() {
    String name = host.split(":", 2)[0];
    return name.equals("pan.baidu.com") || name.endsWith(".pan.baidu.com")
        || name.equals("yun.baidu.com") || name.endsWith(".yun.baidu.com")
        || name.equals("pcs.baidu.com") || name.endsWith(".pcs.baidu.com")
        || name.equals("baidupcs.com") || name.endsWith(".baidupcs.com");
  }

  /**
   * Works like parse but refuses cloud-storage hosts.
   */
  static Origin installation(String input) {
    Origin origin = parse(input);
    return origin == null || origin.cloudStorage() ? null : origin;
  }

  /**
   * The Origin is taken again from the normalized authority only to sort cloud-storage hosts from
   * other hosts; other hosts come back with lowercase scheme and host and no default port.
   */
  static URI external(URI uri) {
    if (uri == null) return null;
    URI normalized = https(uri.toASCIIString());
    if (normalized == null) return null;
    Origin origin = parse("https://" + normalized.getRawAuthority());
    if (origin == null) return null;
    // Cloud-storage endpoints are accepted only as the exact home URI.
    if (origin.cloudStorage())
      return BAIDU_HOME.equals(normalized.toASCIIString()) ? URI.create(BAIDU_HOME) : null;
    return normalized;
  }

  boolean owns(URI uri) {
    return uri != null && "https".equals(uri.getScheme()) && host.equals(uri.getRawAuthority());
  }

  boolean owns(String value) {
    return owns(https(value));
  }

  /**
   * The query is not examined here.
   */
  boolean isFile(URI uri) {
    return owns(uri) && FILE_PATH.matcher(uri.getRawPath()).matches();
  }

  /**
   * Lowercasing lets the suffix test and the encoded dot, slash and backslash tests also catch
   * .PDF or %2E.
   */
  boolean isPdf(URI uri) {
    if (!owns(uri)) return false;
    String path = uri.getRawPath().toLowerCase(Locale.ROOT);
    return isFile(uri) || (path.endsWith(".pdf")
        && !path.contains("..") && !path.contains("%2e") && !path.contains("%2f") && !path.contains("%5c"));
  }

  /**
   * A query is allowed only on /api/file/ paths and only as exactly preview=1 or download=1, so a
   * .pdf path with any query is refused.
   */
  boolean transferable(URI uri) {
    if (!isPdf(uri)) return false;
    String query = uri.getRawQuery();
    return query == null || (isFile(uri)
        && ("preview=1".equals(query) || "download=1".equals(query)));
  }

  /**
   * #page=12 gives 12; #page=0, #page=012, any other fragment, no fragment or a null URI gives 1.
   */
  static int page(URI uri) {
    String fragment = uri == null ? null : uri.getRawFragment();
    if (fragment == null) return 1;
    Matcher page = PAGE.matcher(fragment);
    return page.matches() ? Integer.parseInt(page.group(1)) : 1;
  }

  /**
   * The first # in the ASCII form starts the fragment, since raw paths and queries cannot contain
   * one.
   */
  static String withoutFragment(URI uri) {
    String value = uri.toASCIIString();
    int index = value.indexOf('#');
    return index < 0 ? value : value.substring(0, index);
  }

  static boolean marker(String body) {
    return body != null && body.length() <= 4096 && SCHEMA.matcher(body).matches();
  }

  /**
   * Prefers a UTF-8 filename* parameter, then a quoted or bare filename parameter, then fallback,
   * then a fixed default name; a header of 4096 characters or more is not parsed.
   */
  static String filename(String disposition, String fallback) {
    String name = null;
    if (disposition != null && disposition.length() < 4096) {
      Matcher star = Pattern.compile("(?i)(?:^|;)\\s*filename\\*\\s*=\\s*UTF-8''([^;\\r\\n]+)").matcher(disposition);
      if (star.find()) {
        try {
          // Plus signs are escaped again so the decoder keeps them as plus signs rather than
          // spaces; a bad escape throws and leaves name null for the plain parameter.
          name = URLDecoder.decode(star.group(1).trim().replace("+", "%2B"),
              StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
        }
      }
      if (name == null) {
        // Because \s*= must follow filename directly, this pattern skips filename*= parameters.
        Matcher plain = Pattern.compile("(?i)(?:^|;)\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]+))").matcher(disposition);
        if (plain.find()) name = plain.group(1) != null ? plain.group(1) : plain.group(2);
      }
    }
    if (name == null || name.trim().isEmpty()) name = fallback;
    // Control, format and path or reserved characters become _, and each run of dots becomes _, so
    // ../a.pdf becomes __a.pdf.
    name = (name == null ? "书房资料" : name).replaceAll("[\\p{Cc}\\p{Cf}<>:\"/\\\\|?*]+", "_").replaceAll("\\.{2,}", "_");
    String trimmed = name.replaceAll("^[ .]+|[ .]+$", "");
    if (trimmed.isEmpty()) return "书房资料";
    int dot = trimmed.lastIndexOf('.');
    // An extension is kept only when its dot is not the first character and it has at most 14
    // characters counting the dot; otherwise the whole name counts as stem.
    String extension = dot > 0 && trimmed.length() - dot <= 14 ? trimmed.substring(dot) : "";
    String stem = trimmed.substring(0, trimmed.length() - extension.length());
    int stemLength = stem.codePointCount(0, stem.length());
    // Cuts by code points so a surrogate pair is never split; the extension is kept whole.
    if (stemLength > 48) stem = stem.substring(0, stem.offsetByCodePoints(0, 48));
    // Executable, script, shortcut and markup extensions get .download added, so report.final.EXE
    // becomes report.final.EXE.download.
    if (extension.matches("(?i)\\.(apk|xapk|apks|aab|jar|exe|bat|cmd|com|sh|js|vbs|hta|ps1|shortcut|lnk|svg|htm|html)"))
      extension = extension + ".download";
    return stem + extension;
  }
}
