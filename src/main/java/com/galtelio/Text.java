/*
 * Normalizes a string for comparison: NFD splits accented letters into a base letter plus
 * combining marks, runs of whitespace become one space, and leading and trailing whitespace is
 * removed.
 */
package com.galtelio;

import java.text.Normalizer;
import java.util.regex.Pattern;

public abstract class Text {
    private static final Pattern multi_space  = Pattern.compile("\\s{2,}");
    private static final Pattern leading_space  = Pattern.compile("\\A\\s+");
    private static final Pattern trailing_space  = Pattern.compile("\\s+\\Z");
    
    public static String normalize(String input) {
        String decomposed = Normalizer.normalize(input, Normalizer.Form.NFD);
        // A lone tab or newline between words is kept as it is, because only runs of two or more
        // are replaced.
        String collapsed = multi_space.matcher(decomposed).replaceAll(" ");
        String leadingTrimmed = leading_space.matcher(collapsed).replaceFirst("");
        String trimmed = trailing_space.matcher(leadingTrimmed).replaceFirst("");
        return trimmed;
    }
}
