package com.sybelio.library.papercalculaterecognition.api;

/**
 * The pages of a class report; reply {@link TeacherReportResponse}.
 */
public class TeacherReportRequest extends ApiRequestData {

    public TeacherReportRequest(String resourceId, String type, String groupId) {
        super("/teacher/class/report", TeacherReportResponse.class);
        put("resourceId", resourceId);
        put("type", type);
        put("groupId", groupId);
    }
}
