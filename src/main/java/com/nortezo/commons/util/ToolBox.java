package com.nortezo.commons.util;

public class ToolBox {

    /**
     * 将文本中所有的 pattern（按字面）替换为 replacement
     */
    public static String replacePattern(String text, String pattern, String replacement) {
        return text.replace(pattern, replacement);
    }

    /**
     * @return 不为 null 且不为空白时为 true
     */
    public static boolean isCorrect(String text) {
        return text != null && text.trim().length() > 0;
    }
}
