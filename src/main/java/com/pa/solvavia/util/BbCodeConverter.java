/*
 * Turns BB-style markup into HTML: bold, italic, underline and color tags become HTML elements,
 * then any bracket text left over is removed.
 */
package com.pa.solvavia.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class BbCodeConverter {
    /**
     * Built on the first toHtml call and reused after that.
     */
    public static Map<Pattern, String> replacements = null;

    private static String stripBbCode(String str) {
        StringBuffer buffer = new StringBuffer();
        boolean tagOpen = false;

        for(int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == '[') {
                tagOpen = true;
            } else if (str.charAt(i) == ']') {
                tagOpen = false;
            } else if (!tagOpen) {
                buffer.append(str.charAt(i));
            }
        }

        return buffer.toString();
    }

    public static String toHtml(String str) {
        if(replacements == null)
        {
            replacements = new HashMap<>();
            // Each pattern is case-insensitive and non-greedy, so "[B]a[/B] [b]c[/b]" becomes two
            // separate bold runs. An empty pair like "[b][/b]" does not match and is removed by
            // stripBbCode instead.
            replacements.put(Pattern.compile("(?i)\\[b\\](.+?)\\[/b\\]"), "<b>$1</b>");
            replacements.put(Pattern.compile("(?i)\\[i\\](.+?)\\[/i\\]"), "<span style='font-style:italic;'>$1</span>");
            replacements.put(Pattern.compile("(?i)\\[u\\](.+?)\\[/u\\]"), "<span style='text-decoration:underline;'>$1</span>");
            // The first group becomes the color attribute: "[color red]Hi[/color]" gives "<font
            // color='red'>Hi</font>".
            replacements.put(Pattern.compile("(?i)\\[color (.+?)\\](.+?)\\[/color\\]"), "<font color='$1'>$2</font>");
        }

        if (str == null)
            return "";

        for (Map.Entry<Pattern, String> pattern : replacements.entrySet()) {
            str = str.replaceAll(pattern.getKey().toString(), pattern.getValue().toString());
        }

        // Removes tags that no pattern matched, such as "[x]".
        str = stripBbCode(str);

        return str;
    }
}
