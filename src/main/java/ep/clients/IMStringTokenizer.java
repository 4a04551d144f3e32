/*
 * Splits text on one delimiter character and, unlike StringTokenizer, keeps empty tokens, so
 * "a,,b," gives "a", "", "b", "". A null source has no tokens, and "" gives one empty token.
 */
package ep.clients;

public class IMStringTokenizer {
  private char m_delimiter;
  private String m_source;
  private int pos = 0;
  private boolean hasMoreTokens;

  public IMStringTokenizer(String source, char delimiter) {
    m_source = source;
    m_delimiter = delimiter;
    hasMoreTokens = (source != null);
  }

  public boolean hasMoreTokens() {
    return hasMoreTokens;
  }

  public String nextToken() {
    if (!hasMoreTokens)
      throw new RuntimeException("IMStringTokenizer.nextToken(): no more tokens!!!");
    StringBuffer result = new StringBuffer(m_source.length());
    while (pos < m_source.length() && m_source.charAt(pos) != m_delimiter) {
      result.append(m_source.charAt(pos));
      pos++;
    }
    // A delimiter at the very end still leaves one empty token to return.
    if (pos != m_source.length())
      pos++;
    else
      hasMoreTokens = false;
    return result.toString();
  }

}
