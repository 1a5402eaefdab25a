/*
 * Eager singleton that turns text into pinyin with pinyin4j. The private constructor sets one
 * output format, which every call shares. getSelling walks the string one char at a time,
 * appending the first reading of each Chinese character or the char itself.
 */
package com.wellelia.yyc_doctor.weight.sortlistview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音：每个汉字取其第一个读音（小写、无声调，ü 写作 v），其他字符原样保留。
 */
public class CharacterParser {
    /**
     * Created at class load, so getInstance never returns null and never builds a second format.
     */
    private static CharacterParser characterParser = new CharacterParser();
    private HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static CharacterParser getInstance() {
        return characterParser;
    }

    /**
     * 把一个名字转换成拼音，例如 "张三" 得到 "zhangsan"
     */
    public String getSelling(String chs) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < chs.length(); i++) {
            char c = chs.charAt(i);
            // Reset for each char, so a failed lookup falls back to the char itself rather than
            // reusing the previous reading.
            String[] pinyins = null;
            try {
                // pinyin4j returns null for non-Chinese chars, so "张a3" becomes "zhanga3".
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (pinyins != null && pinyins.length > 0) {
                // A character with several readings contributes only its first one.
                buffer.append(pinyins[0]);
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
