// Stand-in server part: quizzes and the knowledge trees of books, answered from catalogue.json and the scores and test records clients posted.
package com.syviria.dreambook.server;

import com.syviria.dreambook.constant.URLS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * EXAM+qaId answers the catalogue's quiz; EXAM+qaId+"/list?accuracy=N" keeps the caller's score
 * and answers its place among everyone who took the quiz. KNOWLEDGE_TEST_RECORD keeps a course
 * test and KNOWLEDGE_TEST_DELETE_RECORD drops a book's; KNOWLEDGE_TEST_COUNT sums them per book
 * with a knowledge tree ("null" when the catalogue has none); GET_KNOWLEDGE_TREE_INFO answers a book's sections, each open when it has no
 * lockValue or the section before it was passed with at least lockValue percent;
 * GET_RANK_INFO ranks the users who tested on a book by the share of its sections they finished
 * with every answer right.
 */
final class LearningEndpoints {

    private LearningEndpoints() {
    }

    static void register(final StandInServer server) {
        final JSONObject catalogue = server.catalogue;

        server.on(URLS.EXAM, call -> {
            String[] parts = call.rest.split("/");
            JSONObject quiz = findQuiz(catalogue, parts[0]);
            if (quiz == null) {
                throw new StandInServer.Failure(404, "no such quiz");
            }
            if (parts.length == 1) {
                return quiz;
            }
            int accuracy = Integer.parseInt(call.query.get("accuracy"));
            if (call.key.optInt("userId") <= 0 || accuracy < 0 || accuracy > 100) {
                throw new StandInServer.Failure(400, "no user or bad accuracy");
            }
            JSONObject scores = server.client(call).optJSONObject("quizScores");
            if (scores == null) {
                scores = new JSONObject();
                server.client(call).put("quizScores", scores);
            }
            scores.put(parts[0], accuracy);
            List<JSONObject> ranking = new ArrayList<>();
            for (Map.Entry<String, JSONObject> client : server.clients.entrySet()) {
                JSONObject taken = client.getValue().optJSONObject("quizScores");
                if (client.getKey().startsWith("user:") && taken != null && taken.has(parts[0])) {
                    int userId = Integer.parseInt(client.getKey().substring(5));
                    JSONObject user = AccountEndpoints.byId(server, userId);
                    ranking.add(new JSONObject().put("qaId", quiz.optInt("qaId")).put("userId", userId)
                            .put("accuracy", taken.getInt(parts[0]))
                            .put("userName", user == null ? "" : user.optString("userNickName"))
                            .put("userLogo", user == null ? "" : user.optString("userIcon")));
                }
            }
            ranking.sort((a, b) -> b.optInt("accuracy") - a.optInt("accuracy"));
            int place = 0;
            int surpassed = 0;
            for (int i = 0; i < ranking.size(); i++) {
                if (ranking.get(i).optInt("userId") == call.key.optInt("userId")) {
                    place = i + 1;
                } else if (ranking.get(i).optInt("accuracy") < accuracy) {
                    surpassed++;
                }
            }
            return new JSONObject().put("currentRankingSort", place).put("surpassPersons", surpassed)
                    .put("rankingList", new JSONArray(ranking));
        });

        server.on(URLS.KNOWLEDGE_TEST_RECORD, call -> {
            JSONObject record = call.body;
            String guid = record.optString("bookGuid");
            if (knowledge(catalogue, guid) == null || record.optInt("questionTotalNum") <= 0
                    || record.optInt("questionRightNum") > record.optInt("questionTotalNum")) {
                throw new StandInServer.Failure(400, "bad test record");
            }
            JSONArray records = records(server.client(call));
            records.put(record);
            return String.valueOf(records.length());
        });

        server.on(URLS.KNOWLEDGE_TEST_DELETE_RECORD, call -> {
            JSONArray records = records(server.client(call));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < records.length(); i++) {
                if (!records.getJSONObject(i).optString("bookGuid").equals(call.body.optString("bookGuid"))) {
                    kept.put(records.get(i));
                }
            }
            server.client(call).put("knowledgeRecords", kept);
            return String.valueOf(records.length() - kept.length());
        });

        server.on(URLS.KNOWLEDGE_TEST_COUNT, call -> {
            JSONArray records = records(server.client(call));
            JSONArray books = catalogue.optJSONArray("books");
            JSONArray counts = new JSONArray();
            for (int b = 0; b < books.length(); b++) {
                JSONObject book = books.getJSONObject(b);
                JSONArray chapters = book.optJSONArray("knowledge");
                if (chapters == null) {
                    continue;
                }
                int total = 0;
                for (JSONObject section : sections(chapters)) {
                    total += section.optInt("questions");
                }
                int done = 0;
                int right = 0;
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    if (book.optString("guid").equals(record.optString("bookGuid"))) {
                        done += record.optInt("questionTotalNum");
                        right += record.optInt("questionRightNum");
                    }
                }
                counts.put(new JSONObject().put("bookGuid", book.optString("guid")).put("bookName", book.optString("name"))
                        .put("bookTotalNum", total).put("alreadyNum", Math.min(done, total)).put("rightNum", Math.min(right, total)));
            }
            return counts.length() == 0 ? "null" : counts;
        });

        server.on(URLS.GET_KNOWLEDGE_TREE_INFO, call -> {
            String guid = call.query.get("bookGuid");
            JSONArray chapters = knowledge(catalogue, guid);
            if (chapters == null) {
                throw new StandInServer.Failure(404, "book has no knowledge tree");
            }
            JSONArray records = records(server.client(call));
            JSONArray tree = new JSONArray();
            double before = 1;
            for (int c = 0; c < chapters.length(); c++) {
                JSONObject chapter = chapters.getJSONObject(c);
                JSONArray infos = new JSONArray();
                JSONArray sections = chapter.getJSONArray("sections");
                for (int s = 0; s < sections.length(); s++) {
                    JSONObject section = sections.getJSONObject(s);
                    int lockValue = section.optInt("lockValue");
                    int open = lockValue == 0 || before * 100 >= lockValue ? 1 : 0;
                    double rate = bestRate(records, guid, section.optInt("chapterId"));
                    infos.put(new JSONObject().put("subjectBookId", chapter.optInt("bookId"))
                            .put("subjectChapterId", section.optInt("chapterId")).put("subjectSectionId", -1)
                            .put("subjectSectionName", section.optString("name")).put("lockStatus", open)
                            .put("questionLockStatus", open).put("finalLockStatus", open)
                            .put("lockValue", String.valueOf(lockValue)).put("correctRate", rate));
                    before = rate;
                }
                tree.put(new JSONObject().put("subjectChapterName", chapter.optString("name")).put("subjectSectionInfos", infos));
            }
            return tree;
        });

        server.on(URLS.GET_RANK_INFO, call -> {
            String guid = call.rest;
            JSONArray chapters = knowledge(catalogue, guid);
            if (chapters == null) {
                throw new StandInServer.Failure(404, "book has no knowledge tree");
            }
            List<JSONObject> sections = sections(chapters);
            List<JSONObject> ranks = new ArrayList<>();
            for (Map.Entry<String, JSONObject> client : server.clients.entrySet()) {
                JSONArray records = client.getValue().optJSONArray("knowledgeRecords");
                if (!client.getKey().startsWith("user:") || records == null || records.length() == 0) {
                    continue;
                }
                int finished = 0;
                for (JSONObject section : sections) {
                    if (bestRate(records, guid, section.optInt("chapterId")) >= 1) {
                        finished++;
                    }
                }
                int userId = Integer.parseInt(client.getKey().substring(5));
                JSONObject user = AccountEndpoints.byId(server, userId);
                ranks.add(new JSONObject().put("userId", userId).put("finishRate", finished * 100 / sections.size() + "%")
                        .put("finished", finished).put("userLevel", user == null ? 0 : user.optInt("userGrade"))
                        .put("userName", user == null ? "" : user.optString("userNickName"))
                        .put("userIcon", user == null ? "" : user.optString("userIcon")));
            }
            ranks.sort((a, b) -> b.optInt("finished") - a.optInt("finished"));
            return new JSONArray(ranks);
        });
    }

    private static JSONObject findQuiz(JSONObject catalogue, String qaId) {
        JSONArray quizzes = catalogue.optJSONArray("quizzes");
        for (int i = 0; quizzes != null && i < quizzes.length(); i++) {
            if (quizzes.optJSONObject(i).optString("qaId").equals(qaId)) {
                return quizzes.optJSONObject(i);
            }
        }
        return null;
    }

    /** The chapters of a book's knowledge tree, or null. */
    private static JSONArray knowledge(JSONObject catalogue, String guid) {
        JSONArray books = catalogue.optJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            if (books.optJSONObject(i).optString("guid").equals(guid)) {
                return books.optJSONObject(i).optJSONArray("knowledge");
            }
        }
        return null;
    }

    private static List<JSONObject> sections(JSONArray chapters) {
        List<JSONObject> all = new ArrayList<>();
        for (int c = 0; c < chapters.length(); c++) {
            JSONArray sections = chapters.optJSONObject(c).optJSONArray("sections");
            for (int s = 0; sections != null && s < sections.length(); s++) {
                all.add(sections.optJSONObject(s));
            }
        }
        return all;
    }

    private static JSONArray records(JSONObject state) throws Exception {
        if (!state.has("knowledgeRecords")) {
            state.put("knowledgeRecords", new JSONArray());
        }
        return state.getJSONArray("knowledgeRecords");
    }

    /** The best share of right answers in the records of a book's course, 0 without any. */
    private static double bestRate(JSONArray records, String guid, int chapterId) {
        double best = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (guid.equals(record.optString("bookGuid")) && record.optInt("subjectChapterId") == chapterId) {
                best = Math.max(best, record.optDouble("questionRightNum") / record.optInt("questionTotalNum"));
            }
        }
        return best;
    }
}
