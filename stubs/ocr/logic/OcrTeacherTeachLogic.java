package ocr.logic;

import com.sybelio.library.papercalculaterecognition.api.ApiRequestData;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.OcrTeacherTeachApiResponseData;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.callback.ApiCallback;
import com.sybelio.network.api.ApiResponseData;

import org.json.JSONArray;

/**
 * Stand-in for the maker's workbook teaching logic (not served by any registry): fetches one
 * student's checked workbook pages of the given sections from the homework server through
 * {@link ApiRequestSender}; the reply is an {@link OcrTeacherTeachApiResponseData}.
 */
public class OcrTeacherTeachLogic {

    public static void executeOcrTeacherTeachLogic(JSONArray sectionIds, String studentId, final ApiCallback cb) {
        cb.onStart();
        ApiRequestSender.send(new StudentPagesRequest(sectionIds, studentId), new RequestCallback() {
            @Override
            public void onSuccess(ApiResponseData response) {
                cb.onSuccess(response);
            }

            @Override
            public void onFailed(int code, String msg) {
                cb.onError(code, msg);
            }
        });
    }

    /** The pages of one student in the given sections. */
    private static class StudentPagesRequest extends ApiRequestData {
        StudentPagesRequest(JSONArray sectionIds, String studentId) {
            super("/teach/student/pages", OcrTeacherTeachApiResponseData.class);
            put("sectionIds", sectionIds);
            put("studentId", studentId);
        }
    }
}
