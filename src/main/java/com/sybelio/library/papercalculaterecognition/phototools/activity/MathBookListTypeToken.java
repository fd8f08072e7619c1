/*
 * Captures the generic type List<MathBookBean> for Gson, so a JSON array can be parsed into a list
 * of beans; the activity argument is not kept.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.google.gson.reflect.TypeToken;
import com.sybelio.library.papercalculaterecognition.bean.MathBookBean;

import java.util.List;

class MathBookListTypeToken extends TypeToken<List<MathBookBean>> {
    MathBookListTypeToken(RecordPreviewActivity activity) {
    }
}
