/*
 * Picks the pixel size of a page bitmap from the page dimensions and the viewport width, within
 * fixed limits on side length and pixel count.
 */
package cn.syletia.reader;

final class PageSize {
  static final int ROWS = 16;
  static final int MAX_PIXELS = 2_650_000;
  static final int MAX_SIDE = 3200;
  final int width;
  final int height;

  private PageSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  static PageSize fit(int pageWidth, int pageHeight, int viewportWidth) {
    if (pageWidth <= 0 || pageHeight <= 0) throw new IllegalArgumentException();
    // Bound the bitmap by a target width, the longest side and the total pixel count.
    double targetWidth = Math.min(2400, Math.max(920, Math.min(viewportWidth, 1600) * 3 / 2));
    // For a 612×792 page on a 1080 px viewport the target width is 1620, but the pixel cap wins
    // with a scale of about 2.338, giving 1430×1851.
    double scale = Math.min(targetWidth / pageWidth, Math.min((double) MAX_SIDE / Math.max(pageWidth, pageHeight),
        Math.sqrt(MAX_PIXELS / ((double) pageWidth * pageHeight))));
    // Truncation keeps each side inside the caps, and each side is at least 1 px for very thin
    // pages.
    int width = Math.max(1, (int) (pageWidth * scale));
    int height = Math.max(1, (int) (pageHeight * scale));
    if (!valid(width, height)) throw new IllegalArgumentException();
    return new PageSize(width, height);
  }

  static boolean valid(int width, int height) {
    return width > 0 && height > 0 && width <= MAX_SIDE && height <= MAX_SIDE
        && (long) width * height <= MAX_PIXELS;
  }
}
