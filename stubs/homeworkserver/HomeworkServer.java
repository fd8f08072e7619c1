package homeworkserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the homework server: a MockWebServer dispatcher answering every path
 * of the library's api classes and uploads, in the JSON shapes their callers read, from the
 * requests and what it keeps in memory (uploaded files, recognition results, records, feedback).
 * Handwriting is not read: {@link PlainRecognizer} makes a plain answer from the
 * photo's ink. Point the library at it with the setting {@code paper_server_url} =
 * {@code server.url("/")}.
 */
public class HomeworkServer extends Dispatcher {
    private static final String PAPER_TOOL = "/resources/apps/student/student-practice/v3.0.0/paper-tool/";
    private static final String[] ACCURACY_COLORS = {"FF4B4B", "FF8A3D", "FFC53D", "8CD14E", "3DBE6C"};

    private final Map<String, byte[]> files = new HashMap<>();
    /** Recognition results by image url. */
    private final Map<String, JsonObject> recognitions = new HashMap<>();
    /** Saved checks: {id, createAt, kind ("check" or "workbook"), studentId, sectionId, ocrMentalImageDetail, additions}. */
    private final List<JsonObject> records = new ArrayList<>();
    /** Reports and feedback received, as sent. */
    private final List<JsonObject> feedback = new ArrayList<>();
    private JsonObject sheetPage;
    private String sheetStudent;
    private int nextId;

    /**
     * The workbook page and student number printed on the sheets photographed from now on (what
     * the real recognition reads off the page code and the name box); null page: plain sheets.
     */
    public synchronized void setSheet(String wId, String wcId, String pageNum, String studentNumber) {
        sheetPage = null;
        if (wcId != null) {
            sheetPage = new JsonObject();
            sheetPage.addProperty("w_id", wId);
            sheetPage.addProperty("wc_id", wcId);
            sheetPage.addProperty("page_num", pageNum);
        }
        sheetStudent = studentNumber;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String base = "http://" + request.getHeader("Host");
        try {
            if ("GET".equals(request.getMethod())) {
                byte[] file = files.get(path);
                return file == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(new Buffer().write(file));
            }
            switch (path) {
                case "/ocr/recognize":
                    return reply(recognize(form(request), base));
                case "/file/upload":
                    return reply(uploadFile(form(request), base));
                default:
                    JsonObject answer = answer(path, JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject());
                    return answer == null ? new MockResponse().setResponseCode(404) : reply(answer);
            }
        } catch (RuntimeException e) {
            // An unreadable request.
            return new MockResponse().setResponseCode(400);
        }
    }

    /** Reply to a JSON request, null for an unknown path. */
    private JsonObject answer(String path, JsonObject body) {
        switch (path) {
            case "/homework/result":
                return homeworkResult(body);
            case "/ocr/config":
                return data(config());
            case "/ocr/record/list":
                return recordList(body);
            case "/ocr/record/delete":
                return deleteRecords(body);
            case "/ocr/analysis":
                return analysis(body);
            case "/ocr/submit":
                return submitChecks(body);
            case "/ocr/feedback":
            case "/ocr/report-error":
            case "/teacher/feedback":
                feedback.add(body);
                return new JsonObject();
            case "/workbook/cover":
                return cover(body);
            case "/teacher/judge":
                return updateJudge(body);
            case "/teacher/ocr/submit":
                save(body, "workbook", null);
                return new JsonObject();
            case "/teach/submit":
                return submitWorkbook(body);
            case "/teach/student/pages":
                return studentPages(body);
            case "/teacher/wrong-topic/photos":
                return wrongTopicPhotos(body);
            case "/teacher/wrong-topic/page":
                return wrongTopicPage(body);
            case "/teacher/class/page":
                return classPage(body);
            case "/teacher/class/report":
                return classReport(body);
            default:
                return null;
        }
    }

    // ---- uploads ----

    private JsonObject recognize(Map<String, Part> form, String base) {
        Part image = form.get("image");
        String url = store(image, base);
        String page = sheetPage == null ? null : str(sheetPage, "wc_id");
        JsonObject detail = PlainRecognizer.recognize(image.data, url, page != null ? page : "f" + nextId);
        if (sheetPage != null) {
            detail.addProperty("srv_type", 1);
            detail.add("page_info", sheetPage.deepCopy());
            detail.addProperty("studentId", sheetStudent);
        }
        recognitions.put(url, detail);
        return detail;
    }

    /** Stores the file; reply {@code {"result":"success","files":{type:[url]}}} with the types of part "files". */
    private JsonObject uploadFile(Map<String, Part> form, String base) {
        String url = store(form.get("file"), base);
        JsonObject byType = new JsonObject();
        for (JsonElement file : JsonParser.parseString(new String(form.get("files").data, StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonArray urls = new JsonArray();
            urls.add(url);
            byType.add(str(file.getAsJsonObject(), "type"), urls);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "success");
        reply.add("files", byType);
        return reply;
    }

    private String store(Part part, String base) {
        String name = part.fileName;
        String path = "/files/" + (++nextId) + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        files.put(path, part.data);
        return base + path;
    }

    // ---- photo check ----

    private JsonObject homeworkResult(JsonObject body) {
        JsonObject result = new JsonObject();
        result.addProperty("result", body.has("data") && body.get("data").isJsonObject() ? "success" : "failure");
        result.addProperty("message", "");
        JsonObject reply = new JsonObject();
        reply.addProperty("body", result.toString());
        return reply;
    }

    private static JsonObject config() {
        JsonObject config = new JsonObject();
        config.addProperty("tab_key", "tab_paper");
        config.addProperty("image_width", 1080);
        config.addProperty("image_quality", 0.8);
        config.addProperty("support_url", "/resources/apps/hwh5/homework-apps/student-app-exam/v2.5.0/paper-tool/support.vhtml");
        config.addProperty("answer_and_analysis_url", PAPER_TOOL + "indexPhoto.vhtml");
        config.addProperty("mistakes_book", PAPER_TOOL + "mistakesBook.vhtml");
        config.addProperty("show_mistakes_book", true);
        config.add("ad_list", new JsonArray());
        config.add("share_channels", new JsonArray());
        config.addProperty("share_reward_integral_num", 10);
        config.addProperty("show_share_entrance", true);
        JsonArray buttons = new JsonArray();
        buttons.add(shareButton("parent", "分享给家长"));
        buttons.add(shareButton("teacher", "分享给老师"));
        config.add("recommend_button_list", buttons);
        JsonObject data = new JsonObject();
        data.add("ocr_mental_config", config);
        return data;
    }

    /** A share button of the home: type "parent" or "teacher", with a reward badge. */
    private static JsonObject shareButton(String type, String text) {
        JsonObject button = new JsonObject();
        button.addProperty("button_type", type);
        button.addProperty("button_text", text);
        button.addProperty("reward_text", "+10");
        button.addProperty("share_title", text);
        button.addProperty("share_content", "拍照检查口算");
        button.addProperty("share_url", PAPER_TOOL + "share.vhtml?from=" + type);
        button.addProperty("toast_text", "分享成功得10积分");
        return button;
    }

    /** The student's saved checks, newest first, page pageIndex (from 1) of pageSize. */
    private JsonObject recordList(JsonObject body) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject record : records) {
            if ("check".equals(str(record, "kind")) && str(body, "studentId").equals(str(record, "studentId"))) {
                mine.add(0, record);
            }
        }
        int size = body.get("pageSize").getAsInt();
        int from = Math.min(mine.size(), (body.get("pageIndex").getAsInt() - 1) * size);
        JsonArray page = new JsonArray();
        for (JsonObject record : mine.subList(from, Math.min(mine.size(), from + size))) {
            page.add(record);
        }
        JsonObject list = new JsonObject();
        list.add("processList", page);
        return data(list);
    }

    private JsonObject deleteRecords(JsonObject body) {
        List<String> ids = Arrays.asList(str(body, "ids").split(","));
        for (int i = records.size() - 1; i >= 0; i--) {
            JsonObject record = records.get(i);
            if (ids.contains(str(record, "id")) && str(body, "studentId").equals(str(record, "studentId"))) {
                records.remove(i);
            }
        }
        return new JsonObject();
    }

    /** For each task's question: the recognised question (results) and the answer read (answers). */
    private JsonObject analysis(JsonObject body) {
        long start = System.currentTimeMillis();
        JsonObject detail = recognitions.get(str(body, "imgUrl"));
        JsonObject results = new JsonObject();
        JsonObject answers = new JsonObject();
        int wrong = 0;
        for (JsonElement element : body.getAsJsonArray("tasks")) {
            JsonObject task = element.getAsJsonObject();
            String qid = str(task, "qid");
            if (qid.isEmpty()) {
                continue;
            }
            JsonObject form = detail == null ? null : findForm(detail, qid);
            if (form != null) {
                results.add(qid, form);
                wrong += isWrong(form) ? 1 : 0;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("qid", qid);
            answer.addProperty("text", str(task, "text"));
            answers.add(qid, answer);
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        reply.add("answers", answers);
        reply.addProperty("questionCount", answers.size());
        reply.addProperty("wrongCount", wrong);
        reply.addProperty("costTime", System.currentTimeMillis() - start);
        return reply;
    }

    /** Saves the checks; the math-book pages among them come back as answer cards, the right answers as reward. */
    private JsonObject submitChecks(JsonObject body) {
        JsonArray cards = new JsonArray();
        int right = 0;
        for (JsonObject record : save(body, "check", null)) {
            JsonObject detail = record.getAsJsonObject("ocrMentalImageDetail");
            JsonArray recordCards = new JsonArray();
            if (detail.has("page_info")) {
                JsonObject card = new JsonObject();
                card.addProperty("pageNum", Integer.parseInt(str(detail.getAsJsonObject("page_info"), "page_num")));
                recordCards.add(card);
                cards.add(card);
            }
            JsonObject additions = new JsonObject();
            additions.addProperty("yiQiAiMaths", recordCards.toString());
            record.add("additions", additions);
            for (JsonElement form : forms(detail)) {
                right += judge(form.getAsJsonObject()) == 1 ? 1 : 0;
            }
        }
        JsonObject result = new JsonObject();
        result.add("yiQiAiMaths", cards);
        result.addProperty("rewardType", "NOT_REWARD");
        result.addProperty("rewardBean", right);
        return data(result);
    }

    /** Accepts the cover when the photo has ink. */
    private JsonObject cover(JsonObject body) {
        String url = str(body, "imgUrl");
        byte[] file = files.get(url.substring(url.indexOf("/files/")));
        JsonObject result = new JsonObject();
        result.addProperty("code", file != null && PlainRecognizer.hasInk(file) ? 1 : 0);
        result.addProperty("backCoverImgUrl", url);
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject data = new JsonObject();
        data.add("results", results);
        return data(data);
    }

    // ---- teacher and workbook ----

    /**
     * Sets the teacher's judgement on the question of every saved result of that photo; without
     * imgUrl (a student's workbook pages), of that student's saved results of page pageId.
     */
    private JsonObject updateJudge(JsonObject body) {
        String imgUrl = str(body, "imgUrl");
        List<JsonObject> details = new ArrayList<>(imgUrl.isEmpty() ? new ArrayList<JsonObject>() : recognitions.values());
        for (JsonObject record : records) {
            if (!imgUrl.isEmpty() || (str(body, "studentId").equals(str(record, "studentId")) && str(body, "pageId").equals(pageId(record)))) {
                details.add(record.getAsJsonObject("ocrMentalImageDetail"));
            }
        }
        for (JsonObject detail : details) {
            JsonObject form = imgUrl.isEmpty() || str(detail, "img_url").equals(imgUrl) ? findForm(detail, str(body, "questionId")) : null;
            if (form != null) {
                form.addProperty("teaJudge", str(body, "teaJudge"));
                form.addProperty("judgeType", "2");
            }
        }
        return new JsonObject();
    }

    /** Saves the workbook pages; reply the section, the page and, for right answers, a reward of one per answer. */
    private JsonObject submitWorkbook(JsonObject body) {
        List<JsonObject> saved = save(body, "workbook", str(body, "sectionId"));
        JsonObject result = new JsonObject();
        result.addProperty("sectionId", str(body, "sectionId"));
        JsonObject detail = saved.isEmpty() ? null : saved.get(0).getAsJsonObject("ocrMentalImageDetail");
        result.addProperty("pageId", detail != null && detail.has("page_info") ? str(detail.getAsJsonObject("page_info"), "wc_id") : "");
        int right = 0;
        for (JsonObject record : saved) {
            for (JsonElement form : forms(record.getAsJsonObject("ocrMentalImageDetail"))) {
                right += judge(form.getAsJsonObject()) == 1 ? 1 : 0;
            }
        }
        if (right > 0) {
            result.addProperty("rewardTitle", "Reward");
            result.addProperty("rewardNum", String.valueOf(right));
            result.addProperty("rewardDetail", right + " right answers");
        }
        return data(result);
    }

    /** One student's workbook pages of the given sections. */
    private JsonObject studentPages(JsonObject body) {
        List<String> sections = new ArrayList<>();
        for (JsonElement section : body.getAsJsonArray("sectionIds")) {
            sections.add(section.getAsString());
        }
        JsonArray details = new JsonArray();
        for (JsonObject record : records) {
            if (str(body, "studentId").equals(str(record, "studentId")) && sections.contains(str(record, "sectionId"))) {
                JsonObject detail = record.getAsJsonObject("ocrMentalImageDetail").deepCopy();
                detail.addProperty("sectionId", str(record, "sectionId"));
                details.add(detail);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("imageDetails", details);
        return reply;
    }

    /** The saved photos of one workbook page with their wrong and still-to-judge counts. */
    private JsonObject wrongTopicPhotos(JsonObject body) {
        JsonArray photos = new JsonArray();
        for (JsonObject detail : pageDetails(str(body, "workbookId"), str(body, "wbCatalogId"), str(body, "pageNum"))) {
            JsonObject photo = new JsonObject();
            photo.add("ocrMentalImageDetail", detail);
            photo.addProperty("errorCount", count(detail, false));
            photo.addProperty("needCorrectCount", count(detail, true));
            photos.add(photo);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", photos);
        return reply;
    }

    /** The latest photo of one workbook page, each question labelled with how many photos have it wrong. */
    private JsonObject wrongTopicPage(JsonObject body) {
        List<JsonObject> details = pageDetails(str(body, "workbookId"), str(body, "sourceId"), str(body, "sourceType"));
        JsonObject reply = new JsonObject();
        int toJudge = 0;
        for (JsonObject detail : details) {
            toJudge += count(detail, true);
        }
        if (!details.isEmpty()) {
            JsonObject page = details.get(details.size() - 1).deepCopy();
            for (JsonElement element : forms(page)) {
                JsonObject form = element.getAsJsonObject();
                int wrong = 0;
                for (JsonObject detail : details) {
                    JsonObject same = findForm(detail, str(form, "keypoint"));
                    wrong += same != null && isWrong(same) ? 1 : 0;
                }
                if (wrong > 0) {
                    form.addProperty("qTest", String.valueOf(wrong));
                }
            }
            reply.add("imageDetail", page);
        }
        reply.addProperty("pageOrder", toJudge);
        reply.addProperty("pageNumber", details.size());
        return reply;
    }

    /** One page of a class report: sessionId is the page id. */
    private JsonObject classPage(JsonObject body) {
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject record : records) {
            if (str(body, "sessionId").equals(pageId(record))) {
                page.add(record);
            }
        }
        JsonObject reply = new JsonObject();
        if (!page.isEmpty()) {
            reply.add("detail", classDetail(page));
        }
        return reply;
    }

    /** Every page of a section (or workbook) resourceId, in page order. */
    private JsonObject classReport(JsonObject body) {
        Map<String, List<JsonObject>> pages = new LinkedHashMap<>();
        String resource = str(body, "resourceId");
        for (JsonObject record : records) {
            JsonObject pageInfo = record.getAsJsonObject("ocrMentalImageDetail").getAsJsonObject("page_info");
            if (pageInfo != null && (resource.equals(str(record, "sectionId")) || resource.equals(str(pageInfo, "w_id")))) {
                if (!pages.containsKey(pageId(record))) {
                    pages.put(pageId(record), new ArrayList<JsonObject>());
                }
                pages.get(pageId(record)).add(record);
            }
        }
        List<JsonObject> details = new ArrayList<>();
        for (List<JsonObject> page : pages.values()) {
            details.add(classDetail(page));
        }
        details.sort((a, b) -> Integer.compare(pageNum(a), pageNum(b)));
        JsonArray list = new JsonArray();
        for (JsonObject detail : details) {
            list.add(detail);
        }
        JsonObject report = new JsonObject();
        report.add("ocrMentalImageDetails", list);
        return data(report);
    }

    /**
     * The latest photo of a page, each question with the class's accuracy (level 0..4, its colour,
     * "n/m" right) and the students grouped by judgement.
     */
    private JsonObject classDetail(List<JsonObject> page) {
        JsonObject detail = page.get(page.size() - 1).getAsJsonObject("ocrMentalImageDetail").deepCopy();
        for (JsonElement element : forms(detail)) {
            JsonObject form = element.getAsJsonObject();
            Map<Integer, JsonArray> groups = new LinkedHashMap<>();
            int right = 0;
            int total = 0;
            for (JsonObject record : page) {
                JsonObject same = findForm(record.getAsJsonObject("ocrMentalImageDetail"), str(form, "keypoint"));
                if (same == null) {
                    continue;
                }
                total++;
                right += judge(same) == 1 ? 1 : 0;
                if (!groups.containsKey(judge(same))) {
                    groups.put(judge(same), new JsonArray());
                }
                groups.get(judge(same)).add(str(record, "studentId"));
            }
            int level = right * 4 / total;
            form.addProperty("accuracyLevel", level);
            form.addProperty("questionColorValue", ACCURACY_COLORS[level]);
            form.addProperty("qTest", right + "/" + total);
            JsonArray sDetails = new JsonArray();
            for (Map.Entry<Integer, JsonArray> group : groups.entrySet()) {
                JsonObject sDetail = new JsonObject();
                sDetail.addProperty("judgeName", String.valueOf(group.getKey()));
                sDetail.addProperty("stuNum", group.getValue().size());
                sDetail.add("stuNames", group.getValue());
                sDetails.add(sDetail);
            }
            JsonObject questionDetail = new JsonObject();
            questionDetail.add("sDetails", sDetails);
            form.add("questionDetail", questionDetail);
        }
        return detail;
    }

    // ---- records ----

    /** Saves each of body's ocrMentalImageDetails for body's studentId; returns the new records. */
    private List<JsonObject> save(JsonObject body, String kind, String sectionId) {
        List<JsonObject> saved = new ArrayList<>();
        for (JsonElement detail : body.getAsJsonArray("ocrMentalImageDetails")) {
            JsonObject record = new JsonObject();
            record.addProperty("id", "r" + (++nextId));
            record.addProperty("createAt", System.currentTimeMillis());
            record.addProperty("kind", kind);
            record.addProperty("studentId", str(body, "studentId"));
            record.addProperty("sectionId", sectionId);
            record.add("ocrMentalImageDetail", detail);
            records.add(record);
            saved.add(record);
        }
        return saved;
    }

    /** Saved results of the workbook page (book, lesson, page number), oldest first. */
    private List<JsonObject> pageDetails(String wId, String wcId, String pageNum) {
        List<JsonObject> details = new ArrayList<>();
        for (JsonObject record : records) {
            JsonObject detail = record.getAsJsonObject("ocrMentalImageDetail");
            JsonObject pageInfo = detail.getAsJsonObject("page_info");
            if (pageInfo != null && wId.equals(str(pageInfo, "w_id")) && wcId.equals(str(pageInfo, "wc_id"))
                    && pageNum.equals(str(pageInfo, "page_num"))) {
                details.add(detail);
            }
        }
        return details;
    }

    private static String pageId(JsonObject record) {
        JsonObject pageInfo = record.getAsJsonObject("ocrMentalImageDetail").getAsJsonObject("page_info");
        return pageInfo == null ? "" : str(pageInfo, "wc_id");
    }

    private static int pageNum(JsonObject detail) {
        return Integer.parseInt(str(detail.getAsJsonObject("page_info"), "page_num"));
    }

    // ---- forms ----

    private static JsonArray forms(JsonObject detail) {
        return detail.has("forms") ? detail.getAsJsonArray("forms") : new JsonArray();
    }

    private static JsonObject findForm(JsonObject detail, String keypoint) {
        for (JsonElement form : forms(detail)) {
            if (keypoint.equals(str(form.getAsJsonObject(), "keypoint"))) {
                return form.getAsJsonObject();
            }
        }
        return null;
    }

    /** The judgement, the teacher's one ("1" right, else wrong) first. */
    private static int judge(JsonObject form) {
        String teaJudge = str(form, "teaJudge");
        return teaJudge.isEmpty() ? form.get("judge").getAsInt() : "1".equals(teaJudge) ? 1 : 0;
    }

    private static boolean isWrong(JsonObject form) {
        return judge(form) == 0 || judge(form) == 3;
    }

    /** Wrong questions, or (toJudge) unsure ones the teacher has not judged yet. */
    private static int count(JsonObject detail, boolean toJudge) {
        int n = 0;
        for (JsonElement element : forms(detail)) {
            JsonObject form = element.getAsJsonObject();
            n += (toJudge ? judge(form) == 4 : isWrong(form)) ? 1 : 0;
        }
        return n;
    }

    // ---- plumbing ----

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject data(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    private static MockResponse reply(JsonObject json) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString());
    }

    /** A part of a multipart form. */
    private static class Part {
        String fileName = "";
        byte[] data;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, Part> form(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, Part> parts = new HashMap<>();
        for (String chunk : request.getBody().clone().readString(StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headEnd = chunk.indexOf("\r\n\r\n");
            int nameAt = chunk.indexOf("name=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) {
                continue;
            }
            Part part = new Part();
            int fileAt = chunk.indexOf("filename=\"");
            if (fileAt >= 0 && fileAt < headEnd) {
                part.fileName = chunk.substring(fileAt + 10, chunk.indexOf('"', fileAt + 10));
            }
            // The content ends with the CRLF before the next boundary.
            part.data = chunk.substring(headEnd + 4, chunk.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(chunk.substring(nameAt + 6, chunk.indexOf('"', nameAt + 6)), part);
        }
        return parts;
    }
}
