/*
 * Loads a book's quiz from the first file whose name starts with "examination" in that book's
 * folder, decodes it with ResponseDecoder, and parses it into the chapters and tests lists held by
 * the single instance. loadExamination must run before pickRandomTests, which draws only from
 * whatever the last load left in tests. The seed passed to loadExamination decides which chapter's
 * or section's questions are kept. Both lists live in the instance returned by getInstance, so
 * every caller reads and changes the same data.
 */
package com.syviria.dreambook.util.book;

import android.text.TextUtils;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Chapter;
import com.syviria.dreambook.model.Option;
import com.syviria.dreambook.model.Test;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ResponseDecoder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExaminationLoader {

    /**
     * Created on the first getInstance call and kept for the life of the process, together with
     * the two lists below.
     */
    private static ExaminationLoader instance = null;
    /**
     * Questions kept by the last parseTests call; pickRandomTests shuffles this list and each
     * test's options in place.
     */
    private List<Test> tests = new ArrayList<Test>();
    /**
     * Chapters from the book's chapterList; parseChapters only appends to it.
     */
    private List<Chapter> chapters = new ArrayList<Chapter>();

    public static ExaminationLoader getInstance() {
        if (instance == null) {
            instance = new ExaminationLoader();
        }
        return instance;
    }

    /**
     * Picks distinct tests by drawing random indexes until results holds count tests not already
     * in it by equals. With 10 tests and count 3, draws 4, 4, 7, 1 keep tests 4, 7 and 1, which
     * are then shuffled. Each chosen test's options are shuffled in place, so the stored tests
     * change too.
     */
    public List<Test> pickRandomTests(int count) {
        int total = tests.size();
        if (total > count) {
            Random random = new Random();
            List<Test> results = new ArrayList<Test>();
            while (results.size() < count) {
                int idx = random.nextInt(total);
                Test test = tests.get(idx);
                if (!results.contains(test)) {
                    Collections.shuffle(test.getOptions());
                    results.add(test);
                }
            }
            Collections.shuffle(results);
            return results;
        } else {
            // When count is at or above the total (e.g. 5 tests, count 5 or 8), the stored list
            // itself is shuffled and returned, so a caller changing the result changes tests.
            Collections.shuffle(tests);
            for (Test test : tests) {
                Collections.shuffle(test.getOptions());
            }
            return tests;
        }
    }

    private static int defaultSeed = 1;

    /**
     * Does nothing when the folder is missing, cannot be listed or holds no examination file. A
     * JSONException on the decoded text is only printed, and both lists keep what the previous
     * load left.
     */
    public void loadExamination(String bookGuid, int seed) {
        // The guid is appended to the root path as is; no separator is added here.
        String rootPath = MXRConstant.APP_ROOT_PATH + bookGuid;
        File root = new File(rootPath);
        if (root != null && root.isDirectory()) {
            // File.list gives no ordering, so with several matching files, files[0] is whichever
            // the platform lists first.
            String[] files = root.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("examination");
                }
            });
            if (files != null) {
                if (files.length == 0) {
                    return;
                }
                String filePath = rootPath + File.separator + files[0];
                String json = FileUtils.readFile(filePath);
                try {
                    // The file holds encoded text, which is decoded before JSON parsing.
                    json = ResponseDecoder.decode(json);
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray chapterArr = jsonObject.optJSONArray("chapterList");
                    JSONArray questionArr = jsonObject.optJSONArray("questionList");
                    // Chapters are cleared before parsing, so each load replaces them,
                    // while parseTests replaces the tests.
                    chapters.clear();
                    parseChapters(chapterArr);
                    // A missing questionList makes parseTests return before clearing, so the
                    // previous load's tests stay while the chapters are replaced.
                    parseTests(questionArr, seed);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends one Chapter per entry, with optInt giving 0 and optString giving an empty string for
     * missing keys; an entry that is not an object is skipped after printing the exception, and
     * the loop goes on.
     */
    public void parseChapters(JSONArray chapterArr) {
        if (chapterArr == null) {
            return;
        }
        for (int i = 0; i < chapterArr.length(); i++) {
            try {
                JSONObject jsonObject = chapterArr.getJSONObject(i);
                Chapter chapter = new Chapter();
                chapter.setId(jsonObject.optInt("id"));
                chapter.setName(jsonObject.optString("name"));
                chapter.setParentId(jsonObject.optInt("parentId"));
                chapters.add(chapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces tests with the questions matching seed, building each Test and its options from the
     * answer array. A JSONException in one question, such as an answer entry that is not an
     * object, drops only that question, because tests.add comes after the option loop; questions
     * before and after it are still added.
     */
    public void parseTests(JSONArray questionArr, int seed) {
        if (questionArr == null) {
            return;
        }
        tests.clear();
        for (int i = 0; i < questionArr.length(); i++) {
            try {
                JSONObject jsonObject = questionArr.getJSONObject(i);
                int sectionId = jsonObject.optInt("sectionId");
                int chapterId = jsonObject.optInt("chapterId");
                // Keeps a chapter's own question (chapterId equals seed, sectionId -1) and a
                // section's question (sectionId equals seed, under any parent chapter). With seed
                // 5, chapter 5/section -1 and chapter 2/section 5 are kept, chapter 5/section 7 is
                // dropped.
                if (sectionId == -1 || seed == sectionId) {
                    if (seed == chapterId || seed == sectionId) {
                        Test test = new Test();
                        test.setChapterId(chapterId);
                        test.setSectionId(sectionId);
                        test.setId(jsonObject.optInt("questionId"));
                        test.setBookId(jsonObject.optInt("bookId"));
                        JSONObject questionObj = jsonObject.optJSONObject("questionContent");
                        test.setQuestion(questionObj.optString("word"));
                        JSONArray answerArr = jsonObject.optJSONArray("answer");
                        for (int j = 0; j < answerArr.length(); j++) {
                            JSONObject answerObj = answerArr.getJSONObject(j);
                            Option option = new Option();
                            option.setId(answerObj.optInt("answerId"));
                            JSONObject contentObj = answerObj.optJSONObject("answerContent");
                            String imgPath = contentObj.optString("pic");
                            // The type is set for every option, so the last option decides it:
                            // pictures on options one and two but not on three give type 0.
                            if (TextUtils.isEmpty(imgPath)) {
                                test.setType(0);
                            } else {
                                test.setType(1);
                            }
                            option.setAnswer(contentObj.optString("word"));
                            option.setImgPath(imgPath);
                            // Only a correct value of exactly 1 marks the option correct; 0, 2 or
                            // a missing key give false.
                            option.setCorrect(answerObj.optInt("correct") == 1);
                            test.addOption(option);
                        }
                        tests.add(test);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
