/*
 * Holds app-wide constants plus two mutable static settings. JTLanguage and FTLanguage are the
 * language codes that AuthorUtils compares against to choose its resources. language starts as
 * FTLanguage and, being static, is one value shared across the whole process.
 */
package org.valneno.business;

public  class Commons {

    public static final int JTLanguage = 0;
    public static final int FTLanguage = 1;
    public static boolean autoLanguage = true;
    public static int language = FTLanguage;
    public static final String FILE_CONTENT_FILEPROVIDER = "org.valneno.tang300.fileprovider";
    public static final int everyday_poem_title_fontsize = 18;
    public static final int everyday_poem_author_fontsize = 14;
    public static final int everyday_poem_content_fontsize = 16;
    public static final int everyday_poem_author_margin = 24;
    public static final int everyday_poem_title_margin = 12;
    public static final int everyday_poem_content_margin = 12;
    public static final int type_all = 0;
    public static final int type_before_all = 1;
    public static final int type_before_30 = 2;
    public static final int type_before_all_less_30 = 3;
    public static final int type_today = 4;

}
