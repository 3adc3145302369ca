/*
 * Converts text to pinyin one character at a time, using pinyin4j with uppercase letters, no tone
 * marks and ü written as "U:". Characters pinyin4j cannot convert pass through unchanged, so "李a"
 * becomes "LIa". getPinyinList applies this to every string in a list.
 */
package com.cloud.contact;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ToPinYin {

	public static List<String> getPinyinList(List<String> list){
        List<String> result=new ArrayList<String>();
        // A string whose conversion throws is skipped, so the result can be shorter than the input
        // and indexes may not line up.
        for(String obj:list){
            try {
				result.add(getPinYin(obj));
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
        }
        return result;
    }
    
    /**将字符串中的中文转化为拼音,其他字符不变
     * @param inputString
     * @return
	 * @throws BadHanyuPinyinOutputFormatCombination 
     */
    public static String getPinYin(String inputString) throws BadHanyuPinyinOutputFormatCombination{
        HanyuPinyinOutputFormat format=getDefaultOutputFormat();
        char[] input=inputString.toCharArray();
        String output="";
        for (int i = 0; i < input.length; i++) {
            // Characters with several readings use only the first one pinyin4j returns.
            String[] temp=PinyinHelper.toHanyuPinyinStringArray(input[i],format);
            if(temp!=null){
                output+=temp[0];
            }else{
                output+=input[i];
            }
        }
        return output;

    }
    /**
     * Built anew on every getPinYin call. The ü setting turns 绿 into "LU:".
     */
    private static HanyuPinyinOutputFormat getDefaultOutputFormat(){
        HanyuPinyinOutputFormat format=new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_U_AND_COLON);
        return format;
   }
}
