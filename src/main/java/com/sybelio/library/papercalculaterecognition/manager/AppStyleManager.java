/*
 * Keeps one shared instance that holds the current book data and book id, alongside static role
 * checks that pick styling per app. Each role check compares BaseAppInfoConfig.getAppKey() with
 * two keys. The setters apply the parent-app resource or color only when isParentApp() is true and
 * fall back to the default otherwise.
 */
package com.sybelio.library.papercalculaterecognition.manager;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.papercalculaterecognition.bean.OcrBookDataBean;
import com.sybelio.utils.Utils;

public class AppStyleManager {
    /**
     * Null until setBookData is called; read back through getBookData.
     */
    private OcrBookDataBean bookData;
    private String bookId;

    private AppStyleManager(){

    }

    /**
     * The holder class is loaded, and the single instance created, on the first getInstance call.
     */
    private static class AppStyleManagerHolder{
        private static final AppStyleManager appStyleManager = new AppStyleManager();
    }

    public static AppStyleManager getInstance(){
        return AppStyleManagerHolder.appStyleManager;
    }

    public static boolean isTeacherApp() {
        return Utils.isStringEquals("17Teacher", BaseAppInfoConfig.getAppKey()) ||
                Utils.isStringEquals("17TeacherGsmob", BaseAppInfoConfig.getAppKey());
    }

    public static boolean isStudentApp() {
        return Utils.isStringEquals("17Student", BaseAppInfoConfig.getAppKey()) ||
                Utils.isStringEquals("17StudentGsmob", BaseAppInfoConfig.getAppKey());
    }

    public static boolean isParentApp() {
        return Utils.isStringEquals("17Parent", BaseAppInfoConfig.getAppKey()) ||
                Utils.isStringEquals("17ParentGsmob", BaseAppInfoConfig.getAppKey());
    }

    /** Host setting: the new page style (home header with a back button, tinted unsure boxes). */
    public static boolean newStyle;

    /** Host setting: teachers may correct by themselves (unsure questions get that label). */
    public static boolean selfCorrectEnabled;

    /**
     * Reads the public field as last assigned by the host; false if it was never set.
     */
    public static boolean isNewStyle() {
        return newStyle;
    }

    public static boolean isSelfCorrectEnabled() {
        return selfCorrectEnabled;
    }

    public OcrBookDataBean getBookData() {
        return bookData;
    }

    /**
     * Applies parentRes in the parent app and defRes in the teacher, student or any other app.
     */
    public void setViewBackgroundByRole(View view, int defRes, int parentRes){
        view.setBackgroundResource(isParentApp()?parentRes:defRes);
    }

    public void setImageByRole(ImageView view, int defRes, int parentRes){
        view.setImageResource(isParentApp()?parentRes:defRes);
    }

    public void setTextColorByRole(TextView textView){
        // Parent-app text uses #FF7C60; every other app uses #2EAAF7.
        textView.setTextColor(isParentApp()?Color.parseColor("#FF7C60"):Color.parseColor("#2EAAF7"));
    }

    public void setBookData(OcrBookDataBean bookData) {
        this.bookData = bookData;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
