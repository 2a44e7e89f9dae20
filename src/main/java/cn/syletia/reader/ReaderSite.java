/*
 * Holds a single constant: the base address of the suggestion service.
 */
package cn.syletia.reader;

final class ReaderSite {
  static final String SUGGESTION = "https://reader-suggest.example";
}
