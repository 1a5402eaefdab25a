/*
 * Orders PatientInfo by its sort letters with "#" after all others; other values use
 * String.compareTo, so "C", "#", "A" sort to A, C, #.
 */
package com.wellelia.yyc_doctor.weight.sortlistview;

import com.wellelia.yyc_doctor.info.PatientInfo;

import java.util.Comparator;

/**
 * 按首字母排序，"#" 排在最后
 */
public class PinyinComparator implements Comparator<PatientInfo> {

    public int compare(PatientInfo o1, PatientInfo o2) {
        // Equal letters, including two "#", compare as 0, so the first-letter groups stay
        // together.
        if (o1.getSortLetters().equals(o2.getSortLetters())) {
            return 0;
        } else if (o1.getSortLetters().equals("#")) {
            return 1;
        } else if (o2.getSortLetters().equals("#")) {
            return -1;
        } else {
            return o1.getSortLetters().compareTo(o2.getSortLetters());
        }
    }
}
