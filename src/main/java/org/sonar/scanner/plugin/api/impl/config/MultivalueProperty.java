package org.sonar.scanner.plugin.api.impl.config;

import java.util.ArrayList;

public final class MultivalueProperty {

  private MultivalueProperty() {
    // static parser
  }

  /**
   * Splits a comma-separated value and trims each piece. A piece in double quotes keeps its
   * commas, and inside it "" stands for one quote, so "a, \"b,\"\"c\"" gives [a, b,"c]. A quote
   * that is not closed, or text around a quoted piece, fails with a message naming the key.
   */
  public static String[] parseAsCsv(String key, String value) {
    var values = new ArrayList<String>();
    var current = new StringBuilder();
    var quoted = false;
    var closed = false;
    for (var i = 0; i < value.length(); i++) {
      var c = value.charAt(i);
      if (quoted) {
        if (c != '"') {
          current.append(c);
        } else if (i + 1 < value.length() && value.charAt(i + 1) == '"') {
          current.append(c);
          i++;
        } else {
          quoted = false;
          closed = true;
        }
      } else if (c == ',') {
        values.add(current.toString().trim());
        current.setLength(0);
        closed = false;
      } else if (c == '"' && !closed && current.toString().isBlank()) {
        quoted = true;
        current.setLength(0);
      } else if (closed && !Character.isWhitespace(c) || c == '"') {
        throw malformed(key, value);
      } else if (!closed) {
        current.append(c);
      }
    }
    if (quoted) {
      throw malformed(key, value);
    }
    values.add(current.toString().trim());
    return values.toArray(String[]::new);
  }

  private static IllegalStateException malformed(String key, String value) {
    return new IllegalStateException("Property '" + key + "' is not a valid comma-separated value: '" + value + "'");
  }
}
